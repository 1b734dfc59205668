// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.client.rpc.api;

import de.vw.exam.client.rpc.api.exception.IllegalOperationException;

/**
 * Holds the client's one modelling server; it starts connected.
 */
public enum ExamServerRepo {
    INSTANCE;

    private final ExamServer server = new ExamServer();

    /** The server, connected or not. */
    public ExamServer get() {
        return server;
    }

    /**
     * The server for service calls.
     *
     * @throws IllegalOperationException if it is not connected
     */
    public ExamServer srv() throws IllegalOperationException {
        server.checkConnected();
        return server;
    }
}
