/*
 * Makes a JFace viewer's control accept drops of Group selections and records each dropped group
 * as a new metadata item of the Metadata object under the drop point. The constructor registers
 * the adapter on a new DropTarget for LocalSelectionTransfer with copy and move operations.
 * dragOver allows a copy only when every selected element is a Group and the hovered item's data
 * passes isValidTarget. drop then saves the new items in one database transaction, refreshes the
 * viewer and marks the editor dirty. Subclasses decide which row data is a valid target and how
 * its Metadata is reached.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.search.reportmodel.Group;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * 
 * Drop Target für die Metadaten
 *
 */
public abstract class MetaDataDropTargetAdapter extends DropTargetAdapter
{

    /**
     * The viewer whose control receives drops and is refreshed after each successful drop.
     */
    private final Viewer viewer;
    /**
     * The page whose editor is marked dirty after a drop; its editor must be a BasicEditor.
     */
    private AbstractEditorPage page;

    public MetaDataDropTargetAdapter(Viewer viewer, AbstractEditorPage page)
    {
        this.viewer = viewer;
        this.page = page;
        // The drop target is bound to the viewer's control, so this adapter must be built only
        // after the viewer exists.
        DropTarget target =
                new DropTarget(viewer.getControl(), DND.DROP_COPY
                        | DND.DROP_MOVE);
        target.setTransfer(new Transfer[] { LocalSelectionTransfer
                .getTransfer() });
        target.addDropListener(this);
    }

    @Override
    public void dragOver(DropTargetEvent event)
    {
        // Lets the base adapter run first; the checks below then overwrite event.detail.
        super.dragOver(event);

        // handle Entities aus dem Report-Explorer ==> nur Gruppen
        ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
        if(selection instanceof IStructuredSelection)
        {
            IStructuredSelection structuredSelection =
                    (IStructuredSelection) selection;
            for(Object o : structuredSelection.toList())
            {
                // A single element that is not a Group rejects the whole selection.
                if(!(o instanceof Group))
                {
                    event.detail = DND.DROP_NONE;
                    return;
                }
            }
            // event.item is null when the pointer is over no row; such drops are refused.
            if(event.item != null && isValidTarget(event.item.getData()))
            {
                event.detail = DND.DROP_COPY;
            } else
            {
                event.detail = DND.DROP_NONE;
            }
        }        
        else
        {
            // Non-structured selections are refused.
            event.detail = DND.DROP_NONE;
        }
    }

    @Override
    public void drop(DropTargetEvent event)
    {
        super.drop(event);
        // Metadata Objekt
        Metadata metadata = this.getMetadata(event.item.getData());
        // DbSession
        DbSession session = metadata.getDbSession();
        // All new items are saved within this one transaction and committed together after the
        // loop.
        session.beginTransaction();
        // Selection vom Drag'n'Drop
        ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
        IStructuredSelection structuredSelection =
                (IStructuredSelection) selection;
        for(Object o : structuredSelection.toList())
        {
            // The cast assumes dragOver has already checked that every selected element is a
            // Group.
            Group group = (Group) o;
            Metadataitem metadataitem = new Metadataitem();
            metadataitem.setLabel(group.getName());
            // The group's size is stored as a decimal string; a size of 12 becomes "12".
            metadataitem.setValue(String.valueOf(group.getSize()));
            metadataitem.setSerialize(0);
            metadata.addMetadataitem(metadataitem);
            session.save(metadataitem);
        }
        session.commitTransaction();
        // The viewer is refreshed after the commit so that the new items appear.
        viewer.refresh();
        ((BasicEditor) page.getEditor()).setDirty();
    }

    /**
     * 
     * muss das aktueller Datenobjekt sein für das gedroppt wird Beispiel: Beim
     * erzeugen:
     * <code>new MetaDataDropTargetAdapter(this.tableviewerTestcaseMetaData, this);
     *	{
     * @Override
     * public boolean isValidTarget(Object data)
     * {
     * if(data instanceof Metadataitem) return true;
     * return false;
     * };
     * @Override
     * public Metadata getMetadata(Object data)
     * {
     * if(data instanceof Metadataitem) return ((Metadataitem) data).getMetadata();return null;
     * };
     * };</code>
     * 
     * @param data
     * @return
     */
    public abstract boolean isValidTarget(Object data);

    /**
     * Maps the data of the row under the drop point to the Metadata that receives the new items;
     * drop uses its DbSession for the transaction.
     */
    public abstract Metadata getMetadata(Object data);
}
