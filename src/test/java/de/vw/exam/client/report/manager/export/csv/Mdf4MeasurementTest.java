/*
 * Builds a small MDF 4.10 file byte by byte and stores it, compressed with CompressData, as the
 * data blob of a measurement on the first test of one imported report. The data is then read back
 * through the CSV export job and the chart's SignalValueManager. The report and connection are
 * created once for the class, so every test adds its own measurement under a distinct name, and
 * the export files are found by that name. mdf4() lays out the blocks with the nested Mdf4 writer,
 * then patches the header and group links once the offsets of the later blocks are known.
 */
package de.vw.exam.client.report.manager.export.csv;

import static de.vw.exam.client.report.manager.support.Fixtures.EXAMPLE;
import static de.vw.exam.client.report.manager.support.Fixtures.connect;
import static de.vw.exam.client.report.manager.support.Fixtures.importReport;
import static de.vw.exam.client.report.manager.support.Fixtures.parse;
import static de.vw.exam.client.report.manager.support.Fixtures.project;
import static de.vw.exam.client.report.manager.support.Fixtures.tx;
import static de.vw.exam.client.report.manager.support.Fixtures.unique;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.imp.xml.XMLMeasureDataImporter;
import de.vw.exam.client.report.manager.measure.editor.SignalValueManager;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasurementType;
import de.vw.exam.client.report.reportfile.model.measurefile.SignalDataType;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.CompressData;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.hibernate.lob.BlobImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Measurements stored as MDF4 files (CSV export, chart values): a small MDF4 file written
 * here is imported as the XML import stores measurements, then read through the plug-in's CSV
 * export job and the chart's signal value manager.
 */
public class Mdf4MeasurementTest {

    private static DbConnection db;
    private static Report report;

    @TempDir
    Path dir;

    /**
     * The default locale is read when the instance is created, which JUnit does for each test, so
     * restoreLocale undoes the default that each CSV test sets.
     */
    private final Locale locale = Locale.getDefault();

    @BeforeAll
    static void importReportWithMeasurement() throws Exception {
        db = connect("localhost", "report");
        // The example report is imported once, and every test attaches its measurement to it.
        report = importReport(db, project(db, null, unique("mdf4")), "example", parse(EXAMPLE));
    }

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** One CSV per channel group: time column, converted values, German decimal comma. */
    @org.junit.jupiter.api.Test
    void csvExportOfAReportWritesEveryChannelGroupOfItsMeasurements() throws Exception {
        addMeasurement("run1");
        // The German locale makes the export write decimal commas, as in 0,5.
        Locale.setDefault(Locale.GERMANY);
        // The time master fills the xAxis column, and rpm shows converted values: a raw 4000 times
        // 0.25 gives 1000. The flag group has no master, so its xAxis holds the record indices 0
        // and 1.
        assertEquals("xAxis;rpm;temp;level\n0,0;1000,0;-5,0;1,5\n0,5;1100,0;0,0;2,25\n1,0;1200,0;7,0;-0,5\n"
                + "|xAxis;flag\n0,0;3,0\n1,0;5,0\n", exportCsv("run1"));
    }

    /** Names from measure files often carry brackets; the group files must not come out empty. */
    @org.junit.jupiter.api.Test
    void csvExportKeepsTheSignalsOfMeasurementsWithBracketsInTheirName() throws Exception {
        // Export file names come from the measurement name, so "run (2)" must still find its
        // signals and give the same rows, here with US decimal points.
        addMeasurement("run (2)");
        Locale.setDefault(Locale.US);
        assertEquals("xAxis;rpm;temp;level\n0.0;1000.0;-5.0;1.5\n0.5;1100.0;0.0;2.25\n1.0;1200.0;7.0;-0.5\n"
                + "|xAxis;flag\n0.0;3.0\n1.0;5.0\n", exportCsv("run (2)"));
    }

    /** The chart reads signals without stored values from the measurement's MDF4 file. */
    @org.junit.jupiter.api.Test
    void chartValuesOfMeasurementSignalsComeFromTheMdf4File() throws Exception {
        Measurement measurement = addMeasurement("chart");
        DbSession session = db.createSession();
        // SignalValueManager uses this session again after the commit, so the session must not
        // close at commit time.
        session.setAutoCloseAtCommit(false);
        SignalValueManager values = new SignalValueManager(session, null);
        try {
            session.beginTransaction();
            // The signals are copied into a list while the transaction is open, because the
            // manager gets them only after the commit.
            List<Signal> signals = new ArrayList<>(((Measurement) measurement.reload(session)).getSignals());
            session.commitTransaction();
            // Each pair holds the x values in t1 and the signal values in t2.
            Map<Signal, Pair<double[], double[]>> data = values.getDataBySignal(signals);
            assertEquals(4, data.size());
            for (Signal signal : signals) {
                // Signals are matched by label, and any other label must be flag.
                double[] expected = signal.getLabel().equals("rpm") ? new double[] {1000, 1100, 1200}
                        : signal.getLabel().equals("temp") ? new double[] {-5, 0, 7}
                        : signal.getLabel().equals("level") ? new double[] {1.5, 2.25, -0.5} : new double[] {3, 5};
                assertArrayEquals(expected, data.get(signal).t2, 0, signal.getLabel());
                // Flag has no master channel, so its x values are record indices, while the other
                // signals follow the time channel.
                assertArrayEquals(expected.length == 2 ? new double[] {0, 1} : new double[] {0, 0.5, 1},
                        data.get(signal).t1, 0, signal.getLabel());
            }
        } finally {
            // The manager is disposed before its session is closed.
            values.dispose();
            session.close();
        }
    }

