/*
 * Exports a measurement's stored file to disk. When the measurement is saved in a database,
 * saveToFile fetches it again in a read-only session of its own. write then decompresses its data
 * blob into the target file.
 */
package de.vw.exam.client.report.datamodel.util;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Access to the raw measurement files stored with measurements.
 */
public final class MeasurementUtil {

    private MeasurementUtil() {
    }

    /**
     * Writes the measurement file (stored compressed in the database) uncompressed to the given
     * path. The data is read in a session of its own, so the measurement may come from a closed
     * session.
     *
     * @throws IOException if the measurement has no data or the file can't be written
     * @throws SQLException if the data can't be read from the database
     */
    public static void saveToFile(Measurement measurement, String filename) throws IOException, SQLException {
        DbConnection connection = measurement.getDbConnection();
        // Without a connection or an id the measurement has not been saved, so there is nothing to
        // reload and its own data is written.
        if (connection == null || measurement.getId() == null) {
            write(measurement, filename);
            return;
        }
        DbSession session = connection.createSession();
        try {
            session.setReadOnly();
            session.beginTransaction();
            Measurement reloaded = measurement.reload(session);
            // Writing happens inside the try, so the blob stream is fully read before the finally
            // block closes the session. If the reload finds nothing, the given object is used.
            write(reloaded == null ? measurement : reloaded, filename);
        } finally {
            session.close();
        }
    }

    private static void write(Measurement measurement, String filename) throws IOException, SQLException {
        Blob data = measurement.getData();
        if (data == null) {
            throw new IOException("Measurement '" + measurement.getName() + "' holds no measurement file");
        }
        CompressData.doUncompressToFile(data.getBinaryStream(), filename);
    }
}
