// Stands in for Nebula XYGraph's IDataProviderListener (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.dataprovider;

/**
 * Told when the data of a provider changes.
 */
public interface IDataProviderListener {

    /** @param provider the provider whose data changed */
    void dataChanged(IDataProvider provider);
}
