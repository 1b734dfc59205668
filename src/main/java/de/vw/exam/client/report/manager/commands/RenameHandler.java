/*
 * Handles the rename command for a single selected element. It looks up the element's
 * IReportExplorerAdapter and shows an input dialog prefilled with the current name and a
 * type-specific validator. It then lets the adapter rename the element and fires a rename property
 * change carrying the new name. A cancelled dialog, an unchanged name, a selection of other than
 * one element, or an element without an adapter all end with no change and no event.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.report.manager.view.ReportManagerPerspectivePropertyChangeSupport;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Renames the one selected element (report project, project, report, attachment, measure view or
 * Y-axis) through its IReportExplorerAdapter after asking for the new name, then announces the
 * rename so the views refresh. Enabled by IsRenamablePropertyTester.
 */
public class RenameHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final ISelection iSel = HandlerUtil.getCurrentSelection(event);
        // A selection of zero or several elements, or a selection that is not structured, does
        // nothing.
        if (!(iSel instanceof IStructuredSelection) || ((IStructuredSelection) iSel).size() != 1) {
            return null;
        }
        final Object element = ((IStructuredSelection) iSel).getFirstElement();
        // Asks the platform adapter manager; elements with no registered IReportExplorerAdapter
        // are ignored.
        final IReportExplorerAdapter adapter = Platform.getAdapterManager().getAdapter(element,
                IReportExplorerAdapter.class);
        if (adapter == null) {
            return null;
        }
        // The label of a report project may carry a connection status, so its plain name is offered.
        final String oldName = element instanceof IReportProject ? ((IReportProject) element).convert().getName()
                : adapter.getLabel(element);
        final InputDialog dialog = new InputDialog(HandlerUtil.getActiveShell(event), "Rename", "New name:",
                oldName, validator(adapter, element));
        // Entering the same name skips both the rename and the event.
        if (dialog.open() != Window.OK || dialog.getValue().equals(oldName)) {
            return null;
        }
        // The rename comes first and the event second, so listeners that refresh on the event read
        // the new name.
        adapter.rename(element, dialog.getValue());
        ReportManagerPerspectivePropertyChangeSupport.firePropertyChangedEvent(element,
                ReportManagerPerspectivePropertyChangeSupport.PROPERTY_CHANGE_RENAME, dialog.getValue());
        return null;
    }

    /**
     * Measure views and Y-axes get their duplicate-checking validators; for the other types the
     * adapter refuses only empty names.
     */
    private static IInputValidator validator(final IReportExplorerAdapter adapter, final Object element) {
        if (element instanceof Measureview) {
            // The measure view is handed over as a plain Object, while a Y-axis is passed typed as
            // Signalsystem.
            return new MeasureviewNameValidator(adapter, element);
        }
        if (element instanceof Signalsystem) {
            return new SignalsystemNameValidator(adapter, (Signalsystem) element);
        }
        // Following the IInputValidator contract, null accepts the text, while a returned message
        // is shown as the error and blocks OK.
        return newText -> adapter.canRename(element, newText) ? null : "Name must not be empty.";
    }
}
