// Stands in for Nebula XYGraph's ISample (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.dataprovider;

/**
 * One data point of a trace.
 */
public interface ISample {

    /** @return the x value */
    double getXValue();

    /** @return the y value */
    double getYValue();

    /** @return the plus error of x (NaN marks a sample without a valid y) */
    double getXPlusError();
}
