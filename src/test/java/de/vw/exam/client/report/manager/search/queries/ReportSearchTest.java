/*
 * Runs report searches through ReportNamedQuery against the report database under an owner and a
 * reader login and checks which entities are found. One example report is imported once with a
 * unique token before every name, label and sequence name and with a shifted first start time, so
 * name and time filters reach only this run's data although earlier runs stay in the database.
 * search reduces each hit to its entity class and its name without the token, so expectations are
 * fixed strings independent of the run.
 */
package de.vw.exam.client.report.manager.search.queries;

import static de.vw.exam.client.report.manager.support.Fixtures.EXAMPLE;
import static de.vw.exam.client.report.manager.support.Fixtures.connect;
import static de.vw.exam.client.report.manager.support.Fixtures.grant;
import static de.vw.exam.client.report.manager.support.Fixtures.importReport;
import static de.vw.exam.client.report.manager.support.Fixtures.parse;
import static de.vw.exam.client.report.manager.support.Fixtures.project;
import static de.vw.exam.client.report.manager.support.Fixtures.tx;
import static de.vw.exam.client.report.manager.support.Fixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.hibernate.Hibernate;
import org.junit.jupiter.api.BeforeAll;

/**
 * The report search: the Criteria that ReportNamedQuery builds from the search page's
 * configuration and parts, run on the local report database, with the hits the login may read.
 */
class ReportSearchTest {

    /**
     * Shared by all tests: the owner login that imports, a reader login with restricted rights,
     * and the token and start time that single out this run's report.
     */
    private static DbConnection db;
    private static DbConnection reader;
    private static String token;
    private static Instant time;

    @BeforeAll
    static void importTokenizedExample() throws Exception {
        db = connect("localhost", "report");
        reader = connect("localhost", "reader");
        token = unique("srch");
        // A fixed base plus up to 100,000,000 seconds from the nanosecond clock, so reports of
        // different runs most likely get different start times.
        time = Instant.ofEpochSecond(978307200L + System.nanoTime() % 100_000_000L);
        importExample(project(db, null, unique("search")), token, time);
    }

    /**
     * The example with the token before names and labels, "LockAllDoors" an admin test, the
     * first start time (report, first group, first test) moved to the given time and a model
     * configuration named "TOKEN-cfg" given twice.
     */
    private static void importExample(Project project, String tok, Instant at) throws Exception {
        // Each replace acts on every occurrence; the admin-test replace still matches after the
        // name prefixing because the token goes before the name. Instant.toString writes ISO-8601
        // in UTC.
        String xml = Files.readString(EXAMPLE.toPath()).replace("name=\"", "name=\"" + tok)
                .replace("label=\"", "label=\"" + tok).replace("sequenceName=\"", "sequenceName=\"" + tok)
                .replace("LockAllDoors\" type=\"Test\"", "LockAllDoors\" type=\"AdminTest\"")
                .replace("2024-03-12T09:15:00.000+01:00", at.toString())
                .replace("<resultData>", "<metaData category=\"ModelConfiguration\" export=\"false\">"
                        + "<metaDataItem label=\"ModelConfiguration Name\" value=\"" + tok + "-cfg\"/>"
                        + "<metaDataItem label=\"ModelConfiguration Name\" value=\"" + tok + "-cfg\"/>"
                        + "</metaData><resultData>");
        // The importer reads files, so the edited text goes through a temporary file deleted after
        // the import.
        File file = Files.createTempFile("search", ".xml").toFile();
        Files.writeString(file.toPath(), xml);
        importReport(db, project, tok + "-report", parse(file));
        file.delete();
    }

    /** Runs the query on one database as its run() does; the hits as "Type:name", sorted. */
    private static List<String> search(DbConnection login, ReportSearchConfig config, SearchPart... parts) {
        ReportNamedQuery query = new ReportNamedQuery(new ArrayList<>(), Arrays.asList(parts), config);
        // doWork runs in a committed transaction of the given login, so that login's project
        // rights limit what it finds.
        tx(login, s -> query.doWork(new NullProgressMonitor(), s));
        List<String> hits = new ArrayList<>();
        for (ReportModelEntity hit : query.getHits(false)) {
            // Only Grp, Test and Report names are read; other hit types appear with an empty name.
            // An admin test is a Test here.
            String name = hit instanceof Grp ? ((Grp) hit).getName() : hit instanceof Test ? ((Test) hit).getName()
                    : hit instanceof Report ? ((Report) hit).getName() : "";
            // Hibernate.getClass unwraps proxies so the real subclass shows; the regex strips the
            // unique() token, e.g. "srch-lq2x9k1a-4711CloseWindow" becomes "CloseWindow" and
            // "srch-lq2x9k1a-4711-report" becomes "-report".
            hits.add(Hibernate.getClass(hit).getSimpleName() + ":" + name.replaceAll("^[a-z]+-[a-z0-9]+-\\d+", ""));
        }
        // Sorted so the query's result order does not matter.
        hits.sort(null);
        return hits;
    }

