/*
 * Copies the top-level fields of a parsed result XML into an existing Report and saves its child
 * rows in the given session: model messages, statistic items and the metadata category tree.
 * Top-level categories are linked directly to the report and then handed to XMLMetadataImporter,
 * which stores their nested categories and items.
 */
package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.reportfile.model.reportfile.ExamResultDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.MetaDataCategory;
import de.vw.exam.client.report.reportfile.model.reportfile.ModelMessageType;
import de.vw.exam.client.report.reportfile.model.reportfile.StatisticDataItemType;
import de.vw.exam.client.utilities.hibernate.ISession;

public class XMLReportImporter {

    public void fillReport(Report report, ExamResultDataType reportXML,
            ISession session) {

        report.setUuid(reportXML.getUuid());
        report.setUuidSourceVersion(reportXML.getUuidSourceVersion());
        report.setVersion(reportXML.getVersion());
        report.setTime(reportXML.getStarttime().toGregorianCalendar()
                .getTime());
        // Imported reports always start unprotected and not running, whatever the XML contains.
        report.setProtected(Boolean.FALSE);
        report.setIsRunning(Boolean.FALSE);
        report.setDescription(reportXML.getDescription());
        report.setIsCollection(reportXML.isIsCollection());
        report.setTestsuite(reportXML.getTestsuite());
        report.setState(reportXML.getState());

        // The message container is optional; when it is absent, no messages are stored.
        if (reportXML.getModelMessages() != null) {
            for (ModelMessageType message : reportXML.getModelMessages()
                    .getModelmessage()) {
                Modelmessage messageDB = new Modelmessage();
                messageDB.setDescription(message.getDescription());
                messageDB.setName(message.getName());
                messageDB.setTime(message.getTimestamp()
                        .toGregorianCalendar().getTime());
                // The valuation text is matched to the enum without regard to case.
                messageDB.setValuation(ValuationEnum.valueOfIgnoreCase(message
                        .getValuation()));
                messageDB.setReport(report);
                session.save(messageDB);
            }
        }

        // Statistic items get serialize indices 0, 1, 2 and so on, in XML order.
        int index = 0;
        for (StatisticDataItemType item : reportXML.getStatisticData()) {
            Statisticdataitem itemDB = new Statisticdataitem();
            itemDB.setLabel(item.getLabel());
            itemDB.setValue(item.getValue());
            itemDB.setReport(report);
            itemDB.setSerialize(index++);
            session.save(itemDB);

        }

        // Only top-level categories are linked to the report; deeper categories are linked through
        // their parent Metadata instead.
        XMLMetadataImporter imp = new XMLMetadataImporter();
        for (MetaDataCategory category : reportXML.getMetaData()) {
            Metadata metadataDB = new Metadata();
            metadataDB.setCategory(category.getCategory());
            metadataDB.setExport(category.isExport());
            metadataDB.setReport(report);
            session.save(metadataDB);
            imp.createMetaDataCategory(category, metadataDB, session);
        }

    }

}
