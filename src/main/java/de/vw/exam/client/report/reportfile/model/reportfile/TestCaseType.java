/*
 * Bean for one test case, the leaf of the result tree. Header and valuation values are set through
 * setters. Each repeating part is a final list that starts empty and is filled through its getter,
 * so those getters never return null. The run steps sit in a separate TestRunType object that
 * stays null until set.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A test case of a run with its valuation, metadata, subtests, run steps, errors, attachments and
 * measure file references. type is the simple class name of the data model's test kind.
 */
public class TestCaseType {

    /**
     * id and testCaseId are separate fields; neither is ever derived from the other here.
     */
    private String id;
    private String name;
    /**
     * Like SubTestType.type, only a name string; it is not resolved to a class here.
     */
    private String type;
    private String testCaseId;
    /**
     * An XMLGregorianCalendar, so its time zone offset travels with the value.
     */
    private XMLGregorianCalendar starttime;
    /**
     * Text, not a parsed duration, like the execution time of groups.
     */
    private String executionTime;
    private String valuation;
    /**
     * Kept apart from valuation and never copied from it, so both must be set explicitly.
     */
    private String initialValuation;
    private String state;
    private String description;
    /**
     * comment and valuationComment are independent fields; setting one leaves the other untouched.
     */
    private String comment;
    private String valuationComment;
    /**
     * Can coexist with valuationHistoryItems; nothing here keeps the string form and the list in
     * step.
     */
    private String valuationHistory;
    private final List<MetaDataCategory> metaData = new ArrayList<>();
    private final List<ValuationHistoryType> valuationHistoryItems = new ArrayList<>();
    private final List<SubTestType> subtests = new ArrayList<>();
    private final List<ErrorType> errors = new ArrayList<>();
    private final List<AttachmentType> attachments = new ArrayList<>();
    private final List<MeasureDataType> measures = new ArrayList<>();
    private final List<MeasurementType> measurements = new ArrayList<>();
    /**
     * Nullable, unlike the lists; readers must check it before calling getStep.
     */
    private TestRunType testRun;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTestCaseId() { return testCaseId; }
    public void setTestCaseId(String testCaseId) { this.testCaseId = testCaseId; }
    public XMLGregorianCalendar getStarttime() { return starttime; }
    public void setStarttime(XMLGregorianCalendar starttime) { this.starttime = starttime; }
    public String getExecutionTime() { return executionTime; }
    public void setExecutionTime(String executionTime) { this.executionTime = executionTime; }
    public String getValuation() { return valuation; }
    public void setValuation(String valuation) { this.valuation = valuation; }
    public String getInitialValuation() { return initialValuation; }
    public void setInitialValuation(String valuation) { this.initialValuation = valuation; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getValuationComment() { return valuationComment; }
    public void setValuationComment(String comment) { this.valuationComment = comment; }
    /** The valuation history in the old one-string form; null in files that list history items. */
    public String getValuationHistory() { return valuationHistory; }
    public void setValuationHistory(String valuationHistory) { this.valuationHistory = valuationHistory; }
    /** The live list of metadata categories. */
    public List<MetaDataCategory> getMetaData() { return metaData; }
    /** The live list of valuation changes of the test itself (not of its subtests). */
    public List<ValuationHistoryType> getValuationHistoryItems() { return valuationHistoryItems; }
    /** The live list of subtests, in file order. */
    public List<SubTestType> getSubtests() { return subtests; }
    /** The live list of errors. */
    public List<ErrorType> getErrors() { return errors; }
    /** The live list of attachments. */
    public List<AttachmentType> getAttachments() { return attachments; }
    /** The live list of measure data file references. */
    public List<MeasureDataType> getMeasures() { return measures; }
    /** The live list of measurement file references. */
    public List<MeasurementType> getMeasurements() { return measurements; }
    public TestRunType getTestRun() { return testRun; }
    public void setTestRun(TestRunType testRun) { this.testRun = testRun; }
}
