/*
 * Wrapper around an ordered step list, which is final and empty at first, so getStep never returns
 * null.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import java.util.ArrayList;
import java.util.List;

/** The steps a test case ran through. */
public class TestRunType {

    private final List<StepType> step = new ArrayList<>();

    /** The live list of steps, in run order. */
    public List<StepType> getStep() { return step; }
}
