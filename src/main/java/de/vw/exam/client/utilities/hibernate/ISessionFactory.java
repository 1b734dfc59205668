package de.vw.exam.client.utilities.hibernate;

/**
 * Creates sessions on one database.
 */
public interface ISessionFactory {

    /**
     * @return a new open session
     */
    ISession createSession();
}
