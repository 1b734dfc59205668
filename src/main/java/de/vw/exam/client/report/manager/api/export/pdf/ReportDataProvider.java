package de.vw.exam.client.report.manager.api.export.pdf;

import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.CommentSubtest;
import de.vw.exam.client.report.datamodel.FreeSubtest;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.NewSubtest;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.SimpleSubtest;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.SubtestItem;
import de.vw.exam.client.report.datamodel.TableSubtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.api.filter.MasterFilter;
import de.vw.exam.client.report.manager.export.pdf.TableSubtestHTML;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.Api;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.PlatformUI;
import org.hibernate.proxy.HibernateProxy;

/**
 * Class that provides the contents of a report as row data for the export.
 */
@Api
public class ReportDataProvider {

	/**
	 * Type labels written into the type column of the exported rows.
	 */
	private static final String GROUP_TYPE = "Group";
	private static final String TEST_TYPE = "Test";
	private static final String METADATA_TYPE = "Metadata";
	private static final String METADATAITEM_TYPE = "Metadataitem";
	private static final String TESTFLOW_TYPE = "Test flow";
	private static final String TESTRUNPARAMETER_TYPE = "Parameterset";
	// Data model
	private DbSession session = null;
	private Report report;
	private int[] valuations = null;
	// Selection filter
	private final MasterFilter filter = new MasterFilter();
	// Monitor for progress information
	private SubMonitor monitor = null;
	// Provider to export measurement images
	protected IReportImageProvider imageProvider;
	private ReportConfig reportConfig = new ReportConfig();

	public ReportDataProvider(Report report, IReportImageProvider imageProvider, ReportConfig reportConfig)
    {
		this.report = report;
		this.imageProvider = imageProvider;
		this.reportConfig = reportConfig;
	}

    /**
     * Open a database connection
     */
	public void open() {
		// Reuse an already running transaction.
		if (session != null && session.isInsideTransaction()) {
			// With a running transaction the report is not reloaded and the monitor task is not
			// begun again.
			return;
		}

		// Open a new session and start a transaction
		session = report.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		session.beginTransaction();
		// The report is reloaded into the new session so that later lazy loads and session.get()
		// calls run inside this transaction.
		report = report.reload(session);
		// Prepare the progress monitor (if no monitor has been set by the user)
		if (monitor == null) {
			monitor = SubMonitor.convert(new NullProgressMonitor());
		}
		// Total work is two units plus one per counted test. getOverview() and each
		// getTestDetails() call consume one unit each.
		int work = 2;
		for (int val : getValuationCounts()) { work += val; }
		monitor.beginTask(report.getName(), work);
	}

    /**
     * Set the monitor to track progress.
     *
     * @param newMonitor The monitor to use.
     */
	public void setProgressMonitor(SubMonitor newMonitor) {
		this.monitor = newMonitor;
	}

	public void setFilter(ViewerFilter f) {
		filter.setFilter(f);
	}

	public void addFilter(ViewerFilter f) {
		filter.addFilter(f);
	}

	public void removeFilters() {
		filter.resetFilters();
	}

    /**
     * Obtain the current report.
     *
     * @return The current report model.
     */
	public Report getReport() {
		return this.report;
	}

    /**
     * Get the number of valuations for every type.
     *
     * @return The ordered array of number of valuations.
     */
	public int[] getValuationCounts() {
		// Counted once and cached. Filters changed after the first call do not alter the counts,
		// and neither does the report reload in open().
		if (valuations == null) {
			int [] valAr = new int[] {0, 0, 0, 0, 0}; // INFO, PASS, OPEN, FAIL, ERROR
			// Count all valuations
			for (Grp g : this.report.getGrps()) {
				for (Test t : g.getTests()) {
					if (!this.filter.select(null, null, t)) {
						continue;
					}
					// A test without a valuation is counted as INFO.
					if (t.getValuation() == null) {
						valAr[0]++;
						continue;
					}
					switch (t.getValuation()) {
					case INFO:
						valAr[0]++;
						break;
					case PASS:
						valAr[1]++;
						break;
					case OPEN:
						valAr[2]++;
						break;
					case FAIL:
						valAr[3]++;
						break;
					case ERROR:
						valAr[4]++;
						break;
					// Any other valuation is counted as INFO.
					default:
						valAr[0]++;
						break;
					}
				}
			}
			valuations = valAr;
		}
		return valuations;
	}

