/*
 * Saves the attachments selected in the workbench to disk. execute opens a session with a
 * transaction from the first selected attachment and picks a single- or multi-file runnable by
 * selection size. It lets init gather the user's choices and reload the attachments in that
 * session, then runs the runnable under a busy cursor.
 */
package de.vw.exam.client.report.manager.export.attachment;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.IProgressService;

public class SaveAttachmentHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection sel = HandlerUtil.getCurrentSelection(event);
		Shell shell = HandlerUtil.getActiveShell(event);
		if (!(sel instanceof IStructuredSelection))
			return null;
		
		Attachment attachment = (Attachment) ((IStructuredSelection) sel).getFirstElement();
		DbSession session = attachment.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		session.beginTransaction();

		try {
			IRunnableSaveAttachment saveAttachment = createRunnable(event, shell);
			if (saveAttachment.init(session)) {
				try {
					IProgressService service = PlatformUI.getWorkbench().getProgressService();
					service.busyCursorWhile(saveAttachment);
				} catch (Throwable e) {
					Log.logger(this).error("Error saving attachment to file: " + e.getMessage(), e);
				}
			}
		} finally {
			// Runs even when init declines or the export throws, so the transaction begun above is
			// ended on every path past this point.
			session.commitTransaction();
		}
		
		return null;
	}

	private static IRunnableSaveAttachment createRunnable(ExecutionEvent event, Shell shell) {
		IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelection(event);
		IRunnableSaveAttachment saveAttachment;
		
		// One selected element gets a save-file dialog; two or more get a directory dialog
		// instead.
		if (selection.size() == 1) {
			saveAttachment = new SaveSingleAttachment(shell, (Attachment) selection.getFirstElement());
		} else {
			saveAttachment = new SaveMultiAttachments(shell, selection.toList());
		}
		return saveAttachment;
	}
}
