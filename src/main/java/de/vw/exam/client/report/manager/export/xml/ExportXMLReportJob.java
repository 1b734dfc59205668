/*
 * Exports report and project entities from the database into a folder tree on disk, as XML files
 * plus extracted attachment and measurement files, inside an Eclipse background job. run first
 * reloads every entry in one session to size the progress bar, then calls prepareExport for each
 * entry. prepareExport creates one folder per entity, asking the user on the UI thread how to
 * handle existing folders. Reports go on to exportReport, while projects recurse through
 * prepareProjectExport back into prepareExport. The file-writing helpers all write into
 * targetFile, which prepareExport sets, so it must run before them; each helper opens its own
 * DbSession and reloads its entity into it.
 */
package de.vw.exam.client.report.manager.export.xml;

import de.vw.exam.client.common.core.links.DatabaseNotConnectedException;
import de.vw.exam.client.common.core.links.InvalidLinkTargetException;
import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Teachdata;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.reportfile.control.EXAMMeasureFileParser;
import de.vw.exam.client.report.reportfile.control.EXAMReportFileParser;
import de.vw.exam.client.report.reportfile.control.TeachDataFileParser;
import de.vw.exam.client.report.reportfile.model.ExamResultDataTypeEx;
import de.vw.exam.client.report.reportfile.model.GrpTypeEx;
import de.vw.exam.client.report.reportfile.model.TestCaseTypeEx;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasureDataType;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasurementType;
import de.vw.exam.client.report.reportfile.model.reportfile.AttachmentType;
import de.vw.exam.client.report.reportfile.model.reportfile.ExamResultDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.GrpType;
import de.vw.exam.client.report.reportfile.model.reportfile.MeasureDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.MeasurementType;
import de.vw.exam.client.report.reportfile.model.reportfile.ResultType;
import de.vw.exam.client.report.reportfile.model.reportfile.SubTestType;
import de.vw.exam.client.report.reportfile.model.reportfile.TeachDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.TestCaseType;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.CompressData;
import de.vw.exam.client.utilities.util.util.ZipTools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * The include flags and overwrite mode are read during run, so the setters take effect only when
 * called before the job runs.
 */
public class ExportXMLReportJob extends Job {

	private List<ReportModelEntity> reports = null;
	private final Path destinationPath;
	/**
	 * Folder currently being written to. Nested project exports replace it, so after a child
	 * export it points at the last nested folder, not the parent.
	 */
	private File targetFile;
	/**
	 * When true, existing report folders are replaced without showing the duplicate dialog.
	 */
	private boolean overwriteAll;
	/**
	 * Once the dialog returns true here, it is not shown again and the stored answer is reused for
	 * every later conflict in this job.
	 */
	protected boolean rememberDecision = false;
	/**
	 * Compared against "SKIP", "RENAME" and "OVERWRITE"; written by the dialog runnable on the UI
	 * thread.
	 */
	protected String overwriteAnswer;
	/**
	 * The value 1 is treated as abort by prepareExport.
	 */
	protected int dialogStatus;
	private final EXAMMeasureFileParser measureFileParser;
	private final EXAMReportFileParser reportFileParser;
	private IProgressMonitor monitor;
	private boolean includeTeachData = false;
	private boolean includeAttachments = true;
	private boolean includeAttachmentsFromSourceReports = false;
	/**
	 * Rename counter for the current entity; getFilename reads it so the report XML carries the
	 * same suffix as its folder, and prepareExport resets it after the report is exported.
	 */
	private int suffix = 0;
	private boolean addSuffix = false;
	/**
	 * Set when an existing path is not a report folder, so the path is reused without mkdir; reset
	 * after each entity.
	 */
	private boolean ignore = false;

