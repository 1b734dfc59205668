/*
 * Asks for confirmation, then clears the shared report clipboard, schedules a background job that
 * deletes every selected element, and broadcasts a deleteReportMgrObject event with the selection.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.manager.job.DeleteReportJob;
import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.report.manager.view.ReportManagerPerspectivePropertyChangeSupport;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Delete selection. Response: a MessageDialog to confirm the delete, then a DeleteReportJob does the work.
 * 
 */
public class DeleteCommand extends AbstractHandler {

    public Object execute(final ExecutionEvent ev) throws ExecutionException {
        ISelection iSel = HandlerUtil.getCurrentSelection(ev);
        if (!(iSel instanceof IStructuredSelection)) {
            return null;
        }
        IStructuredSelection sel = (IStructuredSelection) iSel;
        // A null parent shell is passed. Answering no leaves both the clipboard and the data
        // untouched.
        if (MessageDialog.openQuestion(null, "Confirm deletion", "Do you really want to delete this item ?")) {
            // first: clear Clipboard
            Clipboard.getClipboard().clear();

            DeleteReportJob job = new DeleteReportJob(sel.toArray());
            // Marked as a user job so the platform shows its progress to the user.
            job.setUser(true);
            job.schedule();
            // schedule returns at once, so this event is fired while the job may still be running.
            ReportManagerPerspectivePropertyChangeSupport.firePropertyChangedEvent(sel.toList(),
                    "deleteReportMgrObject", null);
        }
        return null;
    }
}
