package de.vw.exam.client.report.manager.imagepreview.editor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * This {@link IEditorActionDelegate} zooms-in an image in an image preview
 * editor, if such an {@link ImageEditor} is the active editor. Otherwise it
 * does nothing.
 */
public class ZoomInAction implements IEditorActionDelegate {

    /**
     * The image editor.
     */
    private ImageEditor editor = null;

    /**
     * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction,
     *      org.eclipse.ui.IEditorPart)
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        // Any editor that is not an ImageEditor, including null when no editor is active, clears
        // the reference so run never acts on an editor that is no longer active.
        if (targetEditor instanceof ImageEditor) {
            editor = (ImageEditor) targetEditor;
        } else {
            editor = null;
        }
    }

    /**
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // With no active ImageEditor the action does nothing.
        if (editor != null) {
            editor.zoomIn();
        }
    }

    /**
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // we don't care about other selections
    }
}
