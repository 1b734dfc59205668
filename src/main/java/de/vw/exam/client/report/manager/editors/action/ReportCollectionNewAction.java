/*
 * Adds a new group beneath a selected group node of a report collection, using
 * NewReportCollectionGroupWizard. The action reads its own selection field and falls back to the
 * active window's selection when that field is null or empty. Only the first selected element is
 * used. When the wizard ends with OK, the editor is marked dirty and refreshed.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.manager.collection.GrpReportCollectionNode;
import de.vw.exam.client.report.manager.editors.wizard.NewReportCollectionGroupWizard;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * New Action within the ReportCollectionViewer.
 * 
 *
 */
public class ReportCollectionNewAction extends AbstractReportCollectionAction {

    private static final String ID = "de.vw.exam.client.report.manager.ReportCollectionNewAction"; //$NON-NLS-1$

    {
        // This is an instance initializer, so the id, texts and icon are set for every instance
        // whichever constructor creates it.
        setId(ID);
        setToolTipText("Add a new group to the Report Collection");
        setText("Add group...");
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/etool16/newgroup_wiz.gif"));
    }

    // ~ methods ===============================================================

    @Override
    public void run() {
        // If the field holds no usable selection, the active window's selection is adopted,
        // provided it is a structured one.
        if (selection == null || selection.isEmpty()) {
            ISelection currentSelection = RCPTools.getActiveWindow().getSelectionService().getSelection();
            if (currentSelection instanceof IStructuredSelection) {
                selection = (IStructuredSelection) currentSelection;
            }
        }
        // Still nothing selected after the fallback, so there is no group to add to.
        if (selection == null || selection.isEmpty()) {
            return;
        }
        Object obj = selection.getFirstElement();
        // Any element other than a group node is ignored silently, because only a group can
        // receive a new group.
        if (obj instanceof GrpReportCollectionNode) {
            GrpReportCollectionNode node = (GrpReportCollectionNode) obj;

            NewReportCollectionGroupWizard wizard = new NewReportCollectionGroupWizard(node);

            WizardDialog dialog = new WizardDialog(getEditor().getEditorSite().getShell(), wizard);
            dialog.setHelpAvailable(false);
            dialog.create();
            // Only on OK is the editor dirtied and refreshed; a cancelled wizard leaves the
            // collection unchanged.
            if (dialog.open() == Window.OK) {
                getEditor().setDirty();
                getEditor().refresh();
            }
        }
    }

}
