/*
 * Immutable history entry holding a report id, its display name and the report project name.
 * Equality and hashing use only the id and the project, so the same report counts as one entry
 * even after it is renamed.
 */
package de.vw.exam.client.report.manager.api.util;

import de.vw.exam.client.utilities.util.util.Api;

import java.io.Serializable;
import java.util.Objects;

/**
 * An entry of the report history: a report (database id and name) of a report project (workspace
 * project name). Stored with Java serialization in the preference store.
 */
@Api
public class ReportHistoryItem implements Serializable {

    /**
     * Items are read back from the preference store by Java serialization, so changing this value
     * or the field types makes stored histories unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final Long reportId;

    /**
     * Used for display only; it takes no part in equality.
     */
    private final String reportName;

    private final String project;

    /**
     * @param reportId database id of the report
     * @param reportName name of the report, shown in the history menu
     * @param project name of the report project the report belongs to
     */
    public ReportHistoryItem(final Long reportId, final String reportName, final String project) {
        this.reportId = reportId;
        this.reportName = reportName;
        this.project = project;
    }

    /**
     * @return the database id of the report
     */
    public Long getReportId() {
        return reportId;
    }

    /**
     * @return the name of the report
     */
    public String getReportName() {
        return reportName;
    }

    /**
     * @return the name of the report project
     */
    public String getProject() {
        return project;
    }

    /**
     * Entries are equal when they denote the same report: same id in the same project.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReportHistoryItem)) {
            return false;
        }
        final ReportHistoryItem other = (ReportHistoryItem) obj;
        // reportName is ignored, and null values compare equal to null, so two entries with null
        // ids in the same project match.
        return Objects.equals(reportId, other.reportId) && Objects.equals(project, other.project);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals uses, as hash-based collections require.
        return Objects.hash(reportId, project);
    }
}
