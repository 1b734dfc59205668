/*
 * Contract for objects tied to a Report whose statistics are calculated within a supplied
 * DbSession.
 */
package de.vw.exam.client.report.manager.api;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.utilities.hibernate.DbSession;

public interface IStatisticObject 
{
	public Report getReport();
	public void calculate(DbSession session,boolean ignoreDisabledStatistics);
}
