/*
 * Lets the user edit the image preview settings: quick preview, opening images in an external
 * editor, and gallery thumbnail width and height, all kept in the plug-in's preference store under
 * the keys from PreferenceConstants. The workbench creates the page, then calls init, which stores
 * the workbench that createFieldEditors later hands to the help setup. Loading, storing and
 * restoring defaults are left to FieldEditorPreferencePage.
 */
package de.vw.exam.client.report.manager.imagepreview.preferences;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The preference page for the image preview.
 * 
 */
public class ImagePreviewPreferencePage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage {
    
    /**
     * The workbench.
     */
    private IWorkbench workbench;

    /**
     * Constructor.
     */
    public ImagePreviewPreferencePage() {
        // GRID places each field editor as a label and control row in a shared grid, so the four
        // fields line up in columns.
        super(GRID);
        // The plug-in's own store is used, so the property sections that read these keys see what
        // is saved here.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Preferences for image previews.");
    }

    @Override
    protected void createFieldEditors() {

        addField(new BooleanFieldEditor(PreferenceConstants.IMAGE_QUICK_PREVIEW, 
                "Enable quick preview",
                getFieldEditorParent()));
        
        addField(new BooleanFieldEditor(PreferenceConstants.IMAGE_OPEN_IN_EXTERNAL_EDITOR, 
                "Open image in external editor",
                getFieldEditorParent()));
        
        // IntegerFieldEditor rejects non-numeric input; by default it accepts only 0 up to
        // Integer.MAX_VALUE.
        addField(new IntegerFieldEditor(
                PreferenceConstants.IMAGE_GALLERY_ITEM_WIDTH, 
                "Gallery image preview width [px]:",
                getFieldEditorParent()));

        addField(new IntegerFieldEditor(
                PreferenceConstants.IMAGE_GALLERY_ITEM_HEIGHT, 
                "Gallery image preview height [px]:",
                getFieldEditorParent()));
        
        // install help context menu on the page
        RCPTools.setExamHelp(workbench, getControl(), this);
        
    }

    /**
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    @Override
    public void init(IWorkbench workbench) {
        // Kept for createFieldEditors, which registers the help context menu with this workbench.
        this.workbench = workbench;
    }

}
