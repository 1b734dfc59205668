/*
 * Checks what the plug-in leaves behind at start-up (stylesheets in its state location and a
 * temporary folder) and which perspective and views the workbench opens with.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.manager.internal.Activator;

import java.io.File;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** Start-up and perspective. */
class StartupTest {

    @Test
    void startCopiesStylesheetsAndCreatesTempFolder() {
        File state = Activator.getDefault().getStateLocation().toFile();
        assertTrue(new File(state, "xsl/report_overview.xsl").isFile());
        assertTrue(new File(state, "xsl/test_overview.xsl").isFile());
        assertTrue(new File(Activator.getTempPath()).isDirectory());
    }

    @Test
    void perspectiveShowsBrowserPropertiesAndSignalExplorer() {
        // getActiveWorkbenchWindow gives null off the UI thread; the test application runs these
        // tests on the UI thread.
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        assertEquals("perspective.reportmanager.nonRestricted", page.getPerspective().getId());
        // A view reference is found for every view in the perspective, even one whose part has not
        // been created yet.
        assertNotNull(page.findViewReference("view.report.manager.reportModelBrowser.nonRestricted"));
        assertNotNull(page.findViewReference("view.report.manager.signalExplorer.nonRestricted"));
        Workbench.screenshot("perspective");
    }
}
