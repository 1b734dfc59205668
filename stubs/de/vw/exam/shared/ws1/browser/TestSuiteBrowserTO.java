// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.browser;

import de.vw.exam.shared.ws1.base.TestSuiteTO;

/**
 * TestSuiteTO as an element browser shows it.
 */
public class TestSuiteBrowserTO extends TestSuiteTO implements BrowserElementTO {

    public TestSuiteBrowserTO(String uuid, String name) {
        super(uuid, name);
    }
}
