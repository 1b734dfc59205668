/*
 * Supplies the id, session bookkeeping, rights check and equality shared by every persistent
 * report entity. hasRightsTo walks getRightsParent up to the nearest Project, falling back to the
 * root project, and lets effectiveRight and ownRight read that project chain's Userauthorization
 * entries. When the entity's own session is no longer valid, the entity reloads itself into a
 * short-lived read-only session and repeats the check there. addTo and removeFrom keep collection
 * edits from touching lazy collections that can no longer be loaded.
 */
package de.vw.exam.client.report.datamodel.model;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Userauthorization;
import de.vw.exam.client.report.datamodel.Userrole;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;

import java.util.Collection;

import org.hibernate.Hibernate;
import org.hibernate.collection.AbstractPersistentCollection;

/**
 * Common base of all persistent classes of the report data model: the generated id, the session
 * the entity was loaded or saved in, reloading into another session and the access rights of the
 * database user. Two entities are equal if they have the same id, class (that of a proxy's
 * implementation) and database connection: ids are unique only within one database.
 */
public abstract class ReportModelEntity implements IEntity {

    /** Name of the role whose authorizations apply to every user. */
    public static final String EVERYONE = "everyone";

    /**
     * Assigned by Hibernate on save and null for an unsaved entity, which then equals only itself.
     */
    private Long id;

    /**
     * Transient, so it is never serialized with the entity; hasRightsTo uses it to decide whether
     * a temporary session is needed.
     */
    private transient DbSession dbSession;

    /** {@inheritDoc} */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * Sets the id; used by Hibernate.
     */
    protected void setId(Long id) {
        this.id = id;
    }

    /** {@inheritDoc} */
    @Override
    public DbSession getDbSession() {
        return dbSession;
    }

    /** {@inheritDoc} */
    @Override
    public void setDbSession(DbSession session) {
        this.dbSession = session;
    }

    /**
     * Loads this entity (same class and id) into the given session.
     *
     * @return the instance of that session, null if the row no longer exists
     */
    @SuppressWarnings("unchecked")
    public <T extends ReportModelEntity> T reload(DbSession session) {
        return (T) session.reload(this);
    }

    /**
     * Whether the database user of this entity's connection holds the given right on the project
     * this entity belongs to (entities outside any project: the root project). The nearest project
     * upwards with an entry for the user (else for the role 'everyone') decides, ignoring entries
     * marked KEEP; ADMIN on the root project grants everything. Without any entry the user has no
     * rights. A closed session is replaced by a temporary one.
     */
    public boolean hasRightsTo(AuthorizationKind kind) {
        DbSession session = getDbSession();
        if (session != null && session.isSessionValid()) {
            Project project = getRightsProject();
            if (project == null) {
                project = ProjectHome.getRootProject(session);
            }
            // Also false when no root project can be found. The right comes from the nearest
            // project in the parent chain that has an applicable entry, unless the root grants
            // ADMIN.
            return project != null && effectiveRight(project, session.getUserName()).includes(kind);
        }
        DbConnection connection = getDbConnection();
        // Without a live connection, or for an unsaved entity, there is nothing to reload, so the
        // answer is no rights.
        if (connection == null || !connection.isConnected() || getId() == null) {
            return false;
        }
        DbSession temporary = connection.createSession();
        try {
            // The check only reads, so the temporary session is read-only, and its transaction is
            // begun before the reload runs inside it.
            temporary.setReadOnly();
            temporary.beginTransaction();
            ReportModelEntity reloaded = reload(temporary);
            // Repeats the check on the instance loaded in the temporary session; the finally
            // closes that session whether the check returns or throws.
            return reloaded != null && reloaded.hasRightsTo(kind);
        } finally {
            temporary.close();
        }
    }

    /**
     * @return the entity above this one on the way to its project, null for entities outside any
     *         project
     */
    protected ReportModelEntity getRightsParent() {
        // Overriding this links the chain that getRightsProject follows; this default ends the
        // chain, so an entity that keeps it is judged against the root project.
        return null;
    }

