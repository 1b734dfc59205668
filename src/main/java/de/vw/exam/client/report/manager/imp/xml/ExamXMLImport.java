/*
 * Imports one report XML file into the project's database. The public importReport(mon) parses the
 * file, sizes the progress monitor from the number of test cases, and then calls the private
 * importReport. That method writes the report, a root group, the report logfile and the
 * attachments, then walks the groups recursively down to tests, subtests, measure data and
 * measurements, mostly in separate short sessions. Logfiles, attachments and measurement files are
 * compressed with CompressData into a temp file, stored as blobs, and the temp file is deleted
 * afterwards. Failures in single parts are logged and collected in exceptions so the import goes
 * on, and the report valuation is computed last.
 */
package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.util.DataModelFactory;
import de.vw.exam.client.report.manager.api.IReportManagerGlobalKeys;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.reportfile.control.EXAMMeasureFileParser;
import de.vw.exam.client.report.reportfile.control.EXAMReportFileParser;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasureDataType;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasurementType;
import de.vw.exam.client.report.reportfile.model.reportfile.AttachmentType;
import de.vw.exam.client.report.reportfile.model.reportfile.ExamResultDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.GrpType;
import de.vw.exam.client.report.reportfile.model.reportfile.MeasureDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.MeasurementType;
import de.vw.exam.client.report.reportfile.model.reportfile.MetaDataCategory;
import de.vw.exam.client.report.reportfile.model.reportfile.SubTestType;
import de.vw.exam.client.report.reportfile.model.reportfile.TeachDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.TestCaseType;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.util.CompressData;
import de.vw.exam.client.utilities.util.util.ZipTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.hibernate.CallbackException;
import org.hibernate.lob.BlobImpl;

/**
 * Import der Daten (Reports) aus dem XML-File in die Datenbank.
 */
public class ExamXMLImport extends AbstractXMLImport {

	/**
	 * Set in importReport(mon) and never null afterwards, because a NullProgressMonitor replaces a
	 * null argument; importTest reports one unit per test.
	 */
	private IProgressMonitor monitor;

	/**
	 * Used as a set of logfile paths already assigned to a test in the current import (values are
	 * empty). It is recreated by each private importReport call, so index suffixes restart at 1.
	 */
	private Map<String, String> logfileMap;

	/**
	 * Created in importReport(mon). All private methods log through it, so they only work when
	 * reached through that entry point.
	 */
	private Logger logger;
	/**
	 * List of missing logfiles directly relative to the path location. This list is used to summarize the 
	 * missing logfiles into one log message instead of logging every missing file individually.
	 */
	private List<String> missingLogfiles = new ArrayList<String>();

	
	public ExamXMLImport(Project project, String reportFile){
		super(project, reportFile);
	}
	
	/**
	 * Returns null when project is null, when the parser yields no result data, or when any
	 * Throwable other than CallbackException occurs. In that last case the error is logged and
	 * added to exceptions. CallbackException is rethrown so the caller sees the failed import.
	 * monitor.done() runs on every path.
	 */
	@Override
	public Report importReport(IProgressMonitor mon){
		
		if (project != null) {
			
			monitor = mon;
			if (monitor == null) {
				monitor = new NullProgressMonitor();
			}
			
			logger = Log.logger(this);
			
			try {
				
				//Reportfile parsen.
				EXAMReportFileParser reportFileParser = new EXAMReportFileParser();
				reportFileParser.parseReportFile(EFS.getStore(reportFile.toURI()));
	
				// A parse without result data ends here with null and records nothing in
				// exceptions.
				if (reportFileParser.getResultData() == null) {
					return null;
				}
				
		
				//Anhand der Anzahl der Testfaelle im Reportfile Progressbar initialisieren.
				int totalWork = 0;
				// Example: group A holds 2 tests and a subgroup with 3 tests, and group B holds 1
				// test, giving totalWork 6. This matches the six worked(1) calls made in
				// importTest.
				for (GrpType grp: reportFileParser.getResultData().getResultData().getGrp()) {
					totalWork += getTestCount(grp);
				}
				monitor.beginTask("Importing Report:", totalWork); //$NON-NLS-1$
				monitor.subTask(reportFile.getName()); 
				
				
				//XML-Objekte durchlaufen und in Datenbank schreiben.
				Report rval = importReport(reportFileParser.getResultData());
				
				// Runs after the whole tree is imported, so all missing logfile names end up in
				// one warning.
				logMissingLogfiles();
				
				return rval;
	
			} catch (CallbackException e) {
				/*
				 * Make sure this exception doesn't get swallowed and indicate the failure of the import.
				 */
				throw e;
				
			} catch (Throwable e) {
				// Runtime exceptions and errors also end here and are not rethrown. Callers detect
				// them through the null return and getExceptions.
				logger.error("Error importing Report '" + reportFile.getPath() + "'.", e); //$NON-NLS-1$ //$NON-NLS-2$
				exceptions.add(e);
				
			} finally {
				monitor.done();
			}
		}
		
		return null;
	}

