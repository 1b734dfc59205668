/*
 * Collects whatever a running process has already written, reading each stream only as far as
 * available() reports, so no call waits for output.
 */
package de.vw.exam.client.utilities.util.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the output of a started process without blocking.
 */
public final class ProcessStreamReader {

    private ProcessStreamReader() {
    }

    /**
     * Reads what the process has printed so far to its standard output and then to its error
     * output, without waiting for more.
     * @param process the started process
     * @return the text read (in the platform charset), "" if there was none
     * @throws IOException if reading fails
     */
    public static String flushStreams(final Process process) throws IOException {
        // Standard output always comes first, so the relative order of lines written to the two
        // streams is lost.
        return readAvailable(process.getInputStream()) + readAvailable(process.getErrorStream());
    }

    private static String readAvailable(final InputStream in) throws IOException {
        final int available = in.available();
        if (available <= 0) {
            return "";
        }
        final byte[] buffer = new byte[available];
        // A single read may return fewer bytes than available reported; only the bytes actually
        // read are decoded.
        final int read = in.read(buffer, 0, available);
        return read <= 0 ? "" : new String(buffer, 0, read, Charset.defaultCharset());
    }
}
