package de.vw.exam.client.report.manager.export.csv;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.manager.editors.MeasureDataEditorInput;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link CSVConverter}. It converts a
 * {@link Measuredata} into CSV-Files.
 *
 */
public class MeasuredataCSVConverter extends CSVConverter {

    /**
     * Converts one Measuredata into exactly one CSV file named after it. The fileName arguments
     * below are therefore ignored.
     */
    private Measuredata measuredata;

    private MeasureDataEditorInput editorInput;

    /**
     * Constructor Sets locale specific characters to delimit (as new line) and
     * delimit (between columns).
     *
     * @param measuredata
     *            the Measuredata to be converted
     * @param csvDelimiter
     *            the delimiter between columns
     * @param newLine
     *            the delimiter new line
     * @param decimalSep
     *            the locale specific decimal separator.
     */
    public MeasuredataCSVConverter(Measuredata measuredata, String csvDelimiter, String newLine,
        String decimalSep) {
        super(csvDelimiter, newLine, decimalSep);
        this.measuredata = measuredata;
        // The editor input is built once here, and both signal names and lines are read from it.
        editorInput = new MeasureDataEditorInput(measuredata);
    }

    @Override
    public List<String> getFiles() {
        return Arrays.asList(measuredata.getName());
    }

    @Override
    protected List<String> getSignalNames(String fileName) {
        return editorInput.getSignalNames();
    }

    @Override
    protected List<double[]> getLines(String fileName) {
        return editorInput.getLines();
    }

    @Override
    protected void close() {
    }

}
