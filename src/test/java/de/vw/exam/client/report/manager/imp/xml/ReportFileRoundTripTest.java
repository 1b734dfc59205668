/*
 * Moves report and measure files from the file model into the local report database and back, then
 * compares input and output as canonical text, which ignores ids, sorts attributes and normalizes
 * times. All tests share one connection and one uniquely named project created before them, so
 * their reports sit side by side under distinct names. Every transaction is a separate session, so
 * entities handed between steps are reloaded before use. Written files go to a temporary directory
 * per test.
 */
package de.vw.exam.client.report.manager.imp.xml;

import static de.vw.exam.client.report.manager.support.Fixtures.EXAMPLE;
import static de.vw.exam.client.report.manager.support.Fixtures.canonical;
import static de.vw.exam.client.report.manager.support.Fixtures.connect;
import static de.vw.exam.client.report.manager.support.Fixtures.exportReport;
import static de.vw.exam.client.report.manager.support.Fixtures.importReport;
import static de.vw.exam.client.report.manager.support.Fixtures.parse;
import static de.vw.exam.client.report.manager.support.Fixtures.project;
import static de.vw.exam.client.report.manager.support.Fixtures.save;
import static de.vw.exam.client.report.manager.support.Fixtures.tx;
import static de.vw.exam.client.report.manager.support.Fixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.export.xml.XMLMeasureDataExporter;
import de.vw.exam.client.report.reportfile.control.EXAMMeasureFileParser;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasureDataType;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasurementType;
import de.vw.exam.client.report.reportfile.model.reportfile.ExamResultDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.GrpType;
import de.vw.exam.client.report.reportfile.model.reportfile.SubTestType;
import de.vw.exam.client.report.reportfile.model.reportfile.TestCaseType;
import de.vw.exam.client.utilities.hibernate.DbConnection;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;


import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Report file to database and back (import, export): the importer and exporter classes
 * of the plug-in with the report file parser and the Hibernate mapping in between.
 */
class ReportFileRoundTripTest {

    /**
     * Set once in connectDb and shared by every test of the class.
     */
    private static DbConnection db;
    private static Project project;

    @TempDir
    Path dir;

    @BeforeAll
    static void connectDb() {
        db = connect("localhost", "report");
        // A null parent places the project directly below the root project; the unique name keeps
        // this run's project apart from those of earlier runs.
        project = project(db, null, unique("roundtrip"));
    }

    /** Every element, attribute and text of the example comes back, in order; ids are new. */
    @org.junit.jupiter.api.Test
    void exampleReportComesBackFromTheDatabaseUnchanged() throws Exception {
        // The returned report is detached, since each helper commits and closes its own session;
        // exportReport reloads it.
        Report report = importReport(db, project, "example", parse(EXAMPLE));
        File exported = dir.resolve("exported.xml").toFile();
        save(exported, exportReport(db, report));

        // the import adds one thing: a missing valuation comment is taken from the history
        ExamResultDataType expected = parse(EXAMPLE);
        // Second child of the first top-level group; the cast ties the test to the example's
        // element order.
        TestCaseType closeWindow = (TestCaseType) expected.getResultData().getGrp().get(0)
                .getGrpOrTestCaseOrTestCaseStub().get(1);
        closeWindow.setValuationComment("Pinch threshold on the bench was wrong; re-rated.");
        File expectedFile = dir.resolve("expected.xml").toFile();
        save(expectedFile, expected);
        // Both files go through the same save before comparison, so only content can differ, not
        // the writer's formatting.
        assertEquals(canonical(expectedFile), canonical(exported));
    }

