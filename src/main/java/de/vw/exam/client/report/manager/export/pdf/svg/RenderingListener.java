/*
 * Callbacks for painting while an image renders and when it finishes.
 */
package de.vw.exam.client.report.manager.export.pdf.svg;

import org.eclipse.draw2d.Graphics;

public interface RenderingListener {

	public void paintFigureWhileRendering(Graphics graphics);

	public void imageRendered(RenderedImage image);
}
