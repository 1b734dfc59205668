/*
 * Covers image attachments. A report is imported with a generated 40 by 30 pure red PNG attached
 * before its test run, and the gallery cell size is set through the preference page. The
 * OpenWindow test's Properties tab then shows the gallery, where a double click opens the image
 * editor. The editor's zoom, fit and original-size actions are measured by counting pure red
 * screen pixels with red, which relies on the image being the only pure red on screen. The
 * attachment's own preview is checked the same way, and the after-each step closes editors and
 * resets both gallery size preferences.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.imagepreview.editor.ImageEditor;
import de.vw.exam.client.report.manager.imagepreview.preferences.ImagePreviewPreferencePage;
import de.vw.exam.client.report.manager.imagepreview.properties.ImagePreviewPropertySection;
import de.vw.exam.client.report.manager.imagepreview.properties.TestCaseImagePreviewPropertySection;
import de.vw.exam.client.report.manager.imagepreview.swt.ImageViewer;
import de.vw.exam.client.report.manager.imagepreview.swt.SWTImageCanvas;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Image attachments in the Properties view (gallery of a test, preview of one), the image editor's zoom. */
class ImagePreviewTest {

    /**
     * The property tab id through which both the test's gallery section and the attachment's
     * preview section are reached.
     */
    private static final String TAB = "propertyTab.report.imagePreview.nonRestricted";

    @AfterEach
    void restore() {
        ManagerUi.page().closeAllEditors(false);
        Activator.getDefault().getPreferenceStore().setToDefault("ImageGalleryItemWidth");
        Activator.getDefault().getPreferenceStore().setToDefault("ImageGalleryItemHeight");
    }

