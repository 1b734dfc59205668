/*
 * Gathers static helpers over reports, working either on in-memory sets or in the caller's
 * session. The valuation calculation and the root group lookup iterate the report's groups and
 * their tests. The test and model message queries build Criteria on timeLongValue ranges.
 * findNewest pages through reports newest first and keeps only those on which hasRightsTo(READ)
 * holds, until it has enough. None of these methods open or close sessions.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Queries and calculations on reports: report valuations, the root group, the tests of a report,
 * model messages in a time window and the newest reports.
 */
public final class ReportHome {

    private ReportHome() {
    }

    /**
     * @return the most severe current valuation of all tests of the report, INFO if it has none
     */
    public static ValuationEnum calculateReportValuation(Report report) {
        return calculate(report, false);
    }

    /**
     * @return the most severe initial valuation of all tests of the report, INFO if it has none
     */
    public static ValuationEnum calculateReportInitialValuation(Report report) {
        return calculate(report, true);
    }

    private static ValuationEnum calculate(Report report, boolean initial) {
        // Starts at INFO and keeps the value with the greatest enum order, skipping nulls. Example
        // with the ordinals 0 info to 4 error: tests PASS, FAIL and OPEN give FAIL, ordinal 3.
        ValuationEnum result = ValuationEnum.INFO;
        // Visits every group in the report's set, nested ones included, so every test reached
        // through one of these groups is counted.
        for (Grp grp : report.getGrps()) {
            for (Test test : grp.getTests()) {
                ValuationEnum valuation = initial ? test.getInitialValuation() : test.getValuation();
                if (valuation != null && valuation.compareTo(result) > 0) {
                    result = valuation;
                }
            }
        }
        return result;
    }

    /**
     * @return the group of the report without parent group, null if there is none
     */
    public static Grp getRootGroup(Report report) {
        // If several groups lack a parent, whichever one the HashSet yields first is returned.
        for (Grp grp : report.getGrps()) {
            if (grp.getParent() == null) {
                return grp;
            }
        }
        return null;
    }

    /**
     * @return the name of the test preceded by the report and group names, separated by "/" (the
     *         root group is left out)
     */
    public static String getFullscopedName(Test test) {
        StringBuilder name = new StringBuilder(test.getName());
        Grp grp = test.getGrp();
        // Walks up from the test's group and stops before the root group. Example: test "T" in
        // group "B" under "A" under the root, in report "R", gives "R/A/B/T".
        for (Grp g = grp; g != null && g.getParent() != null; g = g.getParent()) {
            name.insert(0, '/').insert(0, g.getName());
        }
        // The report name is taken from the test's own group. A test without a group gets just its
        // name.
        if (grp != null && grp.getReport() != null) {
            name.insert(0, '/').insert(0, grp.getReport().getName());
        }
        return name.toString();
    }

    /**
     * @return all tests of the report ordered by start time
     */
    @SuppressWarnings("unchecked")
    public static List<Test> findTestByReport(Report report, DbSession session) {
        // The join through the grp alias applies the report filter to the test's group.
        return session.createCriteria(Test.class).createAlias("grp", "g").add(Restrictions.eq("g.report", report))
                .addOrder(Order.asc("timeLongValue")).list();
    }

    /**
     * @return the tests of the given name whose start time (ms) lies in [from, to)
     */
    @SuppressWarnings("unchecked")
    public static List<Test> findTestByNameAndTimestamp(DbSession session, String name, long from, long to) {
        // ge on from and lt on to keep adjacent windows from overlapping: [0, 1000) and [1000,
        // 2000) never both match time 1000.
        return session.createCriteria(Test.class).add(Restrictions.eq("name", name))
                .add(Restrictions.ge("timeLongValue", Long.valueOf(from)))
                .add(Restrictions.lt("timeLongValue", Long.valueOf(to))).list();
    }

    /**
     * @return the model messages of the report whose time (ms) lies in [start, end], by time
     */
    @SuppressWarnings("unchecked")
    public static List<Modelmessage> findModelMessagesForTest(Report report, long start, long end, DbSession session) {
        // between is inclusive at both ends, unlike findTestByNameAndTimestamp, so a message
        // exactly at end is included.
        return messages(report, session).add(Restrictions.between("timeLongValue", Long.valueOf(start), Long.valueOf(end)))
                .addOrder(Order.asc("timeLongValue")).list();
    }

    /**
     * @return whether the report has a model message of the valuation with time (ms) in [start, end]
     */
    public static boolean hasModelMessagesForTest(Report report, long start, long end, ValuationEnum valuation,
            DbSession session) {
        // setMaxResults(1) fetches at most one row, because only existence matters.
        return !messages(report, session).add(Restrictions.eq("valuation", valuation))
                .add(Restrictions.between("timeLongValue", Long.valueOf(start), Long.valueOf(end)))
                .setMaxResults(1).list().isEmpty();
    }

    /**
     * @return whether the report has a model message of the valuation
     */
    public static boolean hasModelMessagesWithValuation(Report report, ValuationEnum valuation, DbSession session) {
        return !messages(report, session).add(Restrictions.eq("valuation", valuation)).setMaxResults(1).list().isEmpty();
    }

    private static Criteria messages(Report report, DbSession session) {
        // Builds a fresh Criteria restricted to the report on every call. Each caller then adds
        // its own restrictions without affecting the others.
        return session.createCriteria(Modelmessage.class).add(Restrictions.eq("report", report));
    }

    /**
     * @return the newest reports (by time) the user may read, at most the given number
     */
    public static List<Report> findNewest(int count, DbSession session) {
        List<Report> result = new ArrayList<Report>();
        int first = 0;
        // Pages through the reports newest first, with count as the page size. Reports without
        // READ are skipped, so further pages are fetched until count reports are collected or a
        // short page shows the end. A count of zero or less returns an empty list without
        // querying.
        while (count > 0 && result.size() < count) {
            List<?> page = session.createCriteria(Report.class).addOrder(Order.desc("timeLongValue"))
                    .addOrder(Order.desc("id")).setFirstResult(first).setMaxResults(count).list();
            for (Object o : page) {
                Report report = (Report) o;
                if (result.size() < count && report.hasRightsTo(AuthorizationKind.READ)) {
                    result.add(report);
                }
            }
            // Example with count 10: a full page of 10 with 3 readable reports yields 3 and
            // continues at offset 10. A page of only 4 ends the loop.
            if (page.size() < count) {
                break;
            }
            first += count;
        }
        return result;
    }
}
