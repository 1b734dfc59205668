package de.vw.exam.client.report.manager.export.xml;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.export.AbstractReportExportWizardPage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;

/**
 * Wizardpage to export Report and Project to an XML file.
 * 
 */
public class ExportXMLReportWizardPage extends AbstractReportExportWizardPage {

	private static final String KEY_OVERWRITE = "ExportXMLReportWizardPage.STORE_OVERWRITE_EXISTING_FILES_ID";

	private static final String KEY_TEACH_DATA = "ExportXMLReportWizardPage.EXPORT_TEACH_DATA";

	private static final String KEY_ATTACH = "ExportXMLReportWizardPage.EXPORT_ATTACHMENTS";

	private static final String KEY_SRC_ATTACH = "ExportXMLReportWizardPage.EXPORT_SOURCE_ATTACHMENTS";

	private Button overwriteExistingFilesCheckbox;

	private Button exportReplayData;

	private Button exportAttachments;

	private Button exportSourceAttachments;

	/**
	 * Constructor.
	 * 
	 * @param pageName
	 *            name of the page
	 * @param selection
	 *            the selection
	 */
	@SuppressWarnings("unchecked")
	protected ExportXMLReportWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection);
		setDescription("Export EXAM Reports and EXAM Report Projects to an XML file.");
		setTitle("Export XML Report");
		setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/exportxml_wiz.png"));

		// Only Reports and Projects are taken from the selection. Other selected objects are
		// dropped without a log entry, unlike in addResults.
		if (this.selection != null) {
			// take over only reports and projects from the selection
			final List selList = selection.toList();
			for (Object element : selList) {
				if ((element instanceof Report) || (element instanceof Project)) {
					reports.add((ReportModelEntity) element);
				}
			}
		}
	}

	/**
	 * Starts the export job for the selected reports and projects.
	 * 
	 * @return true if the export job was started
	 */
	public boolean finish() {

		// If the destination is not valid, returning false keeps the wizard open.
		if (!ensureTargetIsValid(new File(this.getDestinationValue()))) {
			return false;
		}

		// Open editors are saved before the job reads the reports.
		saveAllEditors();

		// The options are stored now, so the next wizard opens with the same choices even if the
		// export later fails.
		internalSaveWidgetValues();

		// All option values are read from the widgets here, on the UI thread. The scheduled job
		// never touches the widgets. The checkboxes must already exist, or this throws.
		final ExportXMLReportJob job = new ExportXMLReportJob(reports, getDestinationValue());
		job.setOverwriteFiles(this.overwriteExistingFilesCheckbox.getSelection());
		job.setIncludeTeachData(this.exportReplayData.getSelection());
		job.setIncludeAttachments(this.exportAttachments.getSelection());
		job.setIncludeAttachmentsFromSourceReports(this.exportSourceAttachments.getSelection());
		// A user job is one the user started, so the Eclipse job framework reports its progress to
		// the user.
		job.setUser(true);

		job.schedule();

		// true only means the job was scheduled and the wizard may close. It says nothing about
		// whether the export succeeded.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected void addResults(final Object[] objects2) {
		for (final Object obj : objects2) {

			// An entity already in the list is skipped, so adding the same report twice keeps one
			// entry.
			if (!this.reports.contains(obj)) {

				if (obj instanceof Report) {
					final Report r = (Report) obj;
					this.reports.add(r);
				}

				else if (obj instanceof Project) {
					final Project r = (Project) obj;
					this.reports.add(r);
				} else {
					Log.logger(this).warn("Can only export Reports and ReportProjects.");
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected void restoreWidgetValues() {
		super.restoreWidgetValues();
		final IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// getBoolean returns false for a missing key, so overwrite and replay data start
			// unchecked on first use.
			boolean b = settings.getBoolean(KEY_OVERWRITE);
			this.overwriteExistingFilesCheckbox.setSelection(b);

			b = settings.getBoolean(KEY_TEACH_DATA);
			this.exportReplayData.setSelection(b);

			// This flag is stored as a string so a missing key can be told apart. Missing means
			// checked, "True" means checked, and any other value means unchecked.
			String export = settings.get(KEY_ATTACH);
			this.exportAttachments.setSelection((export == null) || "True".equals(export));

			export = settings.get(KEY_SRC_ATTACH);
			// A missing key gives unchecked here, which replaces the checked state set when the
			// box was created.
			this.exportSourceAttachments.setSelection("True".equals(export));
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected void internalSaveWidgetValues() {
		super.internalSaveWidgetValues();
		final IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			settings.put(KEY_OVERWRITE, this.overwriteExistingFilesCheckbox.getSelection());
			settings.put(KEY_TEACH_DATA, this.exportReplayData.getSelection());
			// The strings must stay exactly "True" and "False", because restoreWidgetValues
			// compares against "True".
			settings.put(KEY_ATTACH, this.exportAttachments.getSelection() ? "True" : "False");
			settings.put(KEY_SRC_ATTACH, this.exportSourceAttachments.getSelection() ? "True" : "False");
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected void createOptionsGroupButtons(final Group optionsGroup) {
		// Add the export options.
		final Font font = optionsGroup.getFont();

		// Teach data
		createExportTeachData(optionsGroup, font);

		// Attachments
		createExportAttachments(optionsGroup, font);

		// Attachments from source reports
		createExportSourceAttachments(optionsGroup, font);

		// Overwrite existing
		createOverwriteExisting(optionsGroup, font);
	}

	/**
	 * Create the overwrite existing button check box.
	 * 
	 * @param optionsGroup
	 *            the group
	 * @param font
	 *            the font for the new widget
	 */
	protected void createOverwriteExisting(final Group optionsGroup, final Font font) {
		// Overwrite existing button
		this.overwriteExistingFilesCheckbox = new Button(optionsGroup, SWT.CHECK | SWT.LEAD);
		this.overwriteExistingFilesCheckbox.setText("Overwrite existing files without warning");
		this.overwriteExistingFilesCheckbox.setFont(font);
	}

	/**
	 * Create the teach data button check box.
	 * 
	 * @param optionsGroup
	 *            the group
	 * @param font
	 *            the font for the new widget
	 */
	protected void createExportTeachData(final Group optionsGroup, final Font font) {
		// Teach data button
		this.exportReplayData = new Button(optionsGroup, SWT.CHECK | SWT.LEAD);
		this.exportReplayData.setText("Export replay data (if available) with the report");
		this.exportReplayData.setFont(font);
	}

	/**
	 * Create the attachments button check box.
	 * 
	 * @param optionsGroup
	 *            the group
	 * @param font
	 *            the font for the new widget
	 */
	protected void createExportAttachments(final Group optionsGroup, final Font font) {
		// Attachments button
		this.exportAttachments = new Button(optionsGroup, SWT.CHECK | SWT.LEAD);
		this.exportAttachments.setText("Export attachments with the report");
		this.exportAttachments.setFont(font);
		// This is checked by default, but restoreWidgetValues may override it from stored
		// settings.
		this.exportAttachments.setSelection(true);
	}

	/**
	 * Create the source-attachments button check box.
	 * 
	 * @param optionsGroup
	 *            the group
	 * @param font
	 *            the font for the new widget
	 */
	protected void createExportSourceAttachments(final Group optionsGroup, final Font font) {
		// Attachments from source reports button
		this.exportSourceAttachments = new Button(optionsGroup, SWT.CHECK | SWT.LEAD);
		this.exportSourceAttachments.setText("Export attachments of source Reports with the Report (Report Collections only)");
		this.exportSourceAttachments.setFont(font);
		// This is checked by default, but restoreWidgetValues overrides it whenever settings
		// exist.
		this.exportSourceAttachments.setSelection(true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected String getDialogMessage() {
		return "Select the Reports and Projects to export.";
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected String getDialogTitle() {
		return "Select the Reports and Projects...";
	}
}
