/*
 * Describes how an image is rendered: target size, background and foreground colours, and
 * aspect-ratio and anti-aliasing flags.
 */
package de.vw.exam.client.report.manager.export.pdf.svg;

import org.eclipse.swt.graphics.RGB;

public interface RenderInfo {
	int getWidth();

	int getHeight();

	RGB getBackgroundColor();

	RGB getForegroundColor();

	boolean shouldMaintainAspectRatio();

	boolean shouldAntiAlias();
		
	void setValues(int width, int height, boolean maintainAspectRatio, boolean antiAlias, RGB bkgColor, RGB fgdColor);
}