	/**
	 * Prints a summary of the logfiles that are missing but were referenced in the report.xml.
	 */
	private void logMissingLogfiles() {
		// Example: missing names a.html and b.html produce "...have been skipped: a.html, b.html".
		if (!missingLogfiles.isEmpty()) {
			String message = "The following logfile(s) could not been found during import and have been skipped" + ": " + String.join(", ", missingLogfiles);  //$NON-NLS-1$//$NON-NLS-2$
			logger.warn(message); 			
		}
	}
	
	/**
	 * Synchronized so that concurrent calls on one instance don't interleave the shared fields
	 * report, logfileMap and serialize. The first session saves and commits the report and root
	 * group, then holds the logfile and attachment transactions. Only after it closes do measures,
	 * measurements, groups and teach data run in their own sessions.
	 */
	private synchronized Report importReport(ExamResultDataType reportXML) {
		logfileMap = new HashMap<String, String>();
		Grp rootGroup = new Grp();

		DbSession session = project.getDbConnection().createSession();
		// With auto-close off, the session survives each commit. This lets it run the report,
		// logfile and attachment transactions in turn until the finally block closes it.
		session.setAutoCloseAtCommit(false);
		try {
			//reportbasisdaten importieren
			session.beginTransaction();
			// The name comes from the file name minus its last four characters, so "Run42.xml"
			// becomes "Run42"; this relies on a four-character extension such as ".xml".
			this.report = new Report();
			
			// Der Werte im name-Tag der Report.xml wird nicht uebernommen, stattdessen der Name des Report-Files.
			String reportName = reportFile.getName();
			// Datei-Ending wird nicht mehr benoetigt.
			reportName = reportName.substring(0, reportName.length() -  4);
			this.report.setName(reportName); 
			this.report.setProject(project);

			session.save(this.report);

			XMLReportImporter imp = new XMLReportImporter();
			imp.fillReport(report, reportXML, session);

			/*
			 * Importmechanismus legt unterhalb des Reports eine Gruppe an.
			 * Diese als Root-Gruppe vorhalten und in die Datenbank schreiben.
			 */
			rootGroup.setReport(this.report);
			rootGroup.setName("root"); //$NON-NLS-1$
			// Read after fillReport, so the root group carries whatever time fillReport set on the
			// report.
			rootGroup.setTime(this.report.getTime());

			session.save(rootGroup);
			// Committing here makes the report and root group persistent before the child group
			// sessions reference them as report and parent.
			session.commitTransaction();
			
			
			// If logs.zip lies next to the report file, it is unpacked into a temp directory and
			// logs are read from there; otherwise they are read from the report directory itself.
			// importLogfile makes the same choice.
			File zip = new File(path.toOSString() + File.separator + "logs.zip"); //$NON-NLS-1$
			String logpath = null;
			if( zip.exists() ) {
				logpath = FileTools.createSystemTempEntry(IReportManagerGlobalKeys.TEMP_DIR_NAME).getAbsolutePath();
				ZipTools.unzip(zip.getAbsolutePath(), logpath);
			} else {
				logpath = path.toString();
			}
			
			// The trailing separator lets file names be appended directly, as in logpath +
			// "index.html".
			logpath += File.separator;
			
			//logfile importieren.
			FileInputStream fileInput = null;
			File zipFile = null;
			// The report logfile is index.html. An IOException while compressing or reading it is
			// logged and collected, and the import continues without a report logfile.
			try {
				/*
				 * Logfile fuer Datenbank komprimieren. TempVerzeichnis der Eclipse-RCP-Runtime verwenden.
				 */
				CompressData.doCompressFile(logpath + "index.html", Activator.getTempPath() + "pRunner.gz"); //$NON-NLS-1$ //$NON-NLS-2$
				// Fixed temp name inside the runtime temp path; the finally block deletes it
				// whether or not storing succeeded.
				zipFile = new File(Activator.getTempPath() + "pRunner.gz"); //$NON-NLS-1$
				
				//Logfile-Datei an Report haengen und in Datenbank schreiben.
				fileInput = new FileInputStream(zipFile);
				session.beginTransaction();
				// The blob length is the compressed file size cast to int. The stream is closed
				// only in the finally block, after the commit.
				report.setLogfile(new BlobImpl(fileInput, (int)zipFile.length()));
				session.commitTransaction();

			} catch (IOException e) {
				logger.error("Error saving logfile to database", e); //$NON-NLS-1$
				exceptions.add(e);
	
			} finally {
				if (fileInput != null) {
					try {
						fileInput.close();
					} catch (IOException e) {
						logger.error("Error closing logfile", e); //$NON-NLS-1$
						exceptions.add(e);
					}
				}
				
				if( zipFile != null ) {
					zipFile.delete();
				}
			}

			//Attachment importieren
			importReportAttachments(reportXML, session);
			
		} finally {
			// Closes the session shared by the report, root group, logfile and attachments; every
			// later step opens its own session.
			session.close();
		}

		//Report-Measuredata (=Messdaten) importieren
		for (MeasureDataType measure: reportXML.getMeasures()) {
			importMeasureData(measure, report);
		}

		//Report-Measurement(=Messungen) importieren
		for (MeasurementType measure: reportXML.getMeasurements()) {
			importMeasurement(measure, report);
		}
		
		//Gruppen und TestCasen auslesen und ins DataModel importieren.
		for (GrpType g: reportXML.getResultData().getGrp()) {
			// Every top-level XML group becomes a child of rootGroup; serialize keeps counting
			// across all of them.
			importGroup(g, rootGroup);
		}

		//TeachData-Probleme übernehmen.
		if (reportXML.getTeachData() != null) {
			importTeachData(reportXML.getTeachData());
		}
		
		/*
		 * Nun da alle Test-/Subtestauswertungen importiert wurden,
		 * kann die Gesamtauswertung berechnet werden.
		 */
		updateReportValuation();

		return report;
	}
	