    /** Older files lack types, initial valuations and comments; the import derives them. */
    @org.junit.jupiter.api.Test
    void importDerivesWhatOlderReportFilesLeaveOut() throws Exception {
        Report report = importReport(db, project, "rules",
                parse(new File("src/test/resources/reports/import-rules.xml")));
        // Checked through the export, so each derived value is seen as it would be written back to
        // a file.
        GrpType grp = exportReport(db, report).getResultData().getGrp().get(0);
        // Both importGroup and exportGroup fall back to the current valuation when no initial one
        // is present.
        assertEquals("FAIL", grp.getInitialValuation());
        TestCaseType rated = (TestCaseType) grp.getGrpOrTestCaseOrTestCaseStub().get(0);
        assertEquals("final", rated.getValuationComment(), "comment of the newest history entry");
        // Three subtests in file order, each with its type, valuation/initial valuation and item
        // label=value pairs; the comment labels differ only in case.
        assertEquals("NewSubtest:FAIL/FAIL[label:=U, actual-value:=12.1, rated-value:=12, dimension:=V, comment:=ok]"
                + " CommentSubtest:PASS/PASS[comment:=looks fine] FreeSubtest:PASS/PASS[Comment:=capital C]",
                rated.getSubtests().stream().map(ReportFileRoundTripTest::describe).collect(Collectors.joining(" ")));
        assertEquals(2, rated.getSubtests().get(0).getValuationHistoryItems().size());
        assertEquals(3, rated.getValuationHistoryItems().size());
        TestCaseType setup = (TestCaseType) grp.getGrpOrTestCaseOrTestCaseStub().get(1);
        assertEquals("AdminTest INFO INFO", setup.getType() + " " + setup.getValuation() + " "
                + setup.getInitialValuation());
        // Read from the stored entity because describe does not print a subtest's valuation
        // comment.
        assertEquals("newer", tx(db, s -> {
            // get() throws NoSuchElementException if no imported test is named Rated.
            Test test = ((Report) report.reload(s)).getGrps().stream().flatMap(g -> g.getTests().stream())
                    .filter(t -> t.getName().equals("Rated")).findFirst().get();
            Subtest newSubtest = test.getSubtests().get(0);
            return newSubtest.getValuationComment();
        }), "subtest comment of its latest history entry");
    }

    /** Measure files (signals, views, systems, cursor references) too, as the jobs store them. */
    @org.junit.jupiter.api.Test
    void measureFilesComeBackFromTheDatabaseUnchanged() throws Exception {
        File dataFile = new File("src/test/resources/reports/measuredata.xml");
        File measurementFile = new File("src/test/resources/reports/measurement.xml");
        // getInstance returns a shared parser; parseMeasureFile keeps its result in the parser, so
        // getMeasureData must follow it, while readMeasurement returns its result directly.
        EXAMMeasureFileParser parser = EXAMMeasureFileParser.getInstance();
        parser.parseMeasureFile(new LocalFile(dataFile));
        ExamMeasureDataType dataXml = parser.getMeasureData();
        ExamMeasurementType measurementXml = parser.readMeasurement(new LocalFile(measurementFile));
        // The measure entities are created for this report, so it is imported first.
        Report report = importReport(db, project, "measures", parse(EXAMPLE));
        // Created in one transaction; the array carries both results out of the lambda, to be
        // reloaded in the export session.
        ReportModelEntity[] stored = tx(db, s -> {
            XMLMeasureDataImporter importer = new XMLMeasureDataImporter();
            Report r = report.reload(s);
            return new ReportModelEntity[] {importer.createMeasuredata(dataXml, r, s),
                importer.createMeasurement(measurementXml, r, s)};
        });
        File dataOut = dir.resolve("data.xml").toFile();
        File measurementOut = dir.resolve("measurement.xml").toFile();
        // The export runs in its own transaction so the reloaded entities are attached while the
        // exporter reads them; checked parser exceptions are wrapped because a Function cannot
        // throw them.
        tx(db, s -> {
            try {
                XMLMeasureDataExporter exporter = new XMLMeasureDataExporter();
                parser.saveMeasureFile(new LocalFile(dataOut),
                        exporter.createMeasureDataXML((Measuredata) stored[0].reload(s)));
                ExamMeasurementType out = exporter.createMeasurementXML((Measurement) stored[1].reload(s));
                // Set to the file name the canonical comparison expects from measurement.xml.
                out.setFilename("door.mf4");
                parser.saveMeasurement(out, new LocalFile(measurementOut));
                return null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Signal, mainSignal and traceSignal references compare by the referenced element's
        // attributes, so the ids newly assigned by the database do not matter.
        assertEquals(canonical(dataFile), canonical(dataOut));
        assertEquals(canonical(measurementFile), canonical(measurementOut));
    }

    /**
     * The item list's toString supplies the brackets and comma separators, e.g.
     * NewSubtest:FAIL/FAIL[label:=U, ...].
     */
    private static String describe(SubTestType st) {
        return st.getType() + ":" + st.getSubTestValuation() + "/" + st.getSubTestInitialValuation()
                + st.getSubTestItem().stream().map(i -> i.getLabel() + "=" + i.getValue())
                        .collect(Collectors.toList());
    }
}
