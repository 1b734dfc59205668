package de.vw.exam.client.report.manager.export.xml;

import de.vw.exam.client.report.datamodel.Teachdata;
import de.vw.exam.client.report.datamodel.Teachdataitem;
import de.vw.exam.client.report.reportfile.model.teachData.FileType;
import de.vw.exam.client.report.reportfile.model.teachData.ObjectFactory;
import de.vw.exam.client.report.reportfile.model.teachData.TeachData;
import de.vw.exam.client.report.reportfile.model.teachData.TeachDataItemType;
import de.vw.exam.client.report.reportfile.model.teachData.TeachDataType;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Help class which exports teach (replay) Data.
 * 
 */
public class XMLTeachDataExporter {

	/**
	 * Create the xml representation of the teach data.
	 * 
	 * @param teachdata
	 *            the teach data
	 * @param filePath
	 *            the path to store
	 * @return the created object
	 * @throws IOException
	 *             on error
	 * @throws SQLException
	 *             on error
	 */
	public TeachDataType createTeachDataXML(final Teachdata teachdata, final String filePath) throws IOException, SQLException {
		final ObjectFactory teachDataFactory = new ObjectFactory();
		TeachDataItemType itemXML;
		final TeachDataType teachdataXML = teachDataFactory.createTeachDataType();

		teachdataXML.setTestsuite(teachdata.getTestsuite());

		for (final Teachdataitem item : teachdata.getItems()) {
			itemXML = teachDataFactory.createTeachDataItemType();
			itemXML.setCallstack(item.getCallstack());
			itemXML.setIdentifier(item.getIdentifier());
			itemXML.setTest(item.getTest());
			teachdataXML.getItems().add(itemXML);

			// is data a stream
			if ((item.getFilename() != null) && !item.getFilename().isEmpty()) {
				String filename = item.getFilename();
				// The name returned here is recorded in the XML, so the reference matches the file
				// actually written.
				filename = FileTools.getUniqueFilename(filePath, filename);

				final FileType data = teachDataFactory.createFileType();
				data.setFilename(filename);
				itemXML.setFile(data);

				// filePath must be an existing directory. A separator is always inserted.
				CompressData.doUncompressToFile(item.getData().getBinaryStream(), filePath + File.separator + filename);
			} else {
				// no, it is a string
				final TeachData data = teachDataFactory.createTeachData();
				// The whole decompressed content is held in memory as one string.
				data.setData(CompressData.doUncompressToString(item.getData().getBinaryStream()));
				itemXML.setData(data);
			}
		}
		return teachdataXML;
	}
}
