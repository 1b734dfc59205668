/*
 * Opens the metadata configuration editor for the database behind the selected entity or report
 * project. execute finds that connection and checks in a separate session that the user has admin
 * rights on the root project. It then looks for the open report project that uses the same
 * connection and opens the editor for it. The connection is returned only when the editor opens;
 * every other path returns null.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditorInput;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenMetadataDefinition extends AbstractOpenHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelection(event);
        if (selection == null) { return null; }
        DbConnection dbConnection = null;
        // Entities carry their connection directly, while projects resolve it through the
        // lazy-loading helper. Any other first element leaves the connection null.
        if (selection.getFirstElement() instanceof ReportModelEntity) {
            ReportModelEntity firstElement = (ReportModelEntity) selection.getFirstElement();
            dbConnection = firstElement.getDbConnection();
        } else if (selection.getFirstElement() instanceof IReportProject) {
            IReportProject firstElement = (IReportProject) selection.getFirstElement();
            dbConnection = LazyLoadingReportProjectHelper.getDbConnection(firstElement);
        }
        // This is an identity comparison, so only a connection whose status is the shared
        // OK_STATUS constant passes.
        if (dbConnection != null && dbConnection.getStatus() == Status.OK_STATUS) {
            // check rights
            DbSession sessionRO = dbConnection.createSession();
            // Started before the try, so a failure here never reaches the rollback in finally.
            sessionRO.beginTransaction();
            try {
                sessionRO.setAutoFlushAtCommit(false);
                Project rootProject = ProjectHome.getRootProject(sessionRO);
                // Without admin rights the error is only logged and the method returns; finally
                // then rolls back the transaction that is still open.
                if (rootProject.hasRightsTo(AuthorizationKind.ADMIN)) {
                    // go ahead
                } else {
                    Log.logger(this).error(
                            "You do need admin rights to edit MetadataNamespaces and MetadataConfigurations.");
                    return null;
                }
                sessionRO.commitTransaction();
            } finally {
                // Runs on every exit from the try, including the early return, so no transaction
                // is left open.
                if (sessionRO.isInsideTransaction()) {
                    sessionRO.rollbackTransaction();
                }
            }

            // now create editor input using a IReportProject
            IReportProject reportProject = null;
            // The first open project whose connection equals this one is used. If none matches, no
            // editor opens and null is returned.
            for (IReportProject openReportProject : ProjectHelper.getOpenReportProjects()) {
                DbConnection otherConnection = DbFactory.getDbConnection(openReportProject.convert());
                if (dbConnection.equals(otherConnection)) {
                    reportProject = openReportProject; // found the matching report project
                    break;
                }
            }
            if (reportProject == null) { return null; }

            MetadataConfigurationEditorInput in = new MetadataConfigurationEditorInput(reportProject);
            openEditor(event, in, "editor.report.metadataConfiguration.nonRestricted");
            // Only on this path does the caller get the connection as the handler result.
            return dbConnection;
        } else {
            return null;
        }
    }
}
