package de.vw.exam.client.report.manager.view.properties.statistics;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.util.StatisticsUtil;
import de.vw.exam.client.report.manager.api.IStatisticObject;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.MathUtil;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * JavaBean like class to hold the statistic information of a single Report.
 * 
 */
public class ProjectReportStatistic implements IStatisticObject {

	public static final String ERRORPERCENTAGE_PROPERTY = "errorpercentage"; //$NON-NLS-1$
	public static final String FAILPERCENTAGE_PROPERTY = "failpercentage"; //$NON-NLS-1$
	public static final String OPENPERCENTAGE_PROPERTY = "openpercentage"; //$NON-NLS-1$
	public static final String PASSPERCENTAGE_PROPERTY = "passpercentage"; //$NON-NLS-1$

	public static final String ERROR_PROPERTY = "error"; //$NON-NLS-1$
	public static final String FAIL_PROPERTY = "fail"; //$NON-NLS-1$
	public static final String OPEN_PROPERTY = "open"; //$NON-NLS-1$
	public static final String PASS_PROPERTY = "pass"; //$NON-NLS-1$

	public static final String EXCEPTIONS_PROPERTY = "exceptions"; //$NON-NLS-1$
	public static final String TESTS_PROPERTY = "tests"; //$NON-NLS-1$
	public static final String DURATION_PROPERTY = "duration"; //$NON-NLS-1$
	public static final String TIME_PROPERTY = "time"; //$NON-NLS-1$
	public static final String PATH_PROPERTY = "path"; //$NON-NLS-1$
	public static final String NAME_PROPERTY = "name"; //$NON-NLS-1$

	protected String name = ""; //$NON-NLS-1$
	protected String path = ""; //$NON-NLS-1$
	protected String time = "---"; //$NON-NLS-1$
	protected String duration = "00:00:00:00"; //$NON-NLS-1$
	protected int tests = 0, exceptions = 0, error = 0;
	protected double errorpercentage = 0;
	protected int fail = 0;
	protected double failpercentage = 0;
	protected int open = 0;
	protected double openpercentage = 0;
	protected int pass = 0;
	protected double passpercentage = 0;
	private Report report;

	protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Default constructor. Needs the Report reference to calculate the
	 * statistic.
	 * 
	 * @param report
	 *            The Report that provides the data for the statistic
	 */
	public ProjectReportStatistic(Report report) {
		this.report = report;
		// The report must not be null. The prefix marks the row as pending until update() replaces
		// the name with the plain report name.
		name = new StringBuilder("(..calculating..) ").append(report.getName()).toString(); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public void calculate(DbSession session, boolean includeAdminCases) {
		// Reads the report again through the given session before its counts and errors are
		// accessed.
		Report tmpReport = report.reload(session);
		int[] valuations = tmpReport.getCachedValuationCounts(false, includeAdminCases);
		int newExceptions = tmpReport.getErrors().size();
		String newDuration = StatisticsUtil.getReportDuration(tmpReport);
		String newTime = String.valueOf(TimeCalculator.getTimeString(tmpReport.getTime()));
		String newPath = tmpReport.getProjectPath();
		// The valuation array needs at least five entries. tests counts all five, but index 0 is
		// left out of the percentages computed in update().
		int totalTests = valuations[0] + valuations[1] + valuations[2] + valuations[3] + valuations[4];
		update(newPath, newDuration, newTime, totalTests, newExceptions, valuations);
	}

	/** {@inheritDoc} */
	@Override
	public Report getReport() {
		return report;
	}
	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getTime() {
		return time;
	}

	public String getDuration() {
		return duration;
	}

	public int getTests() {
		return tests;
	}

	public int getError() {
		return error;
	}

	public int getFail() {
		return fail;
	}

	public int getOpen() {
		return open;
	}

	public int getPass() {
		return pass;
	}

	public double getErrorpercentage() {
		return errorpercentage;
	}

	public double getFailpercentage() {
		return failpercentage;
	}

	public double getOpenpercentage() {
		return openpercentage;
	}

	public double getPasspercentage() {
		return passpercentage;
	}

	public int getExceptions() {
		return exceptions;
	}

	/**
	 * Stores the new statistic values and notifies the listeners about the
	 * changes.
	 */
	protected void update(String newPath, String newDuration, String newTime, int newTests, int newExceptions, int[] newValuations) {
		String oldPath = path;
		String oldTime = time;
		String oldDuration = duration;
		int oldTests = tests;
		int oldError = error;
		double oldErrorPer = errorpercentage;
		int oldFail = fail;
		double oldFailPer = failpercentage;
		int oldOpen = open;
		double oldOpenPer = openpercentage;
		int oldPass = pass;
		double oldPassPer = passpercentage;
		int oldEexceptions = exceptions;

		name = report.getName();
		path = newPath;
		time = newTime;
		duration = newDuration;
		tests = newTests;
		// The indices map in reverse order: 4 to error, 3 to fail, 2 to open, 1 to pass.
		error = newValuations[4];
		fail = newValuations[3];
		open = newValuations[2];
		pass = newValuations[1];
		exceptions = newExceptions;
		// The percentage base leaves out index 0. Example: valuations {2,5,1,1,1} give tests = 10,
		// but each percentage uses a base of 8.
		int nonInfoTests = error + fail + open + pass;
		errorpercentage = MathUtil.getPercentage(nonInfoTests, error);
		failpercentage = MathUtil.getPercentage(nonInfoTests, fail);
		openpercentage = MathUtil.getPercentage(nonInfoTests, open);
		passpercentage = MathUtil.getPercentage(nonInfoTests, pass);
		// PropertyChangeSupport drops events whose old and new values are equal and non-null. The
		// old values saved above therefore limit notifications to changed properties, and the
		// fixed "" old value always fires the name event for a non-empty name.
		firePropertyChange(NAME_PROPERTY, "", getName()); //$NON-NLS-1$
		firePropertyChange(PATH_PROPERTY, oldPath, getPath());
		firePropertyChange(TIME_PROPERTY, oldTime, getTime());
		firePropertyChange(DURATION_PROPERTY, oldDuration, getDuration());
		firePropertyChange(TESTS_PROPERTY, oldTests, getTests());
		firePropertyChange(ERROR_PROPERTY, oldError, getError());
		firePropertyChange(FAIL_PROPERTY, oldFail, getFail());
		firePropertyChange(OPEN_PROPERTY, oldOpen, getOpen());
		firePropertyChange(PASS_PROPERTY, oldPass, getPass());
		firePropertyChange(EXCEPTIONS_PROPERTY, oldEexceptions, getExceptions());
		firePropertyChange(ERRORPERCENTAGE_PROPERTY, oldErrorPer, getErrorpercentage());
		firePropertyChange(FAILPERCENTAGE_PROPERTY, oldFailPer, getFailpercentage());
		firePropertyChange(OPENPERCENTAGE_PROPERTY, oldOpenPer, getOpenpercentage());
		firePropertyChange(PASSPERCENTAGE_PROPERTY, oldPassPer, getPasspercentage());
	}

	/**
	 * Add a new {@link PropertyChangeListener} to the collection of
	 * PropertyChangeListeners.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Add a new {@link PropertyChangeListener} to the collection of
	 * PropertyChangeListeners for a specific property name.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Remove an existing {@link PropertyChangeListener} from the collection of
	 * PropertyChangeListeners.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Remove an existing {@link PropertyChangeListener} for a specific property
	 * name from the collection of PropertyChangeListeners.
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Report a bound property update to listeners that have been registered to
	 * track updates to all properties or to a property with the specified name.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// Listeners run synchronously on the thread that called update().
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
}
