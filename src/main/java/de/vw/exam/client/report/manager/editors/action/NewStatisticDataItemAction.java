/*
 * Adds a statistic data item through the NewStatisticDataItemWizard, shown in a dialog built from
 * the editor's input and the current selection. A finished wizard, meaning the dialog returns OK,
 * marks the editor dirty and refreshes the page. Enablement mirrors canModify(): it is computed in
 * the constructor and again whenever setEnableState runs.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.editors.wizard.NewStatisticDataItemWizard;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action to create a new Statistic Data Item Entry.
 * 
 *
 */
public class NewStatisticDataItemAction extends BaseEditorAction {
    private static final String ID = "de.vw.exam.client.report.manager.NewStatisticDataDataItemAction"; //$NON-NLS-1$

    /**
     * Create a new object.
     * 
     * @param window the IWorkbenchWindow for the action
     * @param page the AbstractEditorPage of the action
     */
    public NewStatisticDataItemAction(IWorkbenchWindow window, AbstractEditorPage page) {
        super(window, page);

        setId(ID);
        setText("New Statistic Data Item"); //$NON-NLS-1$
        setToolTipText("Insert a new Statistic Data Item."); //$NON-NLS-1$

        // Computed immediately, so the action is disabled from the outset when canModify() returns
        // false.
        setEnableState();
    }

    // ~ methods ===============================================================
    
    @Override
    public void run() {
        // This check means run has no effect while the action is disabled, even when it is called
        // directly.
        if (isEnabled()) {
            NewStatisticDataItemWizard wizard =
                new NewStatisticDataItemWizard((IReportManagerEditorInput) ((BasicEditor) page.getEditor())
                    .getEditorInput());
            // The workbench argument is null; the wizard gets only the selection that was current
            // for this action.
            wizard.init(null, selection);
            WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
            dialog.setHelpAvailable(false);
            // With a zero minimum size, the dialog is sized by the content of the wizard pages.
            dialog.setPageSize(0, 0);
            dialog.create();
            // Only a finished wizard changes the editor state; cancelling leaves it unchanged.
            if (dialog.open() == Window.OK) {
                ((BasicEditor) page.getEditor()).setDirty();
                page.refresh();
            }
        }
    }

    /**
     * Set enable state.
     */
    @Override
    protected void setEnableState() {
        setEnabled(canModify());
    }
}
