/*
 * Wraps one Test with its name and the history set returned by its getHistory, so that a tree can
 * show the valuation history entries under their test. Entries added later go into that same set,
 * and getItemCount and getValuationHistory read from it. Two groups are equal when their tests are
 * equal, so one test always maps to one group.
 */
package de.vw.exam.client.report.manager.editors.page.valuationhistory;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.ValuationHistory;

import java.util.Set;

/**
 * Groups the valuation history elements by their test
 * 
 */
public class ValuationHistoryGroup {

	private final Set<ValuationHistory> historyEntries;
	private final String name;
	private final Test test;

	public ValuationHistoryGroup(Test test) {
		this.test = test;
		this.name = test.getName();
		this.historyEntries = test.getHistory();
	}

	public void addValuationHistoryEntry(ValuationHistory valuationHistoryEntry) {
		this.historyEntries.add(valuationHistoryEntry);		
	}

	public ValuationHistory[] getValuationHistory() {
		return this.historyEntries.toArray(new ValuationHistory[0]);		
	}

	public String getName() {
		return this.name;
	}
	
	public Test getTest() {
		return this.test;
	}
	
	public int getItemCount() {
		return this.historyEntries.size();
	}
	
	/**
	 * Equality looks only at the test, not at the name or the entries, and hashCode below hashes
	 * the same test to stay consistent with it.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof ValuationHistoryGroup) {
			return this.getTest().equals(((ValuationHistoryGroup)o).getTest());
		}
		return false;
	}

	public int hashCode() {
		return this.getTest().hashCode();
	}
}
