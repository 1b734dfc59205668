/*
 * Adaptable image that exposes its render parameters, yields re-rendered copies for new
 * parameters, and supplies an SWT image.
 */
package de.vw.exam.client.report.manager.export.pdf.svg;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Image;

public interface RenderedImage extends IAdaptable {
	
	public RenderInfo getRenderInfo();
	
	public RenderedImage getNewRenderedImage(RenderInfo renderInfo);
	
	public Image getSWTImage();

	public boolean isRendered();
	
}
