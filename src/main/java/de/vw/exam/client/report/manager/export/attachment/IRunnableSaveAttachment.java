package de.vw.exam.client.report.manager.export.attachment;

import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Dialogs belong in init, which runs before the busy cursor. run is only called after init returns
 * true.
 */
public interface IRunnableSaveAttachment extends IRunnableWithProgress {

	/**
	 * This method is used to initialize the runnable. It is called just before the runnable is executed
	 * @param session A DbSession used to reload the attachments that are to be exported.
	 * @return true if the runnable is ready to run
	 */
	public boolean init(DbSession session);

}
