/*
 * Asks the user for a PNG or JPEG target file and has the active chart editor write its chart
 * there as an image. A save dialog opens on a new shell, with a confirmation step for files that
 * already exist, and the chosen file's extension then picks the SWT image format passed to
 * exportChart.
 */
package de.vw.exam.client.report.manager.measure.handler;

import de.vw.exam.client.report.manager.measure.editor.ChartEditor;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This handler exports the chart of the active chart editor to an image file.
 */
public class ExportChartHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ChartEditor chartEditor = (ChartEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		
		Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay());
		
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		String expfilter[] = { "*.png", "*.jpg" };
		String expname[] = { "PNG-Image (*.png)", "JPEG-Image (*.jpg)" };
		dialog.setFilterExtensions(expfilter);
		dialog.setFilterNames(expname);
		dialog.setFileName("chart");

		boolean completedDialog = false;
		String path = null;
		
		// Loops until the user cancels, picks a file that does not exist yet, or agrees to
		// overwrite an existing one; answering No reopens the dialog.
		while (!completedDialog) {
			path = dialog.open();
			if (path == null) {
				completedDialog = true;
			} else {
				File file = new File(path);
				if (file.exists()) {
					MessageBox message = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
					message.setText("Save As");
					message.setMessage(path + " already exists.\nDo you want to replace it?");
					int response = message.open();
					if (response == SWT.YES) {
						completedDialog = true;
					}
				} else {
					completedDialog = true;
				}
			}
		}
		
		if (path != null) {
			// PNG is the default, so any path that does not end in .jpg, such as chart.jpeg, is
			// written as PNG.
			int imagetyp = SWT.IMAGE_PNG;

			if (path.endsWith(".jpg")) {
				imagetyp = SWT.IMAGE_JPEG;
			} else if (path.endsWith(".png")) {
				imagetyp = SWT.IMAGE_PNG;
			}
			
			chartEditor.exportChart(path, imagetyp);
		}
		
		return null;
	}
}
