/*
 * Computes report figures from the database. getReportDuration prefers a recorded statistic item
 * and otherwise sums test execution times, and getValuationCounts groups tests by valuation. Both
 * queries go through list, which runs a projection over the report's tests in the report's own
 * session or in a temporary read-only one. list in turn uses testsOf, which keeps only the tests
 * whose group belongs to the report.
 */
package de.vw.exam.client.report.datamodel.util;

import de.vw.exam.client.report.datamodel.AdminTest;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Statistic figures of reports.
 */
public final class StatisticsUtil {

    private static final String UNKNOWN = "unknown";

    private StatisticsUtil() {
    }

    /**
     * The duration of the test run: the value of the report's statistic item "complete
     * test-time:" or "total test-time:" (label compared trimmed and ignoring case), otherwise the
     * sum of the execution times of all its tests ("hh:mm:ss:ff", "00:00:00:00" for none);
     * "unknown" if an execution time can't be read.
     */
    public static String getReportDuration(Report report) {
        for (Statisticdataitem item : report.getStatisticdataitems()) {
            // A null label is treated as empty so the comparison can't fail. The first matching
            // item wins, and its value is returned unchanged.
            String label = item.getLabel() == null ? "" : item.getLabel().trim();
            if ("complete test-time:".equalsIgnoreCase(label) || "total test-time:".equalsIgnoreCase(label)) {
                return item.getValue();
            }
        }
        String duration = "00:00:00:00";
        try {
            // Each row is the executionTime of one test. The sum starts at zero time, so a report
            // without tests yields "00:00:00:00".
            List<?> times = list(report, Test.class, Projections.property("executionTime"));
            for (Object time : times) {
                duration = TimeCalculator.addTimes(duration, (String) time);
            }
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
        return duration;
    }

    /**
     * Counts the tests of the report by valuation.
     *
     * @param includeAdminCases whether administrative test cases ({@link AdminTest}) count
     * @return the counts indexed by {@link ValuationEnum#ordinal()} (INFO, PASS, OPEN, FAIL,
     *         ERROR); tests without valuation count as INFO
     */
    public static int[] getValuationCounts(Report report, boolean includeAdminCases) {
        int[] counts = new int[ValuationEnum.values().length];
        // A criteria over Test also returns its subclasses, so admin cases are counted here and,
        // when excluded, subtracted again. With 10 PASS tests of which 3 are admin cases, PASS
        // ends at 10 - 3 = 7.
        addCounts(counts, report, Test.class, 1);
        if (!includeAdminCases) {
            addCounts(counts, report, AdminTest.class, -1);
        }
        return counts;
    }

    private static void addCounts(int[] counts, Report report, Class<? extends Test> type, int sign) {
        List<?> rows = list(report, type,
                Projections.projectionList().add(Projections.groupProperty("valuation")).add(Projections.rowCount()));
        for (Object row : rows) {
            Object[] cells = (Object[]) row;
            // Each row holds a valuation and the row count of its group. The group of tests
            // without a valuation is added to INFO, and the count is read through Number so its
            // concrete type doesn't matter.
            ValuationEnum valuation = cells[0] == null ? ValuationEnum.INFO : (ValuationEnum) cells[0];
            counts[valuation.ordinal()] += sign * ((Number) cells[1]).intValue();
        }
    }

    /**
     * Lists the projection over the tests (of the given class) in all groups of the report, in the
     * report's session or, if that is closed, in a temporary one.
     */
    private static List<?> list(Report report, Class<? extends Test> type, Projection projection) {
        DbSession session = report.getDbSession();
        if (session != null && session.isSessionValid()) {
            return testsOf(session, report, type).setProjection(projection).list();
        }
        // The temporary session is closed in finally only after list() has materialized the rows,
        // so the returned list stays usable.
        DbSession temporary = report.getDbConnection().createSession();
        try {
            temporary.setReadOnly();
            temporary.beginTransaction();
            return testsOf(temporary, report, type).setProjection(projection).list();
        } finally {
            temporary.close();
        }
    }

    private static Criteria testsOf(DbSession session, Report report, Class<? extends Test> type) {
        // The alias joins each test's group so the restriction can compare the group's report id
        // with this report's id.
        return session.createCriteria(type).createAlias("grp", "g").add(Restrictions.eq("g.report.id", report.getId()));
    }
}
