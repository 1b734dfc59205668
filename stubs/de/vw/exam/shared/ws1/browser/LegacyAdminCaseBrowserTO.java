// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.browser;

import de.vw.exam.shared.ws1.base.LegacyAdminCaseTO;

/**
 * LegacyAdminCaseTO as an element browser shows it.
 */
public class LegacyAdminCaseBrowserTO extends LegacyAdminCaseTO implements BrowserElementTO {

    public LegacyAdminCaseBrowserTO(String uuid, String name) {
        super(uuid, name);
    }
}
