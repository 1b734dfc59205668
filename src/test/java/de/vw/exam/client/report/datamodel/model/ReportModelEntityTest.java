/*
 * Checks when two report-model entities count as the same element. A report stays equal to the
 * Hibernate proxy of it reached from another session. An entity of another type with the same id
 * is a different element, and so is the same row loaded through a second connection. The test runs
 * against live database connections built by the shared fixtures.
 */
package de.vw.exam.client.report.datamodel.model;

import static de.vw.exam.client.report.manager.support.Fixtures.connect;
import static de.vw.exam.client.report.manager.support.Fixtures.importExample;
import static de.vw.exam.client.report.manager.support.Fixtures.project;
import static de.vw.exam.client.report.manager.support.Fixtures.tx;
import static de.vw.exam.client.report.manager.support.Fixtures.unique;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.utilities.hibernate.DbConnection;

import org.junit.jupiter.api.Test;

/** Elements of report projects on two databases keep apart in the views. */
class ReportModelEntityTest {

    @Test
    void sameIdOfAnotherTypeOrDatabaseIsAnotherElement() {
        DbConnection db = connect("localhost", "report");
        Report report = importExample(db, project(db, null, unique("identity")), "identity");
        // Only the group id leaves this transaction, so the next transaction loads the group
        // afresh and reaches its report through that session.
        Long grpId = tx(db, s -> report.<Report>reload(s).getGrps().iterator().next().getId());
        // The report reached through the freshly loaded group must still equal the report object
        // loaded earlier.
        boolean proxy = tx(db, s -> report.equals(((Grp) s.get(Grp.class, grpId)).getReport()));
        assertTrue(proxy, "the report's proxy in another session is the report");

        Project project = new Project();
        project.setId(report.getId());
        // Both the id and the session are copied from the report, so the type is the only
        // difference.
        project.setDbSession(report.getDbSession());
        assertNotEquals(report, project, "a project with the report's id");
        // a second connection stands for the other database
        assertNotEquals(report, tx(connect("localhost", "reader"), s -> report.reload(s)),
                "the report's id in the other database");
    }
}
