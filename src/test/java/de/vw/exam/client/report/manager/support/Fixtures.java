/*
 * Helpers that connect to the local report database, run work in transactions, create projects and
 * rights, and carry reports between the file model and the database with the plug-in's importer
 * and exporter classes. Every database helper runs through tx, which commits and closes its own
 * session, so any entity it returns is detached and the next helper reloads it before use. An
 * import saves the report and its group tree in one transaction and computes the report valuations
 * in a second one; an export rebuilds the file model from the stored tree. canonical reduces an
 * XML file to comparable text for round-trip checks.
 */
package de.vw.exam.client.report.manager.support;

import static org.junit.jupiter.api.Assertions.assertFalse;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.util.DataModelFactory;
import de.vw.exam.client.report.manager.export.xml.XMLReportExporter;
import de.vw.exam.client.report.manager.export.xml.XMLTestExporter;
import de.vw.exam.client.report.manager.imp.xml.XMLReportImporter;
import de.vw.exam.client.report.manager.imp.xml.XMLTestImporter;
import de.vw.exam.client.report.reportfile.control.EXAMReportFileParser;
import de.vw.exam.client.report.reportfile.model.ExamResultDataTypeEx;
import de.vw.exam.client.report.reportfile.model.GrpTypeEx;
import de.vw.exam.client.report.reportfile.model.reportfile.ExamResultDataType;
import de.vw.exam.client.report.reportfile.model.reportfile.GrpType;
import de.vw.exam.client.report.reportfile.model.reportfile.ResultType;
import de.vw.exam.client.report.reportfile.model.reportfile.TestCaseType;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.project.ProjectStub;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared set-up of the database tests: connections to the local report database (bin/db.sh) the
 * way a report project stub opens them, transactions, projects with rights, and the report-file
 * steps of the XML import and export jobs (whose file access needs OSGi) around the plug-in's
 * importer and exporter classes.
 */
public final class Fixtures {

    /** The example report of the README. */
    public static final File EXAMPLE = new File("src/test/resources/reports/example-report/example-report.xml");

    /**
     * Base-36 millisecond time taken once when the class loads, so all names of one JVM run share
     * it.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    private Fixtures() {
    }

    /** @return a name unique to this run */
    public static String unique(String name) {
        // Appends the run id and the nanosecond clock modulo 100000, e.g. "srch" gives
        // "srch-lq2x9k1a-4711".
        return name + "-" + RUN + "-" + System.nanoTime() % 100000;
    }

    /** The connection of a login (password = login) to the local report database. */
    public static DbConnection connect(String host, String login) {
        // Database "report" on port 5432 of the host; the password is the login, encrypted with
        // encryptString before it goes into the stub.
        ProjectStub stub = new ProjectStub(DbKind.POSTGRESQL, "de.vw.exam.client.report.datamodel", host, 5432,
                "report", "report", login, DbFactory.encryptString(login));
        DbConnection connection = DbFactory.createDbConnection(stub, null, null);
        // Fails the calling test with the connection's status message when the connection is in
        // error.
        assertFalse(connection.isInError(), connection.getStatus().getMessage());
        return connection;
    }

    /** Runs the work in one committed transaction of a new session. */
    public static <T> T tx(DbConnection connection, Function<DbSession, T> work) {
        DbSession session = connection.createSession();
        // The session stays open after commit, and the finally block closes it in every case; if
        // work or commit throws, the exception reaches the caller without a commit.
        session.setAutoCloseAtCommit(false);
        try {
            session.beginTransaction();
            T result = work.apply(session);
            session.commitTransaction();
            return result;
        } finally {
            session.close();
        }
    }

    /** A new project below the parent (the root project for null). */
    public static Project project(DbConnection connection, Project parent, String name) {
        return tx(connection, s -> {
            Project p = new Project();
            p.setName(name);
            // The parent comes from an earlier, closed session, so it is reloaded here; null means
            // the root project.
            p.setParent(parent == null ? ProjectHome.getRootProject(s) : parent.reload(s));
            s.save(p);
            return p;
        });
    }

