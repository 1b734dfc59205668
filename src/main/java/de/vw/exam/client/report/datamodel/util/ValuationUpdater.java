/*
 * Walks from a group up to its root group, setting each group's valuation to the most severe value
 * among its direct sub-groups and tests, and finally has the report recompute its own valuation
 * from the root. updateGroupValuation does this inside a caller's session and transaction, so
 * unflushed changes count. updateGroupValuationRecursive opens its own session for each attempt,
 * locks each group row before aggregating it, and retries when an attempt fails on a lock, a
 * deadlock or a stale row. The walk is strictly bottom-up because each parent reads the values
 * just written to its children. The private helpers update, updateReport and mostSevere serve both
 * paths.
 */
package de.vw.exam.client.report.datamodel.util;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.sql.SQLException;

import org.hibernate.JDBCException;
import org.hibernate.LockMode;
import org.hibernate.StaleStateException;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.LockAcquisitionException;

/**
 * Recomputes group and report valuations after valuations below them changed. A group takes the
 * most severe valuation (highest {@link ValuationEnum} ordinal, at least INFO) of its sub-groups
 * and tests; after the root group the report valuation is calculated by
 * {@link ReportHome#calculateReportValuation(Report)}.
 */
public final class ValuationUpdater {

    /** The updater. */
    public static final ValuationUpdater instance = new ValuationUpdater();

    /**
     * Attempts made before ConcurrentAccessException is thrown. With the delay below, the pauses
     * after failed attempts are 200, 400, 600, 800 and 1000 ms.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Base pause, multiplied by the attempt number so that successive waits grow linearly.
     */
    private static final long RETRY_DELAY_MILLIS = 200;

    /**
     * Only the shared instance exists; the class keeps no fields besides constants.
     */
    private ValuationUpdater() {
    }

    /**
     * Recomputes the group and all groups above it and the report, within the given session and
     * its running transaction (nothing is committed here), so changes not yet flushed count.
     *
     * @param grpId the id of the group whose children changed
     */
    public void updateGroupValuation(Long grpId, DbSession session) {
        // If the lookup yields null, the loop below does not run and nothing changes.
        Grp grp = (Grp) session.get(Grp.class, grpId);
        for (; grp != null; grp = grp.getParent()) {
            // On this path initial valuations are never touched.
            update(grp, false);
            if (grp.getParent() == null) {
                // Only the top group triggers the report update; a top group without a report
                // skips it because updateReport ignores null.
                updateReport(grp.getReport(), false);
            }
        }
    }

