package de.vw.exam.client.utilities.hibernate;

/**
 * A persistent entity that knows the {@link DbSession} it was loaded or saved in. Every DbSession
 * attaches itself to each IEntity it loads, gets, lists, saves or updates.
 */
public interface IEntity {

    /**
     * @return the database id, null while the entity is transient
     */
    Long getId();

    /**
     * @return the session this entity was last loaded or saved in, null if none
     */
    DbSession getDbSession();

    /**
     * Called by {@link DbSession} when it loads or saves this entity. Must not be a mapped
     * property.
     */
    void setDbSession(DbSession session);

    /**
     * @return the connection of {@link #getDbSession()}, null if the entity has no session
     */
    default DbConnection getDbConnection() {
        DbSession session = getDbSession();
        return session == null ? null : session.getDbConnection();
    }
}
