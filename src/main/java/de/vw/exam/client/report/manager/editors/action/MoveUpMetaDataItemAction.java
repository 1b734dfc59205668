package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.util.ModelConfigUtil;
import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * A Action to move up a MetaDataitem.
 * 
 *
 */
public class MoveUpMetaDataItemAction extends BaseEditorAction {
    
    private static final String ID = "de.vw.exam.client.report.manager.MoveUpMetaDataItemAction"; //$NON-NLS-1$

    /**
     * Create a new object.
     * 
     * @param window the IWorkbenchWindow for the action
     * @param page the AbstractEditorPage of the action
     */
    public MoveUpMetaDataItemAction(IWorkbenchWindow window, AbstractEditorPage page) {
        super(window, page);
       
        setId(ID);
        setText("Up"); //$NON-NLS-1$
        setToolTipText("Move MetadataItem up."); //$NON-NLS-1$
    }

    
    // ~ methods ===============================================================
    
    @Override
    public void run() {
        // The enable state is checked again here, so a stale state cannot move the first item or
        // an item of a model config category.
        setEnableState();
        if (isEnabled()) {
            //get the selected object
            Object item = selection.getFirstElement();
            Metadataitem metadataitem = (Metadataitem) item;
            Metadata parent = metadataitem.getMetadata();
            int oldPosition = parent.getMetadataitems().indexOf(metadataitem);
            // This mirrors moving down. The predecessor at oldPosition-1 takes the old value and
            // the moved item gets old-1. For example, predecessor 4 and item 5 become 5 and 4.
            Integer oldserialize = metadataitem.getSerialize();
            
            //move up the object
            parent.getMetadataitems().remove(oldPosition);
            //serialize for movement up set new starting point for widgets
            parent.getMetadataitems().get(oldPosition - 1).setSerialize(oldserialize);
            
            //add to new position the object         
            parent.getMetadataitems().add(oldPosition - 1, metadataitem);
            //move one widget up
            metadataitem.setSerialize(oldserialize - 1);
            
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
            //first element never moves up
            setEnabled(position != 0);
            // Model config categories never allow the move, whatever the position.
            if (ModelConfigUtil.isModelConfigCategory(parent)){
                //special handling of this category - not permitted to move
                //TODO display message box in this case
                setEnabled(false);
            }
        } else {
           // Anything other than a Metadataitem, including an empty selection, disables the
           // action.
           setEnabled(false); 
        }
    }
      
}
