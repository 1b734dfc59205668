/*
 * Gives the workbench adapters one way to run a read against an entity's lazily loaded data. read
 * chooses a usable session and transaction, runs the given function and commits any transaction it
 * began. parent adds forced initialization of the result, and firstOf picks the first set
 * reference, which the adapters use for their precedence rules.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.function.Function;

import org.eclipse.core.runtime.IStatus;
import org.hibernate.Hibernate;

/**
 * Reads from an entity inside a transaction, as the workbench adapters of this package do: the
 * entity's own session while it is valid, otherwise a new session the entity is reloaded into.
 */
final class SessionReader {

    private SessionReader() {
    }

    /**
     * Runs the reader on the entity; a transaction begun here is committed afterwards.
     *
     * @return the reader's result, the fallback if there is no usable connection or the entity no
     *         longer exists
     */
    static <E extends ReportModelEntity, R> R read(final E entity, final Function<E, R> reader, final R fallback) {
        E current = entity;
        DbSession session = entity.getDbSession();
        // Records whether the transaction belongs to this method, so that a caller's running
        // transaction is never committed here.
        boolean own = false;
        try {
            if (session == null || !session.isSessionValid()) {
                final DbConnection connection = entity.getDbConnection();
                // With no connection, or one whose status is ERROR or worse, no session is created
                // and the fallback is returned without a transaction.
                if (connection == null || connection.getStatus().getSeverity() >= IStatus.ERROR) {
                    return fallback;
                }
                session = connection.createSession();
                // Auto flush at commit is turned off for this session, which is only read from.
                session.setAutoFlushAtCommit(false);
                // own is set before the transaction begins, so the finally block commits even when
                // the reload below finds nothing.
                own = true;
                session.beginTransaction();
                // The reader then works on the copy in the new session, not on the original
                // entity; a null from reload means the row is gone.
                current = entity.reload(session);
                if (current == null) {
                    return fallback;
                }
            } else if (!session.isInsideTransaction()) {
                own = true;
                session.beginTransaction();
            }
            return reader.apply(current);
        } finally {
            if (own) {
                session.commitTransaction();
            }
        }
    }

    /**
     * Reads the parent of the entity and initializes it, so it can be used after the commit.
     */
    static <E extends ReportModelEntity> Object parent(final E entity, final Function<E, Object> reader) {
        return read(entity, e -> {
            final Object parent = reader.apply(e);
            // Forces a lazy proxy to load while the transaction is still open, so the viewer can
            // use the parent after the commit.
            Hibernate.initialize(parent);
            return parent;
        }, null);
    }

    /**
     * @return the first of the objects that is not null, null if all are
     */
    static Object firstOf(final Object... candidates) {
        // For example, firstOf(null, test, report) returns test; the order of the arguments sets
        // the precedence.
        for (final Object candidate : candidates) {
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }
}
