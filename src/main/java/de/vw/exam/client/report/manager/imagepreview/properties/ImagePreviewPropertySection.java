/*
 * Shows one image attachment as a preview on a tabbed property sheet tab and opens it on
 * double-click. createControls builds the form, section and ImageViewer once. Each later
 * synchModelToWidgets sets the form icon, disposes the image loaded before and loads the current
 * attachment's file, found through ImageTools, into the viewer. The image field holds the one SWT
 * image this section created until the next sync or dispose. A preference read on every
 * double-click chooses between opening the file with the operating system and opening it in
 * ImageEditor.
 */
package de.vw.exam.client.report.manager.imagepreview.properties;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.manager.imagepreview.editor.ImageEditor;
import de.vw.exam.client.report.manager.imagepreview.editor.ImageEditorInput;
import de.vw.exam.client.report.manager.imagepreview.preferences.PreferenceConstants;
import de.vw.exam.client.report.manager.imagepreview.swt.ImageViewer;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.ImageTools;
import de.vw.exam.client.report.manager.view.properties.AbstractBasePropertySection;
import de.vw.exam.client.utilities.util.image.ImageHelper;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.platform.OS;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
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
 * Shows a preview image in a {@link TabbedPropertySheetPage}.
 */
public class ImagePreviewPropertySection extends AbstractBasePropertySection {
    /**
     * The main form.
     */
    private Form form;
   
    /**
     * The detail form.
     */
    private Section section = null;

    /**
     * The image viewer.
     */
    private ImageViewer viewer;

    /**
     * The currently shown image.
     */
    private Image image;
    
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
        
        // EXPANDED shows the client at once; FILL with grab in both directions lets the section
        // take the form body's spare space, so the viewer grows with the tab.
        section = factory.createSection(form.getBody(), Section.EXPANDED
                | Section.CLIENT_INDENT);
        section.setText("Image preview");
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        section.setLayoutData(gd);

        // setClient makes this composite the section's content; it has to be created as a child of
        // the section.
        final Composite clientArea = factory.createComposite(section);
        section.setClient(clientArea);
        clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        clientArea.setLayout(new GridLayout());
        factory.paintBordersFor(clientArea);

        viewer = new ImageViewer(clientArea, SWT.NONE);
        viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // add listener to open the external / internal editor
        viewer.addListener(SWT.MouseDoubleClick, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The entity is read when the click happens, so the click acts on the attachment
                // shown now, not on the one shown when the listener was added.
                final Attachment attachment = (Attachment) getEntity();
                // The preference is read on every click, so a change on the preference page
                // applies to the next double-click without rebuilding the controls.
                if (Activator.getDefault().getPreferenceStore().getBoolean(
                        PreferenceConstants.IMAGE_OPEN_IN_EXTERNAL_EDITOR)) {
                    // A null path is logged with the attachment name.
                    String attachmentPath = ImageTools.getImageFile(attachment);
                    if (attachmentPath == null) {
                        Log.logger(this).error(
                                "Could not open image: " + attachment.getName());
                    }
                    OS.openFile(attachmentPath);
                } else {
                    // A failure to open the editor part and an SWTException raised while the input
                    // is built or the editor is opened are both logged and do not reach the SWT
                    // event loop.
                    try {
                        // open image viewer
                        ImageEditorInput input = new ImageEditorInput(attachment);
                        RCPTools.openEditor(input, ImageEditor.ID);
                    } catch (PartInitException e) {
                        Log.logger(this).error(
                                "Could not open image editor: " + e.getMessage(), e);
                    } catch (SWTException e) {
                        Log.logger(this).error(
                                "Could not load image: " + e.getMessage(), e);
                    }
                }
            }
        });
        
    }
    
    @Override
    public void dispose() {
        // This section created the image, so it frees it before the base class is disposed.
        disposeImage();
        
        super.dispose();
    }
    
    /**
     * Disposes the current image.
     */
    private void disposeImage() {
        // The isDisposed check and the null assignment make repeated calls harmless; a second call
        // finds nothing to free.
        if (image != null && !image.isDisposed()) {
            image.dispose();
        }
        image = null;
    }
    
    @Override
    public void synchModelToWidgets() {

        form.setImage(getImage(getEntity()));
        
        // The previous image is freed before a new one is loaded; if loading below fails, image
        // stays null and the next dispose has nothing to free.
        disposeImage();

        // load data
        Attachment attachment = (Attachment) getEntity();
        // load the image file for the viewer
        String imageFile = ImageTools.getImageFile(attachment);
        if (imageFile != null) {
            try {
                // Image(Device, String) reads and decodes the file at once and throws SWTException
                // when the file can't be read or its format isn't supported, which is caught
                // below.
                image = new Image(PlatformUI.getWorkbench().getDisplay(), imageFile);
                viewer.setImage(image);
            } catch (SWTException e) {
                Log.logger(this).error(
                        "Could not load image preview: " + e.getMessage(), e);
            }
        } else {
            Log.logger(this).error(
                    "Could not load preview for image: " + attachment.getName(), null);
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
            // lastIndexOf > 0 needs a dot after the first character: "scan.png" passes ".png" (dot
            // included) to ImageHelper, while "readme" or ".png" go to the base class icon.
            if (att.getName().lastIndexOf(".")>0) {
                String name = att.getName();
                Image icon = ImageHelper.getIcon(name.substring(name.lastIndexOf(".")));
                if (icon != null) {
                    return icon;
                }
            }
        }
        // Reached for objects that are not an Attachment, for names without such an extension and
        // for extensions ImageHelper has no icon for.
        return super.getImage(object);
    }
}
