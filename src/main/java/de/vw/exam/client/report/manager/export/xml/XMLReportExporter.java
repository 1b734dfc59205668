/*
 * Builds the XML result object for one Report by copying its scalar fields, adding a fixed file
 * type, model messages, statistic items and metadata categories. The metadata is converted by
 * XMLMetadataExporter. As a side effect, when a temp directory was given, the compressed HTML log
 * is unpacked there as index.html and a log folder is created next to it.
 */
package de.vw.exam.client.report.manager.export.xml;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.reportfile.model.ExamResultDataTypeEx;
import de.vw.exam.client.report.reportfile.model.ModelMessageTypeEx;
import de.vw.exam.client.report.reportfile.model.reportfile.FileTypeType;
import de.vw.exam.client.report.reportfile.model.reportfile.ModelMessageType;
import de.vw.exam.client.report.reportfile.model.reportfile.ModelMessagesType;
import de.vw.exam.client.report.reportfile.model.reportfile.StatisticDataItemType;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Export a report in xml format.
 * 
 */
public class XMLReportExporter {

	/**
	 * May be null, which turns off the log file export in exportReportLogfile.
	 */
	private final File tempDir;

	/**
	 * Constructor.
	 * 
	 * @param tempDir
	 *            the temp dir to copy the log file
	 */
	public XMLReportExporter(final File tempDir) {
		super();
		this.tempDir = tempDir;
	}

	/**
	 * Create the report structure.
	 * 
	 * @param report
	 *            the report
	 * @return the created object
	 */
	public ExamResultDataTypeEx createReportStructure(final Report report) {
		final ExamResultDataTypeEx reportXML = new ExamResultDataTypeEx();
		reportXML.setUuid(report.getUuid());
		reportXML.setUuidSourceVersion(report.getUuidSourceVersion());
		reportXML.setVersion(report.getVersion());
		reportXML.setTime(report.getTime());
		reportXML.setDescription(report.getDescription());
		reportXML.setIsCollection(report.getIsCollection());
		reportXML.setState(report.getState());
		// Skipped for both null and empty strings, so an empty test suite leaves the field unset.
		if ((report.getTestsuite() != null) && !report.getTestsuite().isEmpty()) {
			reportXML.setTestsuite(report.getTestsuite());
		}

		final FileTypeType type = new FileTypeType();
		type.setId("examResultDataFile");
		type.setProtected("no");
		// Fixed values written into every exported report regardless of the report's own version.
		type.setVersion("2.0");
		reportXML.setFileType(type);

		// log file
		exportReportLogfile(report);

		// model messages
		reportXML.setModelMessages(createModelMessages(report));

		// statistic data
		for (final Statisticdataitem item : report.getStatisticdataitems()) {
			final StatisticDataItemType itemXML = new StatisticDataItemType();
			itemXML.setLabel(item.getLabel());
			itemXML.setValue(item.getValue());
			reportXML.getStatisticData().add(itemXML);
		}

		// metadata
		final Set<Metadata> metaDatas = report.getMetadatas();
		for (final Metadata cat : metaDatas) {
			// The exporter holds no state, so a fresh instance per category yields the same result
			// as a shared one.
			reportXML.getMetaData().add(new XMLMetadataExporter().createMetaDataCategory(cat));
		}

		return reportXML;
	}

	/**
	 * Export the html log file of the report into the temp dir.
	 * 
	 * @param report
	 *            the report to export
	 */
	protected void exportReportLogfile(final Report report) {
		// Export only if directory is set.
		if (tempDir != null) {

			// Export logfile
			String logfilepath = tempDir.getAbsolutePath();
			// Ensures one separator, e.g. "/tmp/x" becomes "/tmp/x/" and the target
			// "/tmp/x/index.html".
			if (!logfilepath.endsWith(File.separator)) {
				logfilepath += File.separator;
			}
			try {
				CompressData.doUncompressToFile(report.getLogfile().getBinaryStream(), logfilepath + "index.html");
			} catch (final Exception e) {
				// The error is only logged, so the report structure is still built and the log
				// folder still created.
				Log.logger(this).error("Can't export html-logfile. report name: " + report.getName() + ". " + e.getMessage(), e);
			}

			// create log folder
			final File logFolder = new File(logfilepath + "log");
			// The mkdir result is ignored; an already existing folder is left as it is.
			logFolder.mkdir();
		}
	}

	/**
	 * Create the model messages.
	 * 
	 * @param report
	 *            the report
	 * @return the object
	 */
	protected ModelMessagesType createModelMessages(final Report report) {
		final ModelMessagesType modelMessages = new ModelMessagesType();
		ModelMessageTypeEx messageXML;
		// Entries are added to the list obtained from the container; nothing else attaches them.
		final List<ModelMessageType> messages = modelMessages.getModelmessage();
		final Set<Modelmessage> modelMessList = report.getModelmessages();
		for (final Modelmessage message : modelMessList) {
			messageXML = new ModelMessageTypeEx();
			messageXML.setDescription(message.getDescription());
			messageXML.setName(message.getName());
			messageXML.setTime(message.getTime());
			// The valuation is stored by its enum constant name.
			messageXML.setValuation(message.getValuation().name());
			messages.add(messageXML);
		}
		return modelMessages;
	}

}
