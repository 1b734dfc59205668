/*
 * Builds the report search page of an Eclipse search dialog and turns its form into a background
 * report query. createControl lays out the widgets (search strings, creation-time range, limit,
 * valuation and type checkboxes, project scope radios) and then refills them from the plugin's
 * dialog settings through loadDialogSettings. performAction reads the widgets into lists of
 * valuations, search parts and project names plus a ReportSearchConfig, starts the query through
 * NewSearchUI and saves the form through storeDialogSettings. The startDate and endDate fields are
 * shared state: the calendar and clear buttons write them, and performAction and
 * storeDialogSettings read them. createControl must run before performAction, because it creates
 * every widget and fetches the settings object.
 */
package de.vw.exam.client.report.manager.search.reportmodel;

import de.vw.exam.client.common.ui.dialog.CalendarDialog;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.search.queries.AdminTestSearchPart;
import de.vw.exam.client.report.manager.search.queries.ErrorSearchPart;
import de.vw.exam.client.report.manager.search.queries.GrpSearchPart;
import de.vw.exam.client.report.manager.search.queries.MetadataSearchPart;
import de.vw.exam.client.report.manager.search.queries.ModelmessageSearchPart;
import de.vw.exam.client.report.manager.search.queries.ReportCollectionSearchPart;
import de.vw.exam.client.report.manager.search.queries.ReportNamedQuery;
import de.vw.exam.client.report.manager.search.queries.ReportSearchConfig;
import de.vw.exam.client.report.manager.search.queries.ReportSearchPart;
import de.vw.exam.client.report.manager.search.queries.SearchPart;
import de.vw.exam.client.report.manager.search.queries.SelectedResourcesNamedQuery;
import de.vw.exam.client.report.manager.search.queries.StatisticdataSearchPart;
import de.vw.exam.client.report.manager.search.queries.SubtestSearchPart;
import de.vw.exam.client.report.manager.search.queries.TestSearchPart;
import de.vw.exam.client.report.manager.search.queries.TestrunitemSearchPart;
import de.vw.exam.client.utilities.util.image.ExamImageDescriptor;
import de.vw.exam.client.utilities.util.image.ImageConstants;
import de.vw.exam.client.utilities.util.image.ImageHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * The search dialog calls createControl to build the page and performAction when the user starts a
 * search; setContainer ignores its argument, so scope data comes from SearchScopeUtil instead of
 * the container.
 */
public class ReportSearchPage extends DialogPage implements ISearchPage {

	/**
	 * Limit text used when no stored limit exists, when the stored one does not parse as an int,
	 * and when Clear All is pressed.
	 */
	private static final String INITIAL_MAX_SEARCH_RESULTS = "100";
	private static final String EMPTY_STRING = "";
	/**
	 * NAME, DESCRIPTION and CONFIG are both label captions and dialog-settings keys, so editing a
	 * caption also changes where the saved text is found.
	 */
	private static final String NAME = "Name:";
	private static final String DESCRIPTION = "Text:";
	private static final String CONFIG = "ModelConfig:";
	/**
	 * START_TIME and END_TIME store the formatted text shown in the fields; the *_LONG keys store
	 * the millisecond value, or "false" when no date is set.
	 */
	private static final String START_TIME = "StartTime";
	private static final String END_TIME = "EndTime";
	private static final String START_TIME_LONG = "StartTimeLong";
	private static final String END_TIME_LONG = "EndTimeLong";
	private static final String LIMIT = "Limit";

	/**
	 * Each valuation name is the checkbox caption and also the key its checked state is saved
	 * under.
	 */
	private static final String ERROR_VAL = "Error";
	private static final String FAIL = "Fail";
	private static final String OPEN = "Open";
	private static final String PASS = "Pass";
	private static final String INFO = "Info";

	/**
	 * Type captions double as settings keys; note that the Exception checkbox is saved under
	 * ERROR_TYPE, which differs from ERROR_VAL.
	 */
	private static final String GROUP = "Group";
	private static final String REPORT = "Report";
	private static final String ADMINTEST = "Admintest";
	private static final String TEST = "Test";
	private static final String SUBTEST = "Subtest";
	private static final String MODELMESSAGE = "Modelmessage";
	private static final String ERROR_TYPE = "Exception";
	private static final String TESTRUNITEM = "Testrunitem";
	private static final String METADATA = "Metadata";
	private static final String STATISTICDATA = "Statistic data";

	/**
	 * Keys for the checked state of the four scope radio buttons; loadDialogSettings reads them in
	 * a fixed order of precedence.
	 */
	private static final String ALLPROJECTS = "radioAllProjects";
	private static final String SELPROJECT = "radioSelectedProject";
	private static final String ENCLPROJECT = "radioEnclosingProject";
	private static final String SELRESOURCES = "radioSelectedResources";

