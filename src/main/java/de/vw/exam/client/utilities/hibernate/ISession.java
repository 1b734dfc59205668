package de.vw.exam.client.utilities.hibernate;

import java.io.Serializable;

/**
 * The part of a {@link DbSession} that importers need: transactions, save and reload.
 */
public interface ISession {

    /**
     * Starts a transaction unless one is already running.
     */
    void beginTransaction();

    /**
     * Commits the running transaction (flushing and closing as configured).
     */
    void commitTransaction();

    /**
     * Closes the session; a running transaction is rolled back.
     */
    void close();

    /**
     * Makes a transient entity persistent.
     *
     * @return the generated id
     */
    Serializable save(Object entity);

    /**
     * Loads the given entity (same class and id) into this session.
     *
     * @return the entity of this session, null if its row no longer exists
     */
    Object reload(IEntity entity);
}
