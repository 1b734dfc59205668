// Stand-in for BIRT's SWT chart device "dv.SWT" (served by no registry): renders through the PNG device and draws the picture on the SWT GC.
package org.eclipse.birt.chart.device.swt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.birt.chart.device.image.PngRendererImpl;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Chart device for an SWT graphics context: the GC given as {@link #GRAPHICS_CONTEXT} receives the
 * chart, painted over its whole clipping area (in pixels).
 */
public class SwtRendererImpl extends PngRendererImpl {

    private GC gc;
    private ByteArrayOutputStream png;

    @Override
    public void setProperty(String key, Object value) {
        if (GRAPHICS_CONTEXT.equals(key) && value instanceof GC) {
            gc = (GC) value;
            return;
        }
        super.setProperty(key, value);
    }

    /**
     * Here the PNG device paints the chart, sized to the GC clipping area, and after() draws that
     * picture on the GC; BIRT's SWT device draws the chart's shapes on the GC directly.
     */
    @Override
    public void before() throws ChartException {
        if (gc != null) {
            Rectangle area = gc.getClipping();
            super.setProperty(EXPECTED_BOUNDS, BoundsImpl.create(0, 0, area.width, area.height));
            png = new ByteArrayOutputStream();
            super.setProperty(FILE_IDENTIFIER, png);
        }
        super.before();
    }

    @Override
    public void after() throws ChartException {
        super.after();
        if (gc != null) {
            Image image = new Image(gc.getDevice(), new ByteArrayInputStream(png.toByteArray()));
            try {
                Rectangle area = gc.getClipping();
                gc.drawImage(image, area.x, area.y);
            } finally {
                image.dispose();
            }
        }
    }
}
