/*
 * Records one step of a test run, naming the sequence and parameter set with their descriptions
 * and a call stack depth; rights follow the owning test.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

/**
 * One step of the test run of a test: sequence and parameter set with its call stack depth.
 */
public class Testrunitem extends ReportModelEntity {

    private String sequenceName;
    private String sequenceDescription;
    private String parameterSetName;
    private String parameterSetDescription;
    /**
     * Boxed integer holding the call stack depth, so it stays null when no depth was set.
     */
    private Integer callStack;
    /**
     * Test has no add method for run steps, so whoever fills Test.getTestrunitems() must also call
     * setTest, or getRightsParent returns null.
     */
    private Test test;

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public String getSequenceDescription() {
        return sequenceDescription;
    }

    public void setSequenceDescription(String sequenceDescription) {
        this.sequenceDescription = sequenceDescription;
    }

    public String getParameterSetName() {
        return parameterSetName;
    }

    public void setParameterSetName(String parameterSetName) {
        this.parameterSetName = parameterSetName;
    }

    public String getParameterSetDescription() {
        return parameterSetDescription;
    }

    public void setParameterSetDescription(String parameterSetDescription) {
        this.parameterSetDescription = parameterSetDescription;
    }

    public Integer getCallStack() {
        return callStack;
    }

    public void setCallStack(Integer callStack) {
        this.callStack = callStack;
    }

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        return test;
    }
}
