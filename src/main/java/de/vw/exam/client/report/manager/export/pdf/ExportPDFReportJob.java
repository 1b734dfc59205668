package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.api.export.pdf.IReportDesignFile;
import de.vw.exam.client.report.manager.api.export.pdf.PDFExport;
import de.vw.exam.client.report.manager.api.export.pdf.ReportConfig;
import de.vw.exam.client.report.manager.api.export.pdf.ReportDataProvider;
import de.vw.exam.client.report.manager.api.export.pdf.ReportEngineException;
import de.vw.exam.client.report.manager.api.export.pdf.SVGImageProvider;
import de.vw.exam.client.report.manager.filter.ReportExplorerFilter;
import de.vw.exam.client.report.manager.filter.view.ReportView;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * Job for performing the export of {@link Report}s to PDF
 *
 */
public class ExportPDFReportJob extends Job {

	/**
	 * The report elements to report.
	 */
	private List<Report> reports = null;

	/**
	 * Destination directory for the export files
	 */
	private final Path path;

	/**
	 * File describing the Report Design
	 */
	private IReportDesignFile designFile;

	/**
	 * Implementor of an overwrite callback that is notified, if a file already
	 * exists upon export.
	 */
	private final IOverwriteQuery overwriteCallback;

	/**
	 * Configuration for the report
	 */
	private ReportConfig reportConfig;

	/**
	 * State, if user should be asked for overwriting after an export file
	 * already exists.
	 */
	private static final int OVERWRITE_NOT_SET = 0;

	/**
	 * State, if existing export files should not be overwritten.
	 */
	private static final int OVERWRITE_NONE = 1;

	/**
	 * State, if existing export files should be overwritten without asking
	 * the user.
	 */
	private static final int OVERWRITE_ALL = 2;

	/**
	 * The state of the flag whether files are to be overwritten if they exist
	 */
	private int overwriteState = OVERWRITE_NOT_SET;

	/**
	 * Flag >true<, if images should be generated from the vector graphic
	 * diagram (SVG) and included into the report as image.
	 */
	private boolean generateImagesState = true;

	/**
	 * Filter that are added to PDF report
	 * 
	 * @see ReportExplorerFilter
	 */
	private final List<ReportExplorerFilter> filterList = new ArrayList<ReportExplorerFilter>();

	/**
	 * ReportView for PDF Export
	 * 
	 * @see ReportView
	 */
	private ReportView reportView = null;

	/**
	 * Constructor
	 * 
	 * @param list
	 *            List of reports to export
	 * @param destinationPath
	 *            Directory to store the target files
	 * @param designFile
	 *            File describing format of generated report
	 * @param overwriteImplementor
	 *            Class implementing overwrite callback interface. Callback is
	 *            called when file already exists and a query concerning
	 *            overwriting has to be done
	 * @param reportConfig
	 *            Configuration for the report
	 * 
	 */
	public ExportPDFReportJob(List<Report> list, String destinationPath,
			IReportDesignFile designFile, IOverwriteQuery overwriteImplementor,
			ReportConfig reportConfig) {
		super("Export Reports to PDF."); //$NON-NLS-1$
		this.reports = list;
		this.path = new Path(destinationPath);
		this.overwriteCallback = overwriteImplementor;
		this.designFile = designFile;
		this.reportConfig = reportConfig;
		// set ProgressMonitor icon
		setProperty(IProgressConstants.ICON_PROPERTY, Activator.getDefault()
				.getImageDescriptor("icons/etool16/exportpdf_wiz.gif")); //$NON-NLS-1$
	}

