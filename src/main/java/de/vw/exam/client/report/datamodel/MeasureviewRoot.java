/*
 * An immutable holder: the measure view is fixed at construction and may be null, since the
 * constructor does no check.
 */
package de.vw.exam.client.report.datamodel;

/**
 * Input of the signal explorer: wraps the measure view shown, so that the view itself appears as
 * the top node of the tree.
 */
public class MeasureviewRoot {

    private final Measureview measureview;

    public MeasureviewRoot(Measureview measureview) {
        this.measureview = measureview;
    }

    public Measureview getMeasureview() {
        return measureview;
    }
}
