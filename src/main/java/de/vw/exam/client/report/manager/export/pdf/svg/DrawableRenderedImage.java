package de.vw.exam.client.report.manager.export.pdf.svg;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * This interface defines methods for the rendering of images.
 * <p>
 * 
 */
public interface DrawableRenderedImage {

	public Dimension getMaximumRenderSize();

	/**
	 * The listener is the callback type that declares paintFigureWhileRendering and imageRendered.
	 */
	public RenderedImage drawRenderedImage(RenderedImage oldImage, Rectangle dimensions, RenderingListener listener);

	public boolean shouldAllowDelayRender();

}
