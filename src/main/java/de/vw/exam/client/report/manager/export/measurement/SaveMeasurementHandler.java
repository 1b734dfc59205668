/*
 * Saves the Measurement found in the current selection to a file the user picks. execute takes the
 * first element of a non-empty structured selection and, if it is a Measurement, passes it with
 * the active shell to exportMeasurement. That method suggests a file name and asks for a save
 * location. If the file exists it asks before replacing it, then runs a SaveMeasurementRunnable
 * through the workbench progress service and logs any failure.
 */
package de.vw.exam.client.report.manager.export.measurement;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.IProgressService;

public class SaveMeasurementHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        // getCurrentSelectionChecked throws ExecutionException when the event carries no
        // selection, so that case never reaches the checks below.
        final ISelection sel = HandlerUtil.getCurrentSelectionChecked(event);
        if (sel instanceof IStructuredSelection && !sel.isEmpty()) {

            // Only the first element is exported, even when several are selected.
            final Object selected = ((IStructuredSelection)sel).getFirstElement();
            if (selected instanceof Measurement) {
                final Measurement mm = (Measurement)selected;
                exportMeasurement(HandlerUtil.getActiveShellChecked(event), mm);
            }
        }

        return null;
    }

    private void exportMeasurement(final Shell shell, final Measurement mm) {
        String filename = mm.getName();
        // The suggested name is the measurement name plus the type's file extension, e.g. a
        // measurement named Run1 whose type reports ext gives Run1.ext.
        filename += "." + mm.getMeasurementType().getFiletype();
        final String path = getPath(shell, filename);

        if (path == null) {
            // user aborted
            return;
        }

        final File f = new File(path);
        // An SWT save dialog does not confirm overwrites by default, so the prompt is made here;
        // declining cancels the export.
        if (f.exists()) {
            final String message =
                "The file '" + f.getAbsolutePath() + "'\r\nalready exists. " + "Do you want to replace the existing file?";
            if (!MessageDialog.openQuestion(shell, "Overwrite file", message)) {
                return;
            }
        }


        // The absolute path is passed so the runnable writes to the same location named in the
        // overwrite prompt.
        final SaveMeasurementRunnable runnable = new SaveMeasurementRunnable(mm, f.getAbsolutePath());
        final IProgressService service = PlatformUI.getWorkbench().getProgressService();
        try {
            // busyCursorWhile blocks this call until the runnable finishes, running it off the UI
            // thread with a busy cursor or progress dialog.
            service.busyCursorWhile(runnable);
        } catch (final InvocationTargetException e) {
            // Unwraps the IOException or SQLException that SaveMeasurementRunnable wrapped, so the
            // log shows the real cause.
            final Throwable t = e.getTargetException();
            Log.logger(this).error("Could not save Measurement to disk. " + t.getMessage(), t);
        } catch (final InterruptedException e) {
            Log.logger(this).error("Could not save Measurement to disk. " + e.getMessage(), e);
        }

    }

    /**
     * Opens a save dialog preset with the given file name.
     *
     * @param shell
     *            the parent shell
     * @param initialName
     *            the file name to preset
     * @return the chosen path, or {@code null} if the dialog was cancelled
     */
    private static String getPath(final Shell shell, final String initialName) {
        // FileDialog.open returns null on cancel, which exportMeasurement treats as an abort.
        final FileDialog fd = new FileDialog(shell, SWT.SAVE);
        fd.setFileName(initialName);
        final String path = fd.open();
        return path;
    }


}
