/*
 * Builds new, unsaved report data model objects: createTest picks an administrative or an ordinary
 * test from a type string read from report files, and createValuationHistory fills in a history
 * entry for one valuation change. Both methods are static and keep no state. The caller decides
 * when to attach the results and save them.
 */
package de.vw.exam.client.report.datamodel.util;

import de.vw.exam.client.report.datamodel.AdminTest;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;

import java.util.Date;

/**
 * Creates new, not yet saved entities of the report data model.
 */
public final class DataModelFactory {

    private DataModelFactory() {
    }

    /**
     * @param type the simple class name of the test kind as written in report files
     *            ("AdminTest" for administrative test cases)
     * @return a new {@link AdminTest} for "AdminTest" (ignoring case), else a new {@link Test}
     */
    public static Test createTest(String type) {
        // The comparison is called on the constant, so a null type is no match and yields an
        // ordinary Test, while "admintest" or "ADMINTEST" still yield an AdminTest.
        if (AdminTest.class.getSimpleName().equalsIgnoreCase(type)) {
            return new AdminTest();
        }
        return new Test();
    }

    /**
     * Creates a history entry of a valuation change. It is linked to the test (and subtest) but
     * not added to their collections and not saved.
     *
     * @param test the test whose valuation changed
     * @param subtest the subtest whose valuation changed, null for a change of the test itself
     * @param oldValuation the valuation before the change
     * @param newValuation the valuation after the change
     * @param userName who made the change
     * @param comment the valuation comment given with the change
     * @param time when the change was made, null for now
     * @return the new entry
     */
    public static ValuationHistory createValuationHistory(Test test, Subtest subtest, ValuationEnum oldValuation,
            ValuationEnum newValuation, String userName, String comment, Date time) {
        ValuationHistory history = new ValuationHistory();
        history.setTest(test);
        history.setSubtest(subtest);
        history.setOldvaluation(oldValuation);
        history.setNewvaluation(newValuation);
        history.setUsername(userName);
        history.setValuationComment(comment);
        // A null time is replaced by the moment of this call, so every entry carries a timestamp.
        history.setTime(time == null ? new Date() : time);
        return history;
    }
}
