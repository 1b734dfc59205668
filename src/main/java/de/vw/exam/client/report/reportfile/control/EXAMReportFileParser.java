/*
 * Maps an examResultData document onto the report model and back, with a read and a write method
 * for each element kind: report, group, test case, subtest, valuation history, metadata,
 * attachments and measures. Reading goes top-down from readReport through the resultData groups,
 * recursing into nested groups and test cases in document order. Each writer mirrors its reader
 * element for element. The only per-instance state is the last read result, set by
 * parseReportFile. Malformed values from the XmlFiles converters arrive as
 * IllegalArgumentException and are wrapped into a CoreException naming the file.
 */
package de.vw.exam.client.report.reportfile.control;

import static de.vw.exam.client.report.reportfile.control.XmlFiles.add;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.attr;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.bool;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.child;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.children;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.integer;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.text;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.time;

import de.vw.exam.client.report.reportfile.model.reportfile.AttachmentType;
import de.vw.exam.client.report.reportfile.model.reportfile.ErrorType;
import de.vw.exam.client.report.reportfile.model.reportfile.ExamResultDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.FileTypeType;
import de.vw.exam.client.report.reportfile.model.reportfile.GrpType;
import de.vw.exam.client.report.reportfile.model.reportfile.MeasureDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.MeasurementType;
import de.vw.exam.client.report.reportfile.model.reportfile.MetaDataCategory;
import de.vw.exam.client.report.reportfile.model.reportfile.MetaDataItemType;
import de.vw.exam.client.report.reportfile.model.reportfile.ModelMessageType;
import de.vw.exam.client.report.reportfile.model.reportfile.ModelMessagesType;
import de.vw.exam.client.report.reportfile.model.reportfile.ResultType;
import de.vw.exam.client.report.reportfile.model.reportfile.StatisticDataItemType;
import de.vw.exam.client.report.reportfile.model.reportfile.StepType;
import de.vw.exam.client.report.reportfile.model.reportfile.SubTestItemType;
import de.vw.exam.client.report.reportfile.model.reportfile.SubTestType;
import de.vw.exam.client.report.reportfile.model.reportfile.TeachDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.TestCaseType;
import de.vw.exam.client.report.reportfile.model.reportfile.TestRunType;
import de.vw.exam.client.report.reportfile.model.reportfile.ValuationHistoryType;

import java.util.List;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

/**
 * Reads and writes EXAM report files. The root element is examResultData; scalar properties are
 * attributes named like the properties, free texts (description, comment, valuationComment,
 * valuationHistory, step descriptions) are child elements, lists are repeated child elements
 * (see src/test/resources/reports/example-report/example-report.xml).
 */
public class EXAMReportFileParser {

    private static final String ROOT = "examResultData";

    /**
     * Null until a read completes, and reset to null again at the start of every later read.
     */
    private ExamResultDataType resultData;

    /**
     * Reads the report file; its content is then available from getResultData(). A failed read
     * leaves getResultData() null.
     *
     * @throws CoreException if the file cannot be read, is no well-formed XML, has another root
     *             element or holds malformed times, numbers or flags
     */
    public void parseReportFile(IFileStore store) throws CoreException {
        // Reset before reading, so a failure cannot leave the previous report visible.
        resultData = null;
        // Reading and the root-name check happen outside the try, so their CoreExceptions reach
        // the caller unwrapped.
        Element root = XmlFiles.root(XmlFiles.read(store), store, ROOT, "report file");
        try {
            // Assigned only once the whole tree is read; readReport builds a new object and throws
            // before returning on any malformed value.
            resultData = readReport(root);
        } catch (IllegalArgumentException e) {
            throw XmlFiles.error("Invalid report file " + store + ": " + e.getMessage(), e);
        }
    }

    /** The content of the last file read, or null if none was read successfully. */
    public ExamResultDataType getResultData() {
        return resultData;
    }

    /**
     * Writes data as a report file, overwriting an existing one.
     *
     * @param stylesheet href of an XSL stylesheet to reference; null or "" for none
     */
    public void saveResultFile(IFileStore store, ExamResultDataType data, String stylesheet) throws CoreException {
        Element root = XmlFiles.newRoot(ROOT);
        writeReport(root, data);
        // The stylesheet argument is handed to XmlFiles.write unchanged.
        XmlFiles.write(store, root, stylesheet);
    }

