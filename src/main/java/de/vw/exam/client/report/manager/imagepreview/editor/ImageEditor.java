package de.vw.exam.client.report.manager.imagepreview.editor;

import de.vw.exam.client.report.manager.editors.AbstractReportEditor;
import de.vw.exam.client.report.manager.imagepreview.swt.SWTImageCanvas;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;

/**
 * This editor is a read-only image preview editor.
 */
public class ImageEditor extends AbstractReportEditor {

    /**
     * The editor id for the image preview.
     */
    public static final String ID = "editor.report.imagePreview.nonRestricted";

    /**
     * The canvas used to display the image.
     */
    protected SWTImageCanvas imageCanvas;

    /**
     * Start point of a right-button zoom gesture.
     */
    protected Point gestureStart;

    /**
     * The standard constructor.
     */
    public ImageEditor() {
        super();
    }

    /**
     * @see org.eclipse.ui.ISaveablePart#doSave(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        // we can't save anything here
    }

    /**
     * @see org.eclipse.ui.ISaveablePart#doSaveAs()
     */
    @Override
    public void doSaveAs() {
        // we can't save anything here
    }

    /**
     * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite,
     *      org.eclipse.ui.IEditorInput)
     */
    @Override
    public void init(IEditorSite site, IEditorInput input) {
        // The site must be set before getSite() is called below; the tab title comes from the
        // input's name.
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        // This editor acts as its own selection provider, so the selection set in setFocus reaches
        // the workbench's selection listeners.
        getSite().setSelectionProvider(this);
    }

    /**
     * Always returns false (image previewer never contains dirty data).
     * 
     * @see org.eclipse.ui.ISaveablePart#isDirty()
     */
    @Override
    public boolean isDirty() {
        return false;
    }

    /**
     * Always returns false (can't save anything here).
     * 
     * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
     */
    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * @see org.eclipse.ui.part.EditorPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createPartControl(Composite parent) {

        imageCanvas = new SWTImageCanvas(parent, SWT.NONE);
        // This cast requires that the editor is only opened with an ImageEditorInput; any other
        // input throws a ClassCastException here. The canvas receives the image data, not the
        // Image itself.
        imageCanvas.setImageData(((ImageEditorInput) getEditorInput()).getImage().getImageData());

        imageCanvas.addMouseListener(new MouseListener() {

            @Override
            public void mouseDown(MouseEvent event) {
                // Button 3 is the right button; pressing it records where a zoom gesture starts.
                if (event.button == 3) {
                    gestureStart = new Point(event.x, event.y);
                }
            }

            @Override
            public void mouseUp(MouseEvent event) {
                // This acts only on a right-button release after a recorded press. The start point
                // is cleared afterwards, so each gesture zooms at most once.
                if (event.button == 3 && gestureStart != null) {
                    // Dragging down and to the right zooms in two steps, and up and to the left
                    // zooms out two steps. Any other direction does nothing. Example: press at
                    // (10,10) and release at (50,40) zooms in twice; release at (50,5) does
                    // nothing.
                    if (gestureStart.x < event.x && gestureStart.y < event.y) {
                        imageCanvas.zoomIn();
                        imageCanvas.zoomIn();
                    } else if (gestureStart.x > event.x && gestureStart.y > event.y) {
                        imageCanvas.zoomOut();
                        imageCanvas.zoomOut();
                    }
                    gestureStart = null;
                }
            }

            @Override
            public void mouseDoubleClick(MouseEvent event) {
                // A double-click with any button fits the image to the window.
                imageCanvas.fitCanvas();
            }

        });
        
        // install help context menu on canvas
        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), imageCanvas, this);

    }

    @Override
    public void setFocus() {
        imageCanvas.setFocus();

        // publish the edited data as selection
        ImageEditorInput input = (ImageEditorInput) getEditorInput();
        // Each time the editor gains focus, the input's data is published again as the current
        // selection.
        setSelection(new StructuredSelection(input.getData()));
    }

    @Override
    public void dispose() {

        // dispose the bitmap canvas, if not already done
        if (imageCanvas != null && !imageCanvas.isDisposed()) {
            // This check lets dispose run even if createPartControl never ran or the canvas was
            // already disposed.
            imageCanvas.dispose();
        }

        // dispose the editor input
        ((ImageEditorInput) getEditorInput()).dispose();

        super.dispose();
    }

    /**
     * Zooms-In one step.
     */
    public void zoomIn() {
        imageCanvas.zoomIn();
    }

    /**
     * Zooms-Out one step.
     */
    public void zoomOut() {
        imageCanvas.zoomOut();
    }

    /**
     * Restores the original view.
     */
    public void restore() {
        imageCanvas.showOriginal();
    }

    /**
     * Makes the image fit to the window.
     */
    public void fitToWindow() {
        imageCanvas.fitCanvas();
    }

}
