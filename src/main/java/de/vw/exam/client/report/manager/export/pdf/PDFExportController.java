/*
 * Exports one report to PDF as a background job. The constructor resolves the design template and
 * turns database settings from the named report project's configuration into a ProjectStub.
 * exportPdf gets or opens a connection for that stub, reloads the report in a new session and
 * schedules the export job with a fixed configuration. The controller listens to that job, and
 * done disposes the connection that exportPdf stored. It therefore relies on exportPdf having set
 * the connection before the job ends.
 */
package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.manager.api.export.pdf.IReportDesignFile;
import de.vw.exam.client.report.manager.api.export.pdf.ReportConfig;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.project.ProjectStub;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.Collections;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.ui.dialogs.IOverwriteQuery;

/**
 * Controller for creating PDF files
 *
 */
public class PDFExportController extends JobChangeAdapter {

	private DbConnection connection;
	private IReportDesignFile designFile;
	private ProjectStub projectStub;

	/**
	 * Specifies desired template file and the report project
	 */
	public PDFExportController(String template, String projectName) {

		ExportPDFReportFileProvider provider = new ExportPDFReportFileProvider(
				Log.logger(this));
		designFile = provider.getDesignFile(template);

		IReportProject reportProject = ProjectHelper
				.getReportProjectNamed(projectName);
		// The report project is converted to a workspace IProject because the configuration helper
		// reads its properties from there.
		IProject targetProject = reportProject.convert();

		String port = ProjectConfigurationHelper
				.readReportPropertyFromConfigurationFile(targetProject,
						"PORT");

		String schema = ProjectConfigurationHelper
				.readReportPropertyFromConfigurationFile(targetProject,
						"SCHEMA");
		String sid = ProjectConfigurationHelper
				.readReportPropertyFromConfigurationFile(targetProject,
						"SERVICE_OR_SID");
		String user = ProjectConfigurationHelper
				.readReportPropertyFromConfigurationFile(targetProject,
						"USER");
		String pwd = ProjectConfigurationHelper
				.readReportPropertyFromConfigurationFile(targetProject,
						"PWD");
		String server = ProjectConfigurationHelper
				.readReportPropertyFromConfigurationFile(targetProject,
						"HOST");
		String dbKind = ProjectConfigurationHelper
				.readReportPropertyFromConfigurationFile(targetProject,
						"DBKIND");

		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException when DBKIND is missing. Either way the constructor fails.
		DbKind type = DbKind.valueOf(dbKind);
		// A missing or empty PORT leaves -1. "1521" becomes 1521, and a non-numeric value throws
		// NumberFormatException.
		int portNumber = -1;

		if (port != null && !port.isEmpty()) {
			portNumber = Integer.parseInt(port);
		}
		projectStub = new ProjectStub(type,
				"de.vw.exam.client.report.datamodel", server, portNumber, sid, schema, user,
				pwd);

	}

	/**
	 * Exports the given report as PDF to the given path
	 */
	public void exportPdf(String path, Report report, boolean measureImages) {

		// An existing connection from DbFactory for this stub is used when one is returned. Only
		// when it is null is a new one created, with schema validation switched on.
		connection = DbFactory.getDbConnection(projectStub);
		if ( connection == null ) {
			Properties props = new Properties();
			props.setProperty("de.vw.exam.client.utilities.hibernate.schema.validation",
					Boolean.TRUE.toString());
			
			try {
				connection = DbFactory.createDbConnection(projectStub, props, null);
			} catch(Exception e) {
				Log.logger(this).error(e.getMessage(), e);
			}
			// If creation threw or returned null, the method returns without scheduling a job, so
			// done never runs for this call.
			if ( connection == null ) {
				return;
			}
		}
		
		// The new session exists only to reload the report, so the job works on an entity attached
		// to this session.
		DbSession session = connection.createSession();

		// Answering "ALL" to every overwrite query, together with setOverwriteFiles(true), means
		// existing PDFs are replaced without a prompt.
		IOverwriteQuery overwriteQuery = new IOverwriteQuery() {
			@Override
			public String queryOverwrite(String pathString) {
				return "ALL";
			}
		};

		ReportConfig config = new ReportConfig();
		// Free text is always left out here, while the valuation history and all report and test
		// sections are switched on.
		config.setIncludeFreeText(false);
		config.setIncludeValuationHistory(true);

		config.setShowReportDescription(true);
		config.setShowReportMetadata(true);
		config.setShowReportOverview(true);
		config.setShowReportStatistics(true);
		config.setShowTestMetadata(true);
		config.setShowTestResultData(true);
		config.setShowTestRunItem(true);

		ExportPDFReportJob job = new ExportPDFReportJob(Collections.singletonList(report.reload(session)), path, designFile,
				overwriteQuery, config);
		job.setPriority(Job.SHORT);
		job.setOverwriteFiles(true);
		// The caller's measureImages flag alone decides whether the job generates images.
		job.setGenerateImages(measureImages);

		/* Register as listener and clean up hibernate session afterwards */
		job.addJobChangeListener(this);

		/* Schedule job. */
		job.schedule();

	}

	/**
	 * Runs when the job completes with any result, so the connection is released after both
	 * success and failure.
	 */
	@Override
	public void done(IJobChangeEvent event) {
		/* Dispose Hibernate Session */
		connection.dispose();
	}
}
