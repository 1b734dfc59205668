package de.vw.exam.client.report.manager.export.project;

/**
 * Immutable flags from the wizard page. In calculateWork each true flag adds work: preferences add
 * two units, the other flags one each.
 */
public class ExportReportProjectOptions {

	private final boolean savePreferences;

	private final boolean saveDialogSettings;

	private final boolean saveReportViews;

	public ExportReportProjectOptions(final boolean savePreferences, final boolean saveDialogSettings,
			final boolean saveReportViews) {
		super();
		this.savePreferences = savePreferences;
		this.saveDialogSettings = saveDialogSettings;
		this.saveReportViews = saveReportViews;
	}

	/**
	 * Whether to save preferences to the export.
	 */
	public boolean isSavePreferences() {
		return this.savePreferences;
	}

	/**
	 * Whether to save dialog settings to the export.
	 */
	public boolean isSaveDialogSettings() {
		return this.saveDialogSettings;
	}

	/**
	 * Whether to save report project views to the export.
	 */
	public boolean isSaveReportViews() {
		return this.saveReportViews;
	}

}
