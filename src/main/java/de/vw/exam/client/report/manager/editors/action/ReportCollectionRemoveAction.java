/*
 * Removes the selected nodes from a report collection shown in an editor. Each selected
 * AbstractReportCollectionNode is taken out of its parent group. Every node that is actually
 * removed is recorded in the editor input through addRemovedNode, and then the editor is marked
 * dirty and refreshed. The selection comes from the field, which the two-argument constructor can
 * preset; if the field is empty, the active window's selection is used instead.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.manager.collection.AbstractReportCollectionNode;
import de.vw.exam.client.report.manager.collection.GrpReportCollectionNode;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

/**
 * The removal action.
 * 
 *
 */
public class ReportCollectionRemoveAction extends AbstractReportCollectionAction {

    private static final String ID = "de.vw.exam.client.report.manager.ReportCollectionRemoveAction"; //$NON-NLS-1$

    {
        // The instance initializer runs for both constructors, so id, texts and icon never depend
        // on which constructor is used.
        setId(ID);
        setToolTipText("Remove the selected element(s) from the Report Collection");
        setText("Remove");

        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/etool16/delete.gif"));
    }

    /**
     * Create a new object.
     * 
     * @param currentSelection the IStructuredSelection
     * @param editPart the IEditorPart of the action
     */
    public ReportCollectionRemoveAction(IStructuredSelection currentSelection, IEditorPart editPart) {
        // Delegating to this() keeps construction on a single path; the initializer has already
        // run by the time the fields below are assigned.
        this();

        // Presetting the selection and the editor lets run act on the given nodes without
        // consulting the active window.
        this.selection = currentSelection;
        this.editor = editPart;
    }

    /**
     * Create a new object.
     */
    public ReportCollectionRemoveAction() {

    }

    // ~ methods ===============================================================

    @Override
    public void run() {
        // A null or empty selection is replaced by the active window's selection if that selection
        // is structured.
        if (selection == null || selection.isEmpty()) {
            ISelection currentSelection = RCPTools.getActiveWindow().getSelectionService().getSelection();
            if (currentSelection instanceof IStructuredSelection) {
                selection = (IStructuredSelection) currentSelection;
            }
        }
        if (selection == null || selection.isEmpty()) {
            return;
        }

        AbstractReportCollectionNode node = null;
        // Every selected element is processed, not only the first; elements that are not
        // collection nodes are skipped.
        for (Object o : selection.toList()) {
            if (o instanceof AbstractReportCollectionNode) {
                node = (AbstractReportCollectionNode) o;
                GrpReportCollectionNode parent = node.getParent();
                // A node without a parent is the root and is never removed.
                if (parent == null) {
                    // root node - do nothing
                    continue;
                }
                AbstractReportCollectionNode removed = parent.remove(node);
                // A null result means the parent removed nothing, so nothing is recorded and the
                // editor stays clean. Each successful removal records, dirties and refreshes on
                // its own, so three removable nodes in the selection refresh the editor three
                // times.
                if (removed != null) {
                    getEditor().getInput().addRemovedNode(removed);
                    getEditor().setDirty();
                    getEditor().refresh();
                }
            }
        }
    }

}