	/**
	 * Exports each report to its own file in the destination directory, using one tick of the
	 * outer monitor per report. A null report list returns OK at once; an empty list does no work
	 * and also returns OK.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		if (this.reports == null) {
			return Status.OK_STATUS;
		}
		SubMonitor progress;
		try {
			progress = SubMonitor.convert(monitor);
			// For example, three reports give three ticks. Each tick is split into 10 units below:
			// 8 for data collection and 2 once the PDF is written.
			progress.beginTask("Exporting reports", this.reports.size());

			IStatus error = null;
			for (Report reportElement : this.reports) {
				SubMonitor subMonitor = progress.newChild(1,
						SubMonitor.SUPPRESS_NONE);
				subMonitor.beginTask(reportElement.getName(), 10);

				// Names are only sanitized, not made unique, so two reports with the same name
				// target the same file. The second one then goes through the overwrite query,
				// because the first already created the file.
				String filename = FileTools.replaceWindowsReservedChars(reportElement.getName());
				filename += ".pdf"; //$NON-NLS-1$
				IPath targetPath = this.path.append(filename);
				String outputPath = targetPath.toOSString();

				error = createTargetFile(subMonitor, outputPath);
				// OK_STATUS skips this report's file; any other status ends the whole job with it,
				// so the remaining reports are not exported.
				if (error == Status.OK_STATUS) {
					continue;
				} else if (error != null) {
					return error;
				}

				exportPDF(reportElement, subMonitor, outputPath);
				subMonitor.worked(2);
				// Cancellation is checked only after a report is finished, so a running export
				// completes before the loop stops.
				if (subMonitor.isCanceled()) {
					break;
				}
			}

		} catch (Throwable t) {
			// the direct cause is skipped, deeper causes are searched for an IOException
			Throwable iogException = t.getCause();
			// Both branches return CANCEL_STATUS; they differ only in which throwable is logged.
			while (iogException != null) {
				iogException = iogException.getCause();
				if (iogException instanceof IOException) {
					Log.logger(this)
							.error("Error exporting Report", iogException); //$NON-NLS-1$
					return Status.CANCEL_STATUS;
				}
			}
			Log.logger(this).error("Error exporting Report", t); //$NON-NLS-1$
			return Status.CANCEL_STATUS;
		} finally {
			// This runs on every exit path, including the early return of a status from
			// createTargetFile and the error returns.
			monitor.done();
		}

		return Status.OK_STATUS;
	}

	/**
	 * Exports the PDF
	 * 
	 * @param reportElement
	 *            {@link Report} to convert to PDF
	 * @param progressMonitor
	 *            Progress Monitor for user interaction of report generation
	 * @param targetFilePath
	 *            Path to target file
	 * @throws ReportEngineException
	 *             Generated error while converting report to PDF
	 */
	private void exportPDF(final Report reportElement,
			SubMonitor progressMonitor, final String targetFilePath)
			throws ReportEngineException {

		// Filters chosen in the wizard are added inverted via getReverse(), and the view, if one
		// is set, is added after them.
		ReportDataProvider dataProvider = new ReportDataProvider(reportElement,
				new SVGImageProvider(), this.reportConfig);

		// 8 of this report's 10 units go to data collection. Labels are suppressed so the report
		// name set above stays visible.
		dataProvider.setProgressMonitor(progressMonitor.newChild(8,
				SubMonitor.SUPPRESS_ALL_LABELS));
		for (ReportExplorerFilter reportExplorerFilter : this.filterList) {
			dataProvider.addFilter(reportExplorerFilter.getReverse());
		}

		if (this.reportView != null) {
			dataProvider.addFilter(this.reportView);
		}

		PDFExport export = new PDFExport(dataProvider, targetFilePath,
				this.designFile);
		export.run(this.generateImagesState);
	}

