// Stands in for Nebula XYGraph's IDataProvider (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.dataprovider;

import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/**
 * The samples of a trace.
 */
public interface IDataProvider {

    /** @return the number of samples */
    int getSize();

    /** @return the sample at the index */
    ISample getSample(int index);

    /** @param listener told when the data changes */
    void addDataProviderListener(IDataProviderListener listener);

    /** @return the range of the finite x values, null without any */
    Range getXDataMinMax();

    /** @return the range of the finite y values, null without any */
    Range getYDataMinMax();
}
