/*
 * Tests the rights and tree checks of the database manager adapters, and what copy, move and
 * delete do to the rows, against two live logins. The db login builds all fixtures, and as() gives
 * the reader login's view of an entity. Each test builds its own uniquely named project trees, so
 * the tests share only the two connections opened once in setUp. Adapters come straight from the
 * factory, and each call takes the target first and the moved or copied element second. Several
 * tests join many results into one string, so a single failed assertion shows every outcome.
 */
package de.vw.exam.client.report.manager.adapter.database;

import static de.vw.exam.client.report.manager.support.Fixtures.canonical;
import static de.vw.exam.client.report.manager.support.Fixtures.connect;
import static de.vw.exam.client.report.manager.support.Fixtures.exportReport;
import static de.vw.exam.client.report.manager.support.Fixtures.grant;
import static de.vw.exam.client.report.manager.support.Fixtures.importExample;
import static de.vw.exam.client.report.manager.support.Fixtures.project;
import static de.vw.exam.client.report.manager.support.Fixtures.save;
import static de.vw.exam.client.report.manager.support.Fixtures.tx;
import static de.vw.exam.client.report.manager.support.Fixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.adapter.factory.ReportDatabaseAdapterFactory;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbConnection;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.SubMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copy, move and delete of projects and reports through the database manager adapters
 * that the plug-in's adapter factory hands to its copy and delete jobs, and the access rights
 * that decide them: the nearest project with an entry for the login (else for 'everyone')
 * counts, KEEP entries don't, ADMIN on the root project grants everything.
 */
class CopyMoveDeleteTest {

    /** plugin.xml registers it for projects and reports (Platform's adapter manager needs OSGi). */
    private static final ReportDatabaseAdapterFactory FACTORY = new ReportDatabaseAdapterFactory();

    /**
     * Both connections stay open for the whole class, and the tests never close them.
     */
    private static DbConnection db;
    private static DbConnection reader;

    /**
     * Holds the XML exports that the copy test compares.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() {
        db = connect("localhost", "report");
        reader = connect("localhost", "reader");
    }

    /** The adapter the copy and delete jobs take for the element. */
    private static IDatabaseManagerAdapter adapter(Object element) {
        // The cast assumes the factory adapts the element to this interface, and the tests only
        // pass projects and reports.
        return (IDatabaseManagerAdapter) FACTORY.getAdapter(element, IDatabaseManagerAdapter.class);
    }

    /** The entity as the given login sees it. */
    private static <T extends ReportModelEntity> T as(DbConnection login, T entity) {
        // Reloading in a transaction of the given login gives an instance tied to that login, and
        // the expected rights below depend on which login loaded each element.
        return tx(login, s -> entity.reload(s));
    }

    @Test
    void rightsOfTheReaderLoginDecideWhatItMayCopyAndMove() {
        // Project a lets everyone write, and inherits has no entry of its own, so the nearest
        // entry for the reader is a's.
        Project a = project(db, null, unique("rights"));
        grant(db, a, true, "everyone", AuthorizationKind.READ_WRITE);
        Project inherits = project(db, a, "inherits");
        Project denied = project(db, a, "denied");
        // The denied project lets everyone write but denies the reader login, and the entry for
        // the login is the nearer match, so it wins over 'everyone'.
        grant(db, denied, true, "everyone", AuthorizationKind.READ_WRITE);
        // The entry is written as READER while the login is reader, and the expected false below
        // shows that the name match ignores case.
        grant(db, denied, false, "READER", AuthorizationKind.DENY);
        Project kept = project(db, a, "kept");
        // A KEEP entry doesn't count, so kept falls back to a's 'everyone' read-write entry and
        // the reader may copy into it.
        grant(db, kept, false, "reader", AuthorizationKind.KEEP);
        // The project readOnly is a root with no entries, so the reader may copy its report
        // elsewhere but may neither move the report out nor copy into the project.
        Project readOnly = project(db, null, unique("root-read"));
        Report readable = importExample(db, readOnly, "readable");
        Report hidden = importExample(db, denied, "hidden");
        Project locked = project(db, null, unique("locked"));
        // The locked project denies everyone, yet the last check expects true because it uses the
        // db login's entities, which the expected text calls admin.
        grant(db, locked, true, "everyone", AuthorizationKind.DENY);

        Project r = as(reader, readOnly);
        Report readableR = as(reader, readable);
        assertEquals("copy true, move false, copy into read-only false, into denied false, into kept true, "
                + "copy hidden false, admin copies into locked true",
                "copy " + adapter(r).canCopy(as(reader, inherits), readableR)
                + ", move " + adapter(r).canMove(as(reader, inherits), readableR)
                + ", copy into read-only " + adapter(r).canCopy(r, readableR)
                + ", into denied " + adapter(r).canCopy(as(reader, denied), readableR)
                + ", into kept " + adapter(r).canCopy(as(reader, kept), readableR)
                + ", copy hidden " + adapter(r).canCopy(as(reader, inherits), as(reader, hidden))
                + ", admin copies into locked " + adapter(locked).canCopy(locked, readable));
    }

