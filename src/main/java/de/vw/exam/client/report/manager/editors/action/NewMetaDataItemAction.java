/*
 * Opens the NewMetaDataItemWizard in a dialog for the editor's input and the current selection. If
 * the user finishes with OK, the editor is flagged dirty and the page is refreshed. The action is
 * enabled exactly when canModify() holds, which is checked in the constructor and again whenever
 * setEnableState is called.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.editors.wizard.NewMetaDataItemWizard;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action to create a new MetaDataItem.
 * 
 *
 */
public class NewMetaDataItemAction extends BaseEditorAction {
    private static final String ID = "de.vw.exam.client.report.manager.NewMetaDataItemAction"; //$NON-NLS-1$

    /**
     * Create a new object.
     * 
     * @param window the IWorkbenchWindow for the action
     * @param page the AbstractEditorPage of the action
     */
    public NewMetaDataItemAction(IWorkbenchWindow window, AbstractEditorPage page) {
        super(window, page);
        setId(ID);
        setText("MetaDataItem"); //$NON-NLS-1$
        setToolTipText("Insert a new Metadata Item."); //$NON-NLS-1$
        // Set at construction so that an editor which cannot be modified shows the action as
        // disabled from the start.
        setEnableState();
    }

    // ~ methods ===============================================================

    @Override
    public void run() {
        // A disabled action does nothing here, even if run is invoked directly.
        if (isEnabled()) {
            NewMetaDataItemWizard wizard =
                new NewMetaDataItemWizard((IReportManagerEditorInput) ((BasicEditor) page.getEditor())
                    .getEditorInput());
            // No workbench is passed in; the wizard works only from the editor input and the
            // selection.
            wizard.init(null, selection);
            WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
            dialog.setHelpAvailable(false);
            // Zero removes the minimum page size, so the dialog size follows the wizard pages.
            dialog.setPageSize(0, 0);
            dialog.create();
            // Any result other than OK, such as Cancel, leaves the editor's dirty state and the
            // page as they were.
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