	public List<Object[]> getValuationHistory() {
		List<Object[]> result = new ArrayList<Object[]>();
		List<ValuationHistory> valuationHistorys = new ArrayList<ValuationHistory>();
		for (Grp group : this.report.getGrps()) {
			for (Test test : group.getTests()) {
				valuationHistorys.addAll(test.getHistory());
			}
		}
		if (valuationHistorys.size() > 0) {
			for (ValuationHistory valuation : valuationHistorys) {
				// Each history entry becomes one row with the timestamp formatted as "yyyy-MM-dd
				// HH:mm:ss". A missing subtest is shown as an empty string.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				result.add(new Object[] { valuation.getTest().getName(), format.format(valuation.getTime()),
						valuation.getUsername(), valuation.getOldvaluation(), valuation.getNewvaluation(),
						valuation.getTest().getName(),
						valuation.getSubtest() == null ? ("") : (valuation.getSubtest().getName()),
						valuation.getValuationComment() });
			}
			return result;
		} else {
			return result;
		}
	}


    /**
     * Obtain an overview of the groups and tests.
     *
     * @return A list of groups and tests.
     */
	public List<Object[]> getOverview() {
		ArrayList<Object[]> list = new ArrayList<>();
		// Go through all groups in the root element of the report.
		for (Grp g : report.getGrps()) {
			// Only the first parentless group named "root" is used; its children become the
			// top-level entries.
			if (g.getName().equals("root") && g.getParent() == null) {
				// Iterate through all children
				int i = 1;
				for (Grp g2: g.getChildren()) {
					if (!this.filter.select(null, null, g2)) {
						continue;
					}
					addGroup(list, g2, String.valueOf(i));
					// Unlike the nested levels, top-level numbers advance only for selected
					// groups, so they have no gaps.
					i++;
				}
				break;
			}
		}
		monitor.worked(1);
		return list;
	}

    /**
     * Recursive implementation for addGroup.
     *
     * @param list The overview list (to be updated with group contents)
     * @param grp The group
     * @param index The group number that will be assigned (format: x.y.z...)
     */
	private void addGroup(List<Object[]> list, Grp grp, String index) {
		// Row layout shared with test rows: index, name, valuation, type, comment, id, initial
		// valuation, valuation comment. Group rows leave both comment columns empty.
		Object[] data = new Object[] { index, grp.getName(), (grp.getValuation() != null) ? grp.getValuation().name() : "", GROUP_TYPE, "",
				String.valueOf(grp.getId()), (grp.getInitialValuation() != null) ? grp.getInitialValuation().name() : "",""};
		list.add(data);
		// Numbering counts every child, including filtered-out ones. If the second child is
		// filtered, the rows read "1.1" then "1.3".
		int i = 0;
		for (Object obj : grp.getChildrenInOrder()) {
			if (obj instanceof Test) {
				Test tst = (Test) obj;
				if (this.filter.select(null, null, tst)) {
					list.add(new Object[] {index + "." + String.valueOf(i + 1), tst.getName(), (tst.getValuation() != null) ? tst.getValuation().name() : "",
							TEST_TYPE,tst.getTestComment(), String.valueOf(tst.getId()), (tst.getInitialValuation() != null) ? tst.getInitialValuation().name() : "", tst.getValuationComment()});
				}
			} else if (obj instanceof Grp ) {
				Grp group = (Grp) obj;
				if (this.filter.select(null, null, group)) {
					addGroup(list, group, index + "." + String.valueOf(i + 1) );
				}
			}
			i++;
		}
	}

    /**
     * Obtain the general statistical data from the report.
     *
     * @return A list of statistical data entities.
     */
	public List<String[]> getStatisticData() {
		ArrayList<String[]> list = new ArrayList<>();
		for (Statisticdataitem s : this.report.getStatisticdataitems()) {
			list.add(new String[] {s.getLabel(), s.getValue()});
		}
		return list;
	}

    /**
     * Obtain the metadata details for a given test.
     *
     * @param id The database id of the test.
     * @return The list of metadata details
     */
	public List<String[]> getMetaDataTest(String id) {
		ArrayList<String[]> list = new ArrayList<>();
		if (id == null) {
			return list;
		}
		// The id is parsed as a long, so a non-numeric id throws NumberFormatException.
		Test tst = (Test) session.get(Test.class, Long.valueOf(id));
		for (Metadata m : tst.getMetadatas())
		{
			addMetadata(list, m);
		}
		return list;
	}

    /**
     * Obtain the metadata details for a given measure.
     *
     * @param id The database id of the measure.
     * @return The list of metadata details
     */
	public List<String[]> getMetaDataMeasurement(String id) {
		ArrayList<String[]> list = new ArrayList<>();
		if (id == null) {
			return list;
		}
		Measurement mmt = (Measurement) session.get(Measurement.class, Long.valueOf(id));
		for (Metadata m : mmt.getMetadatas()) {
			addMetadata(list, m);
		}
		return list;
	}

    /**
     * Obtain the metadata details for the current report.
     *
     * @return The list of metadata details
     */
	public List<String[]> getMetaDataReport() {
		ArrayList<String[]> list = new ArrayList<>();
		for (Metadata m : report.getMetadatas()) {
			addMetadata(list, m);
		}
		return list;
	}

    /**
     * Obtain the details of a test (e.g. description, execution time)
     *
     * @param id The database id of the test.
     * @return The test details
     */
	public List<Object[]> getTestDetails(String id)
    {
		ArrayList<Object[]> list = new ArrayList<>();
		if (id == null) {
			return list;
		}
		Test tst = (Test) session.get(Test.class, Long.valueOf(id));

		// Check whether there are subtests or measurements
		boolean hasSubtests = false;
		for (Subtest s : tst.getSubtests()) {
			if (this.filter.select(null, null, s)) {
				hasSubtests = true;
				break;
			}
		}
		boolean hasMeasuredatas = hasMeasurements(tst);

		// Compose the necessary information
		list.add(new Object[] {(tst.getDescription() == null ? "" : tst.getDescription()).replaceAll("\t", "    "), tst.getExecutionTime(), tst.getTime(),
				"Full Scoped Name", !tst.getMetadatas().isEmpty(), !tst.getTestrunitems().isEmpty(),
				hasSubtests, hasMeasuredatas});
		monitor.worked(1);
		return list;
	}

	/**
	 * True if any selected measure data or selected measurement exists. Measure data are checked
	 * first, so measurements are only scanned when none is found.
	 */
	private boolean  hasMeasurements(Test test)
    {
		// Check if there are measure data
        boolean hasMeasuredatas = false;
		for (Measuredata d : test.getMeasuredatas()) {
			if (this.filter.select(null, null, d)) {
				hasMeasuredatas = true;
				break;
			}
		}
		if (hasMeasuredatas) {
			return hasMeasuredatas;
		}

		//  Then check if there are measurements
		for (Measurement m : test.getMeasurements()) {
			if (this.filter.select(null, null, m)) {
				hasMeasuredatas = true;
				break;
			}
		}
		return hasMeasuredatas;
	}

    /**
     * Obtain the details of a group.
     *
     * @param id The database id of the group.
     * @return The group details
     */
	public List<Object[]> getGroupDetails(String id) {
		ArrayList<Object[]> list = new ArrayList<>();
		if (id == null) {
			return list;
		}
		Grp grp = (Grp) session.get(Grp.class, Long.valueOf(id));
		list.add(new Object[] {(grp.getDescription() == null ? "" : grp.getDescription()).replaceAll("\t", "    "), grp.getExecutionTime(), grp.getTime(),
			"Full Scoped Name Grp", "Metadata Grp", "Testrunitem Grp", "Subtest Grp", "Link Grp"});
		return list;
	}

    /**
     * Obtain the list of test runs of a test.
     *
     * @param id The database id of the test.
     * @return The test runs
     */
	public List<String[]> getTestRunItems(String id) {
		ArrayList<String[]> list = new ArrayList<>();
		if (id == null) {
			return list;
		}
		Test tst = (Test) session.get(Test.class, Long.valueOf(id));
		for (Testrunitem item : tst.getTestrunitems()) {
			// A parameter set row, when present, directly follows the row of its own test flow.
			list.add(new String[] {item.getSequenceName(), item.getSequenceDescription(), TESTFLOW_TYPE});
			// Add the parameter set only if it has a name
			if (item.getParameterSetName()!=null && !item.getParameterSetName().equals("")) {
				list.add(new String[] {item.getParameterSetName(), item.getParameterSetDescription(), TESTRUNPARAMETER_TYPE});
			}
		}
		return list;
	}

    /**
     * Obtain the filenames of all measure images (as stored in the database)
     *
     * @param id The database id of the test.
     * @return The original filename and the temporary filename of the measured images.
     */
	public List<String[]> getMeasureImages(String id) {
		final List<String[]> imageList = new ArrayList<>();
		if (id == null) {
			return imageList;
		}
		final Test test = (Test) session.get(Test.class, Long.valueOf(id));
		// Export images on the workbench thread
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            @Override
            public void run()
            {
                imageList.addAll(imageProvider.exportImages(test));
            }
        });
		return imageList;
	}

    /**
     * Obtain all types of subtests in a given test.
     *
     * @param id The database id of the test.
     * @return The name and id of the corresponding subtest types
     */
	public List<Object[]> getSubtestGroups(String id)
    {
		ArrayList<Object[]> list = new ArrayList<>();
		if (id == null) {
			return list;
		}
		Test tst = (Test) session.get(Test.class, Long.valueOf(id));
		String lastGroup = "";
		String group = "";
		for (Subtest s : tst.getSubtests())
		{
			if (!this.filter.select(null, null, s)) {
				continue;
			}
			// Change of group - obtain it by checking the class name
			if (s instanceof HibernateProxy )
			{
				HibernateProxy proxy = (HibernateProxy) s;
				group = proxy.getHibernateLazyInitializer().getImplementation().getClass().getSimpleName();
			}
			else {
				group = s.getClass().getSimpleName();
			}

			// Groups are runs of consecutive subtests of the same concrete class. A type that
			// reappears after another type starts a new entry. The id returned is the first
			// subtest of each run; the get...Subtest methods use it as their start point.
			if (group.equals(lastGroup)) {
				// We are still in the same group
				continue;
			}
			// It's a new group
			list.add(new Object[] {group, String.valueOf(s.getId())});
			lastGroup = group;
		}
		return list;
	}

    /**
     * Obtain the details of a simple subtest.
     *
     * @param overviewId The database id of the test.
     * @param id The database id of the subtest.
     * @return The subtest details
     */
	public List<Object[]> getSimpleSubtest(String overviewId, String id) {
		ArrayList<Object[]> list = new ArrayList<>();
		if (overviewId == null || id == null)
		{
			return list;
		}
		SimpleSubtest  subtest = (SimpleSubtest) session.get(SimpleSubtest.class, Long.valueOf(id));
		Test tst = (Test) session.get(Test.class, Long.valueOf(overviewId));

		boolean ingroup = false;
		for (Subtest s : tst.getSubtests())
		{
			// Collects the run that starts at the given subtest. It stops at the first subtest of
			// another concrete type, matching the groups built by getSubtestGroups.
			if (s.equals(subtest) || ingroup)
			{
				 ingroup = true;

				// OK we found the first subtest in this group.
				// Switch to the concrete type
				if (s instanceof HibernateProxy )
				{
					HibernateProxy proxy = (HibernateProxy) s;
					if(proxy.getHibernateLazyInitializer().getImplementation().getClass().getSimpleName().equals("SimpleSubtest"))
					{
						s = (SimpleSubtest) proxy.getHibernateLazyInitializer().getImplementation();
					}
				}

				if (!(s instanceof SimpleSubtest))
				{
					break; // Unknown subtest group -> return
				}
				subtest = (SimpleSubtest) s;
				String initialValuation = (subtest.getInitialValuation() == null)?"":subtest.getInitialValuation().name();
				list.add(new Object[] {subtest.getName(), subtest.getValuation().toString(), subtest.getActualValue().replaceAll("\t", "    "),
						subtest.getTime(), String.valueOf(subtest.getId()), initialValuation, unNull(subtest.getValuationComment())});
			}
		}
		return list;
	}


	/**
	 * Obtain the details of a subtest of tables
	 *
	 * @param overviewId
	 *            The database id of the test.
	 * @param id
	 *            The database id of the subtest.
	 * @return The subtest details
	 */
	public List<Object[]> getTableSubtest(String overviewId, String id) {
		ArrayList<TableSubtest> tableSubtestGroup = new ArrayList<>();

		TableSubtest tableSubtest = (TableSubtest) session.get(TableSubtest.class, Long.valueOf(id));
		Test test = (Test) session.get(Test.class, Long.valueOf(overviewId));

		boolean ingroup = false;
		for (Subtest subtest : test.getSubtests()) {
			// Same run collection as getSimpleSubtest. The whole run is rendered into one HTML
			// table, returned as a single row of id and markup.
			if (subtest.equals(tableSubtest) || ingroup) {
				ingroup = true;

				if (subtest instanceof HibernateProxy) {
					HibernateProxy proxy = (HibernateProxy) subtest;
					if (proxy.getHibernateLazyInitializer().getImplementation().getClass().getSimpleName()
							.equals("TableSubtest")) {
						subtest = (TableSubtest) proxy.getHibernateLazyInitializer().getImplementation();
					}
				}

				if (!(subtest instanceof TableSubtest)) {
					break;
				}
				tableSubtestGroup.add((TableSubtest) subtest);
			}
		}
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		StringBuilder stringBuilder = TableSubtestHTML.generateHtml(tableSubtestGroup);
		result.add(new Object[] { id, stringBuilder.toString() });
		return result;
	}

    /**
     * Obtain the details of a comment subtest.
     *
     * @param overviewId The database id of the test.
     * @param id The database id of the subtest.
     * @return The subtest details
     */
	public List<Object[]> getCommentSubtest(String overviewId, String id)
    {
		ArrayList<Object[]> list = new ArrayList<>();
		if (overviewId == null || id == null)
		{
			return list;
		}
		CommentSubtest  s = (CommentSubtest) session.get(CommentSubtest.class, Long.valueOf(id));
		Test tst = (Test) session.get(Test.class, Long.valueOf(overviewId));

		boolean ingroup = false;
		for (Subtest subtest : tst.getSubtests())
		{
			// Same run collection as getSimpleSubtest. Comment subtests have no valuation comment
			// column.
			if (subtest.equals(s) || ingroup)
			{
				 ingroup = true;
				// OK we found the first subtest in this group.
				// Switch to the concrete type
				if (subtest instanceof HibernateProxy )
				{
					HibernateProxy proxy = (HibernateProxy) subtest;
					if(proxy.getHibernateLazyInitializer().getImplementation().getClass().getSimpleName().equals("CommentSubtest"))
					{
						subtest = (CommentSubtest) proxy.getHibernateLazyInitializer().getImplementation();
					}
				}

				if (!(subtest instanceof CommentSubtest))
					break; // Unknown subtest group -> return
				String initialValuation = ( subtest.getInitialValuation() == null)?"":subtest.getInitialValuation().name();
				// Get the data of this subtest and add them to the list
				s = (CommentSubtest) subtest;
				list.add(new Object[] {subtest.getName(), subtest.getValuation().toString(),  s.getComment(),
						subtest.getTime(), String.valueOf(subtest.getId()), initialValuation });
			}
		}
		return list;
	}

    /**
     * Obtain the details of a new subtest (rasterweg).
     *
     * @param overviewId The database id of the test.
     * @param id The database id of the subtest.
     * @return The subtest details
     */
	public List<Object[]> getNewSubtest(String overviewId, String id)
    {
		ArrayList<Object[]> list = new ArrayList<>();
		if (overviewId == null || id == null)
		{
			return list;
		}
		NewSubtest  subtest = (NewSubtest) session.get(NewSubtest.class, Long.valueOf(id));
		Test tst = (Test) session.get(Test.class, Long.valueOf(overviewId));

		boolean ingroup = false;
		for (Subtest s : tst.getSubtests())
		{
			// Same run collection as getSimpleSubtest.
			if (s.equals(subtest) || ingroup)
			{
				 ingroup = true;
				// OK we found the first subtest in this group.
				// Switch to the concrete type
				if (s instanceof HibernateProxy )
				{
					HibernateProxy proxy = (HibernateProxy) s;
					if(proxy.getHibernateLazyInitializer().getImplementation().getClass().getSimpleName().equals("NewSubtest"))
					{
						s = (NewSubtest) proxy.getHibernateLazyInitializer().getImplementation();
					}
				}

				if (!(s instanceof NewSubtest))
					break; // Unknown subtest group -> return
				String initialValuation = ( s.getInitialValuation() == null)?"":s.getInitialValuation().name();
				// Get the data of this subtest and add them to the list
				subtest = (NewSubtest) s;
				list.add(new Object[] {subtest.getName(), subtest.getValuation().toString(), subtest.getLabel(), subtest.getActualValue(),
						subtest.getRatedValue(), subtest.getDimension(), subtest.getComment(),
						subtest.getTime(), String.valueOf(subtest.getId()), initialValuation,unNull(subtest.getValuationComment()) });
			}
		}
		return list;
	}

    /**
     * Obtain the details of a free subtest.
     *
     * @param overviewId The database id of the test.
     * @param id The database id of the subtest.
     * @return The subtest details
     */
	public List<Object[]> getFreeSubtest(String overviewId, String id)
	{
		ArrayList<Object[]> list = new ArrayList<>();
		if (overviewId == null || id == null)
		{
			return list;
		}
		FreeSubtest  subtest = (FreeSubtest) session.get(FreeSubtest.class, Long.valueOf(id));
		Test tst = (Test) session.get(Test.class, Long.valueOf(overviewId));

		boolean ingroup = false;
		for (Subtest s : tst.getSubtests())
		{
			// Same run collection as getSimpleSubtest.
			if (s.equals(subtest) || ingroup)
			{
				ingroup = true;
				// OK we found the first subtest in this group.
				// Switch to the concrete type
				if (s instanceof HibernateProxy )
				{
					HibernateProxy proxy = (HibernateProxy) s;
					if(proxy.getHibernateLazyInitializer().getImplementation().getClass().getSimpleName().equals("FreeSubtest"))
					{
						s = (FreeSubtest) proxy.getHibernateLazyInitializer().getImplementation();
					}
				}

				if (!(s instanceof FreeSubtest))
					break; // Unknown subtest group -> return
				String initialValuation = ( s.getInitialValuation() == null)?"":s.getInitialValuation().name();
				// Get the data of this subtest and add them to the list
				subtest = (FreeSubtest) s;
				list.add(new Object[] {subtest.getName(), subtest.getValuation().toString(),
						subtest.getTime(), String.valueOf(subtest.getId()), initialValuation, unNull(subtest.getValuationComment()) });
			}
		}
		return list;
	}

	public List<Object[]> getFreeSubtestItem(String id) {
		ArrayList<Object[]> list = new ArrayList<>();
		if (id == null) {
			return list;
		}
		FreeSubtest subtest = (FreeSubtest) session.get(FreeSubtest.class, Long.valueOf(id));
		for (SubtestItem item : subtest.getSubTestItems()) {
			list.add(new Object[] { item.getKey(), item.getValue() });
		}
		return list;
	}


    /**
     * Recursive implementation for metadata collection.
     *
     * @param data The data object (to be updated with metadata information)
     * @param m The metadata
     */
	private void addMetadata(List<String[]> data, Metadata m)
    {
		// A null or empty category is shown as "(default)".
		String category = m.getCategory();
		if (category == null||category.equals(""))
			category = "(default)";

		if (m.getExport())
		{
			String[] row = new String[4];
			row[0] = category;
			row[1] = "";
			row[2] = METADATA_TYPE;
			data.add(row);

			for (Metadataitem item : m.getMetadataitems())
			{
				String value=item.getValue();
				if(value!=null)
				{
					try
					{
						// A value that parses as a URI is a link only if it has a scheme. A plain
						// word such as "abc" parses but has no scheme, so its link becomes null.
						URI uri=new URI(value);
						if(uri.getScheme() != null)
						{
							value=uri.toString();
						}
						else
						{
							value=null;
						}
					}
					catch (URISyntaxException e)
					{
						// Only a value that fails URI parsing gets here, typically because it
						// contains backslashes. It counts as a link only if it looks like a
						// Windows drive path ("C:\...") or a UNC path ("\\host\..."). Anything
						// else gets no link.
						String file_regex="^(([a-zA-Z]:\\\\)|(\\\\\\\\[a-zA-Z0-9-_.]+\\\\))([^\\/:*?\"<>|]+\\\\)*[^\\/:*?\"<>|]*";
						if(value.matches(file_regex))
						{
							File file = new File(value);
							String uriString = file.toURI().toString();
							// Only a prefix of three or more slashes is rewritten, always to
							// exactly five. A "file:/" prefix with a single slash is left
							// unchanged.
							value = uriString.replaceAll("^file:/{3,}", "file://///");
						}
						else
						{
							value = null;
						}
					}
				}

				// Column 1 always holds the raw item value. Column 3 holds the derived link, which
				// is null when the value is not usable as one.
				data.add(new String[] {item.getLabel(), item.getValue(), METADATAITEM_TYPE,value});
			 }
		} else if ( checkMetadataChildExportFlag(m)) {
			String[] row = new String[4];
			row[0] = category;
			row[1] = "";
			row[2] = METADATA_TYPE;
			data.add(row);
		}

		
		// Recurse on children second - the order is important!
		for (Metadata m2: m.getMetadatas())
		{
			addMetadata(data, m2);
		}
	}

	/**
	 * Searches all descendants, not only direct children, for an export flag.
	 */
	private boolean checkMetadataChildExportFlag(Metadata metadata) {
		for (Metadata child:metadata.getMetadatas()) {
			if (child.getExport()) {
				return true;
			}
			if ( checkMetadataChildExportFlag(child)) {
				return true;
			}
				
		}
		return false;
	}	
	

    /**
     * Obtain the default metadata from the report.
     *
     * @return A map from the default metadata labels to their values
     */
	public  Map<String, String> getDefaultMetaData() {
		// Only these fixed labels are returned; unknown labels from the report are ignored.
		// Missing ones stay empty.
		HashMap<String, String> metadata = new HashMap<>();
		/*
		 * default item
		 */
		metadata.put("project", "");
		metadata.put("mail", "");
		metadata.put("title", "");
		metadata.put("phone", "");
		metadata.put("subject", "");
		metadata.put("department", "");
		metadata.put("comment", "");
		metadata.put("operator", "");

		// go through and resolve metadata
		for (Metadata m : report.getMetadatas()) {
			// Only categories that are null or exactly the empty string are read. If such labels repeat,
			// later items overwrite earlier ones.
			if (m.getCategory() == null || m.getCategory().equals("")) {
				for (Metadataitem item : m.getMetadataitems()) {
					if (metadata.containsKey(item.getLabel())) {
						metadata.put(item.getLabel(), item.getValue());
					}
				}
			}
		}
		return metadata;
	}

    /**
     * Obtain the link of the report.
     *
     * @return The report link (URI)
     */
	public  String getReportLink() {
		return LinkFactory.createLink(this.report);
	}

	public  String getReportPath() {
		String delimiter = "\\";
		StringBuffer buffer = new StringBuffer();
		Project parentReportProject = this.report.getProject();
		if (parentReportProject != null) {
			buffer.append(parentReportProject.getName());
			while(parentReportProject.getParent() != null) {
				parentReportProject = parentReportProject.getParent();
				buffer.insert(0, delimiter);
				buffer.insert(0, parentReportProject.getName());
			}
		}
		int index = buffer.indexOf(delimiter);
		// The leading segment up to the first backslash, the top-level project name, is dropped.
		// For projects A, B, C nested in that order and report R this gives "\B\C", and finally
		// "S\B\C\R" for schema S. With a single project there is no backslash, so the path is
		// cleared and the result is "S\R". With no project at all it is the same.
		if (index != -1)
		{
			buffer.replace(0, buffer.indexOf(delimiter), "");
		}
		else
		{
			buffer.setLength(0);
		}

		IProject project = ((ReportModelEntity)this.report).getDbConnection().getProject();
	    String schema = DbFactory.getProjectProperty(project, "SCHEMA");
	    buffer.insert(0, schema);
		buffer.append(delimiter);
		buffer.append(report.getName());
		return buffer.toString();
	}

	/**
	 * Close Database Connection.
	 */
	public  void close() {
		// Close Session
		session.commitTransaction();
		session = null;
	}

	public ReportConfig getReportConfig() {
		return reportConfig;
	}

    /**
     * Helper method to return a non-null string;
     *
     * @param s The input string.
     * @return The input string if it is not null, otherwise the empty string.
     */
	private static String unNull(String s) {
		if (s == null) {
			return "";
		}
		return s;
	}
}
