/*
 * Opens the first selected Measuredata in the measure data editor through the shared openEditor
 * path; any other selection does nothing.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.manager.editors.MeasureDataEditorInput;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler to open a {@link Measuredata} in the measure data editor.
 */
public class OpenMeasuredataHandler extends AbstractOpenHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event);
		if (selection.getFirstElement() instanceof Measuredata) {
			MeasureDataEditorInput editorInput = new MeasureDataEditorInput((Measuredata) selection.getFirstElement());
			// The returned editor is not used further, since no page or element is selected
			// afterwards.
			openEditor(event, editorInput, "editor.report.measureData.nonRestricted");
		}
		return null;
	}

}
