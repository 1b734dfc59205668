/*
 * Thin wrappers over SWT Program.launch that check their input first. A missing file or a text
 * that is not a URL gives false and never reaches the operating system.
 */
package de.vw.exam.client.utilities.util.platform;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.swt.program.Program;

/**
 * Opens files and URLs with the programs the operating system associates with them.
 */
public final class OS {

    private OS() {
    }

    /**
     * Opens an existing file with its associated program.
     * @param path the file path, may be null
     * @return true if a program was started
     */
    public static boolean openFile(final String path) {
        // Directories count as existing paths as well as files.
        if (path == null || !new File(path).exists()) {
            return false;
        }
        return Program.launch(path);
    }

    /**
     * Opens a URL, e.g. "http://..." or "file:/...", with the system's handler for its scheme.
     * Texts without a scheme, such as plain file paths ("C:\x" or "/x"), are not URLs.
     * @param url the URL text, may be null
     * @return true if the text is a URL and a program was started for it
     */
    public static boolean openURL(final String url) {
        if (url == null) {
            return false;
        }
        try {
            // The text is parsed only to read its scheme. Invalid syntax, such as "a b" with a
            // space, gives false.
            final String scheme = new URI(url.trim()).getScheme();
            // One-letter schemes are Windows drive letters.
            if (scheme == null || scheme.length() < 2) {
                return false;
            }
        } catch (final URISyntaxException e) {
            return false;
        }
        // The same trimmed text whose scheme was checked is launched.
        return Program.launch(url.trim());
    }
}
