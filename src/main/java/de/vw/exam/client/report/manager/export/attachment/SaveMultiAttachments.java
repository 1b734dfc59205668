/*
 * Writes a list of attachments into one directory the user chooses. init runs first on the calling
 * thread: it replaces the list with copies reloaded through the given session, opens a directory
 * dialog and offers to create a missing directory. run then decompresses each attachment's stored
 * data into its own file there, relying on the dir field that init set.
 */
package de.vw.exam.client.report.manager.export.attachment;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Exports one or more attachments to a directory. If there is already a file with the same name, generate a unique name
 * and save the file using this name.
 *
 */
public class SaveMultiAttachments implements IRunnableSaveAttachment {

	private final Shell shell;
	private List<Attachment> attachments;
	private File dir;
	
	public SaveMultiAttachments(Shell shell, List<Attachment> attachments) {
		this.shell = shell;
		this.attachments = attachments;
	}

	@Override
	public boolean init(DbSession session) {
		// The reloaded copies keep the original order and count; the handler commits only after
		// run returns, so their data is read inside the same transaction.
		List<Attachment> reloadedAtts = new ArrayList<Attachment>(attachments.size());
		for (Attachment attachment : attachments) {
			reloadedAtts.add(attachment.reload(session));
		}
		attachments = reloadedAtts;
		String path = getPath();
		// A cancelled dialog yields null, so the runnable is not executed.
		if (path == null)
			return false;
		
		dir = new File(path);
		if (!dir.exists()) {
			// Declining the question returns false and cancels the export; accepting creates the
			// directory together with any missing parents.
			return createDir();
		}
		
		return true;
	}
	
	private String getPath() {
		DirectoryDialog fd = new DirectoryDialog(shell, SWT.NONE);
		String path = fd.open();
		return path;
	}
	
	private boolean createDir() {
		String message = "The directory '" + dir.getAbsolutePath() +
				 "'\r\ndoes not exist. " +
				 "Do you want to create the directory?";
		if (MessageDialog.openQuestion(shell, "Create directory", message)) {
			dir.mkdirs();
			return true;
		}
		return false;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// The progress is indeterminate.
		monitor.beginTask("Saving attachments into " + dir.getAbsolutePath(), IProgressMonitor.UNKNOWN);
		try {
			for (Attachment attachment : attachments) {
				// The name is asked of FileTools for this directory and the attachment's name;
				// files written earlier in this loop already exist when later names are chosen.
				String uniqueName = FileTools.getUniqueFilename(dir.getAbsolutePath(), attachment.getName());
				File file = new File(dir.getAbsolutePath() + File.separator + uniqueName);
				CompressData.doUncompressToFile(attachment.getAttachData().getBinaryStream(), file.getAbsolutePath());
			}
		} catch (Exception e) {
			Log.logger(this).error("Error saving attachments to file. " + e.getMessage(), e);
			// The first failure ends the loop; files already written stay on disk, and the wrapped
			// exception reaches the caller of run.
			throw new InvocationTargetException(e);
		} finally {
			monitor.done();
		}
	}
}
