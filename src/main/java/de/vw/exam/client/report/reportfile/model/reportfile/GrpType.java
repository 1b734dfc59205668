/*
 * Node of the result tree. A group holds its own header values and an ordered, mixed list of
 * children, so groups can nest to any depth with test cases as leaves.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/** A group of a run; its children are nested groups (GrpType) and test cases (TestCaseType) in run order. */
public class GrpType {

    private String id;
    private String name;
    private XMLGregorianCalendar starttime;
    /**
     * Kept as text, not parsed into a duration, so whatever format the file uses passes through
     * unchanged.
     */
    private String executionTime;
    private String valuation;
    /**
     * Held separately from valuation; neither setter copies into the other field, so both must be
     * set explicitly.
     */
    private String initialValuation;
    private String state;
    private String description;
    /**
     * Elements are typed Object, so the list accepts anything; readers must test each child with
     * instanceof before casting.
     */
    private final List<Object> grpOrTestCaseOrTestCaseStub = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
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
    /** The live list of children, each a GrpType or a TestCaseType. */
    public List<Object> getGrpOrTestCaseOrTestCaseStub() { return grpOrTestCaseOrTestCaseStub; }
}
