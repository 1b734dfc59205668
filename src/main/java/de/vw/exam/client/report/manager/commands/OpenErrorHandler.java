package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.Error;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * <p>
 * Opens the report of the selected {@link Error} in the report editor and selects the error.
 * </p>
 * 
 */
public class OpenErrorHandler extends AbstractOpenHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The selection must be structured, because this cast is not checked.
		IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event);
		if (selection.getFirstElement() instanceof Error) {
			Error item = (Error) selection.getFirstElement();

			// open a report editor
			Report report = item.getReport();
			ReportEditorInput reportInput = new ReportEditorInput(report);
			// openEditor throws if the editor cannot open, so selectElement is never reached with
			// a failed editor.
			IEditorPart editor = openEditor(event, reportInput, "editor.report.nonRestricted");

			// select the tab Error and select the selected item.

			selectElement((FormEditor) editor, "Errors", item);
		}
		return null;
	}
}
