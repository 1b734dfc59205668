/*
 * Renders a BIRT chart model into an offscreen SWT image and paints that image onto the composite.
 * The renderer is obtained once in the constructor. On the first paint after setChart, a move or a
 * resize, paintControl recreates the image, its GC and the bounds, and builds a fresh chart state.
 * Later paints only refresh and re-render that state. The bFirstPaint flag carries this between
 * calls: setChart, controlMoved and controlResized set it, and paintControl clears it. The image
 * and its GC belong to this control and are released in dispose.
 */
package de.vw.exam.client.report.manager.util;

import org.eclipse.birt.chart.api.ChartEngine;
import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.GeneratedChartState;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class BirtChartControl extends Composite implements PaintListener,
        ControlListener {

    private IDeviceRenderer idr = null;
    private Chart cm = null;
    private Image imgChart;
    private GC gcImage;
    private Bounds bo;
    private GeneratedChartState gcs = null;
    /**
     * True when the next paint must rebuild the image, bounds and chart state instead of reusing
     * them.
     */
    private boolean bFirstPaint = true;

    public BirtChartControl(Composite parent, int style) {
        super(parent, style);
        try {
            /* create and get chart render */
            PlatformConfig config = new PlatformConfig();
            config.setBIRTHome("");
            // The id selects BIRT's SWT device renderer; on ChartException only the stack trace is
            // printed and idr stays null.
            idr = ChartEngine.instance(config)
                    .getRenderer("dv.SWT"); //$NON-NLS-1$
        } catch (ChartException pex) {
            pex.printStackTrace();
        }
    }

    public final void paintControl(PaintEvent e) {
        /* get display size */
        Rectangle d = getClientArea();
        if (bFirstPaint) {
            /* Create image and GC */
            if (imgChart != null && !imgChart.isDisposed()) {
                // The old image and GC are disposed before being replaced, so their native handles
                // are freed each time the size changes.
                imgChart.dispose();
            }
            if (gcImage != null && !gcImage.isDisposed()) {
                gcImage.dispose();
            }
            imgChart = new Image(getDisplay(), d);
            gcImage = new GC(imgChart);
            idr.setProperty(IDeviceRenderer.GRAPHICS_CONTEXT, gcImage);

            // Bounds start in pixels and are scaled to points by 72 divided by the display DPI; at
            // 96 DPI an 800-pixel width becomes 600 points.
            bo = BoundsImpl.create(0, 0, d.width, d.height);
            /* Calculate required bounds of graphic */
            bo.scale(72d / idr.getDisplayServer().getDpiResolution());
        }

        Generator gr = Generator.instance();

        try {
            if (cm != null) {
                if (bFirstPaint) {
                    gcs = gr.build(idr.getDisplayServer(), cm, bo, null, null,
                            null);
                } else {
                    // Refresh reuses the state built for the current chart and bounds, so it
                    // depends on an earlier build.
                    gr.refresh(gcs);
                }
                gr.render(idr, gcs);
            }

            /* Draw image on canvas */
            GC gc = e.gc;
            // The image is drawn even when no chart is set.
            gc.drawImage(imgChart, d.x, d.y);

        } catch (Exception ce) {
            ce.printStackTrace();
        }
        // Cleared even after an exception, so the next paint refreshes instead of building.
        bFirstPaint = false;
    }

    public void setChart(Chart chart) {
        cm = chart;
        bFirstPaint = true;
    }

    @Override
    public void controlMoved(ControlEvent event) {
        bFirstPaint = true;
    }

    @Override
    public void controlResized(ControlEvent event) {
        bFirstPaint = true;
    }

    @Override
    public void dispose() {
        if (imgChart != null && !imgChart.isDisposed()) {
            imgChart.dispose();
        }
        if (gcImage != null && !gcImage.isDisposed()) {
            gcImage.dispose();
        }
        super.dispose();
    }

}
