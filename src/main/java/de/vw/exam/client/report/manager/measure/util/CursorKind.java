/*
 * Two cursor kinds, main and trace, each with a fixed display label.
 */
package de.vw.exam.client.report.manager.measure.util;

public enum CursorKind {
	MAIN("Main Cursor"), TRACE("Trace Cursor");
	
	private String label;
	
	private CursorKind(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
}
