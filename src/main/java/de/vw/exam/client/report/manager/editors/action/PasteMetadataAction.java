package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Paste an cut Metadata item and a copy Metadata item.
 * 
 *
 */
public class PasteMetadataAction extends BaseEditorAction {

    /** The ID of this action. */
    public static final String ID = "de.vw.exam.client.report.manager.PasteMetadataAction"; //$NON-NLS-1$

    /**
     * Create a new object.
     * 
     * @param window the IWorkbenchWindow for the action
     * @param page the AbstractEditorPage of the action
     */
    public PasteMetadataAction(IWorkbenchWindow window, AbstractEditorPage page) {
        super(window, page);

        setId(ID);
        setText("Paste"); //$NON-NLS-1$
        this.page = page;

        setActionDefinitionId("org.eclipse.ui.edit.paste"); //$NON-NLS-1$
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/etool16/paste.gif")); //$NON-NLS-1$
        setDisabledImageDescriptor(Activator.getDefault().getImageDescriptor("icons/dtool16/paste.gif")); //$NON-NLS-1$
    }

    // ~ methods ===============================================================

    @Override
	public void run() {

        DbSession session = null;
        Object target = selection.getFirstElement();  //should always be one element
        // get(0) needs a non-empty clipboard. The enable state guarantees that, and only the first
        // entry is pasted.
        Object item = Clipboard.getClipboard().getContent().get(0); //get first element in clipboard (only one)

        // With nothing selected, the paste goes into the editor's own data object. Either way the
        // target must be a ReportModelEntity to supply the session.
        if (target == null) {
            IReportManagerEditorInput editorInput = (IReportManagerEditorInput) ((BasicEditor) page.getEditor()).getEditorInput();
            target = editorInput.getData();
            session = ((ReportModelEntity) target).getDbSession();  // must be != null
        } else {
            session = ((ReportModelEntity) target).getDbSession();  // must be != null
        }

        // If commit is never reached, for example after an exception, the finally block rolls back
        // so no transaction stays open.
        try {
            session.beginTransaction();

            // A Metadataitem cannot sit directly under a Report or Test. It is placed in the
            // metadata whose category is empty, which is created if none exists.
            if ((target instanceof Report || target instanceof Test) & item instanceof Metadataitem) {
                Set<Metadata> metadatas = null;
                if (target instanceof Report) {
                    metadatas = ((Report) target).getMetadatas();
                } else if (target instanceof Test) {
                    metadatas = ((Test) target).getMetadatas();
                }
                if (metadatas != null) {
                    for (Metadata metadata : metadatas) {
                        // If several entries have an empty category, the last one iterated is
                        // used.
                        if (metadata.getCategory() == null || metadata.getCategory().equals("")) { //$NON-NLS-1$ //use Category "" for metadataitems
                            target = metadata;
                        }
                    }
                }
                if (!(target instanceof Metadata)) {
                    Metadata tmpMetadata = new Metadata();
                    tmpMetadata.setCategory(""); //$NON-NLS-1$
                    tmpMetadata.setExport(true);  //by default all is exported
                    // The new container is saved before it is attached to the report or test.
                    session.save(tmpMetadata);

                    if (target instanceof Report) {
                        ((Report) target).addMetadata(tmpMetadata);
                    } else if (target instanceof Test) {
                        ((Test) target).addMetadata(tmpMetadata);
                    }
                    target = tmpMetadata; //metadataitem allowed only within metadatas
                }
            }

            // At this point the target must be a Metadata. Any other target fails the cast below,
            // and the finally block rolls back.
            if (item instanceof Metadataitem) {
                // create a new instance
                Metadataitem tmpMetadataitem = copyMetadataitem((Metadataitem) item);
                serializeMetadataitem(tmpMetadataitem, (Metadata) target);
                session.save(tmpMetadataitem);

            } else if (item instanceof Metadata) {
                // create a new instance and all childs
                Metadata tmpMetadata = copyMetadata((Metadata) item, session);

                // A copy is pasted, so the clipboard content stays intact and can be pasted again.
                // If the target is none of these types, the copy is saved but not attached.
                if (target instanceof Metadata) {
                    ((Metadata) target).addMetadata(tmpMetadata);
                } else if (target instanceof Report) {
                    ((Report) target).addMetadata(tmpMetadata);
                } else if (target instanceof Test) {
                    ((Test) target).addMetadata(tmpMetadata);
                }
            }

            session.commitTransaction();
        } finally {
            if (session.isInsideTransaction()) {
                session.rollbackTransaction();
            }
        }

        ((BasicEditor) page.getEditor()).setDirty();
        page.refresh();
    }

