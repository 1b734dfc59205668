package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.manager.editors.BasicEditor;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;

/**
 * Edits the pdf export flag of Metadata nodes with a checkbox. A change is pushed down through the
 * children and recomputes the gray (partial) state of every ancestor.
 */
public class ReportMetaDataEditingSupport extends EditingSupport {

    private final BasicEditor callback;
    /**
     * The used cell editor.
     */
    private final CellEditor cellEditor;

    /**
     * Constructor.
     * 
     * @param viewer
     *            the viewer
     * @param callback
     *            the editor that is marked dirty on changes
     */
    public ReportMetaDataEditingSupport(ColumnViewer viewer,
            BasicEditor callback) {
        super(viewer);
        this.callback = callback;
        this.cellEditor = new CheckboxCellEditor();
    }

    /**
     * Sets the value of a MetaData object.
     * 
     * @param element
     *            the MetaData object.
     * @param value
     *            the new value.
     */
    @Override
    protected void setValue(Object element, Object value) {

        if (element instanceof Metadata) {

            Metadata elmt = (Metadata) element;
            // The checkbox value arrives as an Object and its string form is parsed, so anything
            // other than "true" (ignoring case) means false.
            Boolean newValue = Boolean.valueOf(value.toString());
            // Unchanged value: nothing is repainted and the editor is not marked dirty.
            if (elmt.getExport() == newValue.booleanValue()) {
                return;
            }
            // Collects every node whose state may change, so the viewer repaints them all in one
            // update call.
            Set<Metadata> updateElements = new HashSet<Metadata>();

            elmt.setExport(newValue);
            elmt.setGray(false);
            updateElements.add(elmt);

            // update the parents
            updateParents(elmt, updateElements);

            // update the children
            updateChildren(elmt, newValue, updateElements);

            getViewer().update(updateElements.toArray(), null);
            callback.setDirty();
        }
    }

    private static void updateParents(Metadata elmt,
            Set<Metadata> updateElements) {
        // update the parents
        Metadata parent = elmt.getParent();
        while (parent != null) {
            updateElements.add(parent);

            for (Metadata child : parent.getMetadatas()) {
                // A parent turns gray when any child is gray or has a different flag. The parent's
                // own export flag is never changed here.
                if (child.isGray() || child.getExport() != parent.getExport()) {
                    parent.setGray(true);
                    break;
                }
                parent.setGray(false);
            }

            parent = parent.getParent();
        }
    }

    private static void updateChildren(Metadata parent, Boolean newValue,
            Set<Metadata> updateElements) {
        for (Metadata childElmt : parent.getMetadatas()) {

            // Recursion continues only through children whose flag differs or that are gray. Each
            // one reached gets the new flag, loses its gray state and is queued for repaint.
            if (childElmt.getExport() != newValue || childElmt.isGray()) {
                childElmt.setExport(newValue);
                childElmt.setGray(false);
                updateElements.add(childElmt);
                updateChildren(childElmt, newValue, updateElements);
            }
        }
    }

    /**
     * Gets the value of a MetaData object.
     * 
     * @param element
     *            the MetaData object.
     */
    @Override
    protected Object getValue(Object element) {

        if (element instanceof Metadata) {
            return ((Metadata) element).getExport();
        }

        return null;
    }

    /**
     * Gets the cell editor for this column.
     * 
     * @param element
     *            the MetaData object.
     */
    @Override
    protected CellEditor getCellEditor(Object element) {
        return cellEditor;
    }

    /**
     * Returns <code>true</code> for MetaData Objects.
     * 
     * @param element
     *            the element.
     */
    @Override
    protected boolean canEdit(Object element) {
        if (element instanceof Metadata) {
            return true;
        }

        return false;
    }
}