    @Test
    void galleryOpensTheImageEditorWhoseActionsZoom() throws Exception {
        // The attachment element is inserted before the first testRun element, and its bytes are
        // supplied under the same file name.
        Report report = ResultUi.importReport(ResultUi.unique("image"), null, xml -> xml.replaceFirst("<testRun>",
                "<attachment name=\"shot.png\" uuid=\"u-shot\"><description>screen</description></attachment>"
                        + "<testRun>"),
                Map.of("shot.png", redPng(40, 30)));
        // the gallery's cell size comes from the preference page (no defaults are set)
        Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        shell.setLayout(new FillLayout());
        ImagePreviewPreferencePage preferences = new ImagePreviewPreferencePage();
        preferences.init(PlatformUI.getWorkbench());
        preferences.createControl(shell);
        List<Text> sizes = ManagerUi.widgets(shell, Text.class);
        // The first two Text widgets are taken as width and height, in the page's creation order.
        sizes.get(0).setText("120");
        sizes.get(1).setText("90");
        // performOk stores the values, and the width check below confirms it.
        preferences.performOk();
        shell.dispose();
        assertEquals(120, Activator.getDefault().getPreferenceStore().getInt("ImageGalleryItemWidth"));

        ReportExplorerView explorer = ResultUi.explorer(report);
        Object test = ReportUi.item(explorer, d -> d instanceof de.vw.exam.client.report.datamodel.Test
                && "OpenWindow".equals(((de.vw.exam.client.report.datamodel.Test) d).getName())).getData();
        TabbedPropertySheetPage page = ReportUi.properties(explorer, explorer.getTreeViewer(), test, TAB);
        // Makes sure the gallery section has been created before its widgets are searched.
        ReportUi.section(page, TestCaseImagePreviewPropertySection.class);
        Gallery gallery = ManagerUi.widgets((Composite) page.getControl(), Gallery.class).get(0);
        // The gallery's first group holds the attachments, which is one item here.
        assertEquals(1, gallery.getItems()[0].getItems().length, "one image attachment");
        // A press at 10,10 selects the first item, and the double click on it opens the editor;
        // both are synthetic events.
        mouse(gallery, SWT.MouseDown, 10, 10);
        mouse(gallery, SWT.MouseDoubleClick, 10, 10);
        Workbench.dispatch(500);

        ImageEditor editor = (ImageEditor) ManagerUi.page().getActiveEditor();
        assertEquals("shot.png", editor.getPartName());
        SWTImageCanvas canvas = ManagerUi.widgets(editor.getSite().getShell(), SWTImageCanvas.class).stream()
                .filter(c -> c.getClass() == SWTImageCanvas.class && c.isVisible()).findFirst().get();
        // At original size all 40 x 30 = 1200 image pixels are drawn.
        assertEquals(40 * 30, red(canvas), "original size");
        IContributionManager toolbar = editor.getEditorSite().getActionBars().getToolBarManager();
        ReportUi.action(toolbar, "action.report.imageZoomIn.nonRestricted").run();
        int zoomed = red(canvas);
        // A zoom of 1.25 in each direction gives about 1.5625 times the area, about 1875 pixels;
        // the bound of 1.4 times 1200 = 1680 separates a real zoom from rounding.
        assertTrue(zoomed > 40 * 30 * 1.4, "a step of 1.25 in each direction: " + zoomed);
        ReportUi.action(toolbar, "action.report.imageZoomOut.nonRestricted").run();
        assertEquals(40 * 30, red(canvas), "one step back");
        ReportUi.action(toolbar, "action.report.imageFitToWindow.nonRestricted").run();
        // Fitting to the editor should enlarge the image far beyond one zoom step, to more than
        // four times the zoomed count.
        assertTrue(red(canvas) > zoomed * 4, "fitted to the editor");
        Workbench.screenshot("image-editor-fitted");
        ReportUi.action(toolbar, "action.report.imageShowOriginal.nonRestricted").run();
        assertEquals(40 * 30, red(canvas));

        // the attachment itself: its preview fills the section
        Object attachment = ReportUi.item(explorer, d -> d instanceof Attachment).getData();
        page = ReportUi.properties(explorer, explorer.getTreeViewer(), attachment, TAB);
        ReportUi.section(page, ImagePreviewPropertySection.class);
        ImageViewer preview = ManagerUi.widgets((Composite) page.getControl(), ImageViewer.class).get(0);
        Workbench.dispatch(300);
        // The preview fits the image to the section, so it shows more than the original 1200 red
        // pixels.
        assertTrue(red(preview) > 40 * 30, "fitted preview: " + red(preview));
    }

    /**
     * Builds a left-button mouse event at the position and hands it to the control's listeners
     * without moving the real pointer.
     */
    private static void mouse(Control control, int type, int x, int y) {
        Event event = new Event();
        event.button = 1;
        event.x = x;
        event.y = y;
        control.notifyListeners(type, event);
    }

    /** The pure red pixels the control shows. */
    private static int red(Control control) {
        Workbench.dispatch(200);
        // Forces a repaint, so that the copy below reads the current drawing.
        control.redraw();
        control.update();
        Image image = new Image(control.getDisplay(), control.getSize().x, control.getSize().y);
        GC gc = new GC(control);
        // Copies what is on screen in the control's area, so anything covering the control would
        // be counted as well.
        gc.copyArea(image, 0, 0);
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        int count = 0;
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                // The palette maps the pixel value to RGB for both direct and indexed images; the
                // thresholds allow small colour deviations.
                RGB rgb = data.palette.getRGB(data.getPixel(x, y));
                if (rgb.red > 240 && rgb.green < 15 && rgb.blue < 15) {
                    count++;
                }
            }
        }
        return count;
    }

    private static byte[] redPng(int width, int height) {
        // A 24-bit direct palette with masks for red, green and blue, so the pixel value 0xFF0000
        // is pure red.
        ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data.setPixel(x, y, 0xFF0000);
            }
        }
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { data };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes the image as PNG in memory for the report import.
        loader.save(out, SWT.IMAGE_PNG);
        return out.toByteArray();
    }
}