	/**
	 * The parsers are created once and reused for every measure and report file the job writes.
	 */
	public ExportXMLReportJob(List<ReportModelEntity> reports, String destPath) {
		super("Export Reports to XML.");
		this.reports = reports;
		this.destinationPath = new Path(destPath);
		this.measureFileParser = new EXAMMeasureFileParser();
		this.reportFileParser = new EXAMReportFileParser();
		this.setProperty(IProgressConstants.ICON_PROPERTY, Activator.getDefault().getImageDescriptor("icons/etool16/exportxml_wiz.gif"));
	}

	/**
	 * Example of the work total: one report with 3 groups plus one project whose two reports have
	 * 2 and 4 groups gives 2 entries + 3 + 6 = 11 units.
	 */
	@Override
	protected IStatus run(final IProgressMonitor progressMonitor) {

		// A null or empty list ends at once without starting the monitor or opening a session.
		if (this.reports == null || this.reports.isEmpty())
			return Status.OK_STATUS;
		this.monitor = progressMonitor;
		int totalWork = 0;

		// The first entry's connection supplies the session used to reload every entry, which is
		// why the empty case is handled above.
		DbSession session = this.reports.get(0).getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		try {
			ReportModelEntity report;
			totalWork = this.reports.size();
			session.beginTransaction();
			for (ReportModelEntity reportModelEntity : this.reports) {
				//reload the entity to make sure this relates to the session
				report = reportModelEntity.reload(session);

				if (report instanceof Report) {
					totalWork += ((Report) report).getGrps().size();
				} else if (report instanceof Project) {
					totalWork += getReportProjectSize((Project) report);
				}
			}
			session.commitTransaction();
			progressMonitor.beginTask("Exporting", totalWork);
			// Export uses the original entities; each helper reloads them into its own session.
			for (ReportModelEntity modelEntity : this.reports) {

				//delegate the preparation of the xml export
				IStatus status = prepareExport(modelEntity, this.destinationPath.toString());
				// prepareExport returns the CANCEL_STATUS constant itself, so equals matches it;
				// the remaining entries are then not exported.
				if (status.equals(Status.CANCEL_STATUS)) {
					Log.logger(this).warn("XML Export of Reports was cancelled by user. ");
					return status;
				}
			}
		} catch (Throwable e) {
			return new Status(IStatus.ERROR, this.getName(), "Error exporting Report.", e);
		} finally {
			progressMonitor.done();
			session.close();
		}
		return Status.OK_STATUS;
	}

	public void setOverwriteFiles(boolean value) {
		this.overwriteAll = value;
	}

	/**
	 * Recursively sums the group counts of all reports in the project and its descendant projects;
	 * a project with neither reports nor children yields 0.
	 */
	private int getReportProjectSize(Project project) {
		int size = 0;
		for (Report rep : project.getReports()) {
			size += rep.getGrps().size();
		}
		for (Project rep : project.getChildren()) {
			size += getReportProjectSize(rep);
		}
		return size;
	}

	/**
	 * Gets a {@link ReportModelEntity} and export this into a xml file.
	 * This method is recursive for projects which might include other projects.
	 * 
	 * @param reportModelEntity the source report model entity
	 * @param parentPath the directory where the <code>reportModelEntity</code> should
	 * be exported to
	 * @return <code>Status.CANCEL_STATUS</code> if the export was cancelled, otherwise <code>Status.OK_STATUS</code>
	 */
	private IStatus prepareExport(ReportModelEntity reportModelEntity, String parentPath) {
		String name;
		String newPath;

		if (reportModelEntity instanceof Project) {
			name = ((Project) reportModelEntity).getName();
		} else {
			name = ((Report) reportModelEntity).getName();
		}
		//replace characters that are reserved in Windows file names
		name = FileTools.replaceWindowsReservedChars(name);
		// targetFile is shared state that the file-writing helpers read, so it must point at this
		// entity's folder before any export below.
		this.monitor.subTask(name);
		Path parPath = new Path(parentPath);
		IPath fullPath = parPath.append(name);
		String properPathString = fullPath.toOSString();
		this.targetFile = new File(properPathString);
		newPath = properPathString;

		// Each pass either returns, renames to a free path, deletes an old report folder, or
		// breaks for a non-report folder, so once the path no longer exists the loop ends.
		while (this.targetFile.exists()) {
			if (!this.overwriteAll) {
				// syncExec blocks the job thread until the dialog closes, so the fields written in
				// the runnable are set before they are read below.
				if (!this.rememberDecision) {
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							DuplicateFilesDialog duplicateDialog = new DuplicateFilesDialog(RCPTools.getActiveShell(),
								properPathString);
							dialogStatus = duplicateDialog.open();
							overwriteAnswer = duplicateDialog.getDecision();
							rememberDecision = duplicateDialog.isRememberDecision();
						}
					});
				}

