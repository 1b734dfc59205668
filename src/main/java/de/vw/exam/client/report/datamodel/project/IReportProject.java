package de.vw.exam.client.report.datamodel.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;

/**
 * A report project: a workspace project with the report project nature whose properties point at
 * a report database.
 */
public interface IReportProject extends IAdaptable {

    /**
     * @return the workspace project
     */
    IProject convert();
}
