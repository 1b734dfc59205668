package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.api.export.pdf.IReportDesignFile;
import de.vw.exam.client.report.manager.export.AbstractReportExportWizardPage;
import de.vw.exam.client.report.manager.filter.ReportExplorerFilter;
import de.vw.exam.client.report.manager.filter.view.ReportView;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.util.Iterator;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Wizard page for exporting a PDF
 * 
 *
 */
public class ExportPDFReportWizardPage extends AbstractReportExportWizardPage {

	/**
	 * The key to store overwrite existing files state in the dialog settings
	 */
	private static final String STORE_OVERWRITE_EXISTING_FILES_ID = "ExportPDFReportWizardPage.STORE_OVERWRITE_EXISTING_FILES_ID"; //NON-NLS-1$

	/**
	 * The key to store the selected report template id in the dialog settings
	 */
	private static final String STORE_REPORT_TEMPLATE_ID = "ExportPDFReportWizardPage.STORE_REPORT_TEMPLATE_ID"; //NON-NLS-1$

	/**
	 * The key to store the generate images of vector graphics state in the
	 * dialog settings
	 */
	private static final String STORE_GENERATE_IMAGES_ID = "ExportPDFReportWizardPage.STORE_GENERATE_IMAGES_ID"; //NON-NLS-1$

	/**
	 * The key to store the selected report filter id in the dialog settings
	 */
	private static final String STORE_REPORT_FILTER_ID = "ExportPDFReportWizardPage.STORE_REPORT_FILTER_ID"; //NON-NLS-1$

	/**
	 * The key to store the selected report view in the dialog settings
	 */
	private static final String STORE_REPORT_VIEW_ID = "ExportPDFReportWizardPage.STORE_REPORT_VIEW_ID"; //NON-NLS-1$

	/**
	 * GUI for selecting options and report template for PDF Export
	 */
	protected ExportPDFOptionsGUI pdfOptions;

	/**
	 * Checkbox option for generating measure images
	 */
	protected Button generateMeasureImagesCheckbox;

	/**
	 * Checkbox option for overwriting existing files
	 */
	protected Button overwriteExistingFilesCheckbox;

	/**
	 * Drop-down combo for selecting report template
	 */
	protected Combo reportTemplate;

	/**
	 * Drop-down combo for selecting report filter
	 */
	protected Combo reportFilter;

	/**
	 * Drop-down combo for selecting report view
	 */
	protected Combo reportView;

