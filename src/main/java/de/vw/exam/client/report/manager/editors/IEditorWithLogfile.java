package de.vw.exam.client.report.manager.editors;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Editor whose input holds a logfile kept in the database, readable as text or writable to disk.
 */
public interface IEditorWithLogfile {

   /**
    * @return the uncompressed size of the logfile
    */
   public long getUncompressedLogfileSize();

   /*
    * Returns the logfile payload.
    */
   public String getLogText();

   /**
    * Saves the logfile from the database to disk.
    * 
    * @throws SQLException
    * @throws IOException
    */
   public String saveLogfileToDisk() throws IOException, SQLException;
}
