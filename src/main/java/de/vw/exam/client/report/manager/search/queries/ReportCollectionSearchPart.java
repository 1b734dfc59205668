/*
 * Report search part whose model configuration filter follows nested metadata.
 */
package de.vw.exam.client.report.manager.search.queries;

public class ReportCollectionSearchPart extends ReportSearchPart {

}
