// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.browser;

import de.vw.exam.shared.ws1.base.AdminCaseTO;

/**
 * AdminCaseTO as an element browser shows it.
 */
public class AdminCaseBrowserTO extends AdminCaseTO implements BrowserElementTO {

    public AdminCaseBrowserTO(String uuid, String name) {
        super(uuid, name);
    }
}
