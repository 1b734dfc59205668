/*
 * Mutable bean describing one executed step by the names and descriptions of its sequence and
 * parameter set, plus its call stack depth.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

/** One step of a test run: the sequence and parameter set executed and its call stack depth (0 = top level). */
public class StepType {

    private String sequenceName;
    private String sequenceDescription;
    private String parameterSetName;
    private String parameterSetDescription;
    /**
     * Integer rather than int, so an absent depth stays null; code that unboxes it, for example to
     * indent by depth, must check for null first.
     */
    private Integer callStack;

    public String getSequenceName() { return sequenceName; }
    public void setSequenceName(String value) { this.sequenceName = value; }
    public String getSequenceDescription() { return sequenceDescription; }
    public void setSequenceDescription(String value) { this.sequenceDescription = value; }
    public String getParameterSetName() { return parameterSetName; }
    public void setParameterSetName(String value) { this.parameterSetName = value; }
    public String getParameterSetDescription() { return parameterSetDescription; }
    public void setParameterSetDescription(String value) { this.parameterSetDescription = value; }
    public Integer getCallStack() { return callStack; }
    public void setCallStack(Integer callStack) { this.callStack = callStack; }
}