    /** Gives the user (or role) a right on the project, as the access-rights section does. */
    public static void grant(DbConnection connection, Project project, boolean isRole, String name,
            AuthorizationKind kind) {
        // Finds or creates the user or role by name and records the authorization kind for it on
        // the reloaded project.
        tx(connection, s -> ProjectHome.createUserAuthorization(s, project.reload(s), kind,
                ProjectHome.findOrCreateUserRole(s, isRole, name)));
    }

    public static ExamResultDataType parse(File file) throws CoreException {
        // A new parser per call holds the parse result; LocalFile adapts the java.io.File to the
        // parser's Eclipse file-store interface.
        EXAMReportFileParser parser = new EXAMReportFileParser();
        parser.parseReportFile(new LocalFile(file));
        return parser.getResultData();
    }

    public static void save(File file, ExamResultDataType data) throws CoreException {
        // Writes through a new parser's saveResultFile, the same writer for every file the
        // round-trip test compares.
        new EXAMReportFileParser().saveResultFile(new LocalFile(file), data, "");
    }

    /** Imports the example report into the project. */
    public static Report importExample(DbConnection connection, Project project, String name) {
        try {
            return importReport(connection, project, name, parse(EXAMPLE));
        } catch (CoreException e) {
            // Parse failures are wrapped unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Imports a parsed report file into the project as ExamXMLImport does (without files). */
    public static Report importReport(DbConnection connection, Project project, String name,
            ExamResultDataType xml) {
        // First transaction: the report with its fields from the file, a root group and the whole
        // group tree.
        Report report = tx(connection, s -> {
            Report r = new Report();
            r.setName(name);
            r.setProject(project.reload(s));
            s.save(r);
            new XMLReportImporter().fillReport(r, xml, s);
            // The root group has no parent and takes the report's time; exportReport recognizes it
            // by the missing parent and writes only its children.
            Grp root = new Grp();
            root.setReport(r);
            root.setName("root");
            root.setTime(r.getTime());
            s.save(root);
            // A single counter in an array, mutable from the lambda and the recursion: groups and
            // tests share one running serial number in depth-first file order, e.g. first group 0,
            // its first test 1, a nested group 2, that group's test 3. The root group gets none.
            int[] serialize = {0};
            for (GrpType g : xml.getResultData().getGrp()) {
                importGroup(s, g, root, r, serialize);
            }
            return r;
        });
        // Second transaction: the valuations are computed from the reloaded report once its groups
        // and tests are committed.
        return tx(connection, s -> {
            Report r = report.reload(s);
            r.setValuation(ReportHome.calculateReportValuation(r));
            r.setInitialValuation(ReportHome.calculateReportInitialValuation(r));
            return r;
        });
    }

    private static void importGroup(DbSession s, GrpType xml, Grp parent, Report report, int[] serialize) {
        Grp grp = new Grp();
        grp.setDescription(xml.getDescription());
        grp.setExecutionTime(xml.getExecutionTime());
        grp.setName(xml.getName());
        // The file group must carry a start time; it is stored as a Date.
        grp.setTime(xml.getStarttime().toGregorianCalendar().getTime());
        grp.setValuation(ValuationEnum.valueOfIgnoreCase(xml.getValuation()));
        // A missing initial valuation falls back to the current one, e.g. valuation FAIL with no
        // initial valuation stores FAIL/FAIL.
        grp.setInitialValuation(ValuationEnum.valueOfIgnoreCase(
                xml.getInitialValuation() != null ? xml.getInitialValuation() : xml.getValuation()));
        grp.setParent(parent);
        grp.setReport(report);
        grp.setSerialize(serialize[0]++);
        grp.setState(xml.getState());
        s.save(grp);
        // Children are taken in file order; entries that are neither GrpType nor TestCaseType are
        // skipped.
        for (Object child : xml.getGrpOrTestCaseOrTestCaseStub()) {
            if (child instanceof GrpType) {
                importGroup(s, (GrpType) child, grp, report, serialize);
            } else if (child instanceof TestCaseType) {
                TestCaseType tc = (TestCaseType) child;
                // The file's type string picks the entity subclass, e.g. AdminTest; the test is
                // saved with its serial number and group before fillTest copies the rest.
                Test test = DataModelFactory.createTest(tc.getType());
                test.setSerialize(serialize[0]++);
                test.setGrp(grp);
                s.save(test);
                new XMLTestImporter().fillTest(test, tc, s);
            }
        }
    }

    /** Builds the report file model of a stored report as ExportXMLReportJob does (without files). */
    public static ExamResultDataTypeEx exportReport(DbConnection connection, Report report) {
        // One transaction for the whole walk, so the reloaded tree is read through an open
        // session.
        return tx(connection, s -> {
            Report r = report.reload(s);
            // The exporter builds the report-level part; its result data is replaced by a fresh
            // ResultType filled from the group tree.
            ExamResultDataTypeEx xml = new XMLReportExporter(null).createReportStructure(r);
            ResultType result = new ResultType();
            xml.setResultData(result);
            for (Grp g : r.getGrps()) {
                // Only children of the parentless root group become top-level groups, so the root
                // itself never reaches the file.
                if (g.getParent() == null) {
                    for (Grp child : g.getChildren()) {
                        result.getGrp().add(exportGroup(child));
                    }
                }
            }
            return xml;
        });
    }

    private static GrpType exportGroup(Grp grp) {
        GrpTypeEx xml = new GrpTypeEx();
        xml.setDescription(grp.getDescription());
        xml.setExecutionTime(grp.getExecutionTime());
        xml.setId(grp.getId().toString());
        xml.setName(grp.getName());
        xml.setTime(grp.getTime());
        xml.setValuation(grp.getValuation().name());
        // Same fallback as on import: with no stored initial valuation the current one is written.
        xml.setInitialValuation(grp.getInitialValuation() == null ? grp.getValuation().name()
                : grp.getInitialValuation().name());
        xml.setState(grp.getState());
        // Tests and subgroups are emitted in their stored order; other child kinds are skipped.
        for (Object child : grp.getChildrenInOrder()) {
            if (child instanceof Test) {
                xml.getGrpOrTestCaseOrTestCaseStub().add(new XMLTestExporter(null).createTestStructure((Test) child));
            } else if (child instanceof Grp) {
                xml.getGrpOrTestCaseOrTestCaseStub().add(exportGroup((Grp) child));
            }
        }
        return xml;
    }

    /**
     * Canonical text of an XML file, one line per element: path, attributes but ids (times as
     * instants, signal references resolved), text.
     */
    public static String canonical(File file) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // Indexes every element by its id attribute so signal references can be resolved to the
        // referenced element.
        Map<String, Element> byId = new HashMap<>();
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            byId.put(e.getAttribute("id"), e);
        }
        StringBuilder out = new StringBuilder();
        canonical(document.getDocumentElement(), "", byId, out);
        return out.toString();
    }