    /**
     * Reads the root attributes, the optional single children fileType, modelMessages, teachData
     * and resultData (each left null when absent), and the repeated lists, which are filled into
     * the model's own lists.
     */
    private static ExamResultDataType readReport(Element e) {
        ExamResultDataType r = new ExamResultDataType();
        r.setUuid(attr(e, "uuid"));
        r.setUuidSourceVersion(attr(e, "uuidSourceVersion"));
        r.setVersion(attr(e, "version"));
        r.setStarttime(time(attr(e, "starttime")));
        // The bool, time, integer and dbl converters reject malformed text with
        // IllegalArgumentException, which ends in parseReportFile's catch and aborts the whole
        // read.
        r.setIsCollection(bool(attr(e, "isCollection")));
        r.setTestsuite(attr(e, "testsuite"));
        r.setState(attr(e, "state"));
        r.setDescription(text(e, "description"));
        Element c = child(e, "fileType");
        if (c != null) {
            FileTypeType type = new FileTypeType();
            type.setId(attr(c, "id"));
            type.setProtected(attr(c, "protected"));
            type.setVersion(attr(c, "version"));
            r.setFileType(type);
        }
        // The wrapper is kept even when it is empty, so an empty modelMessages element reads back
        // as an empty, non-null container and is written out again.
        c = child(e, "modelMessages");
        if (c != null) {
            ModelMessagesType messages = new ModelMessagesType();
            for (Element m : children(c, "modelmessage")) {
                ModelMessageType message = new ModelMessageType();
                message.setName(attr(m, "name"));
                message.setTimestamp(time(attr(m, "timestamp")));
                message.setValuation(attr(m, "valuation"));
                message.setDescription(text(m, "description"));
                messages.getModelmessage().add(message);
            }
            r.setModelMessages(messages);
        }
        // statisticData items sit directly under the root, without a wrapper element.
        for (Element s : children(e, "statisticData")) {
            StatisticDataItemType item = new StatisticDataItemType();
            item.setLabel(attr(s, "label"));
            item.setValue(attr(s, "value"));
            r.getStatisticData().add(item);
        }
        readMetaData(e, r.getMetaData());
        readAttachments(e, r.getAttachments());
        // measure and measurement elements also sit directly under the root; test cases use the
        // same helper for their own.
        readMeasures(e, r.getMeasures(), r.getMeasurements());
        c = child(e, "teachData");
        if (c != null) {
            TeachDataType teachData = new TeachDataType();
            teachData.setFilename(attr(c, "filename"));
            r.setTeachData(teachData);
        }
        // resultData wraps the top-level groups: when it is absent the ResultType is null, and
        // when it is present but empty the ResultType has no groups.
        c = child(e, "resultData");
        if (c != null) {
            ResultType result = new ResultType();
            for (Element g : children(c, "grp")) {
                result.getGrp().add(readGroup(g));
            }
            r.setResultData(result);
        }
        return r;
    }

    /**
     * Writes in this order: root attributes, fileType, description, modelMessages, statistics,
     * metadata, attachments, measures, teachData, resultData. Null single children are skipped, so
     * a value that was null when read stays absent when written.
     */
    private static void writeReport(Element e, ExamResultDataType r) {
        attr(e, "uuid", r.getUuid());
        attr(e, "uuidSourceVersion", r.getUuidSourceVersion());
        attr(e, "version", r.getVersion());
        attr(e, "starttime", r.getStarttime());
        attr(e, "isCollection", r.isIsCollection());
        attr(e, "testsuite", r.getTestsuite());
        attr(e, "state", r.getState());
        if (r.getFileType() != null) {
            Element c = add(e, "fileType");
            attr(c, "id", r.getFileType().getId());
            attr(c, "protected", r.getFileType().getProtected());
            attr(c, "version", r.getFileType().getVersion());
        }
        text(e, "description", r.getDescription());
        if (r.getModelMessages() != null) {
            Element c = add(e, "modelMessages");
            for (ModelMessageType message : r.getModelMessages().getModelmessage()) {
                Element m = add(c, "modelmessage");
                attr(m, "name", message.getName());
                attr(m, "timestamp", message.getTimestamp());
                attr(m, "valuation", message.getValuation());
                text(m, "description", message.getDescription());
            }
        }
        for (StatisticDataItemType item : r.getStatisticData()) {
            Element s = add(e, "statisticData");
            attr(s, "label", item.getLabel());
            attr(s, "value", item.getValue());
        }
        writeMetaData(e, r.getMetaData());
        writeAttachments(e, r.getAttachments());
        writeMeasures(e, r.getMeasures(), r.getMeasurements());
        if (r.getTeachData() != null) {
            attr(add(e, "teachData"), "filename", r.getTeachData().getFilename());
        }
        if (r.getResultData() != null) {
            Element c = add(e, "resultData");
            for (GrpType grp : r.getResultData().getGrp()) {
                writeGroup(c, grp);
            }
        }
    }

