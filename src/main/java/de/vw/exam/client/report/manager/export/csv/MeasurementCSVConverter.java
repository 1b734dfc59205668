/*
 * Turns one Measurement into one CSV file per signal group. The constructor's init writes the
 * measurement to a temp file, opens it with Mdf4Access and loads the signal groups by group name.
 * getFiles names each file "measurementName_group", and getSignalNames and getLines strip that
 * prefix again to find the group's signals. If init fails, the error is logged, signalGroups stays
 * null and no files are produced; close releases the opened reader and has to be called once the
 * converter is no longer needed.
 */
package de.vw.exam.client.report.manager.export.csv;

import de.vw.exam.client.mdf4.reader.Mdf4Access;
import de.vw.exam.client.mdf4.reader.SignalData;
import de.vw.exam.client.mdf4.reader.SignalInfo;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.util.MeasurementUtil;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.shared.common.util.TempFileUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Implementation of {@link CSVConverter}. It converts a
 * {@link Measurement} into CSV-Files.
 * <p>
 * This class is using resources. It requires a call to {@link #close()} to free
 * those resources.
 * </p>
 *
 */
public class MeasurementCSVConverter extends CSVConverter {

    private Measurement measurement;

    private String pathToTemp;

    private Mdf4Access mf4acc;

    /**
     * Keyed by signal group name; stays null when init fails.
     */
    private Map<String, Collection<SignalInfo>> signalGroups;

    /**
     * Constructor Sets locale specific characters to delimit (as new line) and
     * delimit (between columns). <b>Requires a call to {@link #close()} to free
     * used resources.</b>
     *
     * @param measurement
     *            the measurement to be converted
     * @param csvDelimiter
     *            the delimiter between columns
     * @param newLine
     *            the delimiter new line
     * @param decimalSep
     *            the locale specific decimal separator.
     */
    public MeasurementCSVConverter(Measurement measurement, String csvDelimiter, String newLine,
        String decimalSep) {
        super(csvDelimiter, newLine, decimalSep);
        this.measurement = measurement;
        init();
    }

    @Override
    public List<String> getFiles() {
        // Null means init failed, so the converter offers no files.
        if (signalGroups == null) {
            return Collections.emptyList();
        }
        List<String> res = new ArrayList<>();
        Set<String> fileNames = signalGroups.keySet();
        for (String group : fileNames) {
            // For example, a measurement "Run1" with group "G2" gives the file "Run1_G2".
            res.add(measurement.getName() + "_" + group);
        }
        return res;
    }

    @Override
    protected List<String> getSignalNames(String file) {
        List<String> res = new ArrayList<>();
        // Header for column 0, which getLines fills with time values.
        res.add("xAxis");
        Collection<SignalInfo> info = getSignalInfoForFileName(file);
        for (SignalInfo s : info) {
            res.add(s.getSignalName());
        }
        return res;
    }

    @Override
    protected List<double[]> getLines(String file) {
        List<SignalData> data = Collections.emptyList();
        data = mf4acc.getSignalData(getSignalInfoForFileName(file));
        if ((data == null) || (data.size() == 0)) {
            return Collections.emptyList();
        }
        // The first signal's time values set the row count and column 0 for every row; for
        // example, two signals with three time points give three rows of three values: time,
        // signal 1, signal 2.
        double[] time = data.get(0).getTimeValues();
        List<double[]> res = new ArrayList<>();
        for (int row = 0; row < time.length; row++) {
            double[] timepoint = new double[data.size() + 1];
            timepoint[0] = time[row];
            for (int col = 0; col < data.size(); col++) {
                timepoint[col + 1] = data.get(col).getSignalValues()[row];
            }
            res.add(timepoint);
        }
        return res;
    }

    private void init() {
        try {
            pathToTemp = TempFileUtil.getTempFile().getAbsolutePath();
            MeasurementUtil.saveToFile(measurement, pathToTemp);
            mf4acc = new Mdf4Access(pathToTemp);
            signalGroups = mf4acc.getSignalInfos();
        } catch (IOException | SQLException e) {
            Log.logger(this).error("Unable to retrieve measurement " + measurement.getName()
                + " for CSV export." + e.getMessage(), e);
        }
    }

    private Collection<SignalInfo> getSignalInfoForFileName(String filename) {
        // Pattern.quote treats the measurement name literally and "^" removes the prefix only at
        // the start, so "A.B_G1" for measurement "A.B" yields group "G1".
        String groupName = filename.replaceFirst("^" + Pattern.quote(measurement.getName() + "_"), "");
        if ((signalGroups == null) || !signalGroups.containsKey(groupName)) {
            return Collections.emptyList();
        }
        Collection<SignalInfo> signalInfos = signalGroups.get(groupName);
        if (signalInfos == null) {
            signalInfos = Collections.emptyList();
        }
        return signalInfos;
    }

    @Override
    protected void close() {
        // Null when init failed before the reader was opened.
        if (mf4acc != null) {
            mf4acc.close();
        }
    }
}