    private static void canonical(Element element, String path, Map<String, Element> byId, StringBuilder out)
            throws Exception {
        // One line per element: the slash path from the root, the sorted attribute map in TreeMap
        // form {name=value, ...}, then each non-blank text child trimmed in quotes; children
        // follow depth-first, so element order counts.
        String here = path + "/" + element.getTagName();
        out.append(here).append(attributes(element, byId));
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Whitespace-only text is dropped, so indentation does not affect the result.
            if (child.getNodeType() == Node.TEXT_NODE && !child.getNodeValue().isBlank()) {
                out.append(" '").append(child.getNodeValue().trim()).append('\'');
            }
        }
        out.append('\n');
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                canonical((Element) child, here, byId, out);
            }
        }
    }

    private static Map<String, String> attributes(Element element, Map<String, Element> byId) throws Exception {
        // The TreeMap sorts by attribute name, so attribute order in the file does not matter.
        Map<String, String> attributes = new TreeMap<>();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            String name = map.item(i).getNodeName();
            String value = map.item(i).getNodeValue();
            // Any value starting like a date becomes a UTC instant, so the same moment written
            // with different offsets compares equal, e.g. ...T09:15:00+01:00 becomes
            // ...T08:15:00Z.
            if (value.matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
                value = DatatypeFactory.newInstance().newXMLGregorianCalendar(value).toGregorianCalendar()
                        .toInstant().toString();
            } else if (name.matches("signal|mainSignal|traceSignal")) {
                value = "->" + attributes(byId.get(value), byId);
            }
            // The id is left out since import and export assign new ones.
            if (!name.equals("id")) {
                attributes.put(name, value);
            }
        }
        return attributes;
    }
}