    /**
     * Recursive: a grp holds grp and testCase children at any depth, and each child is read in
     * full before its next sibling.
     */
    private static GrpType readGroup(Element e) {
        GrpType g = new GrpType();
        g.setId(attr(e, "id"));
        g.setName(attr(e, "name"));
        g.setStarttime(time(attr(e, "starttime")));
        g.setExecutionTime(attr(e, "executionTime"));
        g.setValuation(attr(e, "valuation"));
        g.setInitialValuation(attr(e, "initialValuation"));
        g.setState(attr(e, "state"));
        g.setDescription(text(e, "description"));
        // Groups and test cases keep their mixed document order.
        for (Element c : children(e, null)) {
            // Any other child element, such as description, is skipped here; description has
            // already been read above.
            if (c.getTagName().equals("grp")) {
                g.getGrpOrTestCaseOrTestCaseStub().add(readGroup(c));
            } else if (c.getTagName().equals("testCase")) {
                g.getGrpOrTestCaseOrTestCaseStub().add(readTest(c));
            }
        }
        return g;
    }

    /**
     * Writes the mixed list in list order and recurses for nested groups. Entries that are neither
     * GrpType nor TestCaseType produce no element.
     */
    private static void writeGroup(Element parent, GrpType g) {
        Element e = add(parent, "grp");
        attr(e, "id", g.getId());
        attr(e, "name", g.getName());
        attr(e, "starttime", g.getStarttime());
        attr(e, "executionTime", g.getExecutionTime());
        attr(e, "valuation", g.getValuation());
        attr(e, "initialValuation", g.getInitialValuation());
        attr(e, "state", g.getState());
        text(e, "description", g.getDescription());
        for (Object child : g.getGrpOrTestCaseOrTestCaseStub()) {
            if (child instanceof GrpType) {
                writeGroup(e, (GrpType) child);
            } else if (child instanceof TestCaseType) {
                writeTest(e, (TestCaseType) child);
            }
        }
    }

    /**
     * Scalars are attributes, the four free texts are child elements, and everything else is a
     * repeated child list, except for testRun, which is a single optional wrapper.
     */
    private static TestCaseType readTest(Element e) {
        TestCaseType t = new TestCaseType();
        t.setId(attr(e, "id"));
        t.setName(attr(e, "name"));
        t.setType(attr(e, "type"));
        t.setTestCaseId(attr(e, "testCaseId"));
        t.setStarttime(time(attr(e, "starttime")));
        t.setExecutionTime(attr(e, "executionTime"));
        t.setValuation(attr(e, "valuation"));
        t.setInitialValuation(attr(e, "initialValuation"));
        t.setState(attr(e, "state"));
        t.setDescription(text(e, "description"));
        t.setComment(text(e, "comment"));
        t.setValuationComment(text(e, "valuationComment"));
        // The valuation history appears in two forms: this single free text, and the
        // valuationHistoryItem list read just below. Both are kept.
        t.setValuationHistory(text(e, "valuationHistory"));
        readMetaData(e, t.getMetaData());
        readHistory(e, t.getValuationHistoryItems());
        for (Element s : children(e, "subTest")) {
            t.getSubtests().add(readSubtest(s));
        }
        for (Element x : children(e, "error")) {
            ErrorType error = new ErrorType();
            error.setName(attr(x, "name"));
            error.setTimestamp(time(attr(x, "timestamp")));
            error.setDescription(text(x, "description"));
            t.getErrors().add(error);
        }
        readAttachments(e, t.getAttachments());
        readMeasures(e, t.getMeasures(), t.getMeasurements());
        // testRun is optional: when it is absent it stays null, and when it is present without
        // steps the run is empty.
        Element run = child(e, "testRun");
        if (run != null) {
            TestRunType testRun = new TestRunType();
            for (Element s : children(run, "step")) {
                StepType step = new StepType();
                step.setSequenceName(attr(s, "sequenceName"));
                step.setParameterSetName(attr(s, "parameterSetName"));
                // callStack goes through integer(), so a non-numeric value makes the whole report
                // read fail.
                step.setCallStack(integer(attr(s, "callStack")));
                step.setSequenceDescription(text(s, "sequenceDescription"));
                step.setParameterSetDescription(text(s, "parameterSetDescription"));
                testRun.getStep().add(step);
            }
            t.setTestRun(testRun);
        }
        return t;
    }

