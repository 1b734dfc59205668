/*
 * Imports a teach data file from a folder into the database for one report. importTeachData parses
 * the file, saves a Teachdata row linked to the report and commits it. Each item is then stored in
 * its own session and transaction, compressed into a blob, taken either from inline data or from a
 * referenced file inside the same folder. Caught failures are logged and collected in one list
 * that is returned and never cleared, so it grows across calls on the same instance.
 */
package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Teachdata;
import de.vw.exam.client.report.datamodel.Teachdataitem;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.reportfile.control.TeachDataFileParser;
import de.vw.exam.client.report.reportfile.model.teachData.TeachDataItemType;
import de.vw.exam.client.report.reportfile.model.teachData.TeachDataType;
import de.vw.exam.client.utilities.hibernate.ISession;
import de.vw.exam.client.utilities.hibernate.ISessionFactory;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.hibernate.lob.BlobImpl;

public class XMLTeachdataImporter {

    private List<Throwable> exceptions = new ArrayList<Throwable>();

    private ISessionFactory sf;
    private Report report;
    private Path path;

    public XMLTeachdataImporter(ISessionFactory sf, Report report, Path path) {
        this.sf = sf;
        this.report = report;
        this.path = path;
    }

    public Collection<Throwable> importTeachData(String filename) throws IOException {
        return importTeachData(filename, null);
    }

    /**
     * A non-null filePrefix is removed from the front of each referenced item filename before it
     * is stored. Only CoreException from reading the file is caught here; IOException from an item
     * propagates.
     */
    public Collection<Throwable> importTeachData(String filename, String filePrefix) throws IOException {
        ISession session = sf.createSession();
        try {
            session.beginTransaction();
            // The parse result is read back from the same parser instance, so parseFile must run
            // before getTeachData.
            TeachDataFileParser.getInstance().parseFile(
                    EFS.getStore(new File(path.toString() + File.separator
                            + filename).toURI()));
            TeachDataType teachDataXML = TeachDataFileParser.getInstance()
                    .getTeachData();

            if (teachDataXML != null) {
                Teachdata teachDataDB = new Teachdata();
                teachDataDB.setTestsuite(teachDataXML.getTestsuite());
                teachDataDB.setReport(report);
                session.save(teachDataDB);
                report.setTeachdata(teachDataDB);
                // The Teachdata row is committed before any item is imported, because each item
                // session reloads it. Clearing the reference makes the finally block skip closing
                // this session.
                session.commitTransaction();
                session = null;
                
                for (TeachDataItemType item : teachDataXML.getItems()) {
                    importTeachDataItem(item, teachDataDB, filePrefix);
                }
            }
        } catch (CoreException e) {
            Log.logger(this).error("Could not read teach data", e); //$NON-NLS-1$
            exceptions.add(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return exceptions;
    }

    /**
     * Uses a fresh session and reloads the parent in it, so the item links to a Teachdata that
     * belongs to this session.
     */
    private void importTeachDataItem(TeachDataItemType item, Teachdata parent, String filePrefix)
            throws IOException {
        ISession session = sf.createSession();
        try {
            session.beginTransaction();
            Teachdata parentData = (Teachdata) session.reload(parent);
            Teachdataitem itemDB = new Teachdataitem();
            itemDB.setCallstack(item.getCallstack());
            itemDB.setIdentifier(item.getIdentifier());
            itemDB.setTest(item.getTest());
            itemDB.setTeachdata(parentData);

            if (item.getData() != null) {
                ByteArrayInputStream stream = null;
                // The cast relies on doCompressString returning a byte array stream, whose
                // available() then equals the full compressed length given to the blob.
                stream = (ByteArrayInputStream) CompressData
                        .doCompressString(item.getData().getData());

                itemDB.setData(new BlobImpl(stream, stream.available()));
                session.save(itemDB);
                parentData.addTeachdataitem(itemDB);
                session.commitTransaction();
            } else {
                InputStream fileInput = null;
                File zipFile = null;
                try {
                    // The referenced file must resolve inside the teach data folder; otherwise an
                    // IOException ends this item's import.
                    String file = resolveTeachDataFile(
                            item.getFile().getFilename());
                    String filename = item.getFile().getFilename();
                    // The prefix is removed by its length alone: with prefix "run1/", the filename
                    // "run1/a.dat" is stored as "a.dat".
                    if (filePrefix!=null) {
                        filename = filename.substring(filePrefix.length());
                    }
                    itemDB.setFilename(filename);

                    // Every file item is compressed to the same temporary File.gz, which the
                    // finally block deletes after it has been read into the blob.
                    CompressData
                            .doCompressFile(
                                    file,
                                    Activator.getTempPath()
                                            + "File.gz"); //$NON-NLS-1$

                    zipFile = new File(Activator.getTempPath()
                            + "File.gz"); //$NON-NLS-1$

                    fileInput = new FileInputStream(zipFile);
                    itemDB.setData(new BlobImpl(fileInput, (int) zipFile
                            .length()));
                    session.save(itemDB);
                    parent.addTeachdataitem(itemDB);
                    session.commitTransaction();
                } finally {
                    // A failed close is logged and recorded instead of thrown, so the temporary
                    // file is still deleted.
                    if (fileInput != null) {
                        try {
                            fileInput.close();
                        } catch (IOException e) {
                            String msg = "Unable to close the file stream to the database";
                            Log.logger(this).error(msg, e);
                            exceptions.add(e);
                        }
                    }
                    if (zipFile != null) {
                        zipFile.delete();
                    }
                }
            }
        } finally {
            session.close();
        }
    }

    /**
     * Both paths are made absolute and normalized before the prefix test, so ".." segments are
     * resolved first. With folder /data/teach, "sub/f.xml" passes, while "../other/f.xml" becomes
     * /data/other/f.xml and is rejected. startsWith compares whole path elements, so /data/teachX
     * does not count as inside /data/teach.
     */
    private String resolveTeachDataFile(String name) throws IOException {
        Path base = path.toAbsolutePath().normalize();
        Path resolved = Paths.get(path.toString() + File.separator + name)
                .toAbsolutePath().normalize();
        if (!resolved.startsWith(base)) {
            throw new IOException("Teach data file is outside of the teach data folder: " + name); //$NON-NLS-1$
        }
        return resolved.toString();
    }

}
