/*
 * Moves data between plain and GZIP form for files, strings and JDBC blobs. Each method opens its
 * own streams in try-with-resources and closes them. Texts go through one fixed single-byte
 * charset, so a string from doCompressString comes back unchanged from doUncompressToString when
 * it holds only Latin-1 characters.
 */
package de.vw.exam.client.utilities.util.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of the data kept in database blobs (log files, attachments, measurements).
 * Texts are stored as ISO-8859-1, the charset the HTML log files declare.
 */
public final class CompressData {

    /**
     * ISO-8859-1 maps each char from 0 to 255 to one byte; String.getBytes replaces any other
     * character, so such characters do not survive a round trip.
     */
    private static final Charset TEXT_CHARSET = StandardCharsets.ISO_8859_1;

    private CompressData() {
    }

    /**
     * Compresses a file into a new GZIP file.
     * @param source path of the file to compress
     * @param target path of the compressed file, replaced if it exists
     * @throws IOException if reading or writing fails
     */
    public static void doCompressFile(final String source, final String target) throws IOException {
        try (InputStream in = new FileInputStream(source);
                OutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            in.transferTo(out);
        }
    }

    /**
     * Compresses a text.
     * @param text the text
     * @return a {@link ByteArrayInputStream} over the compressed bytes
     * @throws IOException if compressing fails
     */
    public static InputStream doCompressString(final String text) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The GZIP stream must be closed before toByteArray, because closing writes the remaining
        // compressed data and the trailer; reading the bytes inside the try would give truncated
        // data.
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(TEXT_CHARSET));
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Uncompresses a GZIP stream into a file. The stream is closed.
     * @param in the compressed data
     * @param target path of the file to write, replaced if it exists
     * @throws IOException if reading or writing fails
     */
    public static void doUncompressToFile(final InputStream in, final String target) throws IOException {
        // The GZIPInputStream constructor reads the header first, so input that is not GZIP fails
        // before the target file is created or truncated.
        try (InputStream gz = new GZIPInputStream(in); OutputStream out = new FileOutputStream(target)) {
            gz.transferTo(out);
        }
    }

    /**
     * Uncompresses a GZIP stream into a text. The stream is closed.
     * @param in the compressed data
     * @return the text
     * @throws IOException if reading fails
     */
    public static String doUncompressToString(final InputStream in) throws IOException {
        try (InputStream gz = new GZIPInputStream(in)) {
            // readAllBytes holds the whole uncompressed text in memory.
            return new String(gz.readAllBytes(), TEXT_CHARSET);
        }
    }

    /**
     * Counts the bytes of the uncompressed content of a blob holding GZIP data.
     * @param blob the blob
     * @return the uncompressed size in bytes
     * @throws IOException if the data cannot be read
     * @throws SQLException if the blob cannot be accessed
     */
    public static long getUncompressedSize(final Blob blob) throws IOException, SQLException {
        try (InputStream gz = new GZIPInputStream(blob.getBinaryStream())) {
            // The data is decompressed in full and thrown away, so the cost grows with the
            // uncompressed size while memory stays constant; transferTo returns the byte count.
            return gz.transferTo(OutputStream.nullOutputStream());
        }
    }
}
