/*
 * Shows per-report statistics on passed, failed, open and errored test runs in a filterable,
 * sortable table inside a tabbed property section, and starts a background job that computes them
 * from the project database. createControls builds the form, the toolbar actions, the filter field
 * and thirteen columns bound through bind(). bind must run after the viewer exists, because it
 * installs the content provider. On each refresh, the first selected element supplies the
 * statistic objects that become the table input, and scheduleJob replaces any unfinished job with
 * a new one fed from that element's database connection.
 */
package de.vw.exam.client.report.manager.view.properties.statistics;

import de.vw.exam.client.common.ui.viewer.FilterListener;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.api.IStatisticObject;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.properties.AbstractBasePropertySection;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;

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
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class DBStatisticsSection extends AbstractReportStatisticsSection {

	private Form form;

	private TableViewer viewer;

	/**
	 * Last scheduled statistics job, kept so the next refresh can cancel it while it is still
	 * waiting or running.
	 */
	private CalculateStatisticsJob job;

	private IAction toggleAdminAction;

	/**
	 * The same key goes to the toggle's creation and to refreshToogleActionStatus, so both work on
	 * one preference.
	 */
	private String preferenceStoreKey = "AdminCasesConsiderationDB";

	public DBStatisticsSection() {
		super();
	}

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		final TabbedPropertySheetWidgetFactory factory = tabbedPropertySheetPage.getWidgetFactory();
		this.form = factory.createForm(parent);
		this.form.setText("Database Statistics");
		this.form.getBody().setLayout(new GridLayout());

		// Toogle admin cases action
		this.toggleAdminAction = addAdminCasesConsiderationToToolBarManager(DBStatisticsSection.this, this.form,
				this.preferenceStoreKey);

		// Refresh action
		final IAction refreshAction = new AbstractBasePropertySection.RefreshPropertiesAction(DBStatisticsSection.this);
		// Registering the action also as the global Refresh handler lets the workbench refresh
		// command reach this section.
		this.form.getToolBarManager().add(refreshAction);
		tabbedPropertySheetPage.getSite().getActionBars()
				.setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);

		// Help action
		addHelpActionToToolBarManager(this.form, getClass());

		// Update
		tabbedPropertySheetPage.getSite().getActionBars().updateActionBars();
		this.form.setImage(Activator.getDefault().getImage("icons/obj16/reportproject.gif"));
		this.form.updateToolBar();

		Section section = factory.createSection(this.form.getBody(), Section.EXPANDED | Section.TITLE_BAR);
		section.setText("Statistics about passed and failed testruns");
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite clientArea = factory.createComposite(section);
		clientArea.setLayout(new GridLayout());
		section.setClient(clientArea);

		clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Replaces the single-column layout set a few lines above with two columns, so the filter
		// label and text share a row and the table (span 2) sits below them.
		clientArea.setLayout(new GridLayout(2, false));

		factory.paintBordersFor(clientArea);

		Label filterLabel = factory.createLabel(clientArea, "Filter: ");
		filterLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Text filter = factory.createText(clientArea, null);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		this.viewer = new TableViewer(clientArea, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

		Table reportTable = this.viewer.getTable();
		reportTable.setHeaderVisible(true);
		reportTable.setLinesVisible(false);
		reportTable.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);

		// The small size hints keep the table's preferred size low, so the fill and grab flags
		// size it to the section rather than to its content.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 50;
		gd.widthHint = 50;
		reportTable.setLayoutData(gd);

		// Indexes follow the property order in bind(): 0 name, 1 tests, 2 error, 3 error
		// percentage and so on up to 11 duration and 12 time; reordering either list puts values
		// under the wrong headers.
		IObservableMap[] values = bind();
		TableViewerColumn sortColumn = createReportColumn(this.viewer, values[0]);
		createNumberOfTestsColumn(this.viewer, values[1]);
		createErrorNumberColumn(this.viewer, values[2]);
		createErrorPercentColumn(this.viewer, values[3]);
		createFailNumberColumn(this.viewer, values[4]);
		createFailPercentColumn(this.viewer, values[5]);
		createOpenNumberColumn(this.viewer, values[6]);
		createOpenPercentColumn(this.viewer, values[7]);
		createPassNumberColumn(this.viewer, values[8]);
		createpassPercentColumn(this.viewer, values[9]);
		createExceptionsColumn(this.viewer, values[10]);
		createDurationColumn(this.viewer, values[11]);
		createTimeColumn(this.viewer, values[12], "Starttime");

		// Sorting is attached to the report name column.
		activateSorting(sortColumn, -1);
		// The table stays empty until refresh() supplies a list.
		this.viewer.setInput(null);

		// Rows are matched against their report's name, so every table element must be an
		// IStatisticObject or the cast fails.
		filter.addModifyListener(new FilterListener(this.viewer, filter) {

			@Override
			public String getStringRepresentation(final Object element) {
				IStatisticObject object = (IStatisticObject) element;
				return object.getReport().getName();
			}

		});

		hookContextMenu(this.viewer);
	}

	/**
	 * Creates bean properties on ProjectReportStatistic and observes each of them on the content
	 * provider's known elements, so a cell updates when its row object fires a property change. It
	 * also sets the content provider, which is why it must run before the viewer gets input.
	 */
	private IObservableMap[] bind() {
		IBeanValueProperty nameProp = BeanProperties.value(ProjectReportStatistic.class, "name");
		IBeanValueProperty timeProp = BeanProperties.value(ProjectReportStatistic.class, "time");
		IBeanValueProperty durationProp = BeanProperties.value(ProjectReportStatistic.class, "duration");
		IBeanValueProperty testsProp = BeanProperties.value(ProjectReportStatistic.class, "tests");
		IBeanValueProperty errorProp = BeanProperties.value(ProjectReportStatistic.class, "error");
		IBeanValueProperty errorperProp = BeanProperties.value(ProjectReportStatistic.class, "errorpercentage");
		IBeanValueProperty failProp = BeanProperties.value(ProjectReportStatistic.class, "fail");
		IBeanValueProperty failperProp = BeanProperties.value(ProjectReportStatistic.class, "failpercentage");
		IBeanValueProperty openProp = BeanProperties.value(ProjectReportStatistic.class, "open");
		IBeanValueProperty openperProp = BeanProperties.value(ProjectReportStatistic.class, "openpercentage");
		IBeanValueProperty passProp = BeanProperties.value(ProjectReportStatistic.class, "pass");
		IBeanValueProperty passperProp = BeanProperties.value(ProjectReportStatistic.class, "passpercentage");
		IBeanValueProperty exceptionsProp = BeanProperties.value(ProjectReportStatistic.class, "exceptions");

		ObservableListContentProvider provider = new ObservableListContentProvider();
		this.viewer.setContentProvider(provider);

		// The array order here fixes the indexes used by createControls.
		IObservableMap[] result = Properties.observeEach(provider.getKnownElements(),
				new IValueProperty[] { nameProp, testsProp, errorProp, errorperProp, failProp,
						failperProp, openProp, openperProp, passProp, passperProp, exceptionsProp, durationProp, timeProp });
		return result;
	}

	/**
	 * Acts only on structured selections; any other selection leaves the table, the form image and
	 * the running job as they are.
	 */
	@Override
	public void refresh() {
		super.refresh();
		ISelection incoming = getSelection();

		if (incoming instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) incoming;

			// Only the first selected element counts, so with several nodes selected only the
			// first one's statistics are shown.
			Object treeNode = selection.getFirstElement();

			List<IStatisticObject> reports = getInput(treeNode);

			this.viewer.setInput(new WritableList(reports, IStatisticObject.class));
			this.form.setImage(getImage(treeNode));

			// The same list handed to the table is given to the job, which computes the statistics
			// for exactly the displayed reports.
			scheduleJob(treeNode, reports);
			refreshToogleActionStatus(this.toggleAdminAction, this.preferenceStoreKey);
		}
	}

	/**
	 * Cancels an unfinished job first, so at most one computation from this section runs at a
	 * time. The connection comes from DbFactory for an IReportProject (after conversion to an
	 * IProject) or from the Project itself. Any other element, or a null connection, schedules
	 * nothing, though the previous job has still been cancelled.
	 */
	private void scheduleJob(final Object inputElement, List<IStatisticObject> reports) {

		if (this.job != null) {
			if (this.job.getState() != Job.NONE) {
				this.job.cancel();
			}
		}
		DbConnection connection = null;
		if (inputElement instanceof IReportProject) {
			IProject project = ((IReportProject) inputElement).convert();
			connection = DbFactory.getDbConnection(project);
		} else if (inputElement instanceof Project) {
			Project project = (Project) inputElement;
			connection = project.getDbConnection();
		}
		if (connection != null) {

			// The admin-cases flag is read now, so changing the toggle affects only jobs scheduled
			// at a later refresh.
			this.job = new CalculateStatisticsJob(connection, reports, getIncludeAdminCases());
			// A system job does not appear in the workbench progress dialogs.
			this.job.setSystem(true);
			this.job.schedule();
		}
	}

}