    @Test
    void projectsAreNeverMovedOrCopiedIntoThemselvesAndReportsTakeNothing() {
        // Projects a, child and grandchild form one chain, and other is a separate root that holds
        // a report.
        Project a = project(db, null, unique("tree"));
        Project child = project(db, a, "child");
        Project grandchild = project(db, child, "grandchild");
        Project other = project(db, null, unique("other"));
        Report report = importExample(db, other, "r");
        // Moving child into a, which already holds it, is refused while copying it there is
        // allowed, and a report is never a copy target.
        assertEquals("self false, into grandchild false/false, into parent false/true, elsewhere true/true, "
                + "onto report false",
                "self " + adapter(a).canMove(a, a)
                + ", into grandchild " + adapter(a).canMove(grandchild, a) + "/" + adapter(a).canCopy(grandchild, a)
                + ", into parent " + adapter(a).canMove(a, child) + "/" + adapter(a).canCopy(a, child)
                + ", elsewhere " + adapter(a).canMove(other, child) + "/" + adapter(a).canCopy(other, child)
                + ", onto report " + adapter(report).canCopy(report, child));
    }

    @Test
    void copiedReportHoldsEverythingOfTheSourceButItsRepositoryLink() throws Exception {
        Project from = project(db, null, unique("copy-from"));
        Project to = project(db, null, unique("copy-to"));
        Report source = importExample(db, from, "example");
        // The lambda returns null only because tx needs a result, and the link is stored on the
        // source before the copy runs.
        tx(db, s -> {
            ((Report) source.reload(s)).setDatarepositoryLink("repo://42");
            return null;
        });
        // SubMonitor.convert(null) gives a monitor that reports progress nowhere.
        adapter(to).copy(to, source, SubMonitor.convert(null));

        // The target was empty before, so its first report is the copy.
        Report copy = tx(db, s -> ((Project) to.reload(s)).getReports().iterator().next());
        // Both reports are exported and canonicalized, so the copy must match the source in all
        // exported content.
        assertEquals(canonical(export(source, "source")), canonical(export(copy, "copy")));
        // The link stays on the source and is null on the copy.
        assertEquals("repo://42 null", tx(db, s -> ((Report) source.reload(s)).getDatarepositoryLink() + " "
                + ((Report) copy.reload(s)).getDatarepositoryLink()));
    }

    @Test
    void moveWithinOneDatabaseKeepsTheRowsAndChangesTheParent() {
        Project from = project(db, null, unique("move-from"));
        Project to = project(db, null, unique("move-to"));
        Project sub = project(db, from, "sub");
        Report report = importExample(db, from, "example");
        adapter(to).move(to, report, SubMonitor.convert(null));
        adapter(to).move(to, sub, SubMonitor.convert(null));
        // Reloading the same entity ids afterwards shows the rows were kept: both now point to the
        // target project, and from is left with no reports and no children.
        assertEquals(to.getId() + " " + to.getId() + " 0 0", tx(db, s -> {
            Project old = from.reload(s);
            return ((Report) report.reload(s)).getProject().getId() + " "
                    + ((Project) sub.reload(s)).getParent().getId() + " " + old.getReports().size() + " "
                    + old.getChildren().size();
        }));
    }

