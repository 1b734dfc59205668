package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

/**
 * Kleine Provider-Klasse um alle Tests mit gleicher Testfall-ID zu suchen, deren
 * Kommentare in den ausgewaehlten Test kopiert werden sollen.
 */
public class CopyTestCommentInputProvider {

    /**
     * Sucht die Tests mit gleicher Basis.
     * 
     * @param origTest der Test
     * @return alle Tests mit gleicher Basis als Kommentarquellen.
     */
    @SuppressWarnings("unchecked")
    private static List<Test> queryTests(final Test origTest) {
        // The test is reloaded in its own session with auto-flush off, so the commit at the end
        // writes nothing back. The commit runs even if the query throws.
        DbSession session = origTest.getDbConnection().createSession();
        session.setAutoFlushAtCommit(false);
        try {
            session.beginTransaction();
            Test tempTest = origTest.reload(session);
            Criteria crit = session.createCriteria(Test.class);
            // Only other tests count: the test itself is excluded by id. testCaseId must match
            // case-insensitively with no wildcards added, e.g. "TC_1" matches "tc_1" but not
            // "TC_10".
            crit.add(Restrictions.ne("id", tempTest.getId()));
            crit.add(Restrictions.ilike("testCaseId", tempTest.getTestCaseId(), MatchMode.EXACT));
            List<Test> list = crit.list();
            return list;
        } finally {
            session.commitTransaction();
        }
    }

    /**
     * Liefert alle Tests mit gleicher Basis als Kommentarquellen.
     * 
     * @param origTest der Test
     * @return alle Tests mit gleicher Basis als Kommentarquellen.
     */
    public List<Test> getTests(final Test origTest) {
        // Each lookup queries again, so later tests with the same testCaseId are picked up.
        return queryTests(origTest);
    }
}
