/*
 * Collects static queries and factories for projects, users, roles, authorizations and metadata.
 * The session overloads run inside the caller's session and transaction. The connection and entity
 * overloads wrap the same queries in read, which opens a session, marks it read-only, begins a
 * transaction, runs the query and always closes the session. Because that session closes before
 * the results are used, the queries call Hibernate.initialize on the literals and namespaces they
 * return, so callers can still read them.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.hibernate.Hibernate;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Queries and factory methods around projects: the root project, users and roles with their
 * authorizations, and the metadata namespaces and configurations of a report database. Methods
 * taking a connection or an entity read in a session of their own and return fully loaded
 * objects.
 */
public final class ProjectHome {

    private ProjectHome() {
    }

    /**
     * @return the project without parent, null if the database has none
     */
    public static Project getRootProject(DbSession session) {
        // Restricts to projects with a null parent, sorts by id and takes one row. If several
        // roots exist, the one with the lowest id is always chosen.
        List<?> roots = session.createCriteria(Project.class).add(Restrictions.isNull("parent"))
                .addOrder(Order.asc("id")).setMaxResults(1).list();
        return roots.isEmpty() ? null : (Project) roots.get(0);
    }

    /**
     * @return all users and roles, ordered by name (a modifiable list)
     */
    @SuppressWarnings("unchecked")
    public static List<Userrole> findUserRoles(DbSession session) {
        // Copies the Criteria result into a new ArrayList so callers can sort or remove entries.
        // The copy is needed because Criteria.list returns a raw List.
        return new ArrayList<Userrole>(session.createCriteria(Userrole.class).addOrder(Order.asc("name")).list());
    }

    /**
     * @return the user or role of the given name (lower-cased), created if it does not exist
     */
    public static Userrole findOrCreateUserRole(DbSession session, boolean isRole, String name) {
        // Lower-casing makes lookups ignore case, so "Admins" and "ADMINS" both map to "admins". A
        // null name throws NullPointerException here.
        String lowerName = name.toLowerCase();
        // Matches on both name and role flag, so a user and a role can share a name as two
        // separate entries. If several rows match, the first one returned is used.
        List<?> found = session.createCriteria(Userrole.class).add(Restrictions.eq("name", lowerName))
                .add(Restrictions.eq("role", Boolean.valueOf(isRole))).list();
        if (!found.isEmpty()) {
            return (Userrole) found.get(0);
        }
        // The new entry gets an empty description and is saved in the caller's session. It reaches
        // the database when that session flushes or commits.
        Userrole userRole = new Userrole();
        userRole.setName(lowerName);
        userRole.setRole(Boolean.valueOf(isRole));
        userRole.setDescription("");
        session.save(userRole);
        return userRole;
    }

    /**
     * @return the user entry of the session's database login, created if it does not exist
     */
    public static Userrole findOrCreateUser(DbSession session) {
        // Uses the session's login name, which findOrCreateUserRole then lower-cases.
        return findOrCreateUserRole(session, false, session.getUserName());
    }

    /**
     * Grants the user or role the given right on the project.
     */
    public static Userauthorization createUserAuthorization(DbSession session, Project project, AuthorizationKind kind,
            Userrole userRole) {
        // No check for an existing equal right is made, so two calls create two authorization
        // rows.
        Userauthorization auth = new Userauthorization();
        auth.setProject(project);
        auth.setUserRole(userRole);
        auth.setAuthority(kind);
        session.save(auth);
        // Adding the saved row to the project's set keeps the in-memory project in line with the
        // database without reloading it.
        project.getUserauthorization().add(auth);
        return auth;
    }

    /**
     * @return all metadata namespaces ordered by name, with their assignments loaded
     */
    public static List<MetadataNamespace> getMetadataNamespaces(DbConnection connection) {
        // The method reference resolves to the DbSession overload below, which then runs inside
        // read's own read-only session.
        return read(connection, ProjectHome::getMetadataNamespaces);
    }

    /**
     * @return all metadata namespaces ordered by name
     */
    @SuppressWarnings("unchecked")
    public static List<MetadataNamespace> getMetadataNamespaces(DbSession session) {
        List<MetadataNamespace> result = session.createCriteria(MetadataNamespace.class).addOrder(Order.asc("name")).list();
        for (MetadataNamespace namespace : result) {
            // Initializes each namespace's assignments, with their configurations' literals, while
            // the session is still open.
            load(namespace.getMetadataConfigAssignments());
        }
        return result;
    }

    /**
     * @return all metadata configurations ordered by name, with their literals loaded
     */
    public static List<MetadataConfiguration> getMetadataConfigurations(DbConnection connection) {
        return read(connection, ProjectHome::getMetadataConfigurations);
    }

    /**
     * @return all metadata configurations ordered by name
     */
    @SuppressWarnings("unchecked")
    public static List<MetadataConfiguration> getMetadataConfigurations(DbSession session) {
        List<MetadataConfiguration> result = session.createCriteria(MetadataConfiguration.class)
                .addOrder(Order.asc("name")).list();
        for (MetadataConfiguration configuration : result) {
            // Loads the literal lists eagerly so they stay readable after read closes the session.
            Hibernate.initialize(configuration.getLiterals());
        }
        return result;
    }