    /**
     * Recomputes the group, all groups above it and the report in a transaction of its own. Each
     * group row is locked before its children are read, so concurrent updates of the same branch
     * run one after the other. A transaction that fails on a lock, a deadlock or a stale row is
     * retried a few times.
     *
     * @param grpId the id of the group whose children changed
     * @param connection the database of the group
     * @param includeInitialValuation whether the initial valuations are recomputed the same way
     * @throws ConcurrentAccessException if every attempt failed because of concurrent access
     */
    public void updateGroupValuationRecursive(Long grpId, DbConnection connection, boolean includeInitialValuation)
            throws ConcurrentAccessException {
        // Whenever the loop ends without returning, this holds the last attempt's failure, because
        // every such path first stores one; it becomes the cause of the final exception.
        RuntimeException failure = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            // A fresh session for every attempt, so nothing loaded in a failed attempt carries
            // over.
            DbSession session = connection.createSession();
            session.setAutoCloseAtCommit(false);
            try {
                session.beginTransaction();
                // Locking the starting group before its children are read makes a second updater
                // of the same group fail at once instead of reading children that are about to
                // change.
                Grp grp = lock(session, grpId);
                while (grp != null) {
                    update(grp, includeInitialValuation);
                    if (grp.getParent() == null) {
                        updateReport(grp.getReport(), includeInitialValuation);
                        // Clearing grp ends the walk after the root group and its report.
                        grp = null;
                    } else {
                        // The parent is reloaded by id under lock rather than taken from
                        // getParent. Every group on the path is thus locked, child before parent,
                        // before it is aggregated.
                        grp = lock(session, grp.getParent().getId());
                    }
                }
                // The commit comes only after the report is updated, so the groups and the report
                // are written in one transaction.
                session.commitTransaction();
                return;
            } catch (RuntimeException e) {
                // Any other runtime failure is not retried; the finally block still closes the
                // session before the exception propagates.
                if (!isConcurrencyFailure(e)) {
                    throw e;
                }
                failure = e;
            } finally {
                session.close();
            }
            try {
                // For example, a failed attempt 3 waits 600 ms before attempt 4.
                Thread.sleep(RETRY_DELAY_MILLIS * attempt);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and retrying stops; the method then throws
                // ConcurrentAccessException with the last failure as cause.
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new ConcurrentAccessException("Gave up updating the valuation of group " + grpId
                + " because of concurrent access", failure);
    }

    /** Loads the group, locking its row for this transaction. */
    private static Grp lock(DbSession session, Long grpId) {
        // UPGRADE_NOWAIT asks Hibernate for a pessimistic row lock that fails at once, instead of
        // waiting, when another transaction holds the row; that failure is judged by
        // isConcurrencyFailure. uniqueResult yields null for an id without a row, which ends the
        // walk.
        return (Grp) session.createCriteria(Grp.class).add(Restrictions.idEq(grpId))
                .setLockMode(LockMode.UPGRADE_NOWAIT).uniqueResult();
    }

    private static void update(Grp grp, boolean includeInitialValuation) {
        // Starting at INFO makes INFO the floor. A group with no sub-groups and no tests, or whose
        // children carry only null or lower values, ends with INFO.
        ValuationEnum valuation = ValuationEnum.INFO;
        ValuationEnum initialValuation = ValuationEnum.INFO;
        // Only direct children are read, so their own values must already be current; the
        // bottom-up walk ensures this.
        for (Grp child : grp.getChildren()) {
            valuation = mostSevere(valuation, child.getValuation());
            initialValuation = mostSevere(initialValuation, child.getInitialValuation());
        }
        for (Test test : grp.getTests()) {
            valuation = mostSevere(valuation, test.getValuation());
            initialValuation = mostSevere(initialValuation, test.getInitialValuation());
        }
        grp.setValuation(valuation);
        // Both aggregates are always computed, but the initial one is stored only when requested.
        if (includeInitialValuation) {
            grp.setInitialValuation(initialValuation);
        }
    }

    private static void updateReport(Report report, boolean includeInitialValuation) {
        // A root group without a report leaves nothing further to update.
        if (report != null) {
            report.setValuation(ReportHome.calculateReportValuation(report));
            if (includeInitialValuation) {
                report.setInitialValuation(ReportHome.calculateReportInitialValuation(report));
            }
        }
    }

    private static ValuationEnum mostSevere(ValuationEnum current, ValuationEnum other) {
        // Null values are skipped and ties keep the current value. Severity is purely the
        // declaration order of ValuationEnum, so reordering its constants changes every result.
        return other != null && other.ordinal() > current.ordinal() ? other : current;
    }

    /** Lock not granted (Oracle NOWAIT, PostgreSQL 55P03), deadlock, serialization failure, stale row. */
    private static boolean isConcurrencyFailure(RuntimeException e) {
        if (e instanceof LockAcquisitionException || e instanceof StaleStateException) {
            return true;
        }
        // For JDBC errors the decision rests on the SQL state and the vendor error code of the
        // wrapped SQLException. A state in class 40 (transaction rollback in the SQL standard),
        // state 55P03 and the three listed vendor codes count as concurrent access; anything else
        // is rethrown.
        if (e instanceof JDBCException) {
            SQLException sql = ((JDBCException) e).getSQLException();
            String state = sql == null ? null : sql.getSQLState();
            int code = sql == null ? 0 : sql.getErrorCode();
            return (state != null && (state.startsWith("40") || state.equals("55P03"))) || code == 54 || code == 60
                    || code == 8177;
        }
        // Other runtime exceptions are never retried.
        return false;
    }
}
