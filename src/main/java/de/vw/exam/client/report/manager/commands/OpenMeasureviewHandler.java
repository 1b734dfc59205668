/*
 * Opens the first selected Measureview in the chart editor through the shared openEditor path;
 * other selections are ignored.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.manager.measure.editor.ChartEditorInput;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler to open a {@link Measureview} in the chart editor.
 */
public class OpenMeasureviewHandler extends AbstractOpenHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event);
		if (selection.getFirstElement() instanceof Measureview) {
			ChartEditorInput editorInput = new ChartEditorInput((Measureview) selection.getFirstElement());
			// A failure to open the part comes out of execute as an ExecutionException.
			openEditor(event, editorInput, "editor.report.chart.nonRestricted");
		}
		return null;
	}

}
