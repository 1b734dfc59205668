/*
 * Attaches a user-chosen file to the report, subtest or test that was selected when the wizard
 * opened. performFinish first checks that the file exists, then runs an operation in a progress
 * dialog that creates an Attachment with the page's name and description and a random UUID. The
 * operation links the attachment to the selected entity, saves it, compresses the file into a
 * temporary file and stores the compressed bytes as its data before committing. Errors from the
 * operation come back as InvocationTargetException and are shown on the page.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.hibernate.lob.BlobImpl;

/**
 * The NewAttachmentWizard class allows the selection of a new file to be attached to a Report or Test.
 */
public class NewAttachmentWizard extends AbstractReportmanagerWizard implements INewWizard {

    protected NewAttachmentWizardPage page;
    protected IStructuredSelection selection;

    /**
     * This is a fixed name under the plugin temp path, so every run writes to and then deletes the
     * same file.
     */
    private static final String ZIP_TEMP_FILE = "tmpfile.gz";

    @Override
    public void addPages() {
        setWindowTitle("Attach file wizard");
        page = new NewAttachmentWizardPage("Attach file");
        page.setHelp(helpID);
        addPage(page);
    }

    @Override
    public boolean performFinish() {
        final File file = new File(page.getFileName());
        // Only existence is checked here; a missing path keeps the wizard open with an error on
        // the page.
        if (!file.exists()) {
            page.setErrorMessage("Please select a file to attach.");
            return false;
        }

        final IRunnableWithProgress operation = new IRunnableWithProgress() {
            @Override
            public void run(final IProgressMonitor monitor) throws InvocationTargetException {
                // The ten units are used up as 1 (data) + 1 (parent) + 1 (save) + 1 (compress) + 1
                // (file) + 2 (blob) + 1 + 1 + 1 (cleanup) = 10.
                monitor.beginTask("Attaching file...", 10);
                monitor.setTaskName("Creating attachment " + page.getAttachmentName());
                // Only the first selected element is used, and it must be a ReportModelEntity or
                // the cast fails.
                final ReportModelEntity entity = (ReportModelEntity) selection.getFirstElement();
                final DbSession session = entity.getDbConnection().createSession();
                // The session is kept open after commit so that the outer finally is the single
                // place that closes it.
                session.setAutoCloseAtCommit(false); // do not close session at commit
                try {
                    session.beginTransaction();
                    /*
                     * Attachment Data
                     */
                    final Attachment attachmentDB = new Attachment();
                    attachmentDB.setDescription(page.getAttachmentDescription());
                    attachmentDB.setName(page.getAttachmentName());
                    attachmentDB.setUuid(UUID.randomUUID().toString());
                    monitor.worked(1);

                    /**
                     * Parent Report
                     */
                    if (entity instanceof Report) {
                        attachmentDB.setReport((Report) entity);
                    } else if (entity instanceof Subtest) {
                        attachmentDB.setSubtest((Subtest) entity);
                    } else {
                        attachmentDB.setTest((Test) entity);
                    }
                    monitor.worked(1);

                    /**
                     * Save
                     */
                    session.save(attachmentDB);
                    monitor.worked(1);

                    /**
                     * Compressed File
                     */
                    File zipFile = null;
                    FileInputStream fileInput = null;
                    try {
                        CompressData.doCompressFile(page.getFileName(), Activator.getTempPath() + ZIP_TEMP_FILE);
                        monitor.worked(1);
                        zipFile = new File(Activator.getTempPath() + ZIP_TEMP_FILE);
                        monitor.worked(1);
                        fileInput = new FileInputStream(zipFile);
                        // The data is set on the attachment already saved in this session, before
                        // commitTransaction. The length given is that of the compressed file, not
                        // of the original.
                        attachmentDB.setAttachData(new BlobImpl(fileInput, (int) zipFile.length()));
                        monitor.worked(2);
                        session.commitTransaction();
                    } catch (final IOException e) {
                        final String msg = "Error in saving attachment data to the database";
                        Log.logger(this).error(msg, e);
                        // commitTransaction is skipped on this path. Wrapping lets
                        // ProgressMonitorDialog.run pass the error to performFinish, which shows
                        // the cause on the page and returns false.
                        throw new InvocationTargetException(e, msg);
                    } finally {
                        // Cleanup runs whether or not the commit happened. Failures to close or
                        // delete are only logged, so they never replace the result of the
                        // operation.
                        monitor.worked(1);
                        if (fileInput != null) {
                            try {
                                fileInput.close();
                            } catch (final IOException e) {
                                final String msg = "Unable to close the attachment stream";
                                Log.logger(this).error(msg, e);
                            }
                        }
                        monitor.worked(1);
                        try {
                            if (zipFile != null) {
                                zipFile.delete();
                            }
                        } catch (final Exception e) {
                            final String msg = "Unable deleting compressed file";
                            Log.logger(this).error(msg, e);
                        }
                        monitor.worked(1);
                    }
                } finally {
                    session.close();
                }
            }
        };

        try {
            // With fork false the operation runs in the UI thread, and with cancelable false the
            // dialog offers no cancel.
            new ProgressMonitorDialog(getShell()).run(false, false, operation);
        } catch (final InvocationTargetException e) {
            // The cause is the IOException wrapped inside the operation.
            Log.logger(this).error(e.getCause().getMessage(), e.getCause());
            page.setErrorMessage("Attaching file failed: " + e.getCause().getMessage());
            return false;
        } catch (final InterruptedException e) {
            Log.logger(this).error("Attaching file failed. " + e.getMessage(), e);
        }
        // If the operation failed, the error is shown on the page and the wizard stays open.
        return true;
    }

    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection sel) {
        selection = sel;
        // Only the selection and the help id are stored here; addPages passes the help id on to
        // the page.
        helpID = "de.vw.exam.client.assistance.help." + getClass().getSimpleName();
    }
}
