/*
 * Exports the first selected measurement to a file in the system temp entry and opens it with the
 * default external application. openMeasurement builds the file name, checks that it stays inside
 * that folder, runs SaveMeasurementRunnable under a busy cursor and only then opens the file.
 * Every failure is logged, and execute returns null either way.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.manager.api.IReportManagerGlobalKeys;
import de.vw.exam.client.report.manager.export.measurement.SaveMeasurementRunnable;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.platform.OS;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.IProgressService;

/**
 * Handler to open a {@link Measurement} in a associated {@link File} in a default external application.
 * 
 */
public class OpenMeasurementHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection sel = HandlerUtil.getCurrentSelectionChecked(event);
		if (sel instanceof IStructuredSelection && !sel.isEmpty()) {
			Object selected = ((IStructuredSelection) sel).getFirstElement();
			if (selected instanceof Measurement) {
				Measurement mm = (Measurement) selected;
				openMeasurement(mm);
			}
		}
		return null;
	}

	private void openMeasurement(Measurement mm) {
		String temp = FileTools.getOrCreateSystemTempEntry(IReportManagerGlobalKeys.TEMP_DIR_NAME).getAbsolutePath(); 
		// The name is the measurement name plus its type's file extension; for example, name run1
		// and filetype csv give <temp>/run1.csv.
		String tempPath = temp + File.separator + mm.getName() + "." + mm.getMeasurementType().getFiletype();
		tempPath = new Path(tempPath).toOSString(); 
		try {
			// The canonical target must start with the canonical temp folder plus a separator, so
			// a name that climbs out of the folder stops here before anything is saved.
			if (!isInside(new File(temp), tempPath)) {
				throw new IOException("Invalid measurement name: " + mm.getName());
			}
			SaveMeasurementRunnable runnable = new SaveMeasurementRunnable(mm, tempPath);
			IProgressService service = PlatformUI.getWorkbench().getProgressService();
			service.busyCursorWhile(runnable);
			// Reached only when the runnable returned normally, because a failed save arrives as
			// InvocationTargetException.
			OS.openFile(tempPath); 
		} catch (InvocationTargetException e) {
			// Unwrapped so the log shows the runnable's own exception rather than the wrapper.
			Throwable t = e.getTargetException(); 
			Log.logger(this).error("Could not open Measurement. " + t.getMessage(), t);
		} catch (InterruptedException e) {
			Log.logger(this).error("Could not open Measurement. " + e.getMessage(), e);
		} catch (IOException e) {
			Log.logger(this).error("Could not open Measurement. " + e.getMessage(), e);
		}
	}

	private static boolean isInside(File base, String path) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	

}
