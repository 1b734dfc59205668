/*
 * Three chart layouts, stored on the measure view as two boolean flags.
 */
package de.vw.exam.client.report.manager.measure.editor;

public enum ChartMode {
	HORIZONTAL,
	VERTICAL,
	SEPARATE;	
}