	/**
	 * Creates the target file. Asks for overwriting depending on
	 * {@link #overwriteState}
	 * 
	 * @param progressMonitor
	 *            Progress Monitor for user interaction of report generation
	 * @param targetFilePath
	 *            Path to target file
	 * 
	 * @return OK_STATUS to skip this report, another status to end the export with, or null to
	 *         export it
	 * @throws IOException
	 *             Exception occurred while creating file
	 */
	private IStatus createTargetFile(SubMonitor progressMonitor,
			final String targetFilePath) throws IOException {
		/* If file exists, ask to overwrite depending on overwrite state */
		File targetFile = new File(targetFilePath);
		if (targetFile.exists()) {
			// A read-only file is reported in a dialog (in the UI thread) and its 10 units are
			// marked done; the OK_STATUS returned then skips this report.
			if (!targetFile.canWrite()) {
				PlatformUI.getWorkbench().getDisplay().syncExec(() -> ErrorDialog
						.openError(
								RCPTools.getActiveShell(),
								"Error exporting PDF", "Cannot overwrite file: " + targetFile.getAbsolutePath(), //$NON-NLS-1$ //$NON-NLS-2$
								new Status(
										IStatus.ERROR,
										"de.vw.exam.client.report.manager", 0, "Cannot overwrite file: " + targetFile.getAbsolutePath(), null))); //$NON-NLS-1$ //$NON-NLS-2$
				progressMonitor.worked(10);
				return Status.OK_STATUS;
			}
			/* don't overwrite */
			if (this.overwriteState == OVERWRITE_NONE) {
				return Status.OK_STATUS;
			} else if (this.overwriteState != OVERWRITE_ALL) {
				// The user is asked only while no blanket answer has been given. ALL and NOALL are
				// kept in overwriteState for the rest of this job.
				String r = this.overwriteCallback.queryOverwrite(targetFilePath);
				/* don't overwrite ***/
				if (r.equals("NOALL")) { //$NON-NLS-1$
					progressMonitor.worked(10);
					this.overwriteState = OVERWRITE_NONE;
					return Status.OK_STATUS;
				} else if (r.equals("NO")) { //$NON-NLS-1$
					progressMonitor.worked(10);
					return Status.OK_STATUS;
				} else if (r.equals("CANCEL")) { //$NON-NLS-1$
					// CANCEL leaves this report's 10 units unworked and ends the job.
					return Status.CANCEL_STATUS;
				} else if (r.equals("ALL")) { //$NON-NLS-1$
					this.overwriteState = OVERWRITE_ALL;
				}
			}
		} else {
			// A new file is created empty before the export runs, so any later report with the
			// same file name sees it as existing.
			targetFile.createNewFile();
		}
		// Reached for a new file, under OVERWRITE_ALL, or for any answer other than the four
		// handled above; in those cases the file is overwritten.
		return null;
	}

	/**
	 * Sets option if existing file should be overwritten without user
	 * interaction
	 * 
	 * @param value
	 *            Set true, if existing file should be overwritten without user
	 *            interaction
	 */
	public void setOverwriteFiles(boolean value) {
		// Passing false resets the state to NOT_SET rather than NONE, so the user is asked for
		// each existing file.
		if (value) {
			this.overwriteState = OVERWRITE_ALL;
		} else {
			this.overwriteState = OVERWRITE_NOT_SET;
		}
	}

	/**
	 * Sets generation of images from Vector Graphics
	 * 
	 * @param value
	 *            Set true, if images should be generated from Vector Graphics
	 */
	public void setGenerateImages(boolean value) {
		this.generateImagesState = value;
	}

	/**
	 * Adds filter to PDF report
	 * 
	 * @param filter
	 *            Filter to add
	 * @see ReportExplorerFilter
	 */
	public void addFilter(ReportExplorerFilter filter) {
		this.filterList.add(filter);
	}

	/**
	 * Set report view for PDF report
	 * 
	 * @param reportView
	 *            Report View to add
	 * @see ReportView
	 */
	public void setReportView(ReportView reportView) {
		this.reportView = reportView;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#belongsTo(java.lang.Object)
	 */
	public boolean belongsTo(Object family) {
		// This matches the family string "ExportPDFReportJob", so these jobs are found or joined
		// by that name rather than by their class.
		return ExportPDFReportJob.class.getSimpleName().equals(family);
	}

}