    /**
     * Adds the element to a collection of this entity. A lazy collection that is not loaded and
     * whose session is closed is left alone: the row (linked through the element's owner
     * property) shows up when the collection is loaded again.
     */
    protected static <E> void addTo(Collection<E> collection, E element) {
        // The contains check keeps a list-typed collection free of duplicates.
        if (isReachable(collection) && !collection.contains(element)) {
            collection.add(element);
        }
    }

    /**
     * Removes the element from a collection of this entity; like {@link #addTo} it leaves an
     * unreachable lazy collection alone.
     */
    protected static <E> void removeFrom(Collection<E> collection, E element) {
        if (isReachable(collection)) {
            collection.remove(element);
        }
    }

    /**
     * @return false for a lazy collection that is not loaded and has no open session
     */
    protected static boolean isReachable(Collection<?> collection) {
        if (!(collection instanceof AbstractPersistentCollection)) {
            return true;
        }
        AbstractPersistentCollection persistent = (AbstractPersistentCollection) collection;
        // An initialized collection can be changed without a session; an uninitialized one must
        // load first, which needs an open session, otherwise Hibernate would throw a
        // lazy-initialization exception.
        return persistent.wasInitialized() || (persistent.getSession() != null && persistent.getSession().isOpen());
    }

    private Project getRightsProject() {
        ReportModelEntity entity = this;
        // The check starts with this entity, so a Project is its own rights project; the result is
        // null when the chain ends without reaching one.
        while (entity != null && !(entity instanceof Project)) {
            entity = entity.getRightsParent();
        }
        return (Project) entity;
    }

    private static AuthorizationKind effectiveRight(Project project, String userName) {
        Project root = project;
        // Climbs to the top-most project, because an ADMIN entry there overrides everything below.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        if (ownRight(root, userName) == AuthorizationKind.ADMIN) {
            return AuthorizationKind.ADMIN;
        }
        // Example: the root has no ADMIN for the user, this project has no entry, and its parent
        // grants READ. The loop returns READ from the parent and never reaches the root's own
        // entry.
        for (Project p = project; p != null; p = p.getParent()) {
            AuthorizationKind right = ownRight(p, userName);
            if (right != null) {
                return right;
            }
        }
        // No applicable entry anywhere in the chain means DENY.
        return AuthorizationKind.DENY;
    }

    private static AuthorizationKind ownRight(Project project, String userName) {
        AuthorizationKind everyone = null;
        for (Userauthorization auth : project.getUserauthorization()) {
            AuthorizationKind right = auth.getAuthority();
            Userrole role = auth.getUserRole();
            // KEEP entries and rows without authority or role are skipped, so the search goes on
            // as if they were absent.
            if (right == null || right == AuthorizationKind.KEEP || role == null) {
                continue;
            }
            if (role.isRole()) {
                if (EVERYONE.equalsIgnoreCase(role.getName())) {
                    // The match is remembered, not returned, so that an entry for the user on the
                    // same project wins over the 'everyone' role whatever the order of the
                    // collection; with several 'everyone' entries the last one counts.
                    everyone = right;
                }
            } else if (role.getName() != null && role.getName().equalsIgnoreCase(userName)) {
                // User names are compared case-insensitively, like the role name above.
                return right;
            }
        }
        return everyone;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReportModelEntity) || getId() == null) {
            return false;
        }
        ReportModelEntity other = (ReportModelEntity) obj;
        // Hibernate.getClass unwraps proxies, so a lazy proxy equals its loaded entity. Comparing
        // connections by reference keeps equal ids from different databases apart.
        return getId().equals(other.getId()) && Hibernate.getClass(this) == Hibernate.getClass(other)
                && getDbConnection() == other.getDbConnection();
    }

    @Override
    public int hashCode() {
        // Hashing only the id stays consistent with equals. An unsaved entity hashes by identity,
        // so its hash changes once an id is assigned.
        return getId() == null ? System.identityHashCode(this) : getId().hashCode();
    }
}
