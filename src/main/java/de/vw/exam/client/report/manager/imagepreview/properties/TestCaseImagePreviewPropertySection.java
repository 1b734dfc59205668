/*
 * Shows every image attachment of a selected Test as thumbnails in a Nebula Gallery on a tabbed
 * property sheet tab, and opens the selected thumbnail on double-click. createControls builds the
 * form and a gallery with one group item, sizing thumbnails from the preferences;
 * synchModelToWidgets empties that group and adds one item per image attachment. Each item owns
 * its SWT image and frees it in its own dispose listener, while listeners on the gallery and the
 * group dispose their children, so disposing the gallery releases every loaded thumbnail.
 */
package de.vw.exam.client.report.manager.imagepreview.properties;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.imagepreview.editor.ImageEditor;
import de.vw.exam.client.report.manager.imagepreview.editor.ImageEditorInput;
import de.vw.exam.client.report.manager.imagepreview.preferences.PreferenceConstants;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.ImageTools;
import de.vw.exam.client.report.manager.view.properties.AbstractBasePropertySection;
import de.vw.exam.client.utilities.util.image.ImageHelper;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.platform.OS;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.nebula.widgets.gallery.DefaultGalleryItemRenderer;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.nebula.widgets.gallery.NoGroupRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Shows all images in a gallery of a {@link TabbedPropertySheetPage}.
 */
