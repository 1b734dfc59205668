package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.util.ModelConfigUtil;
import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * A Action to move down a MetaDataitem.
 * 
 *
 */
public class MoveDownMetaDataItemAction extends BaseEditorAction {
    
    private static final String ID = "de.vw.exam.client.report.manager.MoveDownMetaDataItemAction"; //$NON-NLS-1$

    /**
     * Create a new object.
     * 
     * @param window the IWorkbenchWindow for the action
     * @param page the AbstractEditorPage of the action
     */
    public MoveDownMetaDataItemAction(IWorkbenchWindow window, AbstractEditorPage page) {
        super(window, page);
        this.page = page;

        setId(ID);
        setText("Down"); //$NON-NLS-1$
        setToolTipText("Move the MetadataItem a position down."); //$NON-NLS-1$
    }
    
    // ~ methods ===============================================================
    
    @Override
    public void run() {
        // The enable state is checked again here, so a stale state cannot move the last item or an
        // item of a model config category.
        setEnableState();
        if (isEnabled()) {
            //get the selected object
            Object item = selection.getFirstElement();
            Metadataitem metadataitem = (Metadataitem) item;
            Metadata parent = metadataitem.getMetadata();
            int oldPosition = parent.getMetadataitems().indexOf(metadataitem);
            // The item and its new predecessor trade places in serialize order. The successor,
            // which slides into oldPosition, takes the old value, and the moved item gets old+1.
            // For example, with 4 and 5, the successor becomes 4 and the moved item becomes 5.
            Integer oldserialize = metadataitem.getSerialize();
            
            //move down the object
            parent.getMetadataitems().remove(oldPosition);
            //serialize for movement down set new starting point for widgets
            parent.getMetadataitems().get(oldPosition).setSerialize(oldserialize);
            
            //add to new position the object
            parent.getMetadataitems().add(oldPosition + 1, metadataitem);
            //move one widget down
            metadataitem.setSerialize(oldserialize + 1);
                      
            ((BasicEditor) page.getEditor()).setDirty();
            page.refresh();
        }
    }
    
    /**
     * Set enable state.
     */
    @Override
    protected void setEnableState() {
        if (!canModify()) {
            setEnabled(false);
            return;
        }
        //check if more than one metadataitem exists
        Object item = selection.getFirstElement();
        if (item instanceof Metadataitem) {
            Metadataitem metaDataItem = (Metadataitem) item;
            Metadata parent = metaDataItem.getMetadata();
            int position = parent.getMetadataitems().indexOf(metaDataItem);
            // This is the last index, not the count. A single item gives position 0 == size, so
            // the action is disabled.
            int size = parent.getMetadataitems().size() - 1;
            //last element never moves down
            setEnabled(size != position);
            // Model config categories disable the move whatever the position, overriding the check
            // above.
            if (ModelConfigUtil.isModelConfigCategory(parent)){
                //special handling of this category - not permitted to move
                //TODO display message box in this case
                setEnabled(false);
            }
        } else {
           // Anything else as the first selected element, including an empty selection, disables
           // the action.
           setEnabled(false); 
        }
    }
}