	/**
	 * Key for the project chosen in the combo, saved by name so it can be found again even if the
	 * item order changes.
	 */
	private static final String COMBOPROJECT = "comoboProject";

	/**
	 * Query built by the latest performAction call; each call replaces it.
	 */
	private ReportNamedQuery query;

	/**
	 * Plugin dialog settings fetched at the start of createControl; both store and load
	 * dereference it, so neither can run before createControl.
	 */
	private IDialogSettings settings;

	/**
	 * Start of the creation-time range, set by the calendar to 00:00:00 of the chosen day or null
	 * when cleared; performAction passes its milliseconds as the start time.
	 */
	protected Date startDate;

	/**
	 * End of the range, set to 23:59:59 of the chosen day so the whole day is included, or null
	 * when cleared.
	 */
	protected Date endDate;

	// Text fields
	private Text nameSearchString;
	private Text descriptionSearchString;
	private Text modelConfigSearchString;
	/**
	 * Read-only fields showing the dates through formatter; their text is never parsed back, the
	 * dates themselves live in startDate and endDate.
	 */
	protected Text startTimeSearchString;
	protected Text endTimeSearchString;
	/**
	 * Limit text parsed in performAction; text that is not an int yields no limit.
	 */
	private Text limit;

	// radio buttons

	private Button radioAllProjects;

	/**
	 * The four scope radios sit in one group, but performAction still tests each and later
	 * branches override earlier ones.
	 */
	private Button radioSelectedProject;

	private Button radioSelectedResources;

	private Button radioEnclosingProjects;

	// counter part for project radio buttons

	private Combo comboProject;

	// checkboxes

	private Button group;

	private Button report;

	private Button admintest;

	private Button test;

	private Button subtest;

	private Button modelmessage;

	private Button error;

	private Button testrunitem;

	private Button metadata;

	private Button statisticdata;

	private Button valuationError;

	private Button valuationFail;

	private Button valuationOpen;

	private Button valuationInfo;

	private Button valuationPass;

	private Button deselectAll;

	private Button timeButton1;

	private Button timeButton2;

	private Button clearStartTime;

	private Button clearEndTime;

	// the lists

	private List<SearchPart> searches;

	/**
	 * Valuations checked at search time, in the order Error, Fail, Info, Open, Pass.
	 */
	private List<ValuationEnum> valuations;

	/**
	 * Project names the query is limited to; stays empty when no scope yields a name.
	 */
	private List<String> projectnames;

	/**
	 * Day.month.four-digit-year format used for the date fields only; dates are not parsed from
	 * it.
	 */
	protected final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Default ctor.
	 */
	public ReportSearchPage() {
		super();
	}

	/**
	 * @param title
	 */
	public ReportSearchPage(final String title) {
		// Passes the page title on to DialogPage.
		super(title);
	}

	/**
	 * @param title
	 * @param image
	 */
	public ReportSearchPage(final String title, final ImageDescriptor image) {
		// Passes the title and its image on to DialogPage.
		super(title, image);
	}

