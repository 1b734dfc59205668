// Stands in for the host application's part of opening report links, which cannot be had here: the OS starts the
// application with "-o <link>" for an examrm: link (the command the Activator registers), and the
// application hands the link to the report manager once the workbench is up.
package de.vw.exam.client.host;

import de.vw.exam.client.report.manager.api.Reportmanager;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

/**
 * Hands the link after "-o" in the application arguments to the link search engine.
 */
public class OpenLinkStartup implements IStartup {

    @Override
    public void earlyStartup() {
        open(Platform.getApplicationArgs());
    }

    /**
     * @param args application arguments; the one after "-o", if any, is the link opened
     */
    public static void open(String... args) {
        int i = Arrays.asList(args).indexOf("-o");
        if (i >= 0 && i + 1 < args.length) {
            Reportmanager.getLinkSearchEngine().search(args[i + 1], false);
        }
    }
}