    /**
     * @return the assignments of the namespace, with their configurations loaded
     */
    public static List<MetadataConfigurationAssignment> findAssociatedMetdataConfigurations(MetadataNamespace namespace) {
        // Reads through the connection the namespace itself supplies. The query filters on the
        // metadataNamespace property with the namespace as the value.
        return read(namespace.getDbConnection(), session -> assignments(session, "metadataNamespace", namespace));
    }

    /**
     * @return the assignments of the namespace, read in the given session
     */
    public static List<MetadataConfigurationAssignment> findAssociatedMetdataConfigurations(DbSession session,
            MetadataNamespace namespace) {
        return assignments(session, "metadataNamespace", namespace);
    }

    /**
     * @return the configurations not assigned to the namespace, ordered by name
     */
    public static List<MetadataConfiguration> findUnassociatedMetdataConfigurations(MetadataNamespace namespace) {
        // Loads all configurations and the namespace's assignments in one session. Within one
        // session Hibernate hands out one instance per row, so List.remove finds the same objects.
        // Example: configurations A, B and C, with A and C assigned, leave [B].
        return read(namespace.getDbConnection(), session -> {
            List<MetadataConfiguration> result = getMetadataConfigurations(session);
            for (MetadataConfigurationAssignment assignment : assignments(session, "metadataNamespace", namespace)) {
                result.remove(assignment.getMetadataConfig());
            }
            return result;
        });
    }

    /**
     * @return for each given configuration the names of the namespaces it is assigned to
     */
    public static Map<MetadataConfiguration, List<String>> getAssociatedMetadataNamespaceNames(
            List<MetadataConfiguration> configurations) {
        // A LinkedHashMap keeps the order of the given list. Every configuration gets an empty
        // list up front, so configurations with no assignment still appear.
        Map<MetadataConfiguration, List<String>> result = new LinkedHashMap<MetadataConfiguration, List<String>>();
        for (MetadataConfiguration configuration : configurations) {
            result.put(configuration, new ArrayList<String>());
        }
        // An empty input returns the empty map without opening a session, because there is no
        // entity to take a connection from.
        if (configurations.isEmpty()) {
            return result;
        }
        // Uses the first configuration's connection for all of them. Results are stored under the
        // given instances, the map's keys, rather than the ones loaded in the new session.
        return read(configurations.get(0).getDbConnection(), session -> {
            for (MetadataConfiguration configuration : configurations) {
                for (MetadataConfigurationAssignment assignment : assignments(session, "metadataConfig", configuration)) {
                    result.get(configuration).add(assignment.getMetadataNamespace().getName());
                }
            }
            return result;
        });
    }

    /**
     * @return the names of the namespaces that the configuration is assigned to and that already
     *         hold another configuration of the given name
     */
    public static List<String> findMetadataNamespacesConflictingAssociatedName(DbSession session, String name,
            MetadataConfiguration configuration) {
        List<String> result = new ArrayList<String>();
        // For each namespace that holds the configuration, scans the namespace's other
        // assignments. Example: renaming configuration X to "speed" while one of X's namespaces
        // already has a configuration named "speed" adds that namespace's name once, because break
        // stops at the first hit.
        for (MetadataConfigurationAssignment assignment : assignments(session, "metadataConfig", configuration)) {
            MetadataNamespace namespace = assignment.getMetadataNamespace();
            for (MetadataConfigurationAssignment other : namespace.getMetadataConfigAssignments()) {
                MetadataConfiguration otherConfig = other.getMetadataConfig();
                // Skips the configuration itself, so its own current name never counts as a
                // conflict. Calling equals on name means a null name throws NullPointerException.
                if (!otherConfig.equals(configuration) && name.equals(otherConfig.getName())) {
                    result.add(namespace.getName());
                    break;
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<MetadataConfigurationAssignment> assignments(DbSession session, String property, Object value) {
        // Serves both lookup directions: property is "metadataNamespace" or "metadataConfig" at
        // the call sites here. Ordering by id gives a repeatable result.
        List<MetadataConfigurationAssignment> result = session.createCriteria(MetadataConfigurationAssignment.class)
                .add(Restrictions.eq(property, value)).addOrder(Order.asc("id")).list();
        for (MetadataConfigurationAssignment assignment : result) {
            // Initializes the namespace and the configuration's literals, so callers of the
            // connection overloads can use both after the session closes.
            Hibernate.initialize(assignment.getMetadataNamespace());
            Hibernate.initialize(assignment.getMetadataConfig().getLiterals());
        }
        return result;
    }

    private static void load(Collection<MetadataConfigurationAssignment> assignments) {
        for (MetadataConfigurationAssignment assignment : assignments) {
            Hibernate.initialize(assignment.getMetadataConfig().getLiterals());
        }
    }

    private static <T> T read(DbConnection connection, Function<DbSession, T> query) {
        // A failure while opening the session propagates before the try block, so close runs only
        // for a session that was actually created.
        DbSession session = connection.createSession();
        try {
            // Runs the query read-only inside a begun transaction that is never committed. The
            // finally closes the session even when the query throws, and the result is handed back
            // only after close.
            session.setReadOnly();
            session.beginTransaction();
            return query.apply(session);
        } finally {
            session.close();
        }
    }
}
