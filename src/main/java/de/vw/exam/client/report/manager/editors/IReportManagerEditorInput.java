/*
 * Declares the contract an editor needs from its input in this report manager: it reads model
 * messages, valuation history, metadata and its validation, deletes metadata, metadata items and
 * statistic data items, and saves and closes. Shared empty constants let implementations without
 * such data return a value in place of null.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.manager.api.util.MetaDataValidation;

import org.eclipse.ui.IEditorInput;

public interface IReportManagerEditorInput extends IEditorInput {

  Metadata[] NO_METADATA = new Metadata[0];
  Modelmessage[] NO_MODELMESSAGES = new Modelmessage[0];
  ValuationHistory[] NO_VALUATION_HISTORY = new ValuationHistory[0];
  /**
   * A single validation object, built once from a null report and shared by every implementation
   * that has no report to validate.
   */
  MetaDataValidation EMPTY_METADATA_VALIDATION = MetaDataValidation.getMetaDataValidation((Report) null);

  public Modelmessage[] getModelMessages();

  public ValuationHistory[] getValuationHistory();

  public Metadata[] getMetaData();

  public MetaDataValidation getMetaDataValidation();

  public void deleteMetaData(Metadata metadata);

  public void deleteMetaDataItem(Metadataitem metadataItem);

  public void deleteStatisticDataItem(Statisticdataitem statisticDataItem);

  public void save();

  public void close();

  public Object getData();
}
