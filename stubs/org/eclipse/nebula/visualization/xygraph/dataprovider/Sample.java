// Stands in for Nebula XYGraph's sample class (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.dataprovider;

/**
 * A data point without errors.
 */
class Sample implements ISample {

    private final double x;

    private final double y;

    Sample(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public double getXValue() {
        return x;
    }

    @Override
    public double getYValue() {
        return y;
    }

    @Override
    public double getXPlusError() {
        return 0;
    }
}