    /** Exports the report's measurements with the CSV job; the files, joined by "|". */
    private String exportCsv(String name) throws IOException {
        MeasurementAndMeasuredata selection = new MeasurementAndMeasuredata();
        selection.addMeasurementOrMeasureData(report);
        ExportCSVMeasuredataJob job = new ExportCSVMeasuredataJob(selection, dir.toString(), null);
        // The job runs synchronously here, with a monitor that ignores progress.
        job.run(new NullProgressMonitor());
        // Each channel group goes to its own file, named from the measurement and the group name
        // given in the XML, so "_2" gives the double underscore. Line endings are changed to \n
        // for the comparison.
        return Files.readString(dir.resolve(name + "_Engine_1.csv")).replace(System.lineSeparator(), "\n") + "|"
                + Files.readString(dir.resolve(name + "__2.csv")).replace(System.lineSeparator(), "\n");
    }

    /** Stores the MDF4 file as a measurement of the first test, as the XML import does. */
    private Measurement addMeasurement(String name) throws IOException {
        ExamMeasurementType xml = new ExamMeasurementType();
        xml.setName(name);
        xml.setType("MDF4");
        xml.setTime(new Date());
        // The XML side lists the four signals with the group names that appear in the export file
        // names, and the labels match the channel names in the MDF4 file.
        for (String[] signal : new String[][] {{"Engine_1", "rpm"}, {"Engine_1", "temp"}, {"Engine_1", "level"},
                {"_2", "flag"}}) {
            SignalDataType signalXml = new SignalDataType();
            signalXml.setGroupName(signal[0]);
            signalXml.setLabel(signal[1]);
            xml.getSignals().add(signalXml);
        }
        File mdf = dir.resolve(name + ".mf4").toFile();
        // The raw bytes are written first and then compressed into the .gz file that becomes the
        // blob.
        Files.write(mdf.toPath(), mdf4());
        File gz = dir.resolve(name + ".gz").toFile();
        CompressData.doCompressFile(mdf.getPath(), gz.getPath());
        return tx(db, s -> {
            // The measurement goes on the first test found across the report's groups, and get()
            // throws if the report has no test.
            Test test = ((Report) report.reload(s)).getGrps().stream().flatMap(g -> g.getTests().stream())
                    .findFirst().get();
            // The importer's own createMeasurement builds the rows as an XML import would, and
            // only the blob is set here.
            Measurement m = new XMLMeasureDataImporter().createMeasurement(xml, test, s);
            try {
                m.setData(new BlobImpl(new FileInputStream(gz), (int) gz.length()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return m;
        });
    }

    /**
     * Two data groups. "Engine": master time (float64 LE), rpm (uint16 LE, linear 0.25), temp
     * (int16 BE), level (float32 BE); 3 records. Unnamed: flag (4 bits at bit 4 of a byte), no
     * master; 2 records in two DT blocks of a DL list. (Also the file of the workbench chart test.)
     */
    public static byte[] mdf4() {
        Mdf4 f = new Mdf4();
        // One record is 16 bytes: time at 0 (8 bytes), rpm at 8, temp at 10 and level at 12,
        // matching the byte offsets given to the channels and the record size given to the group.
        ByteBuffer rec = le(48);
        double[] time = {0, 0.5, 1};
        // These are raw rpm values, and the 0.25 factor of the conversion block turns them into
        // 1000, 1100 and 1200.
        short[] rpm = {4000, 4400, 4800};
        short[] temp = {-5, 0, 7};
        float[] level = {1.5f, 2.25f, -0.5f};
        for (int i = 0; i < 3; i++) {
            // The byte order is switched to big-endian for temp and level, and back again before
            // the next record's time and rpm.
            rec.putDouble(time[i]).putShort(rpm[i]).order(ByteOrder.BIG_ENDIAN).putShort(temp[i]).putFloat(level[i])
                    .order(ByteOrder.LITTLE_ENDIAN);
        }
        // The conversion block has four empty links, carries the factor 0.25 at data offset 32,
        // and is linked only from rpm.
        long cc = f.block("##CC", new long[4], le(40).put(0, (byte) 1).putShort(6, (short) 2).putDouble(32, 0.25));
        // Channels are written last to first because each links to the one written before it, so
        // the chain starts at time and runs rpm, temp, level, which is the CSV column order. The
        // arguments after the name are the channel type, data type, bit offset, byte offset and
        // bit count.
        long cn = f.channel(0, "level", 0, 5, 0, 12, 32, 0);
        cn = f.channel(cn, "temp", 0, 3, 0, 10, 16, 0);
        cn = f.channel(cn, "rpm", 0, 0, 0, 8, 16, cc);
        cn = f.channel(cn, "time", 2, 4, 0, 0, 64, 0);
        // Group 1 holds 3 records of 16 bytes in one DT block.
        long dg1 = f.group(0, "Engine", cn, 3, 16, f.block("##DT", new long[0], rec));
        // Flag reads 4 bits starting at bit 4 of byte 0, so the high halves of 0x3A and 0x5F give
        // the 3 and 5 that the tests expect.
        long flag = f.channel(0, "flag", 0, 0, 4, 0, 4, 0);
        // The DL block links the two one-byte DT blocks in order, so a reader must join data split
        // over several blocks, and the DL's own first link is left 0.
        long dl = f.block("##DL", new long[] {0, f.block("##DT", new long[0], le(1).put((byte) 0x3A)),
            f.block("##DT", new long[0], le(1).put((byte) 0x5F))}, le(16));
        // Group 2 has no acquisition name, so its name link stays 0, and it holds 2 records of 1
        // byte.
        long dg2 = f.group(0, null, flag, 2, 1, dl);
        // The header's first link, right after its 24-byte block header at 64, is set to group 1
        // now that the group's offset is known.
        f.out.putLong(64 + 24, dg1);
        // A DG's first link, also 24 bytes into the block, is its next group, so group 1 is
        // chained to group 2 here.
        long dg1Next = dg1 + 24;
        f.out.putLong((int) dg1Next, dg2);
        // Only the written part of the 4096-byte buffer is returned.
        return Arrays.copyOf(f.out.array(), f.out.position());
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Writes MDF 4.10 blocks one after the other; the HD block sits at 64. */
    private static final class Mdf4 {
        /**
         * All blocks go into one 4096-byte little-endian buffer, and writing past its end throws
         * BufferOverflowException.
         */
        final ByteBuffer out = le(4096);

        Mdf4() {
            // The 64-byte identification area holds the ASCII id text and the version number 410
            // at offset 28, and the header block starts at position 64.
            out.put("MDF     4.10    test".getBytes(StandardCharsets.US_ASCII)).putShort(28, (short) 410).position(64);
            // The header has six links, all 0 until mdf4() sets the first one.
            block("##HD", new long[6], le(32));
        }

        long block(String id, long[] links, ByteBuffer data) {
            int pos = out.position();
            // Every block starts with a 24-byte header: a 4-byte id, 4 zero bytes, the block
            // length and the link count. The length is 24 plus 8 per link plus the data size, for
            // example 24 + 8*4 + 8 = 64 for a DG.
            out.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(0).putLong(24 + 8 * links.length + data.capacity())
                    .putLong(links.length);
            for (long link : links) {
                out.putLong(link);
            }
            out.put(data.array());
            // The next block starts at the next multiple of 8: a DT with one data byte ends 25
            // bytes after its start and is padded to 32.
            out.position((out.position() + 7) & ~7);
            // The returned start offset is the value that other blocks store as their link to this
            // one.
            return pos;
        }

        long text(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // The data size (len + 8) & ~7 always leaves at least one zero byte after the text:
            // "rpm" gets 8 bytes, 3 of text and 5 zeros.
            return block("##TX", new long[0], le((bytes.length + 8) & ~7).put(bytes));
        }

        long channel(long next, String name, int type, int dataType, int bitOffset, int byteOffset, int bits,
                long conversion) {
            // Only the first 12 of the 72 data bytes are set, and the rest stay 0.
            ByteBuffer data = le(72).put((byte) type).put((byte) 0).put((byte) dataType).put((byte) bitOffset)
                    .putInt(byteOffset).putInt(bits);
            // The links are, in order: the next channel, 0, the name text, 0, the conversion, and
            // three 0 links.
            return block("##CN", new long[] {next, 0, text(name), 0, conversion, 0, 0, 0}, data);
        }

        long group(long next, String acquisitionName, long firstChannel, long records, int recordBytes, long data) {
            // The CG links the first channel and the optional name text, and its data holds the
            // record count at offset 8 and the record size at offset 24.
            long cg = block("##CG", new long[] {0, firstChannel, acquisitionName == null ? 0 : text(acquisitionName),
                0, 0, 0}, le(32).putLong(8, records).putInt(24, recordBytes));
            // The DG links the next group, its CG and the data block, and mdf4() patches the next
            // link afterwards because every call passes 0.
            return block("##DG", new long[] {next, cg, data, 0}, le(8));
        }
    }
}
