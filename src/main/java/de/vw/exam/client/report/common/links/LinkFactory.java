/*
 * Turns an entity into a text link and back. createLink reads the host, port, service and schema
 * properties of the entity's project and appends the entity's real class name and id. resolveLink
 * parses those pairs, maps the type name to a class in the data model package, finds an open
 * report project with matching properties, connects it and loads the entity by id. Matching uses
 * project properties, not project names, so a link made in one workspace resolves in another that
 * has the same database settings.
 */
package de.vw.exam.client.report.common.links;

import de.vw.exam.client.common.core.links.DatabaseNotConnectedException;
import de.vw.exam.client.common.core.links.InvalidLinkTargetException;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.hibernate.HibernateException;
import org.hibernate.proxy.HibernateProxyHelper;

/**
 * Builds and resolves the text links of report-model entities. A link names the database by the
 * connection properties of its report project and the entity by its class and id:
 * <pre>examrm:server=HOST&amp;port=PORT&amp;service=SERVICE_OR_SID&amp;schema=SCHEMA&amp;type=Report&amp;id=42</pre>
 * Values are URL-encoded (UTF-8), so every link is a valid URI and parses back to the same values.
 */
public final class LinkFactory {

    /** The URI scheme of the links. */
    private static final String PROTOCOL = "examrm";

    /** Returned by {@link #createLink(ReportModelEntity)} for entities that cannot be linked. */
    private static final String LINK_NOT_AVAILABLE = "Link not available";

    /**
     * Keys of the link's pairs; createLink writes them and resolveLink reads them back through
     * parse, so both sides must use the same keys.
     */
    private static final String SERVER = "server";
    private static final String PORT = "port";
    private static final String SERVICE = "service";
    private static final String SCHEMA = "schema";
    private static final String TYPE = "type";
    private static final String ID = "id";

    private LinkFactory() {
    }

    /**
     * @param entity a stored entity with a database connection
     * @return the link of the entity, {@link #LINK_NOT_AVAILABLE} if it has no id or connection
     */
    public static String createLink(ReportModelEntity entity) {
        // A null entity, or an entity without a connection or without an id (not stored yet), gets
        // the placeholder text instead of an exception.
        DbConnection connection = entity == null ? null : entity.getDbConnection();
        if (connection == null || entity.getId() == null) {
            return LINK_NOT_AVAILABLE;
        }
        IProject project = connection.getProject();
        // The proxy helper gives the real entity class without loading a lazy proxy; a proxy's own
        // class would give a generated simple name that entityClass could not map back.
        Class<?> type = HibernateProxyHelper.getClassWithoutInitializingProxy(entity);
        // Missing properties become empty values, e.g. no PORT gives "port=&"; parse turns them
        // back into null, and same() matches null against missing or empty properties. The id is a
        // number and is appended without encoding.
        return PROTOCOL + ":" + SERVER + "=" + encode(DbFactory.getProjectProperty(project, "HOST"))
                + "&" + PORT + "=" + encode(DbFactory.getProjectProperty(project, "PORT"))
                + "&" + SERVICE + "=" + encode(DbFactory.getProjectProperty(project, "SERVICE_OR_SID"))
                + "&" + SCHEMA + "=" + encode(DbFactory.getProjectProperty(project, "SCHEMA"))
                + "&" + TYPE + "=" + encode(type.getSimpleName())
                + "&" + ID + "=" + entity.getId();
    }

    /**
     * Loads the target of a link from the first open report project of the linked database, which
     * is connected if it is not yet. The entity is returned outside of a transaction; its session
     * is closed, its connection is set (reload it to work with it).
     *
     * @param link a link made by {@link #createLink(ReportModelEntity)}
     * @return the linked entity
     * @throws InvalidLinkTargetException if the link is malformed or its entity can't be loaded
     * @throws DatabaseNotConnectedException if no open report project uses the linked database or
     *         none of them connects
     */
    public static ReportModelEntity resolveLink(String link)
            throws InvalidLinkTargetException, DatabaseNotConnectedException {
        // parse rejects text without the scheme or with a pair lacking "="; the type is then
        // checked before the id.
        Map<String, String> values = parse(link);
        Class<? extends ReportModelEntity> type = entityClass(values.get(TYPE), link);
        Long id;
        try {
            // A missing id makes Long.valueOf(null) throw NumberFormatException, so both "id=" and
            // a link with no id end here as invalid.
            id = Long.valueOf(values.get(ID));
        } catch (NumberFormatException e) {
            throw new InvalidLinkTargetException("Link has no valid id: " + link, e);
        }
        String server = values.get(SERVER);
        String port = values.get(PORT);
        String service = values.get(SERVICE);
        String schema = values.get(SCHEMA);

        // The connection is looked up only after the whole link has been parsed, so a malformed
        // link never triggers a database connect.
        DbConnection connection = findConnection(server, port, service, schema);
        if (connection == null) {
            throw new DatabaseNotConnectedException(server, port, schema, service);
        }
        // The session opened here is closed in finally on every path, including a missing target
        // and a Hibernate failure, so the returned entity is detached.
        DbSession session = connection.createSession();
        try {
            session.setReadOnly();
            session.beginTransaction();
            Object entity = session.get(type, id);
            // A null result means no row of that type has that id, e.g. the entity was deleted
            // after the link was made.
            if (entity == null) {
                throw new InvalidLinkTargetException("Link target no longer exists: " + link);
            }
            return (ReportModelEntity) entity;
        } catch (HibernateException e) {
            throw new InvalidLinkTargetException("Link target cannot be loaded: " + link, e);
        } finally {
            session.close();
        }
    }