	/**
	 * Reads the form, builds the config and query, starts the query in the background and saves
	 * the form; it returns true on every path, so the dialog may close.
	 */
	@Override
	public boolean performAction() {
		// Fresh lists on every call, so a second search does not carry over search parts or
		// project names from the first.
		this.searches = new ArrayList<SearchPart>();
		this.valuations = new ArrayList<ValuationEnum>();
		this.projectnames = new ArrayList<String>();
		// search string mining
		String name = this.nameSearchString.getText();
		// Blank or whitespace-only text becomes null, meaning no filter; other text is passed
		// untrimmed, so " abc " keeps its spaces.
		if (name.trim().length() == 0) {
			name = null;
		}

		String description = this.descriptionSearchString.getText();
		if (description.trim().length() == 0) {
			description = null;
		}

		String modelConfig = this.modelConfigSearchString.getText();
		if (modelConfig.trim().length() == 0) {
			modelConfig = null;
		}

		// mining the timestamps
		Long startTime = null;
		if (this.startDate != null) {
			startTime = this.startDate.getTime();
		}

		Long endTime = null;
		if (this.endDate != null) {
			endTime = this.endDate.getTime();
		}

		// mining the valuations

		if (this.valuationError.getSelection()) {
			// With no valuation checked an empty list goes to addValuations.
			this.valuations.add(ValuationEnum.ERROR);
		}
		if (this.valuationFail.getSelection()) {
			this.valuations.add(ValuationEnum.FAIL);
		}
		if (this.valuationInfo.getSelection()) {
			this.valuations.add(ValuationEnum.INFO);
		}
		if (this.valuationOpen.getSelection()) {
			this.valuations.add(ValuationEnum.OPEN);
		}
		if (this.valuationPass.getSelection()) {
			this.valuations.add(ValuationEnum.PASS);
		}

		// mining subproc searches

		if (this.group.getSelection()) {
			// Parts are added in checkbox order; with nothing checked the query gets an empty
			// list.
			this.searches.add(new GrpSearchPart());
		}
		if (this.report.getSelection()) {
			this.searches.add(new ReportSearchPart());
			// The collection part depends on the already-nulled modelConfig: Report checked with
			// config "x" adds two parts, with a blank config only ReportSearchPart.
			if (modelConfig != null) {
				this.searches.add(new ReportCollectionSearchPart());
			}
		}
		if (this.admintest.getSelection()) {
			this.searches.add(new AdminTestSearchPart());
		}
		if (this.test.getSelection()) {
			this.searches.add(new TestSearchPart());
		}
		if (this.subtest.getSelection()) {
			this.searches.add(new SubtestSearchPart());
		}
		if (this.modelmessage.getSelection()) {
			final ModelmessageSearchPart mmsp = new ModelmessageSearchPart();
			this.searches.add(mmsp);
		}
		if (this.error.getSelection()) {
			this.searches.add(new ErrorSearchPart());
		}
		if (this.testrunitem.getSelection()) {
			this.searches.add(new TestrunitemSearchPart());
		}
		if (this.metadata.getSelection()) {
			this.searches.add(new MetadataSearchPart());
		}
		if (this.statisticdata.getSelection()) {
			this.searches.add(new StatisticdataSearchPart());
		}
		// Set only when the selected-resources scope can't be narrowed to one project; it chooses
		// which query class is built.
		boolean useSelectedResourcesQuery = false;
		// project scope
		if (this.radioAllProjects.getSelection()) {
			// Replaces the list with every report project name from ProjectHelper.
			this.projectnames = getProjectNames();
		}
		// Index -1 means the combo has no selected item, for example when no projects exist; then
		// no name is added and the list stays empty.
		if (this.radioSelectedProject.getSelection() && this.comboProject.getSelectionIndex() != -1) {
			this.projectnames.add(this.comboProject.getItem(this.comboProject.getSelectionIndex()));
		}
		if (this.radioEnclosingProjects.getSelection()) {
			// Replaces the list with the projects SearchScopeUtil reports as enclosing the current
			// selection.
			this.projectnames = SearchScopeUtil.getEnclosingProjects();
		}
		if (this.radioSelectedResources.getSelection()) {
			final List<Object> currentSelection = SearchScopeUtil.getCurrentSelection();
			// A selection of exactly one report project is searched by that project's name; an
			// empty selection, several items or any other element type switch to the
			// selected-resources query.
			if (currentSelection.size() == 1 && currentSelection.get(0) instanceof IReportProject) {
				this.projectnames.add(((IReportProject) currentSelection.get(0)).convert().getName());
			} else {
				useSelectedResourcesQuery = true;
			}
		}

		Integer lmt = null;
		// "100" gives 100; empty or non-numeric text throws NumberFormatException and leaves lmt
		// null, meaning no limit; "-5" is passed as -5, since only loading takes the absolute
		// value.
		if (this.limit != null) {
			try {
				lmt = Integer.valueOf(this.limit.getText());
			} catch (final NumberFormatException e) {
				; // ignore exceptions here.
			}
		}

		// assemble config
		final ReportSearchConfig config = new ReportSearchConfig();
		// Chained setters fill one config; any null value here means that criterion is absent.
		config.addValuations(this.valuations) //
				.name(name) //
				.description(description) //
				.modelConfig(modelConfig) //
				.startTime(startTime) //
				.endTime(endTime) //
				.limit(lmt);

		// The selected-resources query takes no project names; the other query gets the collected
		// names, which may be an empty list.
		if (useSelectedResourcesQuery) {
			this.query = new SelectedResourcesNamedQuery(this.searches, config);
		} else {
			this.query = new ReportNamedQuery(this.projectnames, this.searches, config);
		}

		// The query runs in the background, so saving the form happens right after it is
		// scheduled, not after results arrive.
		NewSearchUI.runQueryInBackground(this.query);
		storeDialogSettings();
		return true;
	}

	/**
	 * The container is not kept, so scope data comes from SearchScopeUtil.
	 */
	@Override
	public void setContainer(final ISearchPageContainer container) {
		// container is not used
	}

