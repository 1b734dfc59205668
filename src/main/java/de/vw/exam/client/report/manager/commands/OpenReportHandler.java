/*
 * Command handler that reads the current selection and, if its first element is a Report, passes a
 * ReportEditorInput for it and the editor key given here to the inherited openEditor; otherwise it
 * does nothing.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * <p>
 * Opens the selected {@link Report} in the report editor.
 * </p>
 * 
 */
public class OpenReportHandler extends AbstractOpenHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// getCurrentSelectionChecked throws ExecutionException when the event carries no current
		// selection, and the cast requires a structured selection.
		IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event);
		// Only the first element counts; any other selected elements are ignored.
		if (selection.getFirstElement() instanceof Report) {
			openEditor(event, new ReportEditorInput((Report) selection.getFirstElement()), "editor.report.nonRestricted");
		}
		// execute returns no result to the command framework.
		return null;
	}
}
