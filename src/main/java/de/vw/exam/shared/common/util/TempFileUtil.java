/*
 * Creates temporary files with a unique name, prefix "exam" and suffix ".tmp", and marks each for
 * deletion when the JVM exits normally.
 */
package de.vw.exam.shared.common.util;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files.
 */
public final class TempFileUtil {

    private TempFileUtil() {
    }

    /**
     * Creates a new empty file in the system temp directory. It is deleted when the JVM exits.
     * @return the new file
     * @throws IOException if the file cannot be created
     */
    public static File getTempFile() throws IOException {
        final File file = File.createTempFile("exam", ".tmp");
        file.deleteOnExit();
        return file;
    }
}
