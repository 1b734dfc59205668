/*
 * Builds a tabbed property-sheet section that shows test statistics for a selected Report as
 * read-only text fields beside a pie chart. createControls lays out the form, the toolbar actions,
 * a statistics section and a chart section, then calls bind, which connects each text field to a
 * property of whatever ReportStatistic is held in the shared WritableValue input.
 * synchModelToWidgets puts a new ReportStatistic into input and schedules a CalculateStatisticsJob
 * for it. When the statistic's exceptions value later changes to a real result, a listener redraws
 * the chart from the report's cached valuation counts. bind must run after the text fields exist,
 * and input is only created there, so createControls has to run before synchModelToWidgets.
 */
package de.vw.exam.client.report.manager.view.properties.statistics;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.BirtChartControl;
import de.vw.exam.client.report.manager.util.ReportStatistic;
import de.vw.exam.client.report.manager.view.properties.AbstractBasePropertySection;
import de.vw.exam.client.utilities.hibernate.DbConnection;

import java.util.Collections;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.Fill;
import org.eclipse.birt.chart.model.attribute.Palette;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.attribute.impl.PaletteImpl;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.NumberDataSet;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.TextDataSet;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.impl.ChartWithoutAxesImpl;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.model.type.impl.PieSeriesImpl;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.hibernate.HibernateException;

public class ReportStatisticsPropertySection extends AbstractBasePropertySection {

	private Form form;
	private Section section = null;
	protected Section chartSection = null;

	private Text startTimeText;
	private Text durationText;
	private Text totalTests;
	private Text errorTests;
	private Text failedTests;
	private Text openTests;
	private Text passedTests;
	private Text exceptionText;

	protected BirtChartControl chartControl;

	/**
	 * The most recently scheduled statistics job, kept so that a later synch can cancel it if it
	 * has not finished.
	 */
	private CalculateStatisticsJob job;

	/**
	 * Holds the ReportStatistic currently shown; every binding observes a detail of this value, so
	 * replacing it moves all eight fields to the new object at once.
	 */
	private WritableValue input;

	/**
	 * First palette entry, so it colours the first category, "Error"; the palette order has to
	 * match the category order Error, Fail, Open, Pass.
	 */
	private static final Fill ERROR_COLOR = ColorDefinitionImpl.create(243, 148, 2);

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage.getWidgetFactory();

		form = factory.createForm(parent);
		form.setText("Statistics");
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		// Two equal columns put the statistics section and the chart section side by side at the
		// same width.
		layout.makeColumnsEqualWidth = true;
		form.getBody().setLayout(layout);

		// add context sensitive Action to switch to Admin-Cases or not
		addAdminCasesConsiderationToToolBarManager(this, form, "AdminCasesConsiderationReport");

