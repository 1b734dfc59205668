/*
 * Wrapper around the top-level group list, which is final and empty at first, so getGrp never
 * returns null.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import java.util.ArrayList;
import java.util.List;

/** The result tree of a run: its top-level groups. */
public class ResultType {

    private final List<GrpType> grp = new ArrayList<>();

    /** The live list of top-level groups, in run order. */
    public List<GrpType> getGrp() { return grp; }
}