	/**
	 * Order matters: settings are fetched first, every widget is built, the scroll size is
	 * computed, and only then does loadDialogSettings refill the widgets it needs.
	 */
	@Override
	public void createControl(final Composite parent) {
		this.settings = Activator.getDefault().getDialogSettings();

		// create Composite (main control)
		final ScrolledComposite scroll = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scroll.setAlwaysShowScrollBars(false);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);

		final Composite myControl = new Composite(scroll, SWT.NONE);
		myControl.setLayout(new GridLayout());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Preferred width of 450 pixels for the form inside the scroller.
		data.widthHint = 450;
		myControl.setLayoutData(data);
		scroll.setContent(myControl);

		Group desc = new Group(myControl, SWT.NONE);
		// The caption lists % and _ as wildcards; the text goes into the config without being
		// escaped here.
		desc.setText("Search string (% = any string, _ = any character)");
		desc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		desc.setLayout(new GridLayout());

		CLabel label = new CLabel(desc, SWT.NONE);
		label.setText(NAME);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		label.setLayoutData(gridData);
		this.nameSearchString = new Text(desc, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		this.nameSearchString.setLayoutData(gridData);

		label = new CLabel(desc, SWT.NONE);
		label.setText(DESCRIPTION);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		this.descriptionSearchString = new Text(desc, SWT.BORDER);
		this.descriptionSearchString.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		label = new CLabel(desc, SWT.NONE);
		label.setText(CONFIG);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		this.modelConfigSearchString = new Text(desc, SWT.BORDER);
		this.modelConfigSearchString.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		final Group timeGroup = new Group(desc, SWT.NONE);
		timeGroup.setText("Creation Time");
		timeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Three columns per row: date text, Change Date, clear; the true argument is overridden by
		// the next line, and the Start:/End: labels span all three columns.
		GridLayout timeGroupLayout = new GridLayout(3, true);
		timeGroupLayout.makeColumnsEqualWidth = false;
		timeGroup.setLayout(timeGroupLayout);

		label = new CLabel(timeGroup, SWT.NONE);
		label.setText("Start:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));

		// Not editable, so a date can only come from the calendar dialog or be removed by clear.
		this.startTimeSearchString = new Text(timeGroup, SWT.MULTI | SWT.BORDER);
		this.startTimeSearchString.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.startTimeSearchString.setEditable(false);
		this.timeButton1 = new Button(timeGroup, SWT.PUSH);
		this.timeButton1.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, false));
		this.timeButton1.setText("Change Date");
		// Opens the calendar preset to the current start date, if any; on OK it sets the date to
		// midnight of the chosen day and shows it.
		this.timeButton1.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(final Event event) {
				final CalendarDialog cal = new CalendarDialog(timeGroup.getShell());
				if (ReportSearchPage.this.startDate != null) {
					final List<Date> startDateList = new ArrayList<Date>();
					startDateList.add(ReportSearchPage.this.startDate);
					cal.setInitialElementSelections(startDateList);
				}
				if (cal.open() == Window.OK) {
					ReportSearchPage.this.startDate = (Date) cal.getFirstResult();
					// The deprecated setters work in the default time zone; with a start on one
					// day and an end on the same day the range is 00:00:00 to 23:59:59.
					ReportSearchPage.this.startDate.setHours(0);
					ReportSearchPage.this.startDate.setMinutes(0);
					ReportSearchPage.this.startDate.setSeconds(0);
					ReportSearchPage.this.startTimeSearchString.setText(ReportSearchPage.this.formatter
							.format(ReportSearchPage.this.startDate));
					// if end time exists and is earlier than start time
					// show warning dialog
					if (ReportSearchPage.this.endDate != null
							&& ReportSearchPage.this.endDate.before(ReportSearchPage.this.startDate)) {
						final MessageBox mb = new MessageBox(parent.getShell(), SWT.ICON_WARNING | SWT.OK);
						mb.setMessage("Negative timeframe selected. You won't get any results.");
						mb.setText("Time frame");
						mb.open();
					}
				}
			}
		});

		// Clearing drops both the date and its shown text, so performAction sends no start time.
		this.clearStartTime = new Button(timeGroup, SWT.PUSH);
		this.clearStartTime.setText("clear");
		this.clearStartTime.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				ReportSearchPage.this.startDate = null;
				ReportSearchPage.this.startTimeSearchString.setText(EMPTY_STRING);

			}
		});

		label = new CLabel(timeGroup, SWT.NONE);
		label.setText("End:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));

		this.endTimeSearchString = new Text(timeGroup, SWT.MULTI | SWT.BORDER);
		this.endTimeSearchString.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.endTimeSearchString.setEditable(false);
		this.timeButton2 = new Button(timeGroup, SWT.PUSH);
		this.timeButton2.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, false));
		this.timeButton2.setText("Change Date");
		// Same flow as the start button, but the day is set to its last second before being shown.
		this.timeButton2.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(final Event event) {
				final CalendarDialog cal = new CalendarDialog(timeGroup.getShell());
				if (ReportSearchPage.this.endDate != null) {
					final List<Date> endDateList = new ArrayList<Date>();
					endDateList.add(ReportSearchPage.this.endDate);
					cal.setInitialElementSelections(endDateList);
				}
				if (cal.open() == Window.OK) {
					ReportSearchPage.this.endDate = (Date) cal.getFirstResult();
					ReportSearchPage.this.endDate.setHours(23);
					ReportSearchPage.this.endDate.setMinutes(59);
					ReportSearchPage.this.endDate.setSeconds(59);
					ReportSearchPage.this.endTimeSearchString.setText(ReportSearchPage.this.formatter
							.format(ReportSearchPage.this.endDate));
					// if end time exists and is earlier than start time
					// show warning dialog
					if (ReportSearchPage.this.startDate != null
							&& ReportSearchPage.this.endDate.before(ReportSearchPage.this.startDate)) {
						final MessageBox mb = new MessageBox(parent.getShell(), SWT.ICON_WARNING | SWT.OK);
						mb.setMessage("Negative timeframe selected. You won't get any results.");
						mb.setText("Time frame");
						mb.open();
					}
				}
			}
		});

		this.clearEndTime = new Button(timeGroup, SWT.PUSH);
		this.clearEndTime.setText("clear");
		// Clears the end date and its text, so the range becomes open-ended.
		this.clearEndTime.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				ReportSearchPage.this.endDate = null;
				ReportSearchPage.this.endTimeSearchString.setText(EMPTY_STRING);
			}
		});

		label = new CLabel(desc, SWT.NONE);
		label.setText("Limit results per category to:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// Free text; the limit is parsed in performAction and given a default on load.
		this.limit = new Text(desc, SWT.BORDER);
		this.limit.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// second group, Valuations

		final Group val = new Group(myControl, SWT.NONE);
		val.setText("Final valuation");
		val.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Five equal columns hold the five valuation checkboxes in one row.
		final GridLayout valuationsLayout = new GridLayout(5, true);
		val.setLayout(valuationsLayout);

		this.valuationError = new Button(val, SWT.CHECK);
		this.valuationError.setText(ERROR_VAL);
		this.valuationError.setImage(ImageHelper.getImage(ImageConstants.IMG_DEC_SUBTEST_ERROR));
		this.valuationError.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.valuationFail = new Button(val, SWT.CHECK);
		this.valuationFail.setText(FAIL);
		this.valuationFail.setImage(ImageHelper.getImage(ImageConstants.IMG_DEC_SUBTEST_FAIL));
		this.valuationFail.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.valuationInfo = new Button(val, SWT.CHECK);
		this.valuationInfo.setText(INFO);
		this.valuationInfo.setImage(ImageHelper.getImage(ImageConstants.IMG_DEC_SUBTEST_INFO));
		this.valuationInfo.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.valuationOpen = new Button(val, SWT.CHECK);
		this.valuationOpen.setText(OPEN);
		this.valuationOpen.setImage(ImageHelper.getImage(ImageConstants.IMG_DEC_SUBTEST_OPEN));
		this.valuationOpen.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.valuationPass = new Button(val, SWT.CHECK);
		this.valuationPass.setText(PASS);
		this.valuationPass.setImage(ImageHelper.getImage(ImageConstants.IMG_DEC_SUBTEST_PASS));
		this.valuationPass.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		final Group typeGroup = new Group(myControl, SWT.NONE);
		typeGroup.setText("Search for");
		typeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Three equal columns, so the ten type checkboxes wrap into four rows.
		final GridLayout layout = new GridLayout(3, true);
		typeGroup.setLayout(layout);

		this.report = new Button(typeGroup, SWT.CHECK);
		this.report.setText(REPORT);
		this.report.setImage(ImageHelper.getImage(ImageConstants.IMG_DESC_REPORT));
		this.report.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.group = new Button(typeGroup, SWT.CHECK);
		this.group.setText(GROUP);
		this.group.setImage(ImageHelper.getImage(ImageConstants.IMG_DESC_GROUP));
		this.group.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.admintest = new Button(typeGroup, SWT.CHECK);
		this.admintest.setText(ADMINTEST);
		// Icon loaded from a path inside the plugin rather than from ImageConstants.
		this.admintest.setImage(ImageHelper.getImage(
				new ExamImageDescriptor("de.vw.exam.client.report.manager", "icons/obj16/administrativecase.gif")));
		this.admintest.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.test = new Button(typeGroup, SWT.CHECK);
		this.test.setText(TEST);
		this.test.setImage(ImageHelper.getImage(ImageConstants.IMG_DESC_TESTCASE));
		this.test.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.subtest = new Button(typeGroup, SWT.CHECK);
		this.subtest.setText(SUBTEST);
		this.subtest.setImage(ImageHelper.getImage(ImageConstants.IMG_DESC_SUBTEST));
		this.subtest.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.modelmessage = new Button(typeGroup, SWT.CHECK);
		this.modelmessage.setText(MODELMESSAGE);
		this.modelmessage.setImage(ImageHelper.getImage(ImageConstants.IMG_DESC_MODELMESSAGE));
		this.modelmessage.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.error = new Button(typeGroup, SWT.CHECK);
		this.error.setText(ERROR_TYPE);
		this.error.setImage(ImageHelper.getImage(ImageConstants.IMG_DESC_ERROR));
		this.error.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.testrunitem = new Button(typeGroup, SWT.CHECK);
		this.testrunitem.setText(TESTRUNITEM);
		this.testrunitem.setImage(ImageHelper.getImage(ImageConstants.IMG_DESC_TESTRUNITEM));
		this.testrunitem.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		this.metadata = new Button(typeGroup, SWT.CHECK);
		this.metadata.setText(METADATA);
		this.metadata.setImage(ImageHelper.getImage(ImageConstants.IMG_DESC_METADATA));
		this.metadata.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		this.statisticdata = new Button(typeGroup, SWT.CHECK);
		this.statisticdata.setText(STATISTICDATA);
		this.statisticdata.setImage(ImageHelper.getImage(ImageConstants.IMG_DESC_STATISTICDATA));
		this.statisticdata.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		// third group: search in project / all projects

		final Group scopeGroup = new Group(myControl, SWT.NONE);
		scopeGroup.setText("Scope");
		scopeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Four columns: row one holds All ReportProjects, two empty labels and Selected resources;
		// row two holds Project:, the combo, an empty label and Enclosing ReportProjects.
		final GridLayout scopeLayout = new GridLayout(4, true);
		scopeGroup.setLayout(scopeLayout);

		this.radioAllProjects = new Button(scopeGroup, SWT.RADIO);
		this.radioAllProjects.setText("All ReportProjects");
		this.radioAllProjects.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		// empty labels as grid placeholders
		label = new CLabel(scopeGroup, SWT.NONE);
		label = new CLabel(scopeGroup, SWT.NONE);
		this.radioSelectedResources = new Button(scopeGroup, SWT.RADIO);
		this.radioSelectedResources.setText("Selected resources");
		this.radioSelectedResources.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
		this.radioSelectedProject = new Button(scopeGroup, SWT.RADIO);
		this.radioSelectedProject.setText("Project:");
		this.radioSelectedProject.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		this.comboProject = new Combo(scopeGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.comboProject.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		// With no projects the combo is empty and SWT ignores select(0), leaving the selection
		// index at -1; loadDialogSettings may later select the saved project.
		final List<String> names = getProjectNames();
		this.comboProject.setItems(names.toArray(new String[names.size()]));
		this.comboProject.select(0);
		label = new CLabel(scopeGroup, SWT.NONE);
		this.radioEnclosingProjects = new Button(scopeGroup, SWT.RADIO);
		this.radioEnclosingProjects.setText("Enclosing ReportProjects");
		this.radioEnclosingProjects.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));

		// button row

		final Composite buttonGroup = new Composite(myControl, SWT.NONE);
		buttonGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		buttonGroup.setLayout(new GridLayout(2, true));

		this.deselectAll = new Button(buttonGroup, SWT.PUSH);
		this.deselectAll.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		this.deselectAll.setText("Clear All");
		// Clear All resets to defaults rather than clearing: Group, Report, Admintest, Test and
		// Subtest checked, the other five types unchecked, every valuation checked, texts and
		// dates empty, limit 100; scope radios and the combo are untouched.
		this.deselectAll.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				ReportSearchPage.this.group.setSelection(true);
				ReportSearchPage.this.report.setSelection(true);
				ReportSearchPage.this.admintest.setSelection(true);
				ReportSearchPage.this.test.setSelection(true);
				ReportSearchPage.this.subtest.setSelection(true);
				ReportSearchPage.this.modelmessage.setSelection(false);
				ReportSearchPage.this.error.setSelection(false);
				ReportSearchPage.this.testrunitem.setSelection(false);
				ReportSearchPage.this.metadata.setSelection(false);
				ReportSearchPage.this.statisticdata.setSelection(false);
				ReportSearchPage.this.valuationError.setSelection(true);
				ReportSearchPage.this.valuationFail.setSelection(true);
				ReportSearchPage.this.valuationOpen.setSelection(true);
				ReportSearchPage.this.valuationPass.setSelection(true);
				ReportSearchPage.this.valuationInfo.setSelection(true);
				ReportSearchPage.this.nameSearchString.setText(EMPTY_STRING);
				ReportSearchPage.this.descriptionSearchString.setText(EMPTY_STRING);
				ReportSearchPage.this.modelConfigSearchString.setText(EMPTY_STRING);
				ReportSearchPage.this.startTimeSearchString.setText(EMPTY_STRING);
				ReportSearchPage.this.startDate = null;
				ReportSearchPage.this.endTimeSearchString.setText(EMPTY_STRING);
				ReportSearchPage.this.endDate = null;
				ReportSearchPage.this.limit.setText(INITIAL_MAX_SEARCH_RESULTS);
			}

		});

		// The minimum size is computed only after every child exists, so the scroller knows the
		// full form size.
		scroll.setMinSize(myControl.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// Must come after the widgets are built, because it sets their text, selection and enabled
		// state.
		loadDialogSettings();

		setControl(myControl);
		parent.pack();
		myControl.pack();

		RCPTools.setExamHelp(myControl, this);
	}

	/**
	 * Saves scope, types, valuations, texts, dates and limit under the keys above, so the next
	 * createControl can restore the form.
	 */
	private void storeDialogSettings() {
		this.settings.put(ALLPROJECTS, this.radioAllProjects.getSelection());
		this.settings.put(SELPROJECT, this.radioSelectedProject.getSelection());
		this.settings.put(ENCLPROJECT, this.radioEnclosingProjects.getSelection());
		this.settings.put(SELRESOURCES, this.radioSelectedResources.getSelection());
		// The project name is saved only if the combo has a selection, so an earlier saved name
		// survives otherwise.
		if (this.comboProject.getSelectionIndex() != -1) {
			this.settings.put(COMBOPROJECT, this.comboProject.getItem(this.comboProject.getSelectionIndex()));
		}
		this.settings.put(GROUP, this.group.getSelection());
		this.settings.put(REPORT, this.report.getSelection());
		this.settings.put(ADMINTEST, this.admintest.getSelection());
		this.settings.put(TEST, this.test.getSelection());
		this.settings.put(SUBTEST, this.subtest.getSelection());
		this.settings.put(MODELMESSAGE, this.modelmessage.getSelection());
		this.settings.put(ERROR_TYPE, this.error.getSelection());
		this.settings.put(TESTRUNITEM, this.testrunitem.getSelection());
		this.settings.put(METADATA, this.metadata.getSelection());
		this.settings.put(STATISTICDATA, this.statisticdata.getSelection());
		this.settings.put(ERROR_VAL, this.valuationError.getSelection());
		this.settings.put(FAIL, this.valuationFail.getSelection());
		this.settings.put(OPEN, this.valuationOpen.getSelection());
		this.settings.put(PASS, this.valuationPass.getSelection());
		this.settings.put(INFO, this.valuationInfo.getSelection());
		this.settings.put(NAME, this.nameSearchString.getText());
		this.settings.put(DESCRIPTION, this.descriptionSearchString.getText());
		this.settings.put(CONFIG, this.modelConfigSearchString.getText());
		this.settings.put(START_TIME, this.startTimeSearchString.getText());
		this.settings.put(END_TIME, this.endTimeSearchString.getText());
		// A missing date is saved as "false"; loadDialogSettings reads that marker and leaves the
		// date unset.
		if (this.startDate != null) {
			this.settings.put(START_TIME_LONG, this.startDate.getTime());
		} else {
			this.settings.put(START_TIME_LONG, false);
		}
		if (this.endDate != null) {
			this.settings.put(END_TIME_LONG, this.endDate.getTime());
		} else {
			this.settings.put(END_TIME_LONG, false);
		}
		this.settings.put(LIMIT, this.limit.getText());

	}

	/**
	 * Restores the form from settings; scope radios are picked in the order selected project,
	 * enclosing projects, selected resources, with all projects as fallback.
	 */
	private void loadDialogSettings() {
		// scopes that depend on a selection are unavailable without one
		if (SearchScopeUtil.getCurrentSelection().isEmpty()) {
			this.radioEnclosingProjects.setEnabled(false);
			this.radioSelectedResources.setEnabled(false);
		}
		// A missing SELPROJECT key means nothing has been saved yet, so All ReportProjects is
		// checked; a saved enclosing or resources scope that is now disabled also falls back to
		// all projects.
		if (this.settings.get(SELPROJECT) != null) {
			if (this.settings.get(SELPROJECT).equals("true")) {
				this.radioSelectedProject.setSelection(true);
			} else if (this.settings.get(ENCLPROJECT) != null && this.settings.get(ENCLPROJECT).equals("true")
					&& this.radioEnclosingProjects.isEnabled()) {
				this.radioEnclosingProjects.setSelection(true);
			} else if (this.settings.get(SELRESOURCES) != null && this.settings.get(SELRESOURCES).equals("true")
					&& this.radioSelectedResources.isEnabled()) {
				this.radioSelectedResources.setSelection(true);
			} else {
				this.radioAllProjects.setSelection(true);
			}
		} else {
			this.radioAllProjects.setSelection(true);
		}
		// Selects the combo item equal to the saved name; if that project no longer exists the
		// item chosen in createControl stays selected.
		if (this.settings.get(COMBOPROJECT) != null) {
			final String projectname = this.settings.get(COMBOPROJECT);
			for (int i = 0; i < this.comboProject.getItemCount(); i++) {
				if (projectname.equals(this.comboProject.getItem(i))) {
					this.comboProject.select(i);
				}
			}
		}
		if (this.settings.get(NAME) != null) {
			this.nameSearchString.setText(this.settings.get(NAME));
		}
		if (this.settings.get(DESCRIPTION) != null) {
			this.descriptionSearchString.setText(this.settings.get(DESCRIPTION));
		}
		if (this.settings.get(CONFIG) != null) {
			this.modelConfigSearchString.setText(this.settings.get(CONFIG));
		}
		// The saved text is shown only when a millisecond value was saved; if that value fails to
		// parse, the text still shows but the date stays null and performAction sends no start
		// time.
		if (this.settings.get(START_TIME) != null && !this.settings.get(START_TIME_LONG).equals("false")) {
			this.startTimeSearchString.setText(this.settings.get(START_TIME));
			try {
				this.startDate = new Date(Long.parseLong(this.settings.get(START_TIME_LONG)));
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		// Same rule for the end date and its text.
		if (this.settings.get(END_TIME) != null && !this.settings.get(END_TIME_LONG).equals("false")) {
			this.endTimeSearchString.setText(this.settings.get(END_TIME));
			try {
				this.endDate = new Date(Long.parseLong(this.settings.get(END_TIME_LONG)));
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		if (this.settings.get(LIMIT) != null) {
			try {
				// Takes the absolute value, so a saved "-20" shows as "20"; unparsable text falls
				// back to the default.
				final int i = Integer.parseInt(this.settings.get(LIMIT));
				this.limit.setText(Integer.toString(Math.abs(i)));
			} catch (final NumberFormatException e) {
				this.limit.setText(INITIAL_MAX_SEARCH_RESULTS);
			}
		} else {
			this.limit.setText(INITIAL_MAX_SEARCH_RESULTS);
		}
		// getBoolean yields false for a missing key, so on first use every type and valuation
		// checkbox starts unchecked.
		this.group.setSelection(this.settings.getBoolean(GROUP));
		this.report.setSelection(this.settings.getBoolean(REPORT));
		this.admintest.setSelection(this.settings.getBoolean(ADMINTEST));
		this.test.setSelection(this.settings.getBoolean(TEST));
		this.subtest.setSelection(this.settings.getBoolean(SUBTEST));
		this.modelmessage.setSelection(this.settings.getBoolean(MODELMESSAGE));
		this.error.setSelection(this.settings.getBoolean(ERROR_TYPE));
		this.testrunitem.setSelection(this.settings.getBoolean(TESTRUNITEM));
		this.metadata.setSelection(this.settings.getBoolean(METADATA));
		this.statisticdata.setSelection(this.settings.getBoolean(STATISTICDATA));
		this.valuationError.setSelection(this.settings.getBoolean(ERROR_VAL));
		this.valuationFail.setSelection(this.settings.getBoolean(FAIL));
		this.valuationOpen.setSelection(this.settings.getBoolean(OPEN));
		this.valuationPass.setSelection(this.settings.getBoolean(PASS));
		this.valuationInfo.setSelection(this.settings.getBoolean(INFO));
	}

	/**
	 * Collects the name of each report project from ProjectHelper, in the order it returns them;
	 * used for the combo items and the all-projects scope.
	 */
	private static List<String> getProjectNames() {
		final List<String> projectnames = new ArrayList<String>();
		for (final IReportProject prj : ProjectHelper.getProjects()) {
			projectnames.add(prj.convert().getName());
		}
		return projectnames;
	}

}
