/*
 * A wizard page that lets the user pick which of eight report sections go into the PDF, using one
 * checkbox per section plus Select All and Deselect All buttons. createControl builds the widgets,
 * checks every box, and then lets values saved in the dialog settings override those defaults.
 * finish writes the checkbox states back to the settings, and getReportConfig copies the same
 * states into a new ReportConfig. The widget fields are only set by createControl, so every other
 * method relies on it having run first. The Show Test Details box controls whether its two child
 * boxes, test metadata and testrun items, are enabled.
 */
package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.manager.api.export.pdf.ReportConfig;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizardPage;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class PDFReportIncludeDataWizardPage extends AbstractReportmanagerWizardPage {

	/**
	 * Replaced with a fresh object on each getReportConfig call, so it only ever holds the most
	 * recently built config.
	 */
	private ReportConfig reportConfig;

	protected Button showReportMetadata;
	protected Button showStatisticsData;
	protected Button showOverviewData;
	protected Button showTestDetails;
	protected Button showTestMetadata;
	protected Button includeTestrunItems;
	protected Button showReportDescription;
	protected Button includeValuationHistory;

	protected Button selectAll;
	protected Button deselectAll;

	/**
	 * Dialog-settings keys, each paired with exactly one checkbox in restoreWidgetValues and
	 * internalSaveWidgetValues; renaming a key loses the previously saved value for that box.
	 */
	protected static final String SHOW_REPORT_METADATA_ID = "PDFReportIncludeDataWizardPage.SHOW_REPORT_METADATA_ID";
	protected static final String SHOW_STATISTIC_DATA_ID = "PDFReportIncludeDataWizardPage.SHOW_STATISTIC_DATA_ID";
	protected static final String SHOW_OVERVIEW_DATA_ID = "PDFReportIncludeDataWizardPage.SHOW_OVERVIEW_DATA_ID";
	protected static final String SHOW_TEST_DETAILS_ID = "PDFReportIncludeDataWizardPage.SHOW_TEST_DETAILS_ID";
	protected static final String SHOW_TEST_METADATA_ID = "PDFReportIncludeDataWizardPage.SHOW_TEST_METADATA_ID";
	protected static final String INCLUDETESTRUN_ITEMS_ID = "PDFReportIncludeDataWizardPage.INCLUDETESTRUN_ITEMS_ID";
	protected static final String SHOW_REPORT_DESCRIPTION_ID = "PDFReportIncludeDataWizardPage.SHOW_REPORT_DESCRIPTION_ID";
	protected static final String INCLUDE_VALUATION_HISTORY = "PDFReportIncludeDataWizardPage.INCLUDE_VALUATION_HISTORY";

	/**
	 * Public Constructor
	 */
	public PDFReportIncludeDataWizardPage(String pageName) {
		super(pageName);

		setDescription("Select data to include in the Report");
		setTitle("PDF Report");
		setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"icons/wizban/exportpdf_wiz.png"));
	}

	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, 4);

		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));

		composite.setFont(parent.getFont());

		// The checkboxes must exist before the next two calls, because both dereference the button
		// fields.
		createSelectionElements(composite);

		// Checking everything first means any box whose key is missing from the settings, such as
		// on a first run, ends up checked.
		handleSelectCheckboxes(true);

		// Runs after the defaults so that saved values win; it also recomputes the enabled state
		// of the child boxes from the restored Show Test Details value.
		restoreWidgetValues();

		setErrorMessage(null);
		setControl(composite);
		RCPTools.setExamHelp(getControl(), getHelp());
	}

	/**
	 * Only persists the widget states and always reports success; the report settings themselves
	 * are read separately through getReportConfig.
	 */
	public boolean finish() {

		internalSaveWidgetValues();
		return true;
	}

	/**
	 * Create the checkbox list and the associated select and deselect buttons.
	 * 
	 * @param parent
	 *            Composite
	 */
	protected void createSelectionElements(Composite parent) {

		Font font = parent.getFont();

		Composite selectionElementsGroup = new Composite(parent, SWT.NONE);
		selectionElementsGroup.setFont(font);

		// Two columns that are not forced to equal width: the checkbox block on the left and the
		// button block on the right.
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		selectionElementsGroup.setLayout(layout);
		selectionElementsGroup.setLayoutData(new GridData(
				GridData.FILL_BOTH));

		// The checkboxes are created before the buttons, so they land in the left column and the
		// buttons in the right.
		createCheckboxes(font, selectionElementsGroup);
		createSelectDeselectButtons(font, selectionElementsGroup);
	}

	/**
	 * The left block uses a two-column grid in which top-level boxes span both columns, while each
	 * child box sits in the second column behind an empty 10-pixel label, which indents it under
	 * Show Test Details.
	 */
	private void createCheckboxes(Font font, Composite selectionElementsGroup) {

		Composite left = new Composite(selectionElementsGroup, SWT.FLAT);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;

		left.setLayout(new GridLayout(2, false));

		// A span of 2 gives each top-level checkbox a whole row to itself.
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gridData.heightHint = 25;
		gridData.horizontalSpan = 2;

		// Button
		showReportMetadata = new Button(left, SWT.CHECK);
		showReportMetadata.setText("Show Report Metadata");
		showReportMetadata.setFont(font);
		showReportMetadata.setLayoutData(gridData);

		// Button
		showStatisticsData = new Button(left, SWT.CHECK);
		showStatisticsData.setText("Show Statistics Data");
		showStatisticsData.setFont(font);
		showStatisticsData.setLayoutData(gridData);

		// Button
		showOverviewData = new Button(left, SWT.CHECK);
		showOverviewData.setText("Show Overview Data");
		showOverviewData.setFont(font);
		showOverviewData.setLayoutData(gridData);

		GridData gridDataShowTestDetails = new GridData(SWT.LEFT, SWT.CENTER,
				true, false);
		gridDataShowTestDetails.heightHint = 25;
		gridDataShowTestDetails.horizontalSpan = 2;

		showTestDetails = new Button(left, SWT.CHECK);
		showTestDetails.setText("Show Test Details");
		showTestDetails.setFont(font);
		showTestDetails.setLayoutData(gridDataShowTestDetails);
		// Toggling Show Test Details only enables or disables the two child boxes; their checked
		// state is left as it is.
		showTestDetails.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {

				switch (e.type) {
				case SWT.Selection:
					boolean selection = showTestDetails.getSelection();
					showTestMetadata.setEnabled(selection);
					includeTestrunItems.setEnabled(selection);
					break;
				}

			}
		});

		// The fixed 10-pixel width is what produces the indentation of the child rows.
		GridData gridDataPlaceHolder = new GridData(SWT.LEFT, SWT.CENTER, true,
				false);
		gridDataPlaceHolder.heightHint = 25;
		gridDataPlaceHolder.widthHint = 10;
		gridDataPlaceHolder.horizontalSpan = 1;

		// place holder
		Label placeHolder = new Label(left, SWT.NONE);
		placeHolder.setText("");
		placeHolder.setLayoutData(gridDataPlaceHolder);

		// A span of 1 keeps each child box in the second column next to its placeholder.
		GridData gridDataChild = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gridDataChild.horizontalSpan = 1;

		showTestMetadata = new Button(left, SWT.CHECK);
		showTestMetadata.setText("Show Test Metadata");
		showTestMetadata.setFont(font);
		showTestMetadata.setLayoutData(gridDataChild);

		// place holder
		Label placeHolder2 = new Label(left, SWT.NONE);
		placeHolder2.setText("");
		placeHolder2.setLayoutData(gridDataPlaceHolder);

		includeTestrunItems = new Button(left, SWT.CHECK);
		includeTestrunItems.setText("Include Testrun Items");
		includeTestrunItems.setFont(font);
		includeTestrunItems.setLayoutData(gridDataChild);

		// These two boxes reuse the full-width layout data, so they return to the left margin
		// below the indented children.
		showReportDescription = new Button(left, SWT.CHECK);
		showReportDescription.setText("Show Report Description");
		showReportDescription.setFont(font);
		showReportDescription.setLayoutData(gridData);

		includeValuationHistory = new Button(left, SWT.CHECK);
		includeValuationHistory.setText("Include Valuation History");
		includeValuationHistory.setFont(font);
		includeValuationHistory.setLayoutData(gridData);
	}

	private void createSelectDeselectButtons(Font font,
			Composite selectionElementsGroup) {
		// The buttons are stacked in one column and pinned to the top right of the page.
		Composite right = new Composite(selectionElementsGroup, SWT.FLAT);
		right.setLayout(new GridLayout(1, false));

		GridData gd = new GridData(SWT.RIGHT, SWT.TOP, true, false);
		gd.minimumWidth = 20;
		right.setLayoutData(gd);

		selectAll = new Button(right, SWT.PUSH);
		selectAll.setText("Select All");
		selectAll.setFont(font);
		selectAll.setLayoutData(new GridData(SWT.FILL, 0, true, false));

		selectAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleSelectCheckboxes(true);
			}
		});

		deselectAll = new Button(right, SWT.PUSH);
		deselectAll.setText("Deselect All");
		deselectAll.setFont(font);
		deselectAll.setLayoutData(new GridData(SWT.FILL, 0, true, false));

		deselectAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleSelectCheckboxes(false);
			}
		});
	}

	/**
	 * Sets all eight boxes to the same state. Because SWT does not send a Selection event when
	 * setSelection is called from code, the Show Test Details listener does not fire here, so the
	 * child boxes are enabled directly. This matches the listener's result, since Show Test
	 * Details is set to the same value.
	 */
	protected void handleSelectCheckboxes(boolean check) {

		showReportMetadata.setSelection(check);
		showStatisticsData.setSelection(check);
		showOverviewData.setSelection(check);
		showTestMetadata.setSelection(check);
		includeTestrunItems.setSelection(check);
		showTestDetails.setSelection(check);
		showReportDescription.setSelection(check);
		includeValuationHistory.setSelection(check);

		// depending x checkbox
		showTestMetadata.setEnabled(check);
		includeTestrunItems.setEnabled(check);
	}

	/**
	 * A null settings object leaves the createControl defaults untouched. A key counts only when
	 * settings.get finds it, so a box with no stored value keeps its default check.
	 */
	protected void restoreWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			if (settings.get(SHOW_REPORT_METADATA_ID) != null)
				showReportMetadata.setSelection(settings
						.getBoolean(SHOW_REPORT_METADATA_ID));

			if (settings.get(SHOW_STATISTIC_DATA_ID) != null)
				showStatisticsData.setSelection(settings
						.getBoolean(SHOW_STATISTIC_DATA_ID));

			if (settings.get(SHOW_OVERVIEW_DATA_ID) != null)
				showOverviewData.setSelection(settings
						.getBoolean(SHOW_OVERVIEW_DATA_ID));

			if (settings.get(SHOW_TEST_DETAILS_ID) != null)
				showTestDetails.setSelection(settings
						.getBoolean(SHOW_TEST_DETAILS_ID));

			if (settings.get(SHOW_TEST_METADATA_ID) != null)
				showTestMetadata.setSelection(settings
						.getBoolean(SHOW_TEST_METADATA_ID));

			if (settings.get(INCLUDETESTRUN_ITEMS_ID) != null)
				includeTestrunItems.setSelection(settings
						.getBoolean(INCLUDETESTRUN_ITEMS_ID));

			if (settings.get(SHOW_REPORT_DESCRIPTION_ID) != null)
				showReportDescription.setSelection(settings
						.getBoolean(SHOW_REPORT_DESCRIPTION_ID));

			if (settings.get(INCLUDE_VALUATION_HISTORY) != null)
				includeValuationHistory.setSelection(settings
						.getBoolean(INCLUDE_VALUATION_HISTORY));

			// depending x checkbox
			boolean selection = showTestDetails.getSelection();
			showTestMetadata.setEnabled(selection);
			includeTestrunItems.setEnabled(selection);
		}
	}

	/**
	 * Stores all eight states unconditionally, including those of disabled child boxes; if there
	 * are no dialog settings, nothing is saved.
	 */
	protected void internalSaveWidgetValues() {

		IDialogSettings settings = getDialogSettings();
		if (settings != null) {

			settings.put(SHOW_REPORT_METADATA_ID,
					showReportMetadata.getSelection());
			settings.put(SHOW_STATISTIC_DATA_ID,
					showStatisticsData.getSelection());
			settings.put(SHOW_OVERVIEW_DATA_ID,
					showOverviewData.getSelection());
			settings.put(SHOW_TEST_DETAILS_ID, showTestDetails.getSelection());
			settings.put(SHOW_TEST_METADATA_ID,
					showTestMetadata.getSelection());
			settings.put(INCLUDETESTRUN_ITEMS_ID,
					includeTestrunItems.getSelection());
			settings.put(SHOW_REPORT_DESCRIPTION_ID,
					showReportDescription.getSelection());
			settings.put(INCLUDE_VALUATION_HISTORY,
					includeValuationHistory.getSelection());
		}
	}

	/**
	 * Reads the live checkbox states, so it must be called while the page's widgets still exist. A
	 * disabled child box that is checked is still passed on as true. Show Test Details maps to
	 * setShowTestResultData and Include Testrun Items to setShowTestRunItem.
	 */
	public ReportConfig getReportConfig(){

		reportConfig = new ReportConfig();

		reportConfig.setShowReportMetadata(showReportMetadata.getSelection());
		reportConfig.setShowReportStatistics(showStatisticsData.getSelection());
		reportConfig.setShowReportOverview(showOverviewData.getSelection());
		reportConfig.setShowTestResultData(showTestDetails.getSelection());
		reportConfig.setShowTestMetadata(showTestMetadata.getSelection());
		reportConfig.setShowTestRunItem(includeTestrunItems.getSelection());
		reportConfig.setShowReportDescription(showReportDescription.getSelection());
		reportConfig.setIncludeValuationHistory(includeValuationHistory.getSelection());

		return reportConfig;
	}


}
