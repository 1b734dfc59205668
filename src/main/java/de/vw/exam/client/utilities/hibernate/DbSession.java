package de.vw.exam.client.utilities.hibernate;

import java.io.Serializable;
import java.security.Principal;

import org.hibernate.Criteria;
import org.hibernate.EmptyInterceptor;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.type.Type;

/**
 * A Hibernate session on one {@link DbConnection}. By default a commit flushes the session and
 * then closes it; {@link #setAutoFlushAtCommit(boolean)} and {@link #setAutoCloseAtCommit(boolean)}
 * change that. Every {@link IEntity} the session loads or saves gets this session attached.
 */
public class DbSession implements ISession {

    private final DbConnection connection;
    private final Session session;
    private boolean autoCloseAtCommit = true;

    DbSession(DbConnection connection, SessionFactory factory) {
        this.connection = connection;
        this.session = factory.openSession(new EntityAttacher(this));
    }

    /**
     * @return the connection this session belongs to
     */
    public DbConnection getDbConnection() {
        return connection;
    }

    /**
     * @return the database login user of the connection
     */
    public String getUserName() {
        return connection.getUserName();
    }

    /**
     * @return the database login user of the connection as a principal
     */
    public Principal getUserInfo() {
        final String name = getUserName();
        return () -> name;
    }

    /**
     * Whether a commit flushes pending changes. Without it only {@link #flush()} writes them.
     */
    public void setAutoFlushAtCommit(boolean autoFlush) {
        session.setFlushMode(autoFlush ? FlushMode.AUTO : FlushMode.MANUAL);
    }

    /**
     * Whether a commit (or rollback) closes the session.
     */
    public void setAutoCloseAtCommit(boolean autoClose) {
        this.autoCloseAtCommit = autoClose;
    }

    /**
     * Makes the session read only: changes are flushed neither before queries nor at commit.
     */
    public void setReadOnly() {
        session.setFlushMode(FlushMode.MANUAL);
    }

    @Override
    public void beginTransaction() {
        session.beginTransaction();
    }

    @Override
    public void commitTransaction() {
        try {
            if (isInsideTransaction()) {
                session.getTransaction().commit();
            }
        } finally {
            // a failed commit is rolled back by close
            if (autoCloseAtCommit) {
                close();
            }
        }
    }

    /**
     * Rolls the running transaction back; closes the session if it closes at commit.
     */
    public void rollbackTransaction() {
        if (isInsideTransaction()) {
            session.getTransaction().rollback();
        }
        if (autoCloseAtCommit) {
            close();
        }
    }

    /**
     * @return true while a transaction of this session is running
     */
    public boolean isInsideTransaction() {
        if (!session.isOpen()) {
            return false;
        }
        Transaction tx = session.getTransaction();
        return tx != null && tx.isActive();
    }

    /**
     * @return true while the session is open and its connection is connected
     */
    public boolean isSessionValid() {
        return session.isOpen() && connection.isConnected();
    }

    @Override
    public void close() {
        if (session.isOpen()) {
            try {
                if (isInsideTransaction()) {
                    session.getTransaction().rollback();
                }
            } finally {
                session.close();
            }
        }
    }

    @Override
    public Serializable save(Object entity) {
        attach(entity);
        return session.save(entity);
    }

    /**
     * Reattaches a detached entity to this session; it is written at the next flush.
     */
    public void update(Object entity) {
        attach(entity);
        session.update(entity);
    }

    /**
     * Deletes the entity (and whatever its mapping cascades to).
     */
    public void delete(Object entity) {
        session.delete(entity);
    }

    /**
     * @return the entity of the given class and id, null if there is none
     */
    public Object get(Class<?> clazz, Serializable id) {
        return session.get(clazz, id);
    }

    @Override
    public Object reload(IEntity entity) {
        if (entity == null || entity.getId() == null) {
            return null;
        }
        return session.get(HibernateProxyHelper.getClassWithoutInitializingProxy(entity), entity.getId());
    }

    /**
     * @return a criteria query on the given entity class
     */
    public Criteria createCriteria(Class<?> clazz) {
        return session.createCriteria(clazz);
    }

    /**
     * Writes pending changes to the database.
     */
    public void flush() {
        session.flush();
    }

    private void attach(Object entity) {
        if (entity instanceof IEntity) {
            ((IEntity) entity).setDbSession(this);
        }
    }

    /**
     * Attaches the session to every entity Hibernate loads or saves, cascades included.
     */
    private static final class EntityAttacher extends EmptyInterceptor {

        private static final long serialVersionUID = 1L;

        private final transient DbSession owner;

        EntityAttacher(DbSession owner) {
            this.owner = owner;
        }

        @Override
        public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            owner.attach(entity);
            return false;
        }

        @Override
        public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            owner.attach(entity);
            return false;
        }
    }
}
