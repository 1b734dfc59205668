/*
 * Shows the newest reports of a selected report project in an Eclipse tabbed property page as a
 * sortable table of per-report statistics. createControls builds the form, toolbar, section and
 * table once, and bind attaches an observable content provider whose bean-property maps feed every
 * column, so it needs the viewer to exist first. refresh must run after createControls: it reads
 * the first selected element, loads the newest reports in a short database transaction through
 * getInput, and shows them as the table input. It then hands that same list to a background job,
 * cancelling any earlier one, so rows fill in later as their bean properties change.
 */
package de.vw.exam.client.report.manager.view.properties.statistics;

import de.vw.exam.client.common.ui.viewer.TableColumnSorter;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.action.OpenReportAction;
import de.vw.exam.client.report.manager.api.IStatisticObject;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.beans.IBeanValueProperty;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Property Section to show statistics about latest Reports.
 * 
 */
public class LatestReportsPropertySection extends AbstractReportStatisticsSection {

	private TableViewer viewer;
	private CalculateStatisticsJob job;
	private IAction toggleAdminAction;

	private String preferenceStoreKey = "AdminCasesConsiderationLatestReport"; //$NON-NLS-1$

	/**
	 * Default constructor.
	 */
	public LatestReportsPropertySection() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		parent.setLayout(new GridLayout());
		GridData parentData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// With fill and grab set, this small preferred height lets the widget take whatever space
		// the page gives it without asking for more; the same hint is repeated on each nested
		// container below.
		parentData.heightHint = 20;
		parent.setLayoutData(parentData);
		// Form
		TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage.getWidgetFactory();
		Form form = factory.createForm(parent);
		form.setText("Latest Reports");
		form.setLayout(new GridLayout());
		GridData formData = new GridData(SWT.FILL, SWT.FILL, true, true);
		formData.heightHint = 20;
		form.setLayoutData(formData);
		form.getBody().setLayout(new GridLayout());
		GridData formBodyData = new GridData(SWT.FILL, SWT.FILL, true, true);
		formBodyData.heightHint = 20;
		form.getBody().setLayoutData(formBodyData);
		// Toolbar
		toggleAdminAction = addAdminCasesConsiderationToToolBarManager(this, form, preferenceStoreKey);
		addHelpActionToToolBarManager(form, getClass());
		// Icon
		Activator plugin = Activator.getDefault();
		form.setImage(plugin.getImage("icons/obj16/reportproject.gif")); //$NON-NLS-1$
		// Runs after the toolbar actions and the image are set, so the form shows them.
		form.updateToolBar();
		// Section
		Section section = factory.createSection(form.getBody(), ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		section.setText("Latest Reports");
		section.setDescription("These are the newest Reports in the Report Project.");
		GridData secData = new GridData(SWT.FILL, SWT.FILL, true, true);
		secData.heightHint = 20;
		section.setLayoutData(secData);
		// Create the client area
		Composite clientArea = factory.createComposite(section);
		clientArea.setLayout(new GridLayout());
		section.setClient(clientArea);
		clientArea.setLayout(new GridLayout());
		GridData clientAreaData = new GridData(SWT.FILL, SWT.FILL, true, true);
		clientAreaData.heightHint = 20;
		clientArea.setLayoutData(clientAreaData);
		// Let the factory paint the borders
		factory.paintBordersFor(clientArea);
		// MULTI allows several rows to be selected, but the double-click handler below uses only
		// the first.
		viewer = new TableViewer(clientArea, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		Table reportTable = viewer.getTable();
		reportTable.setHeaderVisible(true);
		reportTable.setLinesVisible(false);
		// Together with paintBordersFor on the parent, this key makes the form toolkit draw a
		// text-style border around the table.
		reportTable.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		reportTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Must follow the viewer's creation because bind installs the content provider on it; the
		// returned maps are indexed in the order given in bind.
		IObservableMap[] values = bind();
		// configure table columns
		TableViewerColumn col = createReportColumn(viewer, values[0]);
		col.getColumn().setWidth(220);
		col = createTimeColumn(viewer, values[1], "Time");
		col.getColumn().setWidth(220);
		// Sorting is switched on here only for the time column; the name column comes from
		// createReportColumn.
		activateSorting(col, -1);
		// path column
		TableViewerColumn pathColumn = new TableViewerColumn(viewer, SWT.NONE);
		pathColumn.getColumn().setWidth(220);
		pathColumn.getColumn().setText("Path");
		new TableColumnSorter(viewer, pathColumn.getColumn()) {
			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				String r1 = ((ProjectReportStatistic) e1).getPath();
				String r2 = ((ProjectReportStatistic) e2).getPath();
				// String.valueOf turns a null path into the text "null", so null paths sort as
				// that text instead of throwing.
				return String.valueOf(r1).compareTo(String.valueOf(r2));
			}
		};
		pathColumn.getColumn().setMoveable(true);
		pathColumn.setLabelProvider(new ObservableMapCellLabelProvider(values[2]) {
			@Override
			public void update(ViewerCell cell) {
				// The inherited update fills the cell from the observed path map and registers for
				// its changes; the text is then set again from the element, with a null path shown
				// as "null".
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic) cell.getElement();
				cell.setText(String.valueOf(statistic.getPath()));
			}
		});
		// Each value index matches the property order in bind, for example 3 is tests and 13 is
		// duration.
		createNumberOfTestsColumn(viewer, values[3]);
		createErrorNumberColumn(viewer, values[4]);
		createErrorPercentColumn(viewer, values[5]);
		createFailNumberColumn(viewer, values[6]);
		createFailPercentColumn(viewer, values[7]);
		createOpenNumberColumn(viewer, values[8]);
		createOpenPercentColumn(viewer, values[9]);
		createPassNumberColumn(viewer, values[10]);
		createpassPercentColumn(viewer, values[11]);
		createExceptionsColumn(viewer, values[12]);
		createDurationColumn(viewer, values[13]);

