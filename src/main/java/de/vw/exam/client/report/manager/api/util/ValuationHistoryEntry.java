package de.vw.exam.client.report.manager.api.util;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.api.IReportManagerGlobalKeys;
import de.vw.exam.client.utilities.util.util.Api;

/**
 * An entry in the valuation history dialog.
 * 
 */
@Deprecated
@Api
public class ValuationHistoryEntry {

	private final Test test;
	
	private final String date;

	private final String user;
	
	private final String name;
	
	private final String oldValuation;
	
	private final String newValuation;
	
	public ValuationHistoryEntry(final Test test, final String date, final String user, final String name, final String oldValuation, final String newValuation) {
		this.test = test;
		this.date = date;
		this.user = user;
		this.name = name;
		this.oldValuation = oldValuation;
		this.newValuation = newValuation;
	}

	/**
	 * @return the timestamp of the change
	 */
	public String getDate() {
		return date;
	}

	/**
	 * @return the user who changed the valuation
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the name of the changed element
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the old valuation
	 */
	public String getOldValuation() {
		return oldValuation;
	}

	/**
	 * @return the new valuation
	 */
	public String getNewValuation() {
		return newValuation;
	}

	@Override
	public String toString() {
		// Produces "date;user;name;old;new;" followed by CR, the five-field line
		// parseValuationHistoryString reads. The trailing ";" adds no sixth field because split
		// drops trailing empty strings.
		StringBuilder b = new StringBuilder();
		b.append(getDate());
		b.append(";");
		b.append(getUser());
		b.append(";");
		b.append(getName());
		b.append(";");
		b.append(getOldValuation());
		b.append(";");
		b.append(getNewValuation());
		b.append(";");
		b.append(IReportManagerGlobalKeys.CR);
		return b.toString();
	}

	/**
	 * @return Test
	 */
	public Test getTest() {
		return test;
	}
}