    /**
     * Copy MetaData entry to a new instance.
     * 
     * @param metadata The MetaData entry to copy.
     * @param session The DB session used.
     * @return The MetaData entry.
     */
    private Metadata copyMetadata(Metadata metadata, DbSession session) {
        // This is a deep copy. Child metadata is copied before this node is saved, and items are
        // copied after it.
        Metadata tmp = new Metadata();
        tmp.setCategory(metadata.getCategory());
        tmp.setExport(metadata.getExport());

        for (Metadata item : metadata.getMetadatas()) {
            Metadata itemCopy = copyMetadata(item, session);
            tmp.addMetadata(itemCopy);
        }

        // must be saved - otherwise problems with metadataitem
        session.save(tmp);

        // Items are appended in source order and renumbered from 0, which closes gaps; for
        // example, serialize 3, 7, 9 becomes 0, 1, 2.
        for (Metadataitem item : metadata.getMetadataitems()) {
            Metadataitem itemCopy = copyMetadataitem(item);
            serializeMetadataitem(itemCopy, tmp);
            session.save(itemCopy);
        }
        return tmp;
    }

    /**
     * Copy the values of one Metadataitem to a other instance.
     * 
     * @param metadataitem The metadataitem to copy.
     * @return The new instance.
     */
    private static Metadataitem copyMetadataitem(Metadataitem metadataitem) {
        Metadataitem tmp = new Metadataitem();
        tmp.setLabel(metadataitem.getLabel());
        tmp.setValue(metadataitem.getValue());
        // 0 is the value kept when the copy turns out to be the only item in its target.
        tmp.setSerialize(0);

        return tmp;
    }

    /**
     * Serialize the MetaDataItem with a given item.
     * 
     * @param metadataitem The MetaDataItem to serialize.
     * @param target The target to set the metadataitem.
     */
    private static void serializeMetadataitem(Metadataitem metadataitem, Metadata target) {
        target.addMetadataitem(metadataitem);

        int serialize = 0;
        // The new item is now the last entry, so its predecessor sits at size-2. For example, a
        // previous last value of 7 gives the new item 8, while a lone item keeps 0.
        int index = target.getMetadataitems().size();
        if (index > 1) {
            serialize = target.getMetadataitems().get(index - 2).getSerialize() + 1;
            metadataitem.setSerialize(serialize);
        }
    }

    /**
     * Every structured selection replaces the stored one and re-evaluates the enable state. Other
     * selection types are ignored and the old selection is kept.
     */
    @Override
    public void selectionChanged(IWorkbenchPart workbenchPart, ISelection incoming) {
        if (incoming instanceof IStructuredSelection) {
            selection = (IStructuredSelection) incoming;
            setEnableState();
        }
    }

    /**
     * Set enable state.
     */
    @Override
    protected void setEnableState() {
        // allowed only if the clipboard has content
        setEnabled(false);
        // A read-only editor disables. A Metadataitem cannot be pasted onto a selected Metadataitem.
        if (canModify() && !Clipboard.getClipboard().isEmpty()
                && !(selection != null && selection.getFirstElement() instanceof Metadataitem
                        && Clipboard.getClipboard().getContent().get(0) instanceof Metadataitem)) {
            setEnabled(true);
        }
    }
}
