/*
 * Writes and reads ZIP archives with java.util.zip and logs every IOException instead of throwing
 * it, so the log is the only sign of failure, apart from the empty list that listEntries returns.
 * zipFiles goes through the requested entries and hands each existing one to the recursive add,
 * which writes a directory entry and then everything below it. unzip resolves each entry against
 * the canonical target directory and skips names that lead out of it before any file is written.
 * The methods share no state.
 */
package de.vw.exam.client.utilities.util.util;

import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * ZIP archives. Failures are logged, not thrown.
 */
public final class ZipTools {

    private ZipTools() {
    }

    /**
     * Packs files and directories (with their content) into a new archive. Entry names are the
     * paths relative to the base directory, with '/' separators; missing entries are skipped.
     * @param zipFile path of the archive, replaced if it exists
     * @param baseDir the directory the entries are relative to
     * @param entries the relative paths of the files and directories to pack
     */
    public static void zipFiles(final String zipFile, final String baseDir, final String[] entries) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (final String entry : entries) {
                // Backslashes become '/' and leading slashes are dropped, so "\\docs\\a.txt" turns
                // into the entry name "docs/a.txt" and new File(baseDir, name) stays below
                // baseDir.
                final String name = entry.replace('\\', '/').replaceAll("^/+", "");
                final File file = new File(baseDir, name);
                // A path that does not exist is skipped without any log entry.
                if (file.exists()) {
                    add(out, file, name);
                }
            }
        } catch (final IOException e) {
            Log.logger(ZipTools.class).error("Could not create archive " + zipFile + ". " + e.getMessage(), e);
        }
    }

    private static void add(final ZipOutputStream out, final File file, final String name) throws IOException {
        if (file.isDirectory()) {
            // A directory entry is named with a trailing '/', which is what ZipEntry.isDirectory
            // tests, and it is written even when the directory is empty.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            final String[] children = file.list();
            // File.list returns null when the directory cannot be read, and its content is then
            // left out without an error.
            if (children != null) {
                for (final String child : children) {
                    add(out, new File(file, child), name + "/" + child);
                }
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }

    /**
     * Extracts an archive into a directory. Entries that would end up outside the directory are
     * skipped.
     * @param zipFile path of the archive
     * @param targetDir the directory to extract into, created if needed
     */
    public static void unzip(final String zipFile, final String targetDir) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            final File base = new File(targetDir).getCanonicalFile();
            // The separator is appended so that a sibling such as /tmp/outer does not count as
            // lying inside /tmp/out.
            final String basePath = base.getPath() + File.separator;
            for (final ZipEntry entry : Collections.list(zip.entries())) {
                // The canonical form resolves ".." and symbolic links, so an entry named "../x"
                // ends up beside the base and fails the check below.
                final File target = new File(base, entry.getName()).getCanonicalFile();
                // The target also gets a trailing separator, so an entry that resolves to the base
                // directory itself still passes the prefix test.
                if (!(target.getPath() + File.separator).startsWith(basePath)) {
                    Log.logger(ZipTools.class).warn("Skipped archive entry outside the target: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are created here because an archive need not list a directory
                // entry before its files, and an existing file at the target is overwritten.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                }
            }
        } catch (final IOException e) {
            // An exception stops extraction at that entry, and the files already written stay in
            // place.
            Log.logger(ZipTools.class).error("Could not extract archive " + zipFile + ". " + e.getMessage(), e);
        }
    }

    /**
     * Lists the entries of an archive.
     * @param zipFile path of the archive
     * @return the entries in archive order; empty if the archive cannot be read
     */
    public static List<ZipEntry> listEntries(final String zipFile) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            // The entries are copied into a new list before the ZipFile closes, and each call
            // returns its own mutable list.
            return new ArrayList<>(Collections.list(zip.entries()));
        } catch (final IOException e) {
            Log.logger(ZipTools.class).error("Could not read archive " + zipFile + ". " + e.getMessage(), e);
            return new ArrayList<>();
        }
    }
}
