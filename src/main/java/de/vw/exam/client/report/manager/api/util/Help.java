package de.vw.exam.client.report.manager.api.util;

import de.vw.exam.client.utilities.util.util.Api;

/**
 * Constants for help related classes
 * 
 */
@Api
public interface Help
{
    /**
	 * Prefix for help plugin id's. Index files for help content oviews are named plugin.xml by convention. The prefix
	 * is provided here to ensure interface stability.
	 */
    public final static String HELP_PLUGIN_PREFIX = "de.vw.exam.client.assistance.help.";
}
