/*
 * Abstract activator base for the UI plug-ins; it adds nothing to AbstractUIPlugin beyond a
 * protected constructor.
 */
package de.vw.exam.client.utilities.util.plugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Common base class of the UI plug-ins' activators.
 */
public abstract class AbstractBasicUIPlugin extends AbstractUIPlugin {

    /**
     * Creates the plug-in; called by the framework.
     */
    protected AbstractBasicUIPlugin() {
        super();
    }
}