    /**
     * @return the key/value pairs of the link; empty values as null
     */
    private static Map<String, String> parse(String link) throws InvalidLinkTargetException {
        // A null link is treated as empty text and fails the scheme check below; surrounding
        // whitespace is ignored.
        String text = link == null ? "" : link.trim();
        // The scheme comparison ignores case, so "EXAMRM:" is accepted; the length covers "examrm"
        // plus the colon.
        if (!text.regionMatches(true, 0, PROTOCOL + ":", 0, PROTOCOL.length() + 1)) {
            throw new InvalidLinkTargetException("Not a " + PROTOCOL + " link: " + link);
        }
        Map<String, String> values = new HashMap<>();
        // Everything after the colon is split on "&"; a repeated key keeps its last value.
        // "examrm:" alone splits into one empty piece and fails the "=" check, and so does "&&".
        for (String pair : text.substring(PROTOCOL.length() + 1).split("&")) {
            // Only the first "=" separates key from value; e.g. "schema=a=b" gives key "schema"
            // and value "a=b".
            int eq = pair.indexOf('=');
            if (eq < 0) {
                throw new InvalidLinkTargetException("Malformed link: " + link);
            }
            try {
                // URLDecoder throws IllegalArgumentException on bad escapes such as "%zz", which
                // is turned into a link exception below; "+" decodes to a space, matching
                // URLEncoder's output.
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                // Empty values are stored as null, so callers see them the same as absent keys.
                values.put(pair.substring(0, eq), value.isEmpty() ? null : value);
            } catch (IllegalArgumentException e) {
                throw new InvalidLinkTargetException("Malformed link: " + link, e);
            }
        }
        return values;
    }

    /**
     * @return the entity class of the report data model with the given simple name
     */
    private static Class<? extends ReportModelEntity> entityClass(String name, String link)
            throws InvalidLinkTargetException {
        // The name must be a plain identifier, so it cannot contain dots and can only name a class
        // directly in the one package searched.
        if (name != null && name.matches("[A-Za-z]\\w*")) {
            // ReportModelEntity is in de.vw.exam.client.report.datamodel.model, so names are
            // looked up one level up; e.g. "Grp" becomes de.vw.exam.client.report.datamodel.Grp.
            String packageName = ReportModelEntity.class.getPackageName();
            packageName = packageName.substring(0, packageName.lastIndexOf('.'));
            try {
                // initialize=false loads the class without running its static initializers, so
                // naming a class in a link runs none of its code; the data model's class loader is
                // used.
                Class<?> type = Class.forName(packageName + "." + name, false, ReportModelEntity.class.getClassLoader());
                // A class that exists in that package but is not an entity, such as
                // MeasureviewRoot, falls through to the exception below.
                if (ReportModelEntity.class.isAssignableFrom(type)) {
                    return type.asSubclass(ReportModelEntity.class);
                }
            } catch (ClassNotFoundException e) {
                // unknown type, reported below
            }
        }
        throw new InvalidLinkTargetException("Link names no known entity type: " + link);
    }

    /**
     * @return the connection of the first open report project of the given database that is or
     *         gets connected, null if there is none; missing values match missing or empty
     *         properties
     */
    private static DbConnection findConnection(String server, String port, String service, String schema) {
        // Open projects are tried in the order ProjectHelper gives them; the first matching
        // project that connects is used, and a matching project that fails to connect is skipped
        // for the next one.
        for (IReportProject reportProject : ProjectHelper.getOpenReportProjects()) {
            IProject project = reportProject.convert();
            // All four values must match; the comparison trims and ignores case, e.g. link server
            // "DBHOST" matches a HOST property " dbhost ".
            if (same(server, DbFactory.getProjectProperty(project, "HOST"))
                    && same(port, DbFactory.getProjectProperty(project, "PORT"))
                    && same(service, DbFactory.getProjectProperty(project, "SERVICE_OR_SID"))
                    && same(schema, DbFactory.getProjectProperty(project, "SCHEMA"))) {
                // a project not connected yet (e.g. just after start) is connected now
                DbConnection connection = DbFactory.createDbConnection(project, new Properties(), null);
                // createDbConnection may return null or a connection that is not connected; both
                // count as no match here.
                if (connection != null && connection.isConnected()) {
                    return connection;
                }
            }
        }
        return null;
    }

    private static boolean same(String linkValue, String property) {
        // Null and empty both become "", so a value that parse returned as null matches a project
        // that lacks that property.
        String a = linkValue == null ? "" : linkValue.trim();
        String b = property == null ? "" : property.trim();
        return a.equalsIgnoreCase(b);
    }

    private static String encode(String value) {
        // Values are trimmed before encoding, which matches the trimming in same(); a null
        // property becomes an empty value.
        return value == null ? "" : URLEncoder.encode(value.trim(), StandardCharsets.UTF_8);
    }
}
