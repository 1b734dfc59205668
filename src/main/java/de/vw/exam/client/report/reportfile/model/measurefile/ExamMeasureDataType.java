/*
 * Holds the content of a measure data file as a plain mutable model: header, name, description,
 * save time and two lists. The lists are final and handed out live, so callers fill and change
 * them through the getters, and no setter replaces them. Every other field starts as null and
 * stays null until it is set.
 */
package de.vw.exam.client.report.reportfile.model.measurefile;

import de.vw.exam.client.report.reportfile.model.XmlTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/** Content of a measure data file: recorded signals and the views on them. */
public class ExamMeasureDataType {

    /**
     * Header that holds the id of the file kind; null until it is set.
     */
    private FileTypeType fileType;
    private String name;
    private String description;
    /**
     * Written either directly or through setTime, which converts a Date with XmlTime.of; both
     * paths set this same field.
     */
    private XMLGregorianCalendar saveTime;
    /**
     * Created with the object and never replaced, so getMeasureData never returns null.
     */
    private final List<SignalDataType> measureData = new ArrayList<>();
    private final List<MeasureViewType> measureViews = new ArrayList<>();

    public FileTypeType getFileType() { return fileType; }
    public void setFileType(FileTypeType fileType) { this.fileType = fileType; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public XMLGregorianCalendar getSaveTime() { return saveTime; }
    public void setSaveTime(XMLGregorianCalendar saveTime) { this.saveTime = saveTime; }
    /** Sets the save time from a Date; null clears it. */
    public void setTime(Date time) { this.saveTime = XmlTime.of(time); }
    /** The live list of signals. */
    public List<SignalDataType> getMeasureData() { return measureData; }
    /** The live list of measure views. */
    public List<MeasureViewType> getMeasureViews() { return measureViews; }
}
