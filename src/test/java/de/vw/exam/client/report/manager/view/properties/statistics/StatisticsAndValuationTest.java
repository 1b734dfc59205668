/*
 * Imports reports into one shared project, hands statistic objects to CalculateStatisticsJob and
 * reads back the counts, percentages and durations the job fills in. The job runs synchronously
 * through run with a no-op progress monitor, so results are there when calculate returns. The
 * roll-up test saves a valuation change as the wizard does, commits, calls the valuation updater
 * and drops the statistics cache before calculating again.
 */
package de.vw.exam.client.report.manager.view.properties.statistics;

import static de.vw.exam.client.report.manager.support.Fixtures.EXAMPLE;
import static de.vw.exam.client.report.manager.support.Fixtures.connect;
import static de.vw.exam.client.report.manager.support.Fixtures.importExample;
import static de.vw.exam.client.report.manager.support.Fixtures.importReport;
import static de.vw.exam.client.report.manager.support.Fixtures.parse;
import static de.vw.exam.client.report.manager.support.Fixtures.project;
import static de.vw.exam.client.report.manager.support.Fixtures.tx;
import static de.vw.exam.client.report.manager.support.Fixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.util.DataModelFactory;
import de.vw.exam.client.report.datamodel.util.ReportStatisticsCache;
import de.vw.exam.client.report.datamodel.util.ValuationUpdater;
import de.vw.exam.client.report.manager.api.IStatisticObject;
import de.vw.exam.client.report.manager.util.ReportStatistic;
import de.vw.exam.client.report.reportfile.model.reportfile.ExamResultDataType;
import de.vw.exam.client.utilities.hibernate.DbConnection;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;

/**
 * Report statistics of the Properties view, calculated by its background job, and the
 * valuation roll-up after a test valuation was set that they depend on.
 */
class StatisticsAndValuationTest {

    /**
     * Set once before all tests; every report of this class goes into this project.
     */
    private static DbConnection db;
    private static Project project;

    @BeforeAll
    static void connectDb() {
        db = connect("localhost", "report");
        project = project(db, null, unique("statistics"));
    }

    private static void calculate(boolean includeAdminCases, IStatisticObject... statistics) {
        // Runs the job in the calling thread rather than scheduling it; includeAdminCases is
        // passed to the job unchanged.
        new CalculateStatisticsJob(db, Arrays.asList(statistics), includeAdminCases).run(new NullProgressMonitor());
    }

    private static String counts(ProjectReportStatistic s) {
        // ProjectReportStatistic gives count and percentage separately, while ReportStatistic's
        // getters return them combined, e.g. 2 (66.67%).
        return s.getName() + " " + s.getPath() + " " + s.getDuration() + " tests " + s.getTests() + " pass "
                + s.getPass() + " " + s.getPasspercentage() + " fail " + s.getFail() + " error " + s.getError() + " "
                + s.getErrorpercentage() + " exceptions " + s.getExceptions();
    }

    /** Counts and percentages by valuation; the duration from the statistic data, else summed. */
    @org.junit.jupiter.api.Test
    void statisticsCountTestsByValuationAndTakeTheDuration() throws Exception {
        // The same example twice: once intact, once without its first statistic data entry, so the
        // second one's duration has to be summed.
        Report example = importExample(db, project, "example");
        ExamResultDataType withoutTotal = parse(EXAMPLE);
        withoutTotal.getStatisticData().remove(0);
        Report summed = importReport(db, project, "summed", withoutTotal);
        ReportStatistic exampleStatistic = new ReportStatistic(example);
        ProjectReportStatistic summedStatistic = new ProjectReportStatistic(summed);
        calculate(false, exampleStatistic, summedStatistic);

        // Three tests, two pass and one error: 2/3 gives 66.67% and 1/3 gives 33.33%, rounded to
        // two decimals; the duration 00:00:03:10 is the stored one.
        assertEquals("00:00:03:10 3 2 (66.67%) 0 (0.0%) 0 (0.0%) 1 (33.33%) 1",
                exampleStatistic.getDuration() + " " + exampleStatistic.getTests() + " " + exampleStatistic.getPass()
                        + " " + exampleStatistic.getOpen() + " " + exampleStatistic.getFail() + " "
                        + exampleStatistic.getError() + " " + exampleStatistic.getExceptions());
        // Summing gives 00:00:02:70, different from the stored value, which shows the second path
        // was taken; the path is the project's own below the root.
        assertEquals("summed /" + project.getName() + " 00:00:02:70 tests 3 pass 2 66.67 fail 0 error 1 33.33"
                + " exceptions 1", counts(summedStatistic));
    }

