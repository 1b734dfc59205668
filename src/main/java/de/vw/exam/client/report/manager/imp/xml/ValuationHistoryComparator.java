/*
 * Orders valuation history entries chronologically, earliest first, by comparing their times as
 * epoch milliseconds.
 */
package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.reportfile.model.reportfile.ValuationHistoryType;

import java.util.Comparator;

/**
 * Comparator ordering ValuationHistoryType entries by their time.
 * 
 */
public class ValuationHistoryComparator implements
        Comparator<ValuationHistoryType> {

	public int compare(ValuationHistoryType o1, ValuationHistoryType o2) {
		Long t1 = o1.getTimeLongValue().toGregorianCalendar().getTimeInMillis();
		Long t2 = o2.getTimeLongValue().toGregorianCalendar().getTimeInMillis();
		// Long.compareTo returns the sign without subtracting the two values, so it cannot
		// overflow; equal times give 0.
		return t1.compareTo(t2);
	}
}
