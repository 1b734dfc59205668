/*
 * Opens the NewCategoryWizard in a dialog, built from the editor's input and the current
 * selection. Only when the wizard ends with OK is the editor marked dirty and the page refreshed.
 * The enabled state comes from canModify(), which is evaluated in the constructor and again each
 * time setEnableState runs.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.editors.wizard.NewCategoryWizard;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action to create a new Category of a Metadata Entry.
 * 
 *
 */
public class NewCategoryAction extends BaseEditorAction {
    private static final String ID = "de.vw.exam.client.report.manager.newMetaDataCategoryAction"; //$NON-NLS-1$

    /**
     * Create a new object.
     * 
     * @param window the IWorkbenchWindow for the action
     * @param page the AbstractEditorPage of the action
     */
    public NewCategoryAction(IWorkbenchWindow window, AbstractEditorPage page) {
        super(window, page);

        setId(ID);
        setText("Category"); //$NON-NLS-1$
        setToolTipText("Insert a new Metadata Category."); //$NON-NLS-1$

        // Evaluated here so that the action starts out disabled whenever canModify() is false.
        setEnableState();
    }

    // ~ methods ===============================================================

    @Override
    public void run() {
        // run opens nothing while the action is disabled, even if it is called directly.
        if (isEnabled()) {
            NewCategoryWizard wizard =
                new NewCategoryWizard((IReportManagerEditorInput) ((BasicEditor) page.getEditor())
                    .getEditorInput());
            // The workbench argument is null, so the wizard receives only the current selection.
            wizard.init(null, selection);
            WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
            dialog.setHelpAvailable(false);
            // A zero minimum page size lets the dialog take its size from the wizard pages
            // themselves.
            dialog.setPageSize(0, 0);
            dialog.create();
            // Cancelling leaves the editor untouched; only OK marks it dirty and redraws the page.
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
