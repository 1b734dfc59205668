/*
 * Saves one attachment to a file the user picks. init reloads the attachment through the given
 * session and opens a save dialog preset to the attachment's name. If the chosen file exists, it
 * asks whether to replace it. run then decompresses the stored data into that file, using the file
 * field set by init.
 */
package de.vw.exam.client.report.manager.export.attachment;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class SaveSingleAttachment implements IRunnableSaveAttachment {

	private final Shell shell;
	private Attachment attachment;
	private File file;
	
	public SaveSingleAttachment(Shell shell, Attachment attachment) {
		this.shell = shell;
		this.attachment = attachment;
	}

	@Override
	public boolean init(DbSession session) {
		attachment = attachment.reload(session);
		String path = getPath();
		if (path == null)
			return false;
		
		file = new File(path);
		if (file.exists()) {
			// Answering no returns false, so the runnable is not executed and the existing file is
			// left untouched.
			return overwriteFile();
		}
		
		return true;
	}
	
	private boolean overwriteFile() {
		String message = "The file '" + file.getAbsolutePath() +
						 "'\r\nalready exists. " +
						 "Do you want to replace the existing file?";
		return MessageDialog.openQuestion(shell, "Overwrite file", message);
	}
	
	private String getPath() {
		FileDialog fd = new FileDialog(shell, SWT.SAVE);
		fd.setFileName(attachment.getName());
		// Null when the user cancels the dialog.
		String path = fd.open();
		return path;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Saving " + file.getAbsolutePath(), IProgressMonitor.UNKNOWN);
		try {
			// The stored data is read as a stream and written uncompressed to the chosen path; a
			// failure is logged and rethrown wrapped.
			CompressData.doUncompressToFile(attachment.getAttachData().getBinaryStream(), file.getAbsolutePath());
		} catch (Exception e) {
			Log.logger(this).error("Error saving attachment to file. " + e.getMessage(), e);
			throw new InvocationTargetException(e);
		} finally {
			monitor.done();
		}
	}
}
