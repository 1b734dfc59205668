/*
 * Holds one test case within a group: its texts, state, ordering number, current and initial
 * valuation, a log as a Blob, and the child collections for subtests, run steps, errors,
 * attachments, measure data, measurements, metadata and valuation history. addSubtest and
 * addMetadata set the child's back-link to this test before storing it, while
 * Subtest.addHistoryItem fills history from the subtest side. Rights are checked through the
 * owning group.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.model.TimedEntity;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A test case of a report, in a group: valuation, comments, logfile, subtests, test run steps,
 * errors, measurements, attachments, metadata and valuation history.
 */
public class Test extends TimedEntity {

    private String name;
    private String description;
    private String testCaseId;
    private String testComment;
    private String valuationComment;
    /**
     * Kept as text, not a number, so no arithmetic is done on it here.
     */
    private String executionTime;
    private String state;
    private Integer serialize;
    /**
     * Kept apart from initialValuation, so both the current and the first recorded valuation are
     * available.
     */
    private ValuationEnum valuation;
    private ValuationEnum initialValuation;
    /**
     * A JDBC Blob, which may be readable only within the transaction that loaded it.
     */
    private Blob logfile;
    private Grp grp;
    /**
     * Subtests sit in a list, so they keep insertion order and may repeat; all other children are
     * in HashSets without order.
     */
    private List<Subtest> subtests = new ArrayList<Subtest>();
    private Set<Testrunitem> testrunitems = new HashSet<Testrunitem>();
    private Set<Error> errors = new HashSet<Error>();
    private Set<Attachment> attachments = new HashSet<Attachment>();
    private Set<Measuredata> measuredatas = new HashSet<Measuredata>();
    private Set<Measurement> measurements = new HashSet<Measurement>();
    private Set<Metadata> metadatas = new HashSet<Metadata>();
    /**
     * Filled by Subtest.addHistoryItem, which also sets each entry's test and subtest.
     */
    private Set<ValuationHistory> history = new HashSet<ValuationHistory>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTestCaseId() {
        return testCaseId;
    }

    public void setTestCaseId(String testCaseId) {
        this.testCaseId = testCaseId;
    }

    public String getTestComment() {
        return testComment;
    }

    public void setTestComment(String testComment) {
        this.testComment = testComment;
    }

    public String getValuationComment() {
        return valuationComment;
    }

    public void setValuationComment(String valuationComment) {
        this.valuationComment = valuationComment;
    }

    public String getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(String executionTime) {
        this.executionTime = executionTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Integer getSerialize() {
        return serialize;
    }

    public void setSerialize(Integer serialize) {
        this.serialize = serialize;
    }

    public ValuationEnum getValuation() {
        return valuation;
    }

    public void setValuation(ValuationEnum valuation) {
        this.valuation = valuation;
    }

    public ValuationEnum getInitialValuation() {
        return initialValuation;
    }

    public void setInitialValuation(ValuationEnum initialValuation) {
        this.initialValuation = initialValuation;
    }

    public Blob getLogfile() {
        return logfile;
    }

    public void setLogfile(Blob logfile) {
        this.logfile = logfile;
    }

    public Grp getGrp() {
        return grp;
    }

    public void setGrp(Grp grp) {
        this.grp = grp;
    }

    public List<Subtest> getSubtests() {
        return subtests;
    }

    public Set<Testrunitem> getTestrunitems() {
        return testrunitems;
    }

    public Set<Error> getErrors() {
        return errors;
    }

    public Set<Attachment> getAttachments() {
        return attachments;
    }

    public Set<Measuredata> getMeasuredatas() {
        return measuredatas;
    }

    public Set<Measurement> getMeasurements() {
        return measurements;
    }

    public Set<Metadata> getMetadatas() {
        return metadatas;
    }

    public Set<ValuationHistory> getHistory() {
        return history;
    }

    public void addSubtest(Subtest subtest) {
        // The back-link is set before the add, so the subtest already points here when it is
        // stored.
        subtest.setTest(this);
        addTo(subtests, subtest);
    }

    /**
     * Adds a top-level metadata category.
     */
    public void addMetadata(Metadata metadata) {
        metadata.setTest(this);
        addTo(metadatas, metadata);
    }

    public void removeMetadata(Metadata metadata) {
        // Unlike addMetadata, this does not touch the entry's test link itself.
        removeFrom(metadatas, metadata);
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // Null for a test not yet placed in a group.
        return grp;
    }
}