	@SuppressWarnings("unused")
	protected ExportPDFReportWizardPage(String pageName,
			IStructuredSelection selection) {
		super(pageName, selection);
		setDescription("Export EXAM Reports to a PDF file."); //$NON-NLS-1$
		setTitle("Export PDF Report"); //$NON-NLS-1$
		setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"icons/wizban/exportpdf_wiz.png")); //$NON-NLS-1$
		// Only Report objects from the selection are taken; other selected elements are ignored.
		if (this.selection != null) {
			Iterator<?> iter = selection.toList().iterator();
			Object selectedElement;
			while (iter.hasNext()) {
				selectedElement = iter.next();
				if (selectedElement instanceof Report) {
					this.reports.add((Report) selectedElement);
				}

			}
		}

		setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"icons/wizban/exportpdf_wiz.png")); //$NON-NLS-1$

	}

	/**
	 * Each chosen object is added once. Objects already listed are skipped, and objects that are
	 * not Reports are logged and left out.
	 */
	protected void addResults(Object[] result) {
		for (Object obj : result) {
			if (!this.reports.contains(obj)) {
				try {
					final Report de = (Report) obj;
					this.reports.add(de);
				} catch (ClassCastException ex) {
					Log.logger(this).warn(
									"Can only export Reports. " + ex.getMessage(), ex); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Returns false without saving anything when the destination is invalid. Otherwise it saves
	 * open editors and stores the widget values for the next run.
	 */
	public boolean finish() {

		if (!ensureTargetIsValid(new File(getDestinationValue()))) {
			return false;
		}

		saveAllEditors();
		internalSaveWidgetValues();
		return true;
	}

	public IReportDesignFile getSelectedReportTemplate() {
		// Template combo indexes map one to one onto the template list. determinePageCompletion
		// keeps the index from being -1 once the page is complete.
		return this.pdfOptions.getCurrentTemplateList().get(this.reportTemplate.getSelectionIndex());
	}

	/**
	 * Combo entry 0 is "No Filter", so combo index 2 maps to list element 1. Index 0 would give
	 * -1, which List.get rejects, so callers check for an index greater than 0 first.
	 */
	public ReportExplorerFilter getSelectedReportFilter() {
		/*
		 * (-1) for no selection is no filter, otherwise you have to subtract
		 * the "No Filter" element in combo box
		 */
		return this.pdfOptions.getCurrentFilterList().get(this.reportFilter.getSelectionIndex() - 1);
	}

	/**
	 * The offset is the same as for the filter combo: entry 0 means no view.
	 */
	public ReportView getSelectedReportView() {
		/*
		 * (-1) for no selection is no view, otherwise you have to subtract
		 * the first element without view in combo box
		 */
		return this.pdfOptions.getCurrentViewList().get(this.reportView.getSelectionIndex() - 1);
	}

	protected void restoreWidgetValues() {
		super.restoreWidgetValues();
        IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// A missing key reads as false, so both checkboxes start unchecked on first use.
			this.overwriteExistingFilesCheckbox.setSelection(settings
					.getBoolean(STORE_OVERWRITE_EXISTING_FILES_ID));
			this.generateMeasureImagesCheckbox.setSelection(settings
					.getBoolean(STORE_GENERATE_IMAGES_ID));
			// Combos are restored by their stored text, not by index. A label that is no longer in
			// the combo leaves the current selection unchanged.
			String storedTemplate = settings.get(STORE_REPORT_TEMPLATE_ID);
			if (storedTemplate != null) {
				int index = this.reportTemplate.indexOf(storedTemplate);
				if (index != -1) {
					this.reportTemplate.select(index);
				}
			}
			String storedFilter = settings.get(STORE_REPORT_FILTER_ID);
			if (storedFilter != null) {
				// An empty stored text restores entry 0, the one without filter.
				if (storedFilter.equals("")) {//$NON-NLS-1$
					this.reportFilter.select(0);
				} else {
					int index = this.reportFilter.indexOf(storedFilter);
					if (index != -1) {
						this.reportFilter.select(index);
					}
				}
			}
			String storedView = settings.get(STORE_REPORT_VIEW_ID);
			if (storedView != null) {
				if (storedView.equals("")) {//$NON-NLS-1$
					this.reportView.select(0);
				} else {
					int index = this.reportView.indexOf(storedView);
					if (index != -1) {
						this.reportView.select(index);
					}
				}
			}
		}
	}

	protected void internalSaveWidgetValues() {
		super.internalSaveWidgetValues();
        IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			settings.put(STORE_OVERWRITE_EXISTING_FILES_ID,
					this.overwriteExistingFilesCheckbox.getSelection());
			settings.put(STORE_GENERATE_IMAGES_ID,
					this.generateMeasureImagesCheckbox.getSelection());
			// Text rather than index is stored, to match restoreWidgetValues, which looks entries
			// up by label.
			settings.put(STORE_REPORT_TEMPLATE_ID, this.reportTemplate.getText());
			settings.put(STORE_REPORT_FILTER_ID, this.reportFilter.getText());
			settings.put(STORE_REPORT_VIEW_ID, this.reportView.getText());
		}
	}

	protected void createOptionsGroupButtons(Group optionsGroup) {

		optionsGroup.getFont();

		Composite widgetGroup = new Composite(optionsGroup, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginLeft = -5;
		layout.marginRight = -5;
		widgetGroup.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		widgetGroup.setLayoutData(data);

		pdfOptions = new ExportPDFOptionsGUI(getShell(), Log.logger(this));
		pdfOptions.createOptionsComposite(widgetGroup);

		reportTemplate = pdfOptions.getTemplateCombo();
		reportTemplate.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Completion depends on a selected template, so it is rechecked whenever the
				// template selection changes.
				updatePageCompletion();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				updatePageCompletion();
			}
		});
		
		reportFilter = pdfOptions.getFilterCombo();
		reportView = pdfOptions.getReportViewCombo();
		generateMeasureImagesCheckbox = pdfOptions.getMeasureImagesCheckBox();
		
		// Option to overwrite existing files
		overwriteExistingFilesCheckbox = new Button(optionsGroup, SWT.CHECK
				| SWT.LEFT);
		overwriteExistingFilesCheckbox
				.setText("Overwrite existing files without warning");

	}

	protected boolean determinePageCompletion() {
		boolean complete = super.determinePageCompletion();
		if ( !complete ) {
			return complete;
		}
		
		// This check runs only after the base checks pass, so their error message takes
		// precedence.
		if (this.reportTemplate.getSelectionIndex() == -1) {
			setErrorMessage("Please select a report template for the export."); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	protected String getDialogMessage() {
		return "Select the Reports to export."; //$NON-NLS-1$
	}

	protected String getDialogTitle() {
		return "Select the Reports..."; //$NON-NLS-1$
	}

}
