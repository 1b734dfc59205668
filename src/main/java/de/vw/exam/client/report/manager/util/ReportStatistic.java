/*
 * Holds display strings for one report's statistics and announces each change as a bean property
 * event. The fields start with placeholder texts. calculate reloads the report in the given
 * session and recomputes duration, time, test counts, percentages and the exception count, firing
 * one property change per value in a fixed order. Listeners register through the add methods,
 * either for all properties or for one property name.
 */
package de.vw.exam.client.report.manager.util;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.api.IStatisticObject;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.MathUtil;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Set;

public class ReportStatistic implements IStatisticObject {

	/**
	 * Property names sent with the change events; each matches the field it reports.
	 */
	public static final String ERROR_PROPERTY = "error";

	public static final String FAIL_PROPERTY = "fail";

	public static final String OPEN_PROPERTY = "open";

	public static final String PASS_PROPERTY = "pass";

	public static final String EXCEPTIONS_PROPERTY = "exceptions";

	public static final String TESTS_PROPERTY = "tests";

	public static final String DURATION_PROPERTY = "duration";

	public static final String TIME_PROPERTY = "time";

	public static final String NAME_PROPERTY = "name";
	
	protected String name = "";

	protected String time = "---";

	protected String duration = "00:00:00:00";

	/**
	 * The placeholder stays until calculate replaces it.
	 */
	protected String tests = "..calculating..";

	protected String error = "..calculating..";

	protected String fail = "..calculating..";

	protected String open = "..calculating..";

	protected String pass = "..calculating..";

	protected String exceptions = "..calculating..";

	private Report report;
	
	protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
			this);

	public ReportStatistic(Report report) {
		this.report = report;
		this.name = report.getName();
	}

	@Override
	public void calculate(DbSession session, boolean includeAdminCases) {
		// Values are read from the reloaded copy, so the session must be open; the report field
		// keeps the original instance.
		Report tmpReport = this.report.reload(session);
		
		String oldDuration = duration;

		duration = ReportStatistic.getReportExecutionTime(tmpReport);

		// PropertyChangeSupport sends no event when the old and new values are equal and non-null.
		firePropertyChange(DURATION_PROPERTY, oldDuration, duration);

		String oldTime = time;

		time = String.valueOf(TimeCalculator.getTimeString(tmpReport.getTime()));
		firePropertyChange(TIME_PROPERTY, oldTime, time);

		int[] valuations = tmpReport.getCachedValuationCounts(true,
				includeAdminCases);

		// Index 0 counts toward the total but not toward the percentage base; indices 1 to 4
		// supply pass, open, fail and error. For counts {2,5,1,1,1} the total is 10 and each
		// percentage uses a base of 8.
		int totalTests = valuations[0] + valuations[1] + valuations[2]
				+ valuations[3] + valuations[4];
		int nonInfoTests = valuations[1] + valuations[2] + valuations[3]
				+ valuations[4];

		double errorpercentage = MathUtil.getPercentage(nonInfoTests,
				valuations[4]);

		double failpercentage = MathUtil.getPercentage(nonInfoTests,
				valuations[3]);

		double openpercentage = MathUtil.getPercentage(nonInfoTests,
				valuations[2]);

		double passpercentage = MathUtil.getPercentage(nonInfoTests,
				valuations[1]);

		String oldTests = tests;
		tests = Integer.valueOf(totalTests).toString();
		firePropertyChange(TESTS_PROPERTY, oldTests, tests);

		String oldError = error;
		// Formatted as the count followed by the percentage in parentheses via Double.toString, so
		// a count of 1 and a percentage of 12.5 give "1 (12.5%)".
		error = Integer.valueOf(valuations[4]).toString() + " ("
				+ Double.valueOf(errorpercentage).toString() + "%)";

		firePropertyChange(ERROR_PROPERTY, oldError, error);

		String oldFail = fail;
		fail = Integer.valueOf(valuations[3]).toString() + " ("
				+ Double.valueOf(failpercentage).toString() + "%)";

		firePropertyChange(FAIL_PROPERTY, oldFail, fail);

		String oldOpen = open;

		open = Integer.valueOf(valuations[2]).toString() + " ("
				+ Double.valueOf(openpercentage).toString() + "%)";

		firePropertyChange(OPEN_PROPERTY, oldOpen, open);

		String oldPass = pass;

		pass = Integer.valueOf(valuations[1]).toString() + " ("
				+ Double.valueOf(passpercentage).toString() + "%)";

		firePropertyChange(PASS_PROPERTY, oldPass, pass);

		String oldExceptions = exceptions;
		// The exception count is the size of the reloaded report's error collection.
		exceptions = Integer.valueOf(tmpReport.getErrors().size()).toString();

		firePropertyChange(EXCEPTIONS_PROPERTY, oldExceptions, exceptions);

	}

	/**
	 * Uses the same lookup as ReportDuration.calculate: a labelled statistic item first, then the
	 * summed test times, then "unknown" on any failure.
	 */
	private static String getReportExecutionTime(Report rpt) {
		String executionTime = "00:00:00:00";
		
		boolean found=false;
		Set<Statisticdataitem> ret = rpt.getStatisticdataitems();
		for (Statisticdataitem item : ret) {
			if("complete test-time:".equalsIgnoreCase(item.getLabel().trim())
			|| "total test-time:".equalsIgnoreCase(item.getLabel().trim())){
				executionTime = item.getValue();
				found=true;
				break;
			} 
		}
		
		if(!found){
			try{
				for (Grp g : rpt.getGrps()) {
					for(Test t : g.getTests()){
						executionTime = TimeCalculator.addTimes(executionTime, t.getExecutionTime());
					}
				}
				
			} catch(Throwable e) {
				executionTime = "unknown";
			}
		}
			
		return executionTime;
	}

	public String getName() {
		return name;
	}

	@Override
	public Report getReport() {
		return report;
	}

	public String getTime() {
		return time;
	}

	public String getDuration() {
		return duration;
	}

	public String getTests() {
		return tests;
	}

	public String getError() {
		return error;
	}

	public String getFail() {
		return fail;
	}

	public String getOpen() {
		return open;
	}

	public String getPass() {
		return pass;
	}

	public String getExceptions() {
		return exceptions;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		this.propertyChangeSupport.addPropertyChangeListener(propertyName,
				listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		this.propertyChangeSupport.removePropertyChangeListener(propertyName,
				listener);
	}

	/**
	 * PropertyChangeSupport notifies listeners synchronously on the thread that runs calculate.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		this.propertyChangeSupport.firePropertyChange(propertyName, oldValue,
				newValue);
	}

}
