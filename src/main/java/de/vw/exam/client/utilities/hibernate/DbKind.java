package de.vw.exam.client.utilities.hibernate;

/**
 * The kinds of report databases. The order is the order of the kind combos; the first kind with a
 * given default port wins where a kind is guessed from a port.
 */
public enum DbKind {

    /** Oracle reached by host, port and SID. */
    ORACLE_SID("Oracle (SID)", 1521, "oracle.jdbc.OracleDriver", "org.hibernate.dialect.Oracle10gDialect"),

    /** Oracle reached by a service name; host and port are optional. */
    ORACLE_SERVICE("Oracle (Service)", 1521, "oracle.jdbc.OracleDriver", "org.hibernate.dialect.Oracle10gDialect"),

    /** PostgreSQL; SERVICE_OR_SID is the database name. */
    POSTGRESQL("PostgreSQL", 5432, "org.postgresql.Driver", "org.hibernate.dialect.PostgreSQLDialect");

    private final String userString;
    private final int defaultPort;
    private final String driverClass;
    private final String dialect;

    DbKind(String userString, int defaultPort, String driverClass, String dialect) {
        this.userString = userString;
        this.defaultPort = defaultPort;
        this.driverClass = driverClass;
        this.dialect = dialect;
    }

    /**
     * @return the name shown to the user
     */
    public String getUserString() {
        return userString;
    }

    /**
     * @return the usual port of this kind
     */
    public int getDefaultPort() {
        return defaultPort;
    }

    /**
     * @return the user strings of all kinds, in enum order
     */
    public static String[] getUserStrings() {
        DbKind[] kinds = values();
        String[] result = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            result[i] = kinds[i].userString;
        }
        return result;
    }

    /**
     * @return the kind with the given user string
     * @throws IllegalArgumentException if no kind has it
     */
    public static DbKind fromUserString(String userString) {
        for (DbKind kind : values()) {
            if (kind.userString.equals(userString)) {
                return kind;
            }
        }
        throw new IllegalArgumentException("No database kind '" + userString + "'");
    }

    String getDriverClass() {
        return driverClass;
    }

    String getDialect() {
        return dialect;
    }

    /**
     * Builds the JDBC URL. A port below 1 leaves the port out (the driver's default). Only the Oracle
     * kinds keep a service or SID; PostgreSQL reaches the schema in the database of the same name.
     */
    String getUrl(String host, int port, String serviceOrSid, String schema) {
        String sid = serviceOrSid == null ? "" : serviceOrSid.trim();
        if (sid.isEmpty() && this == POSTGRESQL && schema != null) {
            sid = schema.trim();
        }
        String h = host == null ? "" : host.trim();
        String hostPort = port > 0 ? h + ":" + port : h;
        switch (this) {
        case ORACLE_SID:
            return "jdbc:oracle:thin:@" + hostPort + ":" + sid;
        case ORACLE_SERVICE:
            // without a host the service name is resolved by the Oracle client (tnsnames)
            return h.isEmpty() ? "jdbc:oracle:thin:@" + sid : "jdbc:oracle:thin:@//" + hostPort + "/" + sid;
        default:
            return "jdbc:postgresql://" + hostPort + "/" + sid;
        }
    }
}