	/**
	 * Opens a new session and reloads the report, because the import session is already closed. It
	 * must run after all groups and tests exist, since both valuations are calculated from them.
	 * If the commit is not reached, the finally block rolls the transaction back.
	 */
	private void updateReportValuation() {
		final DbSession session = project.getDbConnection().createSession();
		try {
			session.beginTransaction();
			final Report repo = report.reload(session);
			
			//current Valuation
			final ValuationEnum reportValuation = ReportHome.calculateReportValuation(repo);
			repo.setValuation(reportValuation);

			//initial Valuation
			final ValuationEnum reportInitialValuation = ReportHome.calculateReportInitialValuation(repo);
			repo.setInitialValuation(reportInitialValuation);

			session.commitTransaction();

		} finally {
			if (session.isInsideTransaction()) {
				session.rollbackTransaction();
			}
		}
	}

	/**
	 * Attachments zu Report.
	 */
	private void importReportAttachments(ExamResultDataType reportXML, DbSession session) {
		// Report attachments reuse the caller's session, which is still open at this point.
		for (AttachmentType attachment: reportXML.getAttachments()) {
			importAttachment(report, session, attachment);
		}
	}

	/**
	 * Saves one group in its own session, then recurses into its children in document order.
	 * Numbering is depth-first pre-order: group G gets serialize 0, its test T1 gets 1, its
	 * subgroup S gets 2, and S's test gets 3.
	 */
	private void importGroup(GrpType grp, Grp parent) {
		//Neues Entity in DB anlegen.
		final Grp grpDB = new Grp();

		DbSession session = parent.getDbConnection().createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			
			//Entity behandeln.
			grpDB.setDescription(grp.getDescription());
			grpDB.setExecutionTime(grp.getExecutionTime());
			grpDB.setName(grp.getName());
			// A missing start time throws here, and the exception reaches the catch in
			// importReport(mon), which aborts the rest of the import.
			grpDB.setTime(grp.getStarttime().toGregorianCalendar().getTime());
			grpDB.setValuation(ValuationEnum.valueOfIgnoreCase(grp.getValuation()));
			ValuationEnum initValuation;
			// When the XML gives no initial valuation, the current valuation is used for both.
			if (grp.getInitialValuation() != null) {
				initValuation = ValuationEnum.valueOfIgnoreCase(grp.getInitialValuation()); 
			} else {
				initValuation = ValuationEnum.valueOfIgnoreCase(grp.getValuation()); 
			}
			grpDB.setInitialValuation(initValuation);
			grpDB.setParent(parent);
			grpDB.setReport(report);
			// Post-increment: this group takes the current value and the next group or test takes
			// the following one.
			grpDB.setSerialize(serialize++);
			grpDB.setState(grp.getState());
			
			session.save(grpDB);
			// Committed before the recursion, so child groups and tests can reference grpDB as
			// their parent.
			session.commitTransaction();
			
		} finally {
			session.close();
		}