    @org.junit.jupiter.api.Test
    void namePatternFindsEveryElementTypeIgnoringCase() {
        // Upper-casing the pattern still finds the lower-case token, so the name match ignores
        // case; all parts are enabled, one per entity type.
        List<String> hits = search(db, new ReportSearchConfig().name("%" + token.toUpperCase() + "%"),
                new GrpSearchPart(), new ReportSearchPart(), new AdminTestSearchPart(), new TestSearchPart(),
                new SubtestSearchPart(), new ModelmessageSearchPart(), new ErrorSearchPart(),
                new TestrunitemSearchPart(), new MetadataSearchPart(), new StatisticdataSearchPart());
        Map<String, Integer> perType = new TreeMap<>();
        // Counts per type name before the colon; the TreeMap sorts them for the expected string.
        hits.forEach(h -> perType.merge(h.substring(0, h.indexOf(':')), 1, Integer::sum));
        assertEquals("{AdminTest=1, Error=1, Grp=2, Metadataitem=4, Modelmessage=1, Report=1, SimpleSubtest=1, "
                + "Statisticdataitem=3, TableSubtest=1, Test=2, Testrunitem=4}", perType.toString());
        assertEquals("[AdminTest:LockAllDoors, Test:CloseWindow, Test:OpenWindow]",
                search(db, new ReportSearchConfig().name("%" + token + "%"), new TestSearchPart(),
                        new AdminTestSearchPart()).toString());
    }

    @org.junit.jupiter.api.Test
    void timeRangeValuationsAndLimitNarrowTheHits() {
        long at = time.toEpochMilli();
        assertEquals("[Grp:Window lift, Report:-report, Test:OpenWindow]",
                search(db, new ReportSearchConfig().startTime(at).endTime(at), new GrpSearchPart(),
                        new ReportSearchPart(), new TestSearchPart()).toString(),
                "the root group shares the report's time but is no hit");
        // Without a leading % the name must begin with the token; only FAIL and ERROR valuations
        // pass.
        assertEquals("[AdminTest:LockAllDoors, Grp:Central locking]",
                search(db, new ReportSearchConfig().name(token + "%")
                        .addValuations(Arrays.asList(ValuationEnum.FAIL, ValuationEnum.ERROR)), new GrpSearchPart(),
                        new TestSearchPart(), new AdminTestSearchPart()).toString());
        // limit(1) caps the result at one hit although both regular tests match the name.
        assertEquals(1, search(db, new ReportSearchConfig().name(token + "%").limit(1), new TestSearchPart()).size());
    }

    @org.junit.jupiter.api.Test
    void modelConfigurationFindsTheReportOnceThroughItsMetadata() {
        // The upper-case configuration name still matches, and the twice-listed metadata item with
        // two report parts still yields a single hit.
        assertEquals("[Report:-report]", search(db, new ReportSearchConfig().modelConfig(token + "-CFG"),
                new ReportSearchPart(), new ReportCollectionSearchPart()).toString());
    }

    @org.junit.jupiter.api.Test
    void readerLoginOnlyGetsHitsFromProjectsItMayRead() throws Exception {
        // A day later than the shared report, so these reports stay out of the time-range search;
        // the suffixes a and b tell the two apart once the prefix is stripped.
        String tok = unique("vis");
        Project denied = project(db, null, unique("denied"));
        // Only the first project gets an explicit DENY for reader; the second has no right set and
        // is still visible to reader.
        grant(db, denied, false, "reader", AuthorizationKind.DENY);
        importExample(denied, tok + "a", time.plusSeconds(86400));
        importExample(project(db, null, unique("visible")), tok + "b", time.plusSeconds(86400));
        ReportSearchConfig config = new ReportSearchConfig().name(tok + "%");
        // The owner login sees both reports, the reader only the one outside the denied project.
        assertEquals("[Report:a-report, Report:b-report] [Report:b-report]",
                search(db, config, new ReportSearchPart()) + " " + search(reader, config, new ReportSearchPart()));
    }
}
