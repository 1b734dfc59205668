/*
 * Saves the stored logfile of the first selected Report or Test as an HTML file the user picks.
 * run opens a database session from the element's connection and reloads the element in it. It
 * then asks for a target path, confirms before overwriting, and decompresses the logfile blob to
 * the file under a busy cursor. The workbench supplies the part and selection through
 * setActivePart and selectionChanged, and run does nothing until both are present.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.File;
import java.sql.Blob;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Action to save the logfile of the selected report or test.
 */
public class SaveLogfileAction extends Action implements IObjectActionDelegate {
	
    private IStructuredSelection selection = null;
    /**
     * Provides the shell for the file and confirmation dialogs; set by setActivePart.
     */
    private IWorkbenchPart part = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setActivePart(final IAction action, final IWorkbenchPart targetPart) {
		this.part = targetPart;
	}

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void run(final IAction action) {
		if (this.part == null) {
			return;
		}
		
		if ((this.selection == null) || this.selection.isEmpty()) {
			return;
		}
		
		DbSession session;
        // Only Report and Test elements get a session; any other first element ends run before a
        // transaction is begun.
        if (this.selection.getFirstElement() instanceof Report) {
            final Report report = (Report) this.selection.getFirstElement();
            session = report.getDbConnection().createSession();
        } else if (this.selection.getFirstElement() instanceof Test) {
            final Test test = (Test) this.selection.getFirstElement();
            session = test.getDbConnection().createSession();
        } else {
            return;
        }

        session.setAutoFlushAtCommit(false);
        // The transaction is begun before the try, and the finally below commits it on every later
        // exit, including a cancelled dialog or a refused overwrite.
        session.beginTransaction();

        try {
		    // Works on the element as reloaded through this session, so the logfile blob read
		    // later comes through this open transaction.
		    final ReportModelEntity entity = ((ReportModelEntity) this.selection.getFirstElement()).reload(session);

    		final FileDialog fd = new FileDialog(this.part.getSite().getShell(), SWT.SAVE);
    		
    		// Suggests the entity name plus .html; for a Test named T1 the dialog proposes
    		// T1.html.
    		fd.setFileName(getName(entity) + ".html");
    		// A null path means the dialog was cancelled, which skips saving.
    		final String path = fd.open();

    		if (path != null) {
    		    final File file = new File(path);
    		    // If the user declines to replace the existing file, run returns and the finally
    		    // still commits the transaction.
    		    if (file.exists()) {
    		        String message = "The file '" + path;
                          message += "'\r\n";
                          message += "already exists. Do you want to replace the existing file?";
                    if (!MessageDialog.openQuestion(this.part.getSite().getShell(), "Overwrite file", message)) {
                      return;
                    }
    		    }
				final IRunnableWithProgress operation = new IRunnableWithProgress() 
				{
					public void run(final IProgressMonitor monitor) {
						monitor.beginTask("Saving " + file.getAbsolutePath(), IProgressMonitor.UNKNOWN);
						try {
                            // The blob's stream is decompressed straight into the chosen file; any
                            // failure is logged, and the monitor is still marked done.
                            CompressData.doUncompressToFile(getLogfileData(entity).getBinaryStream(), file.getAbsolutePath());
						} catch (final Exception e) {
							Log.logger(this).error("Error saving logfile to file. " + e.getMessage(), e);
						} finally {
							monitor.done();
						}
					}
				};
				
		        try {
		            final IProgressService ps = PlatformUI.getWorkbench().getProgressService();
	
					// busyCursorWhile blocks until the operation ends, so the session is still
					// open while the blob is read and is committed only afterwards.
					ps.busyCursorWhile(operation);
				} catch (final Throwable e) {
					Log.logger(this).error("Error saving logfile to file: " + e.getMessage(), e);
				}
    		}
        } finally {
            session.commitTransaction();
        }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void selectionChanged(final IAction action, final ISelection sel) {
		this.selection = (IStructuredSelection) sel;
	}

	/**
	 * Get name of the ReportModelEntity.
	 * 
	 * @param entity the entity
	 * 
	 * @return the name of the entity
	 */
	private static String getName(final ReportModelEntity entity) {
		// Other entity types yield an empty name, which gives a suggested file name of just .html.
		if (entity instanceof Report) {
			return ((Report) entity).getName();
		} else if (entity instanceof Test) {
			return ((Test) entity).getName();
		}
		return "";
	}

	/**
	 * Get logfile data of the ReportModelEntity.
	 * 
	 * @param entity the entity
	 * 
	 * @return the data as Blob
	 */
	protected Blob getLogfileData(final ReportModelEntity entity) {
		// Returns null for entities that are neither Report nor Test.
		if (entity instanceof Report) {
			return ((Report) entity).getLogfile();
		} else if (entity instanceof Test) {
			return ((Test) entity).getLogfile();
		}
		return null;
	}
}
