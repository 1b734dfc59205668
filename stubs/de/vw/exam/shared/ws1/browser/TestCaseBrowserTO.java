// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.browser;

import de.vw.exam.shared.ws1.base.TestCaseTO;

/**
 * TestCaseTO as an element browser shows it.
 */
public class TestCaseBrowserTO extends TestCaseTO implements BrowserElementTO {

    public TestCaseBrowserTO(String uuid, String name) {
        super(uuid, name);
    }
}