    /**
     * Element order mirrors readTest: attributes first, then free texts, metadata, history items,
     * subtests, errors, attachments, measures and the optional testRun.
     */
    private static void writeTest(Element parent, TestCaseType t) {
        Element e = add(parent, "testCase");
        attr(e, "id", t.getId());
        attr(e, "name", t.getName());
        attr(e, "type", t.getType());
        attr(e, "testCaseId", t.getTestCaseId());
        attr(e, "starttime", t.getStarttime());
        attr(e, "executionTime", t.getExecutionTime());
        attr(e, "valuation", t.getValuation());
        attr(e, "initialValuation", t.getInitialValuation());
        attr(e, "state", t.getState());
        text(e, "description", t.getDescription());
        text(e, "comment", t.getComment());
        text(e, "valuationComment", t.getValuationComment());
        text(e, "valuationHistory", t.getValuationHistory());
        writeMetaData(e, t.getMetaData());
        writeHistory(e, t.getValuationHistoryItems());
        for (SubTestType subtest : t.getSubtests()) {
            writeSubtest(e, subtest);
        }
        for (ErrorType error : t.getErrors()) {
            Element x = add(e, "error");
            attr(x, "name", error.getName());
            attr(x, "timestamp", error.getTimestamp());
            text(x, "description", error.getDescription());
        }
        writeAttachments(e, t.getAttachments());
        writeMeasures(e, t.getMeasures(), t.getMeasurements());
        if (t.getTestRun() != null) {
            Element run = add(e, "testRun");
            for (StepType step : t.getTestRun().getStep()) {
                Element s = add(run, "step");
                attr(s, "sequenceName", step.getSequenceName());
                attr(s, "parameterSetName", step.getParameterSetName());
                attr(s, "callStack", step.getCallStack());
                text(s, "sequenceDescription", step.getSequenceDescription());
                text(s, "parameterSetDescription", step.getParameterSetDescription());
            }
        }
    }

    /**
     * Unlike test cases, a subtest wraps its attachment elements in an attachments element.
     * Without that wrapper the Attachments holder stays null, and with an empty wrapper it holds
     * an empty list.
     */
    private static SubTestType readSubtest(Element e) {
        SubTestType s = new SubTestType();
        s.setId(attr(e, "id"));
        s.setName(attr(e, "name"));
        s.setType(attr(e, "type"));
        s.setState(attr(e, "state"));
        s.setTimestamp(time(attr(e, "timestamp")));
        s.setSubTestValuation(attr(e, "subTestValuation"));
        s.setSubTestInitialValuation(attr(e, "subTestInitialValuation"));
        for (Element i : children(e, "subTestItem")) {
            SubTestItemType item = new SubTestItemType();
            item.setLabel(attr(i, "label"));
            item.setValue(attr(i, "value"));
            s.getSubTestItem().add(item);
        }
        readHistory(e, s.getValuationHistoryItems());
        Element a = child(e, "attachments");
        if (a != null) {
            s.setAttachments(new SubTestType.Attachments());
            readAttachments(a, s.getAttachments().getAttachment());
        }
        return s;
    }

    private static void writeSubtest(Element parent, SubTestType s) {
        Element e = add(parent, "subTest");
        attr(e, "id", s.getId());
        attr(e, "name", s.getName());
        attr(e, "type", s.getType());
        attr(e, "state", s.getState());
        attr(e, "timestamp", s.getTimestamp());
        attr(e, "subTestValuation", s.getSubTestValuation());
        attr(e, "subTestInitialValuation", s.getSubTestInitialValuation());
        for (SubTestItemType item : s.getSubTestItem()) {
            Element i = add(e, "subTestItem");
            attr(i, "label", item.getLabel());
            attr(i, "value", item.getValue());
        }
        writeHistory(e, s.getValuationHistoryItems());
        // An empty attachments block is left out; reading it back gives null, as for "none".
        if (s.getAttachments() != null && !s.getAttachments().getAttachment().isEmpty()) {
            writeAttachments(add(e, "attachments"), s.getAttachments().getAttachment());
        }
    }

