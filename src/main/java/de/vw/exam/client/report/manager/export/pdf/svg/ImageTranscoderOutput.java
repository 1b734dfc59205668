/*
 * Package-private Batik transcoder output created with no stream, writer or URI set.
 */
package de.vw.exam.client.report.manager.export.pdf.svg;

import org.apache.batik.transcoder.TranscoderOutput;

class ImageTranscoderOutput extends TranscoderOutput {

	/**
	 * Constructor for ImageTranscoderOutput.
	 */
	public ImageTranscoderOutput() {
		super();
	}

}