		// add refresh action
		IAction refreshAction = new AbstractBasePropertySection.RefreshPropertiesAction(this);
		form.getToolBarManager().add(refreshAction);
		// Registering the same action as the global REFRESH handler makes the workbench refresh
		// command run this section's refresh.
		aTabbedPropertySheetPage.getSite().getActionBars()
				.setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);

		// add help action for this view
		addHelpActionToToolBarManager(form, this.getClass());

		// update action bars to add refresh button
		aTabbedPropertySheetPage.getSite().getActionBars().updateActionBars();
		form.updateToolBar();

		section = factory.createSection(form.getBody(), Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Report Statistics");
		section.setDescription("Show Statistics for this Report");
		GridData twd = new GridData(SWT.FILL, SWT.FILL, true, true);
		section.setLayoutData(twd);

		Composite clientArea = factory.createComposite(section);
		section.setClient(clientArea);
		clientArea.setLayoutData(new GridData(SWT.FILL));
		GridLayout gl = new GridLayout();

		// Three columns fit each row: an icon, a caption and a value field, or a caption spanning
		// two columns and a value field.
		gl.numColumns = 3;
		clientArea.setLayout(gl);
		factory.paintBordersFor(clientArea);

		createTextFields(factory, clientArea);

		chartSection = factory.createSection(form.getBody(), Section.TITLE_BAR | Section.EXPANDED);
		chartSection.setText("Chart");
		chartSection.setDescription("Show Statistics for this Report");
		twd = new GridData(SWT.FILL, SWT.FILL, true, true);
		chartSection.setLayoutData(twd);

		Composite chartClient = factory.createComposite(chartSection);
		chartSection.setClient(chartClient);
		chartClient.setLayoutData(new GridData(SWT.FILL));
		chartClient.setLayout(new GridLayout());

		factory.paintBordersFor(chartClient);

		// create Birt Chart Control
		chartControl = new BirtChartControl(chartClient, SWT.NO_BACKGROUND);
		chartControl.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The chart control is its own paint and resize listener, so it redraws itself on both
		// events.
		chartControl.addPaintListener(chartControl);
		chartControl.addControlListener(chartControl);

		// Must come after createTextFields, because the bindings observe the text widgets created
		// there.
		bind();
	}

	/**
	 * Every row fills exactly three grid cells so the rows stay aligned: a caption spanning two
	 * cells or an icon plus a caption, then a read-only value field, while separators span all
	 * three.
	 */
	private void createTextFields(TabbedPropertySheetWidgetFactory factory, Composite clientArea) {
		Label label = factory.createLabel(clientArea, "Starttime:", SWT.NONE);
		label.setForeground(factory.getColors().getColor("org.eclipse.ui.forms.TITLE"));
		label.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false, 2, 1));
		startTimeText = factory.createText(clientArea, null, SWT.NONE);
		startTimeText.setEditable(false);
		startTimeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = factory.createLabel(clientArea, "Duration:", SWT.NONE);
		label.setForeground(factory.getColors().getColor("org.eclipse.ui.forms.TITLE"));
		label.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false, 2, 1));
		durationText = factory.createText(clientArea, null, SWT.NONE);
		durationText.setEditable(false);
		durationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label separator = new Label(clientArea, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 3, 1));

		label = factory.createLabel(clientArea, "#Tests:", SWT.NONE);
		label.setForeground(factory.getColors().getColor("org.eclipse.ui.forms.TITLE"));
		label.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false, 2, 1));
		totalTests = factory.createText(clientArea, null, SWT.NONE);
		totalTests.setEditable(false);
		totalTests.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		// An empty label used only to carry the icon in the first column.
		label = factory.createLabel(clientArea, "", SWT.NONE);
		label.setImage(Activator.getDefault().getImage("icons/obj16/subtest_error.gif"));
		label = factory.createLabel(clientArea, "#Error:", SWT.NONE);
		label.setForeground(factory.getColors().getColor("org.eclipse.ui.forms.TITLE"));

		errorTests = factory.createText(clientArea, null, SWT.NONE);
		errorTests.setEditable(false);
		errorTests.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		label = factory.createLabel(clientArea, "", SWT.NONE);
		label.setImage(Activator.getDefault().getImage("icons/obj16/subtest_fail.gif"));
		label = factory.createLabel(clientArea, "#Fail:", SWT.NONE);
		label.setForeground(factory.getColors().getColor("org.eclipse.ui.forms.TITLE"));

		failedTests = factory.createText(clientArea, null, SWT.NONE);
		failedTests.setEditable(false);
		failedTests.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		label = factory.createLabel(clientArea, "", SWT.NONE);
		label.setImage(Activator.getDefault().getImage("icons/obj16/subtest_open.gif"));
		label = factory.createLabel(clientArea, "#Open:", SWT.NONE);
		label.setForeground(factory.getColors().getColor("org.eclipse.ui.forms.TITLE"));

		openTests = factory.createText(clientArea, null, SWT.NONE);
		openTests.setEditable(false);
		openTests.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		label = factory.createLabel(clientArea, "", SWT.NONE);
		label.setImage(Activator.getDefault().getImage("icons/obj16/subtest_pass.gif"));
		label = factory.createLabel(clientArea, "#Pass:", SWT.NONE);
		label.setForeground(factory.getColors().getColor("org.eclipse.ui.forms.TITLE"));

		passedTests = factory.createText(clientArea, null, SWT.NONE);
		passedTests.setEditable(false);
		passedTests.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		separator = new Label(clientArea, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 3, 1));

		label = factory.createLabel(clientArea, "", SWT.NONE);
		label.setImage(Activator.getDefault().getImage("icons/view16/error_log_view.gif"));
		label = factory.createLabel(clientArea, "#Exceptions:", SWT.NONE);
		label.setForeground(factory.getColors().getColor("org.eclipse.ui.forms.TITLE"));

		exceptionText = factory.createText(clientArea, null, SWT.NONE);
		exceptionText.setEditable(false);
		exceptionText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
	}

	/**
	 * Each field is bound through observeDetail on input, so the property names must match
	 * readable bean properties of the object placed in input; until a value is set, the fields
	 * have nothing to show.
	 */
	private void bind() {
		DataBindingContext ctx = new DataBindingContext();
		input = new WritableValue();

		IObservableValue target = WidgetProperties.text().observe(startTimeText);
		IObservableValue model = BeanProperties.value("time").observeDetail(input);
		ctx.bindValue(target, model);

		target = WidgetProperties.text().observe(durationText);
		model = BeanProperties.value("duration").observeDetail(input);
		ctx.bindValue(target, model);
		target = WidgetProperties.text().observe(totalTests);
		model = BeanProperties.value("tests").observeDetail(input);
		ctx.bindValue(target, model);
		target = WidgetProperties.text().observe(errorTests);
		model = BeanProperties.value("error").observeDetail(input);
		ctx.bindValue(target, model);
		target = WidgetProperties.text().observe(failedTests);
		model = BeanProperties.value("fail").observeDetail(input);
		ctx.bindValue(target, model);
		target = WidgetProperties.text().observe(openTests);
		model = BeanProperties.value("open").observeDetail(input);
		ctx.bindValue(target, model);
		target = WidgetProperties.text().observe(passedTests);
		model = BeanProperties.value("pass").observeDetail(input);
		ctx.bindValue(target, model);
		target = WidgetProperties.text().observe(exceptionText);
		model = BeanProperties.value("exceptions").observeDetail(input);
		ctx.bindValue(target, model);
		// The listener sits only on the last observable, the exceptions property, so the chart is
		// redrawn when that value changes and not when the other fields change.
		model.addValueChangeListener(new IValueChangeListener() {

			@Override
			public void handleValueChange(ValueChangeEvent event) {
				// only update graphics for valid results
				String newValue = (String) event.diff.getNewValue();
				// Null, empty and the "..calculating.." placeholder are skipped, so the chart is
				// not rebuilt for a statistic that has no result yet.
				if ((newValue != null) && !newValue.isEmpty() && !newValue.equals("..calculating..")) {
					// The change can arrive after the view has been closed, so disposed widgets
					// are not touched.
					if (!chartControl.isDisposed() && !chartSection.isDisposed()) {
						try {
							// update chart
							chartControl.setSize(chartSection.getClientArea().width - 10,
									chartSection.getClientArea().height);
							// The counts are read again from the report rather than from the bound
							// fields, using the same admin-case setting that the job is given.
							int[] valuation = ((Report) getEntity()).getCachedValuationCounts(false,
									getIncludeAdminCases());
							// ...pie chart (indices: 4 error, 3 fail, 2 open, 1 pass)
							chartControl.setChart(getPieChart(valuation[4], valuation[3], valuation[2],
									valuation[1]));
							chartControl.redraw();
						} catch (HibernateException | NullPointerException e) {
							// failed for some reason, safe to ignore
						}
					}
				}
			}
		});
	}

	/**
	 * Pie Chart for visualization of the test distribution on pass/fail etc.
	 * 
	 * @return chart for pie chart
	 */
	protected Chart getPieChart(int error, int fail, int open, int pass) {

		// Builds a BIRT pie-chart model with depth, a hidden title and a legend without an
		// outline, from four counts.
		ChartWithoutAxes chart = ChartWithoutAxesImpl.create();
		chart.setDimension(ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH_LITERAL);
		chart.setType("Pie Chart");
		chart.setSubType("Standard Pie Chart");
		chart.setSeriesThickness(10);

		Legend legend = chart.getLegend();
		legend.getOutline().setVisible(false);

		chart.getTitle().setVisible(false);

		// Labels and values line up by index; for example error=2, fail=1, open=0, pass=7 gives
		// slices of 2, 1, 0 and 7 labelled Error, Fail, Open and Pass.
		TextDataSet categoryValues = TextDataSetImpl.create(new String[] { "Error", "Fail", "Open", "Pass" });
		NumberDataSet valuationValues = NumberDataSetImpl.create(new double[] { error, fail, open, pass });

		Series category = SeriesImpl.create();
		category.setDataSet(categoryValues);

		SeriesDefinition sd = SeriesDefinitionImpl.create();
		chart.getSeriesDefinitions().add(sd);

		// The palette runs orange, red, yellow, green in the same order as the categories, so each
		// slice gets its colour by position.
		Palette palette = PaletteImpl.create(ERROR_COLOR);
		palette.getEntries().add(ColorDefinitionImpl.RED());
		palette.getEntries().add(ColorDefinitionImpl.YELLOW());
		palette.getEntries().add(ColorDefinitionImpl.GREEN());
		sd.setSeriesPalette(palette);
		sd.getSeries().add(category);

		PieSeries pie = (PieSeries) PieSeriesImpl.create();
		pie.setDataSet(valuationValues);
		// An explosion of 2 pushes the slices slightly apart from each other.
		pie.setExplosion(2);

		// The value series definition is nested under the category definition, which is how BIRT
		// pairs pie values with their category labels.
		SeriesDefinition valuation = SeriesDefinitionImpl.create();
		sd.getSeriesDefinitions().add(valuation);

		valuation.getSeries().add(pie);

		return chart;
	}

	@Override
	public void synchModelToWidgets() {
		// Only Report entities get statistics; for any other entity input keeps its previous value
		// and only the form image is updated.
		if (getEntity() instanceof Report) {
			Report report = (Report) getEntity();
			ReportStatistic stat = new ReportStatistic(report);
			// The new statistic is set before the job is scheduled, so the fields are already
			// bound to the object the job is given.
			input.setValue(stat);
			scheduleJob(stat);
		}
		form.setImage(getImage(getEntity()));
	}

	@Override
	public void synchWidgetsToModel(TypedEvent e) {
	}

	@Override
	public void dispose() {
		// The chart control is disposed explicitly, and only once, before the base class disposes
		// the rest.
		if (chartControl != null && !chartControl.isDisposed())
			chartControl.dispose();
		super.dispose();
	}

	private void scheduleJob(ReportStatistic report) {
		// A job that is still waiting or running is cancelled, so results for a report that is no
		// longer selected do not keep being computed.
		if (job != null && job.getState() != Job.NONE) {
			job.cancel();
		}
		DbConnection connection = report.getReport().getDbConnection();
		// Without a database connection no job is started, and the fields show only what the new
		// ReportStatistic holds from construction.
		if (connection != null) {
			job = new CalculateStatisticsJob(connection, Collections.singletonList(report), getIncludeAdminCases());
			// As a system job it is kept out of the standard progress display.
			job.setSystem(true);
			job.schedule();
		}
	}

}