    /** Administrative test cases count only on request, and INFO tests never in percentages. */
    @org.junit.jupiter.api.Test
    void adminTestCasesCountOnlyWhenIncluded() throws Exception {
        Report rules = importReport(db, project, "rules",
                parse(new File("src/test/resources/reports/import-rules.xml")));
        // Without admin cases only the regular test counts: 1 test, 1 pass, 100.0%.
        ProjectReportStatistic without = new ProjectReportStatistic(rules);
        calculate(false, without);
        ReportStatistic with = new ReportStatistic(rules);
        calculate(true, with);
        // Including admin cases raises the count to 2, yet the pass share stays 100.0% because the
        // INFO test is left out of the percentage base.
        assertEquals("1 1 100.0 | 2 1 (100.0%)", without.getTests() + " " + without.getPass() + " "
                + without.getPasspercentage() + " | " + with.getTests() + " " + with.getPass());
    }

    /** Setting a test's valuation recomputes its groups and the report, not the initial ones. */
    @org.junit.jupiter.api.Test
    void newTestValuationRollsUpToGroupsReportAndStatistics() throws Exception {
        Report report = importExample(db, project, "rollup");
        // Taken before the change so the error and fail counts can be compared with those after
        // it.
        ProjectReportStatistic before = new ProjectReportStatistic(report);
        calculate(false, before);

        // as the Set Valuation wizard saves a test: valuation, comment, history entry; then roll-up
        Long grpId = tx(db, s -> {
            Test test = ((Report) report.reload(s)).getGrps().stream().flatMap(g -> g.getTests().stream())
                    .filter(t -> t.getName().equals("LockAllDoors")).findFirst().get();
            // History entry from the test's current valuation to FAIL, with the session's user
            // name and the comment.
            s.save(DataModelFactory.createValuationHistory(test, null, test.getValuation(), ValuationEnum.FAIL,
                    s.getUserName(), "door module answers late", null));
            test.setValuation(ValuationEnum.FAIL);
            test.setValuationComment("door module answers late");
            return test.getGrp().getId();
        });
        // Runs only after the commit above, so it reads FAIL from the database and recomputes the
        // group, its ancestors and the report.
        ValuationUpdater.instance.updateGroupValuationRecursive(grpId, db, false);
        // Cleared so the next calculation does not return figures from before the change.
        ReportStatisticsCache.getInstance().dropStatisticsCache();

        // Current valuations become FAIL up to the report while the initial ones stay ERROR; the
        // root group's initial valuation is null because importReport never sets one.
        assertEquals("Central locking FAIL/ERROR root FAIL/null report FAIL/ERROR", tx(db, s -> {
            Grp grp = (Grp) s.get(Grp.class, grpId);
            Grp root = ReportHome.getRootGroup(grp.getReport());
            return grp.getName() + " " + grp.getValuation() + "/" + grp.getInitialValuation() + " root "
                    + root.getValuation() + "/" + root.getInitialValuation() + " report "
                    + grp.getReport().getValuation() + "/" + grp.getReport().getInitialValuation();
        }));
        ProjectReportStatistic after = new ProjectReportStatistic(report);
        calculate(false, after);
        // The former error test now counts as a fail; nothing else changes.
        assertEquals("error 1 fail 0 -> error 0 fail 1", "error " + before.getError() + " fail " + before.getFail()
                + " -> error " + after.getError() + " fail " + after.getFail());
    }
}
