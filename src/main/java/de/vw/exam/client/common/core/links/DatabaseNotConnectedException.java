/*
 * Exception carrying the host, port, schema and service name of a link's database; its message
 * names the schema and then either the service name or, without one, host and port.
 */
package de.vw.exam.client.common.core.links;

/**
 * Thrown when a link points into a database that no open project is connected to. It carries the
 * link's connection data, so the caller can offer to create the connection.
 */
public class DatabaseNotConnectedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String server;
    private final String port;
    private final String schema;
    private final String serviceName;

    /**
     * @param server host of the database
     * @param port port of the database
     * @param schema schema of the database
     * @param serviceName service name or SID, or null if the link names none
     */
    public DatabaseNotConnectedException(String server, String port, String schema, String serviceName) {
        // E.g. schema S, server H, port P and no service name give Not connected to S@H:P; with
        // service name N it reads Not connected to S@N.
        super("Not connected to " + schema + "@"
            + (serviceName != null ? serviceName : server + ":" + port));
        this.server = server;
        this.port = port;
        this.schema = schema;
        this.serviceName = serviceName;
    }

    public String getServer() {
        return server;
    }

    public String getPort() {
        return port;
    }

    public String getSchema() {
        return schema;
    }

    /** @return the service name or SID, or null if the link names none */
    public String getServiceName() {
        return serviceName;
    }
}
