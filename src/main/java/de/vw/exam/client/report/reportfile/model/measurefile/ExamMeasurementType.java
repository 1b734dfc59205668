/*
 * Holds the content of a measurement description file as a plain mutable model. Scalar fields
 * start as null, and the two lists are final and handed out live for callers to fill through the
 * getters. Unlike ExamMeasureDataType, it keeps a type string and a filename instead of a file
 * header, so the measured values themselves live in the file that filename names.
 */
package de.vw.exam.client.report.reportfile.model.measurefile;

import de.vw.exam.client.report.reportfile.model.XmlTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Content of a measurement description file: the measurement's type, the name of its raw data
 * file in the same folder, and its signals and views.
 */
public class ExamMeasurementType {

    private String name;
    private String description;
    /**
     * Free-form measurement type, kept as a string without any check on its value.
     */
    private String type;
    private String filename;
    /**
     * Written either directly or through setTime, which converts a Date with XmlTime.of; both
     * paths set this same field.
     */
    private XMLGregorianCalendar saveTime;
    /**
     * Created with the object and never replaced, so getSignals and getMeasureviews never return
     * null.
     */
    private final List<SignalDataType> signals = new ArrayList<>();
    private final List<MeasureViewType> measureviews = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    /** The raw measurement data file, relative to the folder of this file. */
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public XMLGregorianCalendar getSaveTime() { return saveTime; }
    public void setSaveTime(XMLGregorianCalendar saveTime) { this.saveTime = saveTime; }
    /** Sets the save time from a Date; null clears it. */
    public void setTime(Date time) { this.saveTime = XmlTime.of(time); }
    /** The live list of signals. */
    public List<SignalDataType> getSignals() { return signals; }
    /** The live list of measure views. */
    public List<MeasureViewType> getMeasureviews() { return measureviews; }
}
