/*
 * Writes an attachment's stored data to a file in the temporary folder and returns the file's
 * absolute path. The file name combines the attachment name, an underscore, its id and the
 * extension taken from the name. An existing file is reused; otherwise the attachment is reloaded
 * in a new session and its data is uncompressed into the file.
 */
package de.vw.exam.client.report.manager.util;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.File;
import java.io.IOException;

/**
 * Utilities to generate image file for attachments.
 */

public class ImageTools {

	
	private ImageTools() {
	}

	public static String getImageFile(Attachment attachment) {
		File file = new File(Activator.getTempPath() + File.separator
								+ attachment.getName()
								+ "_" + attachment.getId() + getExtension(attachment));

		// Returns null when the file's canonical path resolves outside the temp folder, for
		// example when the name contains parent-directory segments.
		if(!isInsideFolder(new File(Activator.getTempPath() + File.separator), file)) {
			return null;
		}

		if(file.exists()) {
			return file.getAbsolutePath();
		}
		DbSession session= attachment.getDbConnection().createSession();
		Attachment tmpAtt;
		try {
			session.setAutoFlushAtCommit(false);
			session.beginTransaction();
			tmpAtt= attachment.reload(session);
			CompressData.doUncompressToFile(tmpAtt.getAttachData()
					.getBinaryStream(), file.getAbsolutePath());
			return file.getAbsolutePath();
		} catch(Throwable e) {
			Log.logger(ImageTools.class).error("Internal error loading attachment " + attachment.getName(), e);
		} finally {
			// The commit also runs after a failed load, in which case null is returned.
			session.commitTransaction();
		}
		return null;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			if(!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch(IOException e) {
			return false;
		}
	}

	private static String getExtension(Attachment attachment) {
		int index= attachment.getName().lastIndexOf(".");
		// A dot at index 0 gives no extension: ".cfg" yields "", while "scan.png" yields ".png".
		if(index>0) {
			return attachment.getName().substring(index);
		}
		return "";
	}
}
