package de.vw.exam.client.report.manager.export.pdf.svg;

public interface RenderedImageType {
	
	// Returns RenderedImage object parsed from byte array if it is recognized to be of a certain type by the
	// methods defined in each RenderedImageType implementation class.
	public RenderedImage autoDetect(byte[] bytes, RenderedImageKey key);
	
}