    /**
     * Shared by test cases and subtests: each valuationHistoryItem child becomes one entry,
     * appended to the given list in document order.
     */
    private static void readHistory(Element e, List<ValuationHistoryType> list) {
        for (Element h : children(e, "valuationHistoryItem")) {
            ValuationHistoryType item = new ValuationHistoryType();
            item.setOldValuation(attr(h, "oldValuation"));
            item.setNewValuation(attr(h, "newValuation"));
            item.setUserName(attr(h, "userName"));
            item.setTimeLongValue(time(attr(h, "timeLongValue")));
            item.setValuationComment(text(h, "valuationComment"));
            list.add(item);
        }
    }

    private static void writeHistory(Element e, List<ValuationHistoryType> list) {
        for (ValuationHistoryType item : list) {
            Element h = add(e, "valuationHistoryItem");
            attr(h, "oldValuation", item.getOldValuation());
            attr(h, "newValuation", item.getNewValuation());
            attr(h, "userName", item.getUserName());
            attr(h, "timeLongValue", item.getTimeLongValue());
            text(h, "valuationComment", item.getValuationComment());
        }
    }

    /**
     * Recursive: a metaData element holds nested metaData categories and metaDataItem leaves.
     * Sub-categories are read before the parent's own items, each into its own list. Example:
     * category A containing category B and one item gives A with B in getMetaData() and the item
     * in getMetaDataItem().
     */
    private static void readMetaData(Element e, List<MetaDataCategory> list) {
        for (Element m : children(e, "metaData")) {
            MetaDataCategory category = new MetaDataCategory();
            category.setCategory(attr(m, "category"));
            category.setExport(bool(attr(m, "export")));
            readMetaData(m, category.getMetaData());
            for (Element i : children(m, "metaDataItem")) {
                MetaDataItemType item = new MetaDataItemType();
                item.setLabel(attr(i, "label"));
                item.setValue(attr(i, "value"));
                category.getMetaDataItem().add(item);
            }
            list.add(category);
        }
    }

    /**
     * Writes sub-categories before the category's own items, in the same order readMetaData fills
     * them; nesting depth follows the model.
     */
    private static void writeMetaData(Element e, List<MetaDataCategory> list) {
        for (MetaDataCategory category : list) {
            Element m = add(e, "metaData");
            attr(m, "category", category.getCategory());
            attr(m, "export", category.isExport());
            writeMetaData(m, category.getMetaData());
            for (MetaDataItemType item : category.getMetaDataItem()) {
                Element i = add(m, "metaDataItem");
                attr(i, "label", item.getLabel());
                attr(i, "value", item.getValue());
            }
        }
    }

    /**
     * Appends one AttachmentType per attachment child of e, where e is the report root, a test
     * case, or a subtest's attachments wrapper.
     */
    private static void readAttachments(Element e, List<AttachmentType> list) {
        for (Element a : children(e, "attachment")) {
            AttachmentType attachment = new AttachmentType();
            attachment.setName(attr(a, "name"));
            attachment.setUuid(attr(a, "uuid"));
            attachment.setDescription(text(a, "description"));
            list.add(attachment);
        }
    }

    private static void writeAttachments(Element e, List<AttachmentType> list) {
        for (AttachmentType attachment : list) {
            Element a = add(e, "attachment");
            attr(a, "name", attachment.getName());
            attr(a, "uuid", attachment.getUuid());
            text(a, "description", attachment.getDescription());
        }
    }

    /**
     * measure elements carry only a filename, while measurement elements also nest metadata
     * categories, which readMetaData reads.
     */
    private static void readMeasures(Element e, List<MeasureDataType> measures, List<MeasurementType> measurements) {
        for (Element m : children(e, "measure")) {
            MeasureDataType measure = new MeasureDataType();
            measure.setFilename(attr(m, "filename"));
            measures.add(measure);
        }
        for (Element m : children(e, "measurement")) {
            MeasurementType measurement = new MeasurementType();
            measurement.setFilename(attr(m, "filename"));
            readMetaData(m, measurement.getMetadata());
            measurements.add(measurement);
        }
    }

    /**
     * All measure elements are written before all measurement elements. The model keeps the two
     * kinds in separate lists, so any interleaving in a file that was read comes out as measures
     * first.
     */
    private static void writeMeasures(Element e, List<MeasureDataType> measures, List<MeasurementType> measurements) {
        for (MeasureDataType measure : measures) {
            attr(add(e, "measure"), "filename", measure.getFilename());
        }
        for (MeasurementType measurement : measurements) {
            Element m = add(e, "measurement");
            attr(m, "filename", measurement.getFilename());
            writeMetaData(m, measurement.getMetadata());
        }
    }
}
