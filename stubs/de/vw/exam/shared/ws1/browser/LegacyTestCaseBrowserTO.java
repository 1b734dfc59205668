// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.browser;

import de.vw.exam.shared.ws1.base.LegacyTestCaseTO;

/**
 * LegacyTestCaseTO as an element browser shows it.
 */
public class LegacyTestCaseBrowserTO extends LegacyTestCaseTO implements BrowserElementTO {

    public LegacyTestCaseBrowserTO(String uuid, String name) {
        super(uuid, name);
    }
}
