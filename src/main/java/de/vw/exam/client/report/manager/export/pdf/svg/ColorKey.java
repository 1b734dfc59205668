package de.vw.exam.client.report.manager.export.pdf.svg;

import java.awt.Color;

import org.apache.batik.transcoder.TranscodingHints;

public class ColorKey extends TranscodingHints.Key {

	/**
	 * Checks the type of value for the key.
	 * <p>
	 * 
	 */
	public boolean isCompatibleValue(Object v) {
		// Only java.awt.Color values are accepted for this hint; null is rejected.
		return (v instanceof Color);
	}

}