    @Test
    void copiedProjectTreeTakesItsRightsAlongOnlyWithinOneDatabase() {
        DbConnection other = connect("127.0.0.1", "report");
        Project from = project(db, null, unique("copy-tree"));
        grant(db, from, true, "everyone", AuthorizationKind.READ_WRITE);
        importExample(db, project(db, from, "sub"), "example");
        Project here = project(db, null, unique("here"));
        Project there = project(other, null, unique("there"));
        adapter(here).copy(here, from, SubMonitor.convert(null));
        adapter(there).copy(there, from, SubMonitor.convert(null));
        // Within one database the copy keeps the 'everyone' READ_WRITE entry, while across
        // databases it has none, and in both cases the subproject and its report come along.
        assertEquals("[everyone=READ_WRITE] sub/example", tx(db, s -> describe(((Project) here.reload(s)))));
        assertEquals("[] sub/example", tx(other, s -> describe(((Project) there.reload(s)))));

        // A subproject that the reader may not read makes the whole tree uncopyable for the
        // reader, so nothing at all lands in readerTarget, not even the readable part.
        Project denied = project(db, from, "denied");
        grant(db, denied, false, "reader", AuthorizationKind.DENY);
        Project readerTarget = project(db, null, unique("target"));
        grant(db, readerTarget, true, "everyone", AuthorizationKind.READ_WRITE);
        adapter(from).copy(as(reader, readerTarget), as(reader, from), SubMonitor.convert(null));
        assertEquals(Integer.valueOf(0), tx(db, s -> ((Project) readerTarget.reload(s)).getChildren().size()),
                "a project with a subproject the reader may not read is not copied");
    }

    /** Rights of the copied project, its subproject and that one's report. */
    private static String describe(Project parent) {
        // Each level is taken as its first child, which works because describe runs before the
        // denied subproject is added, so every copied level has exactly one child or report.
        Project copy = parent.getChildren().iterator().next();
        Project sub = copy.getChildren().iterator().next();
        return copy.getUserauthorization().stream().map(a -> a.getUserRole().getName() + "=" + a.getAuthority())
                .collect(Collectors.toList()) + " " + sub.getName() + "/"
                + sub.getReports().iterator().next().getName();
    }

    @Test
    void deleteNeedsWriteRightsOnTheWholeSubtreeAndRemovesAllRowsBelow() {
        // The reader may write a through 'everyone' but may only read the read-only subproject, so
        // the reader's delete of a must leave a in place.
        Project a = project(db, null, unique("delete"));
        grant(db, a, true, "everyone", AuthorizationKind.READ_WRITE);
        Project readOnly = project(db, a, "read-only");
        grant(db, readOnly, false, "reader", AuthorizationKind.READ);
        Report report = importExample(db, readOnly, "example");
        // The subtest id is taken before deletion so that afterwards it can show that rows deeper
        // than the report are gone too.
        Long subtestId = tx(db, s -> {
            List<Subtest> subtests = new ArrayList<>();
            ((Report) report.reload(s)).getGrps()
                    .forEach(g -> g.getTests().forEach(t -> subtests.addAll(t.getSubtests())));
            return subtests.get(0).getId();
        });

        adapter(a).delete(as(reader, a));
        assertNotNull(tx(db, s -> s.get(Project.class, a.getId())), "the reader may only read 'read-only'");

        // The db login deletes the report first and then a, which takes the read-only subproject
        // with it.
        adapter(report).delete(report);
        adapter(a).delete(a);
        // Session.get returns null for each deleted row, so the four results join into this
        // string.
        assertEquals("null null null null", tx(db, s -> s.get(Project.class, a.getId()) + " "
                + s.get(Project.class, readOnly.getId()) + " " + s.get(Report.class, report.getId()) + " "
                + s.get(Subtest.class, subtestId)));
    }

    private File export(Report report, String name) throws Exception {
        // The name keeps the two exports apart inside the temp directory.
        File file = dir.resolve(name + ".xml").toFile();
        save(file, exportReport(db, report));
        return file;
    }
}