		//Testcases und Groups auslesen und ins DataModel importieren.
		for(Object grTe : grp.getGrpOrTestCaseOrTestCaseStub()){
			if(grTe instanceof GrpType){
				GrpType group = (GrpType)grTe;
				importGroup(group, grpDB);
			}
			if(grTe instanceof TestCaseType){
				TestCaseType test = (TestCaseType)grTe;
				importTest(test, grpDB);
			}
		}
	}

	/**
	 * Creates the test through DataModelFactory by its type, saves it, lets fillTest fill it and
	 * return a map from XML subtest id to Subtest, and commits. After that come the logfile, the
	 * test and subtest attachments, the measure data and the measurements. Progress advances once
	 * per test, after the session is closed.
	 */
	private void importTest(TestCaseType test, Grp parent) {
		DbSession session = parent.getDbConnection().createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();

			//TestCase importieren
			final Test testDB = DataModelFactory.createTest(test.getType());
			testDB.setSerialize(serialize++);
			testDB.setGrp(parent);
		
			session.save(testDB);
		
			XMLTestImporter imp = new XMLTestImporter();
			Map<String, Subtest> id2SubtestMap = imp.fillTest(testDB, test, session);
			session.commitTransaction();

			importLogfile(testDB, test, session);

			//Attachments importieren.
			importTestAttachments(test, testDB, session);
			
			for (SubTestType subTestType : test.getSubtests()) {
				// Each XML subtest is matched by its id to the entity that fillTest created for
				// it.
				final Subtest subTest = id2SubtestMap.get(subTestType.getId());
				importSubTestAttachments(subTestType, subTest, session);
			}
			
			//MeasureData (=Messwerte) importieren
			for (MeasureDataType measure: test.getMeasures()) {
				// The measure data and measurement helpers open their own sessions from testDB's
				// connection.
				importMeasureData(measure, testDB);
			}

			//Measurement (=Messungen) importieren
			for (MeasurementType measure: test.getMeasurements()) {
				importMeasurement(measure, testDB);
			}
			
		} finally {
			session.close();
		}
		
		monitor.worked(1); //Progress
	}

	/**
	 * Looks for the test's logfile in a "log" subfolder of the temp directory (when logs.zip
	 * exists) or of the report directory. It relies on the private importReport having already
	 * unpacked logs.zip.
	 */
	private void importLogfile(Test testDB, TestCaseType testXml, DbSession session) {
		File zip = new File(path.toOSString() + File.separator + "logs.zip"); //$NON-NLS-1$
		String logpath = null;
		if( zip.exists() ) {
			logpath = FileTools.getSystemTempEntry(IReportManagerGlobalKeys.TEMP_DIR_NAME).getAbsolutePath();
		} else {
			logpath = path.toString();
		}
		
		logpath += File.separator + "log" + File.separator; //$NON-NLS-1$

		Calendar cal = testXml.getStarttime().toGregorianCalendar();
		// Produces "__" + date + "__" + time + "_", so the pattern becomes test name + that stamp
		// + index + ".html".
		SimpleDateFormat dateFormat = new SimpleDateFormat("__yyyy'-'MM'-'dd'__'HH'-'mm'-'ss_"); //$NON-NLS-1$
		// Formats in the time zone of the XML start time rather than the JVM default, so the file
		// name matches the recorded local time.
		dateFormat.setTimeZone(cal.getTimeZone());
		// %d stays in the pattern and is filled with the index by String.format below.
		String pathPattern = logpath + testDB.getName() + dateFormat.format(cal.getTime()) + "%d.html"; //$NON-NLS-1$
		String logfile;
		
		//logfile importieren.
		FileInputStream fileInput = null;
		File zipFile = null;
		try {
			/*
			 * Auswahl der passenden Logfile-Datei und Hinzufuegen
			 * an das Testcase-Entity. Hinweis: Gruppe hat keine Logs!
			 */
			int index = 1;
			logfile = String.format(pathPattern, index);
	
			// Skips indexes already claimed in this import. Example: two tests "Check" starting in
			// the same second get _1 and _2.
			while (logfileMap.containsKey(logfile)) {
				index++;
				logfile = String.format(pathPattern, index);
			}
			
			File logfileFile = new File(logfile);
			if (logfileFile.exists()) {
				// Only a file that exists is claimed. If _1 is missing, the next test with the
				// same name and second tries _1 again.
				logfileMap.put(logfile, ""); //$NON-NLS-1$
				/*
				 * Logfile fuer Datenbank komprimieren. TempVerzeichnis der Eclipse-RCP-Runtime verwenden.
				 */
				CompressData.doCompressFile(logfile, Activator.getTempPath() + ZIP_TEMP_FILE);
				
				zipFile = new File(Activator.getTempPath() + ZIP_TEMP_FILE);
				
				//Logfile-Datei an Testcase haengen und in Datenbank schreiben.
				fileInput = new FileInputStream(zipFile);
				session.beginTransaction();
				testDB.setLogfile(new BlobImpl(fileInput, (int)zipFile.length()));
				session.commitTransaction();
				
			} else {
				// Only the bare file name is kept, for the summary in logMissingLogfiles.
				missingLogfiles.add(logfileFile.getName());
			}
			
		} catch (IOException e) {
			// The test keeps no logfile; the error is logged and collected and the import
			// continues.
			logger.error("Error saving logfile for TestCase " + testDB.getName() + " to database", e); //$NON-NLS-1$ //$NON-NLS-2$
			exceptions.add(e);

		} finally {
			if (fileInput != null) {
				try {
					fileInput.close();
				} catch (IOException e) {
					logger.error("Error closing logfile", e); //$NON-NLS-1$
				}
			}

			if (zipFile != null) {
				zipFile.delete();
			}
		}
	}

	private void importTestAttachments(TestCaseType test, Test testDB, DbSession session) {
		for (AttachmentType attachment: test.getAttachments()) {
			importAttachment(testDB, session, attachment);
		}
	}

	private void importSubTestAttachments(SubTestType subtest, Subtest subTestDB, DbSession session) {
		// A subtest without an attachments element has nothing to import.
		if (subtest.getAttachments() == null) {
			return;
		}
		for (AttachmentType attachment: subtest.getAttachments().getAttachment()) {
			importAttachment(subTestDB, session, attachment);
		}
	}

	/**
	 * @param entity Eine Entitaet, je nachdem ob es ein Attachment zu einem Report, TestCase oder Subtest ist.
	 */
	private void importAttachment(ReportModelEntity entity, DbSession session, AttachmentType attachment) {
		FileInputStream fileInput = null;
		File zipFile = null;

		// Exactly one owner link is set, chosen by the entity's runtime type. The attachment is
		// saved only if its file is found, as checked below.
		session.beginTransaction();

		final Attachment attachmentDB = new Attachment();
		attachmentDB.setDescription(attachment.getDescription());
		attachmentDB.setName(attachment.getName());
		attachmentDB.setUuid(attachment.getUuid());

		if (entity instanceof Subtest) {
			attachmentDB.setSubtest((Subtest) entity);
			
		} else if (entity instanceof Test) {
			attachmentDB.setTest((Test) entity);
			
		} else if (entity instanceof Report) {
			attachmentDB.setReport((Report) entity);
		}

		// The attachment name is resolved relative to the report directory.
		File attachmentFile = new File(path.toString()
				+ File.separator + attachment.getName());
		
		// The directory check rejects names such as "../x" that normalize to a location outside
		// the report directory.
		if (isInsideReportDir(attachmentFile) && attachmentFile.exists()) {
			session.save(attachmentDB);

			try {
				CompressData.doCompressFile(attachmentFile.getPath(), Activator.getTempPath() + ZIP_TEMP_FILE);

				zipFile = new File(Activator.getTempPath() + ZIP_TEMP_FILE);
				fileInput = new FileInputStream(zipFile);
				attachmentDB.setAttachData(new BlobImpl(fileInput, (int)zipFile.length()));
				session.commitTransaction();

			} catch (IOException e) {
				logger.error("Error saving attachment data to the database", e); //$NON-NLS-1$
				exceptions.add(e);
				
			} finally {
				if (fileInput != null) {
					try {
						fileInput.close();
					} catch (IOException e) {
						final String msg = "Unable to close the attachment stream to the database"; //$NON-NLS-1$
						logger.error(msg, e);
						exceptions.add(e);
					}
				}
				
				if (zipFile != null) {
					zipFile.delete();
				}
			}
		}
	}

	/**
	 * Any Throwable, including a file outside the report directory, is logged and collected
	 * instead of reaching the caller. The parser is a shared instance and getMeasureData returns
	 * its last parse, so the parse and the read must stay next to each other. Empty measure data
	 * writes nothing.
	 */
	private void importMeasureData(MeasureDataType measuredata, ReportModelEntity parent) {
		DbSession session = ((IEntity)parent).getDbConnection().createSession();
		try {
			String filename = path.toString() + File.separator + measuredata.getFilename();
			if (!isInsideReportDir(new File(filename))) {
				throw new IOException("Measure file is not located in the report directory: " + measuredata.getFilename()); //$NON-NLS-1$
			}
			EXAMMeasureFileParser.getInstance().parseMeasureFile(EFS.getStore(new File(filename).toURI()));
			ExamMeasureDataType measuredataXML = EXAMMeasureFileParser.getInstance().getMeasureData();

			if (measuredataXML != null && measuredataXML.getMeasureData().size() > 0) {
				session.beginTransaction();
				
				//Measured-Daten in den Parent-Knoten hinzufuegen und in Datenbank schreiben.
				XMLMeasureDataImporter imp = new XMLMeasureDataImporter();
				imp.createMeasuredata(measuredataXML, parent, session);
				session.commitTransaction();
			}
			
		} catch (Throwable e) {
			String msg = "Can't import measurefile: "; //$NON-NLS-1$
			logger.error(msg + measuredata.getFilename(), e);
			exceptions.add(e);

		} finally {
			session.close();
		}
	}

	/**
	 * Saves the measurement and its metadata in one transaction. The measurement file is then
	 * attached as a blob in a separate transaction. Any Throwable is logged and collected.
	 */
	private void importMeasurement(MeasurementType measurementXML, ReportModelEntity parent) {
		DbSession session = ((IEntity)parent).getDbConnection().createSession();
		session.setAutoCloseAtCommit(false);
		
		try {
			String filename = path.toString() + File.separator + measurementXML.getFilename();
			if (!isInsideReportDir(new File(filename))) {
				throw new IOException("Measure file is not located in the report directory: " + measurementXML.getFilename()); //$NON-NLS-1$
			}
			EXAMMeasureFileParser.getInstance().parseMeasureFile(EFS.getStore(new File(filename).toURI()));

			ExamMeasurementType examMeasurementXML = EXAMMeasureFileParser.getInstance().readMeasurement(EFS.getStore(new File(filename).toURI()));

			if (examMeasurementXML != null) {
				session.beginTransaction();
				
				//Measurement anlegen.
				final XMLMeasureDataImporter imp = new XMLMeasureDataImporter();
				final Measurement measurementDB = imp.createMeasurement(examMeasurementXML, parent, session);

				//Metadata (kommt aus dem Reportfile)
				addMetadata(measurementXML, measurementDB, session);

				session.commitTransaction();
				
				//Messdaten-Datei in eigener Transaktion an das Measurement haengen.
				loadMeasurementData(examMeasurementXML.getFilename(), measurementDB);
			}
			
		} catch (Throwable e) {
			String msg = "Can't import measurefile: "; //$NON-NLS-1$
			logger.error(msg + measurementXML.getFilename(), e);
			exceptions.add(e);
			
		} finally {
			session.close();
		}
	}

	/**
	 * Files that are missing or outside the report directory are skipped without a log entry.
	 * IOExceptions are logged and collected.
	 */
	private void loadMeasurementData(String filename, Measurement measureDB) {
		final File measurementFile = new File(path.toString() + File.separator + filename);
		File zipFile = null;
		InputStream fileInput = null;

		if (isInsideReportDir(measurementFile) && measurementFile.exists()) {
			try {
				CompressData.doCompressFile(measurementFile.getPath(), Activator.getTempPath() + ZIP_TEMP_FILE);

				zipFile = new File(Activator.getTempPath() + ZIP_TEMP_FILE);
				fileInput = new FileInputStream(zipFile);
				
				// The transaction runs on the entity's own session.
				final DbSession session = measureDB.getDbSession();
				session.beginTransaction();
				measureDB.setData(new BlobImpl(fileInput, (int)zipFile.length()));
				session.commitTransaction();
				
			} catch (IOException e) {
				logger.error("Error importing measurement file to the database", e); //$NON-NLS-1$
				exceptions.add(e);
				
			} finally {
				if (fileInput != null) {
					try {
						fileInput.close();
					} catch (IOException e) {
						final String msg = "Unable to close the measurement stream to the database"; //$NON-NLS-1$
						logger.error(msg, e);
						exceptions.add(e);
					}
				}
				
				if (zipFile != null) {
					zipFile.delete();
				}
			}
		}
	}

	/**
	 * Compares normalized absolute paths. With path /data/rep, the file /data/rep/../other/a
	 * normalizes to /data/other/a and is rejected, while /data/rep/sub/a is accepted.
	 * Path.startsWith compares whole name elements, so /data/report2 is not inside /data/rep. A
	 * path the platform cannot parse counts as outside.
	 */
	private boolean isInsideReportDir(File file) {
		try {
			Path base = Paths.get(path.toOSString()).toAbsolutePath().normalize();
			return file.toPath().toAbsolutePath().normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Creates one Metadata per category and saves it before createMetaDataCategory fills in the
	 * entries. It runs inside the caller's open transaction.
	 */
	private static void addMetadata(MeasurementType measurementXML, Measurement measurementDB, DbSession session) {
		final XMLMetadataImporter imp = new XMLMetadataImporter();
		
		for (MetaDataCategory category: measurementXML.getMetadata()) {
			final Metadata metadataDB = new Metadata();
			metadataDB.setCategory(category.getCategory());
			metadataDB.setExport(category.isExport());
			metadataDB.setMeasurement(measurementDB);

			session.save(metadataDB);
			imp.createMetaDataCategory(category, metadataDB, session);
		}
	}

	/**
	 * Passes the report directory as a java.nio Path. Errors that the teach data importer returns
	 * are appended to exceptions, and an IOException is logged and collected.
	 */
	private void importTeachData(TeachDataType teachdata) {
		Path p = Paths.get(path.toFile().toURI());
		XMLTeachdataImporter imp = new XMLTeachdataImporter(
				project.getDbConnection(), report, p);
		try {
			Collection<Throwable> t = imp.importTeachData(teachdata.getFilename());
			exceptions.addAll(t);
			
		} catch (IOException e) {
			logger.error("Error importing teach data", e); //$NON-NLS-1$
			exceptions.add(e);
		}
	}

	/**
	 * Counts TestCaseType children recursively, the same rule importGroup uses to call importTest,
	 * so totalWork equals the number of worked(1) calls.
	 */
	private int getTestCount(GrpType grp) {
		int count = 0;
		for(Object child : grp.getGrpOrTestCaseOrTestCaseStub()){
			if(child instanceof TestCaseType){
				count ++;
			}
			if(child instanceof GrpType){
				count += getTestCount((GrpType)child);
			}
		}
		return count;
	}

}