				/* After waiting for the decision we process the following cases:
				 * 
				 * - Abort: will stop the process and return Status.CANCEL_STATUS
				 * - Skip: will ignore this project
				 * - Rename: will add a suffix to the file path in order to prevent data loss
				 */

				if (this.dialogStatus == 1) {
					this.monitor.worked(1);
					return Status.CANCEL_STATUS;
				} else if (this.overwriteAnswer.equals("SKIP")) {
					this.monitor.worked(1);
					return Status.OK_STATUS;
				} else if (this.overwriteAnswer.equals("RENAME")) {
					while (this.targetFile.exists()) {
						this.suffix++;
						this.addSuffix = true;
						newPath = properPathString + "_" + this.suffix;
						this.targetFile = new File(newPath);
					}
				}
			}
			// With overwriteAll true, the || short-circuits, so overwriteAnswer is never read and
			// may still be null.
			if (this.overwriteAll || this.overwriteAnswer.equals("OVERWRITE")) {
				//In either way we try to remove the target folder (delete its content).
				if (!this.targetFile.canWrite()) {
					final String folderPath = this.targetFile.getAbsolutePath();
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							ErrorDialog.openError(RCPTools.getActiveShell(), "Error exporting XML", "Can't overwrite folder: " + folderPath,
								new Status(IStatus.ERROR, "de.vw.exam.client.report.manager", 0, "Cannot overwrite folder: " + folderPath, null));
						}
					});
					this.monitor.worked(1);
					return Status.OK_STATUS;
				}
			}
			// Only a folder holding an XML file named after itself is deleted; any other existing
			// folder is kept and written into, as is the existing path under OVERWRITE in that
			// case.
			if (this.targetFile.exists()) {
				if (isReportFolder(this.targetFile)) {
					FileTools.deleteDirectory(this.targetFile);
				} else {
					this.ignore = true;
					break;
				}
			}
		}

		if (this.addSuffix) {
			Log.logger(this).warn(
				"Directory '" + name + "' already exists in path '" + parentPath + "'. Directory was renamed to '" + this.targetFile.getName() + "'.");
		}
		// The result of mkdir is not checked; later writes into the folder log their own failures.
		if (!this.ignore) {
			this.targetFile.mkdir();
		}
		this.ignore = false;

		// The report is exported before suffix and addSuffix are reset, because getFilename reads
		// both.
		if (reportModelEntity instanceof Report) {
			exportReport((Report) reportModelEntity);
		}
		this.addSuffix = false;
		this.suffix = 0;
		if (reportModelEntity instanceof Project) {
			// Children go into newPath, which includes any rename suffix chosen above.
			prepareProjectExport((Project) reportModelEntity, newPath);
		}
		this.monitor.worked(1);

		// prepareProjectExport marks the monitor canceled when a nested export is aborted, so this
		// check passes the cancel up to the caller.
		if (this.monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;
	}

	/*
	 * Check whether the given folder contains an xml file named after the folder
	 */
	private static boolean isReportFolder(File file) {
		FileFilter filter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				if (pathname.isFile() && name.endsWith(".xml")) {
					return true;
				}
				return false;
			}
		};
		for (File element : file.listFiles(filter)) {
			if (element.getName().equals(file.getName() + ".xml"))
				return true;
		}
		return false;
	}

	/**
	 * The temp folder name is a random UUID so separate exports do not share working files; it
	 * receives the files that are zipped into logs.zip and is deleted at the end.
	 */
	private void exportReport(Report source) {
		//create the temp folder for the report export
		String uuid = UUID.randomUUID().toString();
		File tempDir = FileTools.getOrCreateSystemTempEntry(uuid);

		ExamResultDataTypeEx reportXML = new ExamResultDataTypeEx();
		DbSession session = source.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		// The session stays open after commit so the collections loaded in the first transaction
		// can still be iterated after it.
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			Report report = source.reload(session);
			XMLReportExporter reportExporter = new XMLReportExporter(tempDir);
			reportXML = reportExporter.createReportStructure(report);
			exportAttachments(report, reportXML);
			// Touching the sizes loads these collections while the transaction is open, before
			// they are iterated after the commit.
			report.getMeasuredatas().size();
			report.getMeasurements().size();
			report.getTeachdata().size();
			session.commitTransaction();
			// Each measure entry is written through its own session by getMeasureData and
			// getMeasurement.
			for (Measuredata measure : report.getMeasuredatas()) {
				reportXML.getMeasures().add(getMeasureData(measure));
			}
			for (Measurement measure : report.getMeasurements()) {
				reportXML.getMeasurements().add(getMeasurement(measure));
			}
			// Teach data is exported only when enabled and present; getTeachData may return null
			// on failure, and that null is stored.
			if (this.includeTeachData) {
				if (report.getTeachData() != null) {
					reportXML.setTeachData(getTeachData(report.getTeachData()));
				}
			}
			session.beginTransaction();
			ResultType result = new ResultType();
			reportXML.setResultData(result);
			//export the children of the root groups, recursively
			for (Grp g : report.getGrps()) {
				if (g.getParent() == null) {
					for (Grp grp : g.getChildren()) {
						result.getGrp().add(getGroup(grp, tempDir));
					}
				}
			}
			this.monitor.worked(1);
			session.commitTransaction();
		} finally {
			session.close();
		}

		//Saving the report file in the corresponding file and path
		File reportFile = new File(getFilename(source));
		// A CoreException from saving is logged and the export goes on; the temp folder is removed
		// in either case.
		try {
			//no stylesheet to save the file with
			this.reportFileParser.saveResultFile(EFS.getStore(reportFile.toURI()), reportXML, "");
			//generate a zip file containing the html index and logs of the report
			String zip = this.targetFile + File.separator + "logs.zip";
			String basepath = tempDir.getAbsolutePath();
			String[] s = { "index.html", "log" };
			ZipTools.zipFiles(zip, basepath, s);
		} catch (CoreException e) {
			Log.logger(this).error("Error saving report file: " + e.getMessage(), e);
		} finally {
			//remove all temporary files as well as folders
			FileTools.deleteDirectory(tempDir);
		}
	}

	/*
	 * Creates the filename of the report. 
	 * 
	 * In addition to that it replaces characters in the given filename 
	 * that are invalid in file names.
	 */
	private String getFilename(Report source) {
		String filename = FileTools.replaceWindowsReservedChars(source.getName());
		String ending = ".xml";
		if (filename.endsWith(ending) && this.addSuffix) {
			String substring = filename.substring(0, filename.length() - ending.length());
			filename = substring + "_" + this.suffix + ending;
		}
		else if (this.addSuffix) {
			filename = filename + "_" + this.suffix + ending;
		}
		else if (!filename.endsWith(ending)) {
			filename = filename + ending;
		}
		String reportPath = this.targetFile + File.separator + filename;
		return reportPath;
	}

	/**
	 * Reports are exported before child projects, all into destPath. The session stays open across
	 * the nested exports so the project's collections stay loadable. On cancel the monitor is
	 * marked and the method returns without committing, while finally still closes the session.
	 */
	private void prepareProjectExport(Project source, String destPath) {
		DbSession session = source.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			Project proj = source.reload(session);
			for (Report report : proj.getReports()) {
				IStatus status = prepareExport(report, destPath);
				if (status.equals(Status.CANCEL_STATUS)) {
					this.monitor.setCanceled(true);
					return;
				}
			}
			for (Project project : proj.getChildren()) {
				IStatus status = prepareExport(project, destPath);
				if (status.equals(Status.CANCEL_STATUS)) {
					this.monitor.setCanceled(true);
					return;
				}
			}
			session.commitTransaction();
		} finally {
			session.close();
		}
	}

	/**
	 * When includeAttachments is false, neither this report's nor its source reports' attachments
	 * are written.
	 */
	private void exportAttachments(Report report, ExamResultDataTypeEx reportXML) {
		if (!this.includeAttachments)
			return;
		for (Attachment a : report.getAttachments()) {
			AttachmentType exportAttachment = exportAttachment(a);
			reportXML.getAttachments().add(exportAttachment);
		}
		// For collection reports, each metadata item labelled "Source Report" holds a link whose
		// target report's attachments are added to this report's XML.
		if (this.includeAttachmentsFromSourceReports && report.isCollection()) {
			for (Metadata metaData : report.getMetadatas()) {
				for (Metadataitem metaDataItem : metaData.getMetadataitems()) {
					if (metaDataItem.getLabel().equals("Source Report")) {
						String link = metaDataItem.getValue();
						try {
							Report sourceReport = (Report) LinkFactory.resolveLink(link);
							if (sourceReport != null) {
								exportReportAttachments(sourceReport, reportXML);
							}
						} catch (InvalidLinkTargetException e) {
							continue;
						} catch (DatabaseNotConnectedException e) {
							continue;
						}
					}
				}
			}
		}
	}

	/**
	 * The source report is reloaded into its own session, and its attachment files go into the
	 * current targetFile alongside the collection's own files.
	 */
	private void exportReportAttachments(Report report, ExamResultDataType xmlReport) {
		DbSession session = report.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		session.beginTransaction();
		try {
			Report rep = report.reload(session);

			for (Attachment a : rep.getAttachments()) {
				AttachmentType exportAttachment = exportAttachment(a);
				xmlReport.getAttachments().add(exportAttachment);
			}
		} finally {
			session.commitTransaction();
		}
	}

	/**
	 * Builds the XML group recursively, keeping the stored child order. Tests and nested groups
	 * are converted, and other child objects are ignored. One work unit is counted per group at
	 * every depth.
	 */
	private GrpType getGroup(Grp grp, File tempDir) {
		GrpTypeEx grpXML = new GrpTypeEx();
		grpXML.setDescription(grp.getDescription());
		grpXML.setExecutionTime(grp.getExecutionTime());
		grpXML.setId(grp.getId().toString());
		grpXML.setName(grp.getName());
		grpXML.setTime(grp.getTime());
		grpXML.setValuation(grp.getValuation().name());
		final ValuationEnum initialValuation = grp.getInitialValuation();
		// A missing initial valuation falls back to the current valuation's name.
		grpXML.setInitialValuation(initialValuation == null ? grp.getValuation().name() : initialValuation.name());
		grpXML.setState(grp.getState());
		for (Object object : grp.getChildrenInOrder()) {
			if (object instanceof Test) {
				grpXML.getGrpOrTestCaseOrTestCaseStub().add(getTest((Test) object, tempDir));
			} else if (object instanceof Grp) {
				grpXML.getGrpOrTestCaseOrTestCaseStub().add(getGroup((Grp) object, tempDir));
			}
		}
		this.monitor.worked(1);
		return grpXML;
	}

	/**
	 * Builds the test's XML in its own session, adds the test's and its subtests' attachments when
	 * enabled, then converts its measure data and measurements.
	 */
	private TestCaseType getTest(Test source, File tempDir) {
		TestCaseTypeEx testXML = new TestCaseTypeEx();
		DbSession session = source.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			Test test = source.reload(session);

			XMLTestExporter testExporter = new XMLTestExporter(tempDir);
			testXML = testExporter.createTestStructure(test);

			//create attachments
			if (this.includeAttachments) {
				for (Attachment a : test.getAttachments()) {
					AttachmentType exportAttachment = exportAttachment(a);
					testXML.getAttachments().add(exportAttachment);
				}
				// Getting subtestType's ids
				Map<String, SubTestType> idToSubtestXML = new HashMap<String, SubTestType>();
				for (SubTestType subTestXML : testXML.getSubtests()) {
					idToSubtestXML.put(subTestXML.getId(), subTestXML);
				}
				for (Subtest subTest : test.getSubtests()) {
					String id = String.valueOf(subTest.getId());
					SubTestType subTestXML = idToSubtestXML.get(id);
					for (Attachment a : subTest.getAttachments()) {
						AttachmentType exportAttachment = exportAttachment(a);
						subTestXML.getAttachments().getAttachment().add(exportAttachment);
					}
				}
			}

			// make sure the measure collections are loaded within the session
			test.getMeasuredatas().size();
			test.getMeasurements().size();
			for (Measuredata measure : test.getMeasuredatas()) {
				testXML.getMeasures().add(getMeasureData(measure));
			}
			for (Measurement measure : test.getMeasurements()) {
				testXML.getMeasurements().add(getMeasurement(measure));
			}
			session.commitTransaction();
		} finally {
			session.close();
		}
		return testXML;
	}

	/**
	 * Writes the decompressed attachment into targetFile under a name unique in that folder, and
	 * the XML name is changed to the name actually written. On any failure the error is logged,
	 * and the entry is still returned with the attachment's original name.
	 */
	private AttachmentType exportAttachment(Attachment attachmentDb) {
		AttachmentType attachmentXML = new AttachmentType();
		attachmentXML.setDescription(attachmentDb.getDescription());
		attachmentXML.setName(attachmentDb.getName());
		attachmentXML.setUuid(attachmentDb.getUuid());

		try {
			String file = FileTools.getUniqueFilename(this.targetFile.getAbsolutePath(), attachmentDb.getName());
			CompressData.doUncompressToFile(attachmentDb.getAttachData().getBinaryStream(),
				this.targetFile.getAbsolutePath() + File.separator + file);
			attachmentXML.setName(file);
		} catch (Exception e) {
			Log.logger(this).error("Can't export the attachment", e);
		}
		return attachmentXML;
	}

	/**
	 * Writes teachData.xml into targetFile and returns an entry pointing to it. On an IO, SQL or
	 * Core exception it logs and returns null, because rval is only set after the file is saved.
	 */
	private TeachDataType getTeachData(Teachdata source) {
		DbSession session = source.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		TeachDataType rval = null;
		try {
			session.beginTransaction();
			Teachdata teachdata = source.reload(session);
			XMLTeachDataExporter teachDataXMLExporter = new XMLTeachDataExporter();

			de.vw.exam.client.report.reportfile.model.teachData.TeachDataType teachdataXML = teachDataXMLExporter.createTeachDataXML(teachdata,
				this.targetFile.getAbsolutePath());

			File teachDataFile = new File(this.targetFile + File.separator + "teachData.xml");
			TeachDataFileParser.getInstance().saveFile(EFS.getStore(teachDataFile.toURI()), teachdataXML);
			rval = new TeachDataType();
			rval.setFilename("teachData.xml");

		} catch (IOException e) {
			Log.logger(this).error("Could not export teach data. " + e.getMessage(), e);
		} catch (SQLException e) {
			Log.logger(this).error("Could not export teach data. " + e.getMessage(), e);
		} catch (CoreException e) {
			Log.logger(this).error("Could not export teach data. " + e.getMessage(), e);
		} finally {
			session.commitTransaction();
		}
		return rval;
	}

	/**
	 * Example: a measure named "Speed" is saved as "Speed.xml", or under another unique name if
	 * that file already exists in targetFile. The filename is set on the XML entry before writing,
	 * so the entry is returned even when the write fails and only logs.
	 */
	private MeasureDataType getMeasureData(Measuredata source) {
		MeasureDataType measureXML = new MeasureDataType();
		DbSession session = source.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			Measuredata measuredata = source.reload(session);
			String fn = measuredata.getName();
			if (!fn.endsWith(".xml")) {
				fn = fn + ".xml";
			}
			fn = FileTools.getUniqueFilename(this.targetFile.getAbsolutePath(), fn);
			measureXML.setFilename(fn);
			try {
				XMLMeasureDataExporter measureExporter = new XMLMeasureDataExporter();
				ExamMeasureDataType measureFileXML = measureExporter.createMeasureDataXML(measuredata);
				File measureFile = new File(this.targetFile + File.separator + measureXML.getFilename());
				try {
					this.measureFileParser.saveMeasureFile(EFS.getStore(measureFile.toURI()), measureFileXML);
				} catch (CoreException e) {
					Log.logger(this).error("Error setting target path for the measure file during export", e);
				}
			} catch (Throwable e) {
				Log.logger(this).error("Can't export measurefile." + measuredata.getName(), e);
			}
			session.commitTransaction();
		} finally {
			session.close();
		}
		return measureXML;
	}

	/**
	 * Writes two files: the decompressed raw data, whose extension comes from the measurement
	 * type's file type, and an XML descriptor named fn that references it. The descriptor name is
	 * chosen before the raw file is written. Failures in either step are logged and the entry is
	 * still returned.
	 */
	private MeasurementType getMeasurement(Measurement source) {
		MeasurementType measureXML = new MeasurementType();
		DbSession session = source.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			Measurement measurement = source.reload(session);
			String fn = measurement.getName();
			if (!fn.endsWith(".xml")) {
				fn = fn + ".xml";
			}
			fn = FileTools.getUniqueFilename(this.targetFile.getAbsolutePath(), fn);
			measureXML.setFilename(fn);
			// Each metadata category of the measurement is copied into the returned entry.
			for (Metadata category : measurement.getMetadatas()) {
				measureXML.getMetadata().add(new XMLMetadataExporter().createMetaDataCategory(category));
			}
			try {
				XMLMeasureDataExporter measureExporter = new XMLMeasureDataExporter();
				ExamMeasurementType measureFileXML = measureExporter.createMeasurementXML(measurement);
				try {
					String file = FileTools.getUniqueFilename(this.targetFile.getAbsolutePath(), measurement.getName() + "."
						+ measurement.getMeasurementType().getFiletype());
					CompressData.doUncompressToFile(measurement.getData().getBinaryStream(),
						this.targetFile.getAbsolutePath() + File.separator + file);
					measureFileXML.setFilename(file);
				} catch (Exception e) {
					Log.logger(this).error("Can't export the measurement file", e);
				}
				File measureFile = new File(this.targetFile.getAbsolutePath() + File.separator + fn);
				try {
					this.measureFileParser.saveMeasurement(measureFileXML, EFS.getStore(measureFile.toURI()));
				} catch (CoreException e) {
					Log.logger(this).error("Error setting target path for the measure file during export", e);
				}
			} catch (Throwable e) {
				Log.logger(this).error("Can't export measurefile." + measurement.getName(), e);
			}
			session.commitTransaction();
		} finally {
			session.close();
		}
		return measureXML;
	}

	public boolean isIncludeTeachData() {
		return this.includeTeachData;
	}

	public void setIncludeTeachData(boolean includeTeachData) {
		this.includeTeachData = includeTeachData;
	}

	/**
	 * When false, attachments of the report, its tests, its subtests and its source reports are
	 * all left out.
	 */
	public void setIncludeAttachments(boolean includeAttachments) {
		this.includeAttachments = includeAttachments;
	}

	/**
	 * Takes effect only when attachments are included and the report is a collection.
	 */
	public void setIncludeAttachmentsFromSourceReports(boolean newIncludeAttachments) {
		this.includeAttachmentsFromSourceReports = newIncludeAttachments;
	}

}
