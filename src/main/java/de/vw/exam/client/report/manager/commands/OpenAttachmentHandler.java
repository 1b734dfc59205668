/*
 * Opens the first selected attachment with the operating system's default application. Under a
 * busy cursor, a runnable reloads the attachment in its own database session, uncompresses the
 * stored data into a file in the plugin temp folder, and then hands that file to the OS. Any
 * failure inside the runnable is wrapped, rethrown to execute and only logged there.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.platform.OS;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.IProgressService;

/**
 * Handler to open a {@link Attachment} in a default external application.
 * 
 */
public class OpenAttachmentHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event);
		if (selection.getFirstElement() instanceof Attachment) {

			final Attachment attachment = (Attachment) selection.getFirstElement();
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					monitor.beginTask("Opening " + attachment.getName(), IProgressMonitor.UNKNOWN);
					try {
						String attachmentPath = null;
						DbSession session = attachment.getDbConnection().createSession();
						session.setAutoCloseAtCommit(false);
						try {
							session.beginTransaction();
							Attachment reloaded = attachment.reload(session);
							attachmentPath = Activator.getTempPath() + reloaded.getName() ;	
							attachmentPath = new Path(attachmentPath).toOSString(); 
							// Rejects names that resolve outside the temp folder, for example one
							// with .. segments, before any bytes are written.
							if (!isInside(new File(Activator.getTempPath()), attachmentPath)) {
								throw new IOException("Invalid attachment name: " + reloaded.getName());
							}
							CompressData.doUncompressToFile(reloaded.getAttachData().getBinaryStream(), attachmentPath);
							session.commitTransaction();
						} finally {
							// Closed whether the reload, the check or the uncompress succeeds or
							// throws; on a throw the commit is skipped.
							session.close();
						}

						// A cancelled run still leaves the extracted file on disk but does not
						// open it.
						if (!monitor.isCanceled()) {
							OS.openFile(attachmentPath);
						}
						monitor.done();
					} catch (Throwable e) {
						// run may only declare InvocationTargetException, so every failure, errors
						// included, is wrapped here for busyCursorWhile to rethrow.
						throw new InvocationTargetException(e);
					}
				}
			};
			try {
				IProgressService service = PlatformUI.getWorkbench().getProgressService();
				service.busyCursorWhile(op);
			} catch (Throwable e) {
				Log.logger(this).error("Error opening the attachment..." + e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Compares canonical paths with a separator appended to the base. Base /tmp/x accepts
	 * /tmp/x/a.pdf but rejects /tmp/xy/a.pdf, and the base itself does not count as inside.
	 */
	private static boolean isInside(File base, String path) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

}
