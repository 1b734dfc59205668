// Stands in for Nebula XYGraph's AbstractDataProvider (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.dataprovider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/**
 * Base of the data providers: keeps the listeners and works out the data ranges from the samples.
 */
public abstract class AbstractDataProvider implements IDataProvider {

    /** True if the samples come in ascending x order. */
    protected final boolean chronological;

    private final List<IDataProviderListener> listeners = new CopyOnWriteArrayList<>();

    /** @param chronological true if the samples come in ascending x order */
    public AbstractDataProvider(boolean chronological) {
        this.chronological = chronological;
    }

    @Override
    public void addDataProviderListener(IDataProviderListener listener) {
        listeners.add(listener);
    }

    /** Tells the listeners that the data changed. */
    protected void fireDataChange() {
        for (IDataProviderListener listener : listeners) {
            listener.dataChanged(this);
        }
    }

    @Override
    public Range getXDataMinMax() {
        return minMax(true);
    }

    @Override
    public Range getYDataMinMax() {
        return minMax(false);
    }

    private Range minMax(boolean x) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < getSize(); i++) {
            ISample sample = getSample(i);
            if (sample != null) {
                double v = x ? sample.getXValue() : sample.getYValue();
                if (Double.isFinite(v)) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        return min > max ? null : new Range(min, max);
    }
}
