/*
 * Root bean of one report file's content, filled field by field while a file is read and walked
 * afterwards by readers. Single header values go through setters. Every repeating part is a final
 * list that starts empty and is filled through its getter, so those getters never return null. The
 * result tree hangs off resultData, whose top-level groups in turn hold groups and test cases.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Content of a report file: the run's header data, model messages, statistic data, metadata,
 * attachments, measure and teach data file references, and the result tree.
 */
public class ExamResultDataType {

    /**
     * Header block of the file; it is null until set, so readers must check it before asking for
     * its id or version.
     */
    private FileTypeType fileType;
    private String uuid;
    private String uuidSourceVersion;
    private String version;
    private XMLGregorianCalendar starttime;
    /**
     * A Boolean wrapper rather than boolean, so an absent value stays null and is not mistaken for
     * false.
     */
    private Boolean isCollection;
    private String testsuite;
    private String state;
    private String description;
    private ModelMessagesType modelMessages;
    /**
     * The list fields have no setters, so replacing a list means clearing the returned one and
     * adding to it; the same list instance lives as long as this object.
     */
    private final List<StatisticDataItemType> statisticData = new ArrayList<>();
    private final List<MetaDataCategory> metaData = new ArrayList<>();
    private final List<AttachmentType> attachments = new ArrayList<>();
    private final List<MeasureDataType> measures = new ArrayList<>();
    private final List<MeasurementType> measurements = new ArrayList<>();
    /**
     * A single reference, unlike measures and measurements, so a report points to at most one
     * teach data file.
     */
    private TeachDataType teachData;
    /**
     * Root of the result tree; it is null until set, and a reader walking groups must check it
     * first.
     */
    private ResultType resultData;

    public FileTypeType getFileType() { return fileType; }
    public void setFileType(FileTypeType fileType) { this.fileType = fileType; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getUuidSourceVersion() { return uuidSourceVersion; }
    public void setUuidSourceVersion(String value) { this.uuidSourceVersion = value; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public XMLGregorianCalendar getStarttime() { return starttime; }
    public void setStarttime(XMLGregorianCalendar starttime) { this.starttime = starttime; }
    /** Whether the report is a report collection; null when the file does not say. */
    public Boolean isIsCollection() { return isCollection; }
    public void setIsCollection(Boolean isCollection) { this.isCollection = isCollection; }
    public String getTestsuite() { return testsuite; }
    public void setTestsuite(String testsuite) { this.testsuite = testsuite; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    /** The model messages block; null when the file has none. */
    public ModelMessagesType getModelMessages() { return modelMessages; }
    public void setModelMessages(ModelMessagesType modelMessages) { this.modelMessages = modelMessages; }
    /** The live list of statistic data items, in file order. */
    public List<StatisticDataItemType> getStatisticData() { return statisticData; }
    /** The live list of metadata categories. */
    public List<MetaDataCategory> getMetaData() { return metaData; }
    /** The live list of attachments of the report. */
    public List<AttachmentType> getAttachments() { return attachments; }
    /** The live list of measure data file references. */
    public List<MeasureDataType> getMeasures() { return measures; }
    /** The live list of measurement file references. */
    public List<MeasurementType> getMeasurements() { return measurements; }
    /** The teach data file reference; null when the report has none. */
    public TeachDataType getTeachData() { return teachData; }
    public void setTeachData(TeachDataType teachData) { this.teachData = teachData; }
    public ResultType getResultData() { return resultData; }
    public void setResultData(ResultType resultData) { this.resultData = resultData; }
}
