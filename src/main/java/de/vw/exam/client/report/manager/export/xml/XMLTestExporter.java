/*
 * Converts a report Test into a TestCaseTypeEx tree for XML export by copying the test's fields,
 * metadata categories, subtests with their items, errors and test-run steps. The test's valuation
 * history is split up: entries bound to a subtest go under that subtest, and the rest go under the
 * test. As a side effect, createTestStructure also writes the test's stored logfile, uncompressed,
 * as an .html file in the log folder of the constructor's temp directory. Only that logfile step
 * uses instance state; the other builders are static helpers that createTestStructure calls in
 * turn.
 */
package de.vw.exam.client.report.manager.export.xml;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.SubtestItem;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.reportfile.model.ErrorTypeEx;
import de.vw.exam.client.report.reportfile.model.SubTestTypeEx;
import de.vw.exam.client.report.reportfile.model.TestCaseTypeEx;
import de.vw.exam.client.report.reportfile.model.reportfile.StepType;
import de.vw.exam.client.report.reportfile.model.reportfile.SubTestItemType;
import de.vw.exam.client.report.reportfile.model.reportfile.SubTestType;
import de.vw.exam.client.report.reportfile.model.reportfile.TestRunType;
import de.vw.exam.client.report.reportfile.model.reportfile.ValuationHistoryType;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLTestExporter {

    /**
     * Root folder for logfile output; when it is null, exportLogfile writes nothing and the
     * structure is still built.
     */
    private final File tempDir;

    public XMLTestExporter(File tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * Id, valuation and initial valuation are dereferenced without checks, so the Test must supply
     * non-null values for all three.
     */
    public TestCaseTypeEx createTestStructure(Test test) {
        TestCaseTypeEx testXML = new TestCaseTypeEx();
        testXML.setComment(test.getTestComment());
        testXML.setValuationComment(test.getValuationComment());
        testXML.setDescription(test.getDescription());
        testXML.setExecutionTime(test.getExecutionTime());
        testXML.setId(test.getId().toString());
        testXML.setName(test.getName());
        testXML.setTestCaseId(test.getTestCaseId());
        testXML.setTime(test.getTime());
        testXML.setValuation(test.getValuation().name());
        testXML.setInitialValuation(test.getInitialValuation().name());
        testXML.setState(test.getState());
        // The type records the runtime class of the Test, so a subclass instance exports its own
        // simple name.
        testXML.setType(test.getClass().getSimpleName());

        for (Metadata category : test.getMetadatas()) {
            testXML.getMetaData().add(new XMLMetadataExporter().createMetaDataCategory(category));
        }

        // export the logfile
        exportLogfile(test);

        // subtests:
        testXML.getSubtests().addAll(createSubtestStructure(test));

        // Only entries without a subtest are attached here; subtest-bound entries were already
        // attached per subtest, so no entry appears both on the test and on a subtest.
        List<ValuationHistory> historyWithoutSubtestAssignment = getValuationHistoryWithoutSubtestAssignment(test);
        attachHistoryToTest(testXML, historyWithoutSubtestAssignment);

        // errors:
        for (de.vw.exam.client.report.datamodel.Error error : test.getErrors()) {
            ErrorTypeEx errorXML = new ErrorTypeEx();
            errorXML.setDescription(error.getDescription());
            errorXML.setName(error.getName());
            errorXML.setTime(error.getTime());
            testXML.getErrors().add(errorXML);
        }

        // testrun:
        testXML.setTestRun(createTestrunStructure(test));

        return testXML;
    }

    /**
     * Builds one StepType per test-run item in the collection's iteration order; with no items the
     * result is an empty TestRunType, not null.
     */
    private static TestRunType createTestrunStructure(Test test) {
        TestRunType testRunXML = new TestRunType();
        for (Testrunitem item : test.getTestrunitems()) {
            StepType stepXML = new StepType();
            stepXML.setCallStack(item.getCallStack());
            stepXML.setParameterSetDescription(item.getParameterSetDescription());
            stepXML.setParameterSetName(item.getParameterSetName());
            stepXML.setSequenceDescription(item.getSequenceDescription());
            stepXML.setSequenceName(item.getSequenceName());
            testRunXML.getStep().add(stepXML);
        }
        return testRunXML;
    }

    private static Collection<SubTestType> createSubtestStructure(Test test) {
        Collection<SubTestType> result = new ArrayList<>();

        for (Subtest subtest : test.getSubtests()) {
            SubTestTypeEx subtestXML = new SubTestTypeEx();
            subtestXML.setId(subtest.getId().toString());
            subtestXML.setName(subtest.getName());
            subtestXML.setState(subtest.getState());
            // The time is copied only when the long value exists; otherwise the subtest's XML time
            // stays unset.
            if (subtest.getTimeLongValue() != null) {
                subtestXML.setTime(subtest.getTime());
            }
            subtestXML.setType(subtest.getClass().getSimpleName());
            subtestXML.setSubTestValuation(subtest.getValuation().name());
            subtestXML.setSubTestInitialValuation(subtest.getInitialValuation().name());

            // subtestitems:
            for (SubtestItem item : subtest.getSubTestItems()) {
                SubTestItemType itemXML = new SubTestItemType();
                itemXML.setLabel(item.getKey());
                itemXML.setValue(item.getValue());
                subtestXML.getSubTestItem().add(itemXML);
            }

            // History is matched to this subtest by id, not by object identity.
            List<ValuationHistory> history = getValuationHistoryForSubtest(test, subtest);
            attachHistoryToSubtestType(subtestXML, history);

            result.add(subtestXML);

        }
        return result;
    }

    /**
     * Returns the valuation history which is not assigned to a subtest.
     */
    private static List<ValuationHistory> getValuationHistoryWithoutSubtestAssignment(Test test) {
        Set<ValuationHistory> history = test.getHistory();
        return history.stream().filter(h -> {
            return h.getSubtest() == null;
        }).collect(Collectors.toList());
    }

    /**
     * Creates the xml part for the given history entries and adds it to the test.
     */
    private static void attachHistoryToTest(TestCaseTypeEx testType, List<ValuationHistory> history) {
        for (ValuationHistory item : history) {
            ValuationHistoryType toAdd = createValuationHistoryType(item);
            // put the history into the parents history list
            testType.getValuationHistoryItems().add(toAdd);
        }
    }

    /**
     * With an empty history, a new empty list is returned without streaming.
     */
    private static List<ValuationHistory> getValuationHistoryForSubtest(Test test, Subtest subtest) {
        if (test.getHistory().size() == 0) {
            return new ArrayList<>();
        }
        Set<ValuationHistory> history = test.getHistory();
        return history.stream()
                // filter null values as subtest is optional attribute
                .filter(h -> {
                    // Objects.equals also treats two null ids as equal, so a subtest without an id
                    // collects every history entry whose subtest also has no id.
                    return h.getSubtest() != null && Objects.equals(h.getSubtest().getId(), subtest.getId());
                }).collect(Collectors.toList());
    }

    /**
     * Creates the xml part for the given history entries and adds it to the subtest.
     */
    private static void attachHistoryToSubtestType(SubTestType subTestType, List<ValuationHistory> history) {
        for (ValuationHistory item : history) {
            ValuationHistoryType toAdd = createValuationHistoryType(item);
            // put the history into the parents history list
            subTestType.getValuationHistoryItems().add(toAdd);
        }

    }

    /**
     * The Date time goes through a GregorianCalendar, in the default time zone, into an
     * XMLGregorianCalendar; valuations are stored by enum name.
     */
    private static ValuationHistoryType createValuationHistoryType(ValuationHistory historyItem) {
        ValuationHistoryType result = new ValuationHistoryType();
        XMLGregorianCalendar xmlCal;
        GregorianCalendar gc = new GregorianCalendar();
        result.setNewValuation(historyItem.getNewvaluation().name());
        result.setOldValuation(historyItem.getOldvaluation().name());
        gc.setTime(historyItem.getTime());
        xmlCal = null;
        try {
            // A factory is looked up for each history entry; if none can be configured, xmlCal
            // stays null and the time is set to null.
            xmlCal = DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
        } catch (DatatypeConfigurationException e) {
            // the time stays unset
        }
        result.setTimeLongValue(xmlCal);
        result.setUserName(historyItem.getUsername());
        result.setValuationComment(historyItem.getValuationComment());
        return result;
    }

    /**
     * Writes the uncompressed logfile of the test as an html file into the log folder of the temp directory.
     */
    protected void exportLogfile(Test test) {
        if (tempDir != null) {
            try {
                String logfile = "";
                int index = 1;
                // Target names follow the pattern <temp>/log/<test
                // name>__<yyyy-MM-dd>__<HH-mm-ss>_<n>.html, for example "Login__…__…_1.html" for
                // the first free index.
                String basepath = tempDir.getAbsolutePath() + File.separator + "log" + File.separator;
                // The quoted parts are literal separators; only the unquoted letters are replaced
                // by date and time fields.
                SimpleDateFormat dateFormat = new SimpleDateFormat("__yyyy'-'MM'-'dd'__'HH'-'mm'-'ss_");
                logfile = basepath + test.getName()
                        + dateFormat.format(test.getTime()) + (index++) + ".html";
                // Suffixes are probed upward until no file with that name exists, so earlier
                // exports of the same test with the same timestamp are kept.
                while ((new File(logfile)).exists()) {
                    logfile = basepath + test.getName()
                            + dateFormat.format(test.getTime()) + (index++) + ".html";
                }
                if (test.getLogfile() != null) {
                    // The test name goes into the path unchanged, so a name containing ".." could
                    // resolve outside the log folder; such a candidate is rejected before any
                    // write.
                    if (!isInsideFolder(new File(basepath), new File(logfile))) {
                        throw new IOException("Logfile path is outside of the log folder: " + logfile);
                    }
                    CompressData.doUncompressToFile(test.getLogfile().getBinaryStream(), logfile);
                }
            } catch (Exception e) {
                // Every exception, including the rejected path, is only logged here; the caller
                // continues normally.
                Log.logger(this).error("Error saving report file. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Canonical paths resolve "." and ".." before the comparison. Path.startsWith compares whole
     * name elements, so "/tmp/log2/a" is not inside "/tmp/log". The folder itself is also
     * rejected.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        Path base = folder.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }

}
