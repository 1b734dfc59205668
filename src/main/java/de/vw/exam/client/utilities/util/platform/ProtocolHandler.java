/*
 * Writes per-user registration data for a URL scheme and hands it to the system's own tool. On
 * Windows this is a .reg file imported by reg; on Linux it is a desktop entry made the default
 * through xdg-mime. registerProtocol chooses the branch by os.name and is the only public entry
 * point. run waits a bounded time for each tool and logs any problem. Calling registerProtocol
 * again writes the same keys and file with the new values.
 */
package de.vw.exam.client.utilities.util.platform;

import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Registers a URL protocol (scheme) for the current user, so that the operating system hands
 * links like "examrm:..." to the given command.
 * <ul>
 * <li>Windows: the keys below HKEY_CURRENT_USER\Software\Classes\&lt;protocol&gt;, imported with
 * {@code reg import}.</li>
 * <li>Linux: a desktop entry &lt;applicationName&gt;.desktop in $XDG_DATA_HOME/applications that
 * handles the MIME type x-scheme-handler/&lt;protocol&gt;, made the default with
 * {@code xdg-mime} where that tool exists.</li>
 * </ul>
 * Other systems are left alone. Failures are logged, never thrown.
 */
public class ProtocolHandler {

    /**
     * Registers the protocol.
     * @param protocol the scheme, e.g. "examrm"
     * @param description the description of the protocol, e.g. "URL:examrm (...)"
     * @param command the command line; "%1" stands for the link
     * @param applicationName the name of the handling application, also the desktop entry name
     * @param action the name of the shell action running the command, e.g. "OpenLink"
     */
    public void registerProtocol(final String protocol, final String description, final String command,
            final String applicationName, final String action) {
        // An absent os.name gives an empty string, which matches neither prefix, so nothing is
        // registered.
        final String os = System.getProperty("os.name", "").toLowerCase();
        try {
            if (os.startsWith("windows")) {
                registerWindows(protocol, description, command, applicationName, action);
            } else if (os.startsWith("linux")) {
                registerLinux(protocol, description, command, applicationName);
            }
        } catch (final IOException | RuntimeException e) {
            Log.logger(this).warn("Could not register protocol '" + protocol + "'. " + e.getMessage(), e);
        } catch (final InterruptedException e) {
            // An interrupt while waiting for a tool ends the registration and restores the
            // interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private void registerWindows(final String protocol, final String description, final String command,
            final String applicationName, final String action) throws IOException, InterruptedException {
        final String key = "[HKEY_CURRENT_USER\\Software\\Classes\\" + protocol;
        // The "URL Protocol" value, left empty, marks the key as a URL scheme. The shell default
        // names the action whose command key holds the command line. Lines end with CRLF.
        final String reg = "Windows Registry Editor Version 5.00\r\n\r\n"
                + key + "]\r\n@=" + regString(description) + "\r\n\"URL Protocol\"=\"\"\r\n\r\n"
                + key + "\\shell]\r\n@=" + regString(action) + "\r\n\r\n"
                + key + "\\shell\\" + action + "]\r\n\"FriendlyAppName\"=" + regString(applicationName) + "\r\n\r\n"
                + key + "\\shell\\" + action + "\\command]\r\n@=" + regString(command) + "\r\n";
        // The protocol serves as the temp file prefix. File.createTempFile throws for prefixes
        // shorter than three characters, and that ends as a logged warning.
        final File file = File.createTempFile(protocol, ".reg");
        try {
            // .reg files of version 5.00 are UTF-16LE with a byte order mark.
            Files.write(file.toPath(), ("\uFEFF" + reg).getBytes(StandardCharsets.UTF_16LE));
            run("reg", "import", file.getAbsolutePath());
        } finally {
            // The file is deleted whether or not the import succeeded.
            file.delete();
        }
    }

    /** A .reg string value: quoted, with backslashes and quotes escaped. */
    private static String regString(final String value) {
        // For example, C:\app.exe "%1" becomes "C:\\app.exe \"%1\"".
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private void registerLinux(final String protocol, final String description, final String command,
            final String applicationName) throws IOException, InterruptedException {
        String dataHome = System.getenv("XDG_DATA_HOME");
        if (dataHome == null || dataHome.isEmpty()) {
            // Uses the XDG default of ~/.local/share when the variable is unset or empty.
            dataHome = System.getProperty("user.home") + "/.local/share";
        }
        final File dir = new File(dataHome, "applications");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        // Desktop entries pass the link as %u, which must not stand inside quotes.
        final String exec = command.replace("\"%1\"", "%u").replace("%1", "%u");
        // For example, the command app "%1" with protocol examrm gives Exec=app %u and
        // MimeType=x-scheme-handler/examrm;.
        final String entry = "[Desktop Entry]\nType=Application\nName=" + applicationName + "\nComment=" + description
                + "\nExec=" + exec
                + "\nNoDisplay=true\nTerminal=false\nMimeType=x-scheme-handler/" + protocol + ";\n";
        final String fileName = applicationName + ".desktop";
        Files.write(new File(dir, fileName).toPath(), entry.getBytes(StandardCharsets.UTF_8));
        // xdg-mime takes the file name as the handler id, so it must match the file just written.
        // Without the tool, the entry still exists but is not made the default.
        run("xdg-mime", "default", fileName, "x-scheme-handler/" + protocol);
    }

    /** Runs a registration tool; a missing tool is skipped. */
    private void run(final String... commandLine) throws InterruptedException {
        try {
            // Output and errors are merged and discarded, so a tool that writes a lot cannot block
            // on a full pipe.
            final Process p = new ProcessBuilder(commandLine).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The wait is bounded at ten seconds. A tool still running then is ended and only a
            // warning is logged.
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroy();
                Log.logger(this).warn(commandLine[0] + " did not finish.");
            } else if (p.exitValue() != 0) {
                Log.logger(this).warn(String.join(" ", commandLine) + " failed with exit code " + p.exitValue());
            }
        } catch (final IOException e) {
            // Starting a program that does not exist throws IOException, which is logged at info
            // level and not passed on.
            Log.logger(this).info(commandLine[0] + " is not available: " + e.getMessage());
        }
    }
}
