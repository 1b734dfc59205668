/*
 * Shares one constant: the decimal places used when rounding displayed values.
 */
package de.vw.exam.client.report.manager.measure.util;

public interface IReportManagerMeasureConstants {

	public static final int NUM_DECIMAL_PLACES = 15;
}
