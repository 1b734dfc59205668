package de.vw.exam.client.report.datamodel.util;

/**
 * Told by {@link ReportDeleter} about every report it has deleted.
 */
public interface IReportDeleteListener {

    /**
     * Called after the report has been deleted from its database.
     *
     * @param reportId the id the deleted report had
     */
    void delete(Long reportId);
}
