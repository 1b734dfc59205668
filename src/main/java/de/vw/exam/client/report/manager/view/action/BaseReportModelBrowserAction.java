/*
 * Abstract JFace action that registers itself with the window's selection service on construction
 * and unregisters in dispose, so dispose has to be called when the action is dropped. Each
 * structured selection is stored in the protected selection field and then setEnableState runs.
 * Subclasses override setEnableState to check their own element types.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Base of the actions of the report views that act on the selection of the workbench window: it
 * follows the window's selection and recomputes the enable state on every change.
 */
public abstract class BaseReportModelBrowserAction extends Action implements ISelectionListener,
        ActionFactory.IWorkbenchAction {

    /** The window whose selection the action follows. */
    protected final IWorkbenchWindow window;

    /** The last structured selection of the window, null before the first one. */
    protected IStructuredSelection selection;

    /**
     * Registers the action as selection listener of the window.
     *
     * @param window the workbench window
     */
    protected BaseReportModelBrowserAction(final IWorkbenchWindow window) {
        this.window = window;
        window.getSelectionService().addSelectionListener(this);
    }

    /**
     * Keeps a structured selection and recomputes the enable state; other selections are ignored.
     */
    @Override
    public void selectionChanged(final IWorkbenchPart part, final ISelection incoming) {
        if (incoming instanceof IStructuredSelection) {
            // An empty structured selection is stored too; its getFirstElement returns null, so
            // the default enable state becomes disabled.
            this.selection = (IStructuredSelection) incoming;
            setEnableState();
        }
    }

    /**
     * Enabled when the first selected element is a report model entity the database user may
     * write (subclasses narrow the element types first).
     */
    protected void setEnableState() {
        // Before the first structured selection arrives, selection is null, which is treated like
        // an empty selection and disables the action.
        final Object first = selection == null ? null : selection.getFirstElement();
        setEnabled(first instanceof ReportModelEntity
                && ((ReportModelEntity) first).hasRightsTo(AuthorizationKind.READ_WRITE));
    }

    /**
     * Stops following the window's selection.
     */
    @Override
    public void dispose() {
        window.getSelectionService().removeSelectionListener(this);
    }
}
