/*
 * Chart cursor setups: the main cursor only, or main and trace cursors together.
 */
package de.vw.exam.client.report.manager.measure.editor;

public enum CursorMode {
	MAIN,
	MAIN_AND_TRACE;	
}