public class TestCaseImagePreviewPropertySection extends
        AbstractBasePropertySection {
    /**
     * The main form.
     */
    private Form form;
    /**
     * The detail form.
     */
    private Section section = null;

    /**
     * The {@link Gallery}.
     */
    protected Gallery gallery;
    
    /**
     * The group.
     */
    private GalleryItem group;

    @Override
    public void createControls(final Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {

        super.createControls(parent, aTabbedPropertySheetPage);

        final TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage
                .getWidgetFactory();

        form = factory.createForm(parent);
        form.setText("Preview");
        form.getBody().setLayout(new GridLayout());

        // create toolbar actions for this form
        addHelpActionToToolBarManager(form, getClass());

        // tell form to update the contents of the toolbarManager so the action shows up!
        form.updateToolBar();
        
        section = factory.createSection(form.getBody(), Section.EXPANDED
                | Section.CLIENT_INDENT);
        section.setText("Image preview");
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        section.setLayoutData(gd);

        final Composite clientArea = factory.createComposite(section);
        section.setClient(clientArea);
        clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        clientArea.setLayout(new GridLayout());
        factory.paintBordersFor(clientArea);

        // V_SCROLL lays the thumbnails out in rows that scroll vertically; SINGLE keeps at most
        // one item selected, which suits the double-click handler that only opens selection[0].
        gallery = new Gallery(clientArea, SWT.V_SCROLL | SWT.SINGLE);
        gallery.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // dispose all items (and thus their SWT images) with the gallery
        gallery.addDisposeListener(new DisposeListener() {
            
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Items are disposed one by one so that each item's own listener runs and frees
                // its image; the isDisposed check skips items already gone.
                Gallery gal = (Gallery) e.getSource();
                for (GalleryItem item : gal.getItems()) {
                    if (!item.isDisposed()) {
                        item.dispose();
                    }
                }
            }
        });

        // Create the group renderer.
        final NoGroupRenderer gr = new NoGroupRenderer();
        // Thumbnail width and height are read from the store only here, so a change on the
        // preference page shows once the controls are built again; gaps are at least 2 px.
        gr.setMinMargin(2);
        gr.setItemHeight(Activator.getDefault().getPreferenceStore().getInt(
                PreferenceConstants.IMAGE_GALLERY_ITEM_HEIGHT));
        gr.setItemWidth(Activator.getDefault().getPreferenceStore().getInt(
                PreferenceConstants.IMAGE_GALLERY_ITEM_WIDTH));
        gr.setAutoMargin(true);
        // NoGroupRenderer draws the single group created below without a group title, so its items
        // appear as one flat grid.
        gallery.setGroupRenderer(gr);

        // Use the default item renderer.
        final DefaultGalleryItemRenderer ir = new DefaultGalleryItemRenderer();
        gallery.setItemRenderer(ir);

        // create group
        group = new GalleryItem(gallery, SWT.NONE);
        
        // dispose all items (and thus their SWT images) with the group
        group.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Each child is disposed here so that its own listener frees its image when the
                // group goes away.
                GalleryItem grp = (GalleryItem) e.getSource();
                for (GalleryItem item : grp.getItems()) {
                    if (!item.isDisposed()) {
                        item.dispose();
                    }
                }
            }
        });

        // add listener to open the external / internal editor
        gallery.addListener(SWT.MouseDoubleClick, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The handler uses the current selection, not the item under the pointer; with
                // nothing selected it returns without doing anything.
                GalleryItem[] selection = gallery.getSelection();
                if (selection == null || selection.length < 1) {
                    return;
                }
                // Each item's data is the Attachment set in synchModelToWidgets.
                final Attachment attachment = (Attachment) selection[0]
                        .getData();
                // The preference is read at click time, so a change on the preference page affects
                // the next double-click; true hands the file to the operating system.
                if (Activator.getDefault().getPreferenceStore().getBoolean(
                        PreferenceConstants.IMAGE_OPEN_IN_EXTERNAL_EDITOR)) {
                    // A missing file path is logged with the attachment name.
                    String attachmentPath = ImageTools.getImageFile(attachment);
                    if (attachmentPath == null) {
                        Log.logger(this).error(
                                "Could open image: " + attachment.getName(), null);
                    }
                    OS.openFile(attachmentPath);
                } else {
                    try {
                        // open image viewer
                        ImageEditorInput input = new ImageEditorInput(
                                attachment);
                        RCPTools.openEditor(input, ImageEditor.ID);
                    } catch (PartInitException e) {
                        // TODO handle this exception
                        e.printStackTrace();
                    }
                }
            }
        });
        

    }
    
    @Override
    public void dispose() {
        // Disposing the gallery fires its dispose listener, which disposes the items and, through
        // their listeners, frees the images; the check skips a gallery already disposed.
        if (gallery != null && !gallery.isDisposed()) {
            gallery.dispose();
        }
        
        super.dispose();
    }

    @Override
    public void synchModelToWidgets() {

        form.setImage(getImage(getEntity()));
        
        // dispose images that are potentially not needed anymore
        for (GalleryItem item : group.getItems()) {
            // Emptying the group disposes the previous entity's items and, through each item's
            // listener, their images, so thumbnails of an earlier selection are released before
            // new ones load.
            item.dispose();
        }

        // load data
        Test test = (Test) getEntity();

        ImageFilter filter = new ImageFilter();
        // Attachments come straight from the entity; only those ImageFilter accepts become items,
        // in the order getAttachments returns them, and a Test with no image attachment leaves the
        // group empty.
        for (Attachment attachment : test.getAttachments()) {

            if (!filter.select(attachment)) {
                continue;
            }
            // load the image file for the gallery item
            String imageFile = ImageTools.getImageFile(attachment);
            // Without a file path the attachment is logged and gets no thumbnail.
            if (imageFile != null) {
                try {
                    // The Image is built before the item, so when decoding throws SWTException no
                    // empty item is added and the loop goes on with the next attachment.
                    final Image image = new Image(PlatformUI.getWorkbench()
                            .getDisplay(), imageFile);
                    
                    // add group element
                    GalleryItem item = new GalleryItem(group, SWT.NONE);
                    // From here the item owns the image: whenever the item is disposed, by the
                    // group, the gallery or the next sync, this listener frees the image it holds.
                    item.addDisposeListener(new DisposeListener() {
                        @Override
                        public void widgetDisposed(DisposeEvent e) {
                            GalleryItem gi = (GalleryItem) e.getSource();
                            Image img = gi.getImage();
                            if (img != null && !img.isDisposed()) {
                                img.dispose();
                            }
                        }
                    });
                    item.setImage(image);
                    item.setText(attachment.getName());
                    // The double-click handler reads the attachment back from this data.
                    item.setData(attachment);
                } catch (SWTException e) {
                    Log.logger(this).error(
                            "Could not load image preview: " + e.getMessage(),
                            e);
                }
            } else {
                Log.logger(this).error(
                        "Could not load preview for image: "
                                + attachment.getName(), null);
            }

        }
    }

    @Override
    public void synchWidgetsToModel(TypedEvent e) {
        // none
    }

    @Override
    public Image getImage(Object object) {
        if (object instanceof Attachment) {
            Attachment att = (Attachment) object;
            // lastIndexOf > 0 needs a dot after the first character: "run.tar.gz" passes ".gz"
            // (dot kept) to ImageHelper, while "readme" or ".png" use the base class icon.
            if (att.getName().lastIndexOf(".")>0) {
                String name = att.getName();
                Image icon = ImageHelper.getIcon(name.substring(name.lastIndexOf(".")));
                if (icon != null) {
                    return icon;
                }
            }
        }
        // Used when the object is not an Attachment or ImageHelper finds no icon.
        return super.getImage(object);
    }
}