		// A double-click opens only the first selected row's report; any other element type is
		// ignored.
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				if (event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					Object first = selection.getFirstElement();
					if (first instanceof ProjectReportStatistic) {
						new OpenReportAction(((ProjectReportStatistic) first).getReport()).run();
					}
				}
			}
		});
		// Initial input
		viewer.setInput(null);
		new LatestReportsDragSource(viewer);
		hookContextMenu(viewer);
	}

	/**
	 * Each map observes one bean property on every element the content provider knows, so a
	 * property-change event from a row updates only the cells bound to that property.
	 */
	private IObservableMap[] bind() {
		IBeanValueProperty name = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.NAME_PROPERTY);
		IBeanValueProperty time = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.TIME_PROPERTY);
		IBeanValueProperty path = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.PATH_PROPERTY);
		IBeanValueProperty duration = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.DURATION_PROPERTY);
		IBeanValueProperty tests = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.TESTS_PROPERTY);
		IBeanValueProperty error = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.ERROR_PROPERTY);
		IBeanValueProperty errorper = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.ERRORPERCENTAGE_PROPERTY);
		IBeanValueProperty fail = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.FAIL_PROPERTY);
		IBeanValueProperty failper = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.FAILPERCENTAGE_PROPERTY);
		IBeanValueProperty open = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.OPEN_PROPERTY);
		IBeanValueProperty openper = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.OPENPERCENTAGE_PROPERTY);
		IBeanValueProperty pass = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.PASS_PROPERTY);
		IBeanValueProperty passper = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.PASSPERCENTAGE_PROPERTY);
		IBeanValueProperty exceptions = BeanProperties.value(ProjectReportStatistic.class, ProjectReportStatistic.EXCEPTIONS_PROPERTY);
		ObservableListContentProvider provider = new ObservableListContentProvider();
		viewer.setContentProvider(provider);
		// observeEach returns maps in the same order as this array, which is the order the column
		// code indexes: 0 name, 1 time, 2 path, 3 tests and so on up to 13 duration.
		IObservableMap[] result = Properties.observeEach(provider.getKnownElements(), new IValueProperty[] { name, time, path, tests, error, errorper, fail, failper,
				open, openper, pass, passper, exceptions, duration });
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void refresh() {
		super.refresh();
		ISelection incoming = getSelection();
		// A selection that is not structured leaves the table and the running job unchanged.
		if (incoming instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) incoming;
			Object treeNode = selection.getFirstElement();
			List<IStatisticObject> reports = getInput(treeNode);
			// The table is shown at once, before any statistics are calculated.
			viewer.setInput(new WritableList(reports, IStatisticObject.class));
			// The job receives the same list that is shown, so changes to those row objects reach
			// the table through the bound maps.
			scheduleJob(treeNode, reports);
			refreshToogleActionStatus(toggleAdminAction, preferenceStoreKey);
		}
	}

	private void scheduleJob(Object inputElement, List<IStatisticObject> reports) {
		// Job.NONE means not scheduled or running; any older job is asked to stop so that only the
		// latest selection keeps being calculated.
		if (job != null && job.getState() != Job.NONE) {
			job.cancel();
		}
		DbConnection connection = null;
		// Only a report project gives a connection; any other selection, or a null connection from
		// the factory, schedules no job.
		if (inputElement instanceof IReportProject) {
			IProject project = ((IReportProject) inputElement).convert();
			connection = DbFactory.getDbConnection(project);
		}
		if (connection != null) {
			job = new CalculateStatisticsJob(connection, reports, getIncludeAdminCases());
			// A system job does not appear in the user's progress view.
			job.setSystem(true);
			job.schedule();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<IStatisticObject> getInput(Object inputElement) {
		if (inputElement instanceof IReportProject) {
			IProject project = ((IReportProject) inputElement).convert();
			// A closed project yields an empty list without touching the database.
			if (!ProjectHelper.isOpen(project)) {
				return new ArrayList<IStatisticObject>(0);
			}
			try {
				DbConnection connection = DbFactory.getDbConnection(project);
				// A missing or failing connection skips the query and falls through to the empty
				// list at the end.
				if (connection != null && !connection.isInError()) {
					DbSession session = connection.createSession();
					// Auto-flush is switched off before the transaction begins, so the commit in
					// the finally block does not flush changes of the session.
					session.setAutoFlushAtCommit(false);
					try {
						session.beginTransaction();
						IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
						// The row limit comes from the plugin preference store; that value is
						// passed to findNewest as the number of reports to fetch.
						int rows = prefs.getInt("LatestReportCountPreference"); //$NON-NLS-1$
						List<Report> reports = new ArrayList<Report>(ReportHome.findNewest(rows, session));
						return wrapReports(reports);
					} finally {
						// The commit runs even when the query or the wrapping throws, so the
						// transaction is always ended before the error is logged.
						session.commitTransaction();
					}
				}
			} catch (Throwable e) {
				// Any error, including non-exception throwables, is logged, and the section shows
				// an empty list.
				Log.logger(this).error("Error getting the latest Reports", e); //$NON-NLS-1$
			}
		}
		return new ArrayList<IStatisticObject>(0);
	}
}
