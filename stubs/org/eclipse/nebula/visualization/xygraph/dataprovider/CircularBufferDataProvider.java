// Stands in for Nebula XYGraph's CircularBufferDataProvider (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.dataprovider;

import java.util.Arrays;

/**
 * Holds at most buffer-size samples from an x and a y value array; of longer arrays the last
 * values are kept. Without x values the sample index is the x value.
 */
public class CircularBufferDataProvider extends AbstractDataProvider {

    private int bufferSize = 100;

    private double[] xData;

    private double[] yData = new double[0];

    /** @param chronological true if the samples come in ascending x order */
    public CircularBufferDataProvider(boolean chronological) {
        super(chronological);
    }

    /** @param bufferSize the most samples kept (at least 1) */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = Math.max(1, bufferSize);
        xData = xData == null ? null : last(xData);
        yData = last(yData);
        fireDataChange();
    }

    /** @param data the x values, in sample order */
    public void setCurrentXDataArray(double[] data) {
        xData = last(data);
        fireDataChange();
    }

    /** @param data the y values, in sample order */
    public void setCurrentYDataArray(double[] data) {
        yData = last(data);
        fireDataChange();
    }

    private double[] last(double[] data) {
        return Arrays.copyOfRange(data, Math.max(0, data.length - bufferSize), data.length);
    }

    @Override
    public int getSize() {
        return xData == null ? yData.length : Math.min(xData.length, yData.length);
    }

    @Override
    public ISample getSample(int index) {
        if (index < 0 || index >= getSize()) {
            return null;
        }
        return new Sample(xData == null ? index : xData[index], yData[index]);
    }
}
