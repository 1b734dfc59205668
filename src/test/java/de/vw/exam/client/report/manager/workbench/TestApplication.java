/*
 * Equinox application that creates the display and workbench and opens the report manager
 * perspective. After start-up it queues the listed JUnit classes to run on the UI thread, then
 * closes the workbench. createAndRunWorkbench returns only after the workbench has closed, so
 * start returns the result that the queued runnable wrote. The exit value is 0 only when tests
 * were found and none failed.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

/**
 * Test application: starts the workbench with the report manager perspective, runs the workbench tests (listed in
 * tests.lst) in the UI thread and exits with 0 when all passed.
 */
public class TestApplication implements IApplication {

    /**
     * Starts at 1, so a workbench that closes before the tests ran reports failure.
     */
    private int result = 1;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        Display display = PlatformUI.createDisplay();
        PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
            @Override
            public String getInitialWindowPerspectiveId() {
                return "perspective.reportmanager.nonRestricted";
            }

            @Override
            public void postStartup() {
                // asyncExec runs the tests from the event loop after postStartup returns; closing
                // the workbench afterwards ends createAndRunWorkbench.
                display.asyncExec(() -> {
                    result = runTests();
                    PlatformUI.getWorkbench().close();
                });
            }
        });
        return result;
    }

    private int runTests() {
        ClassLoader loader = getClass().getClassLoader();
        // The launcher finds its test engines and the test classes through the context class
        // loader, so it is set to this bundle's loader.
        Thread.currentThread().setContextClassLoader(loader);
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(loader.getResourceAsStream("tests.lst"), StandardCharsets.UTF_8))) {
            List<String> names = in.lines().filter(l -> !l.isBlank()).collect(Collectors.toList());
            LauncherDiscoveryRequestBuilder request = LauncherDiscoveryRequestBuilder.request();
            for (String name : names) {
                // An unknown name throws ClassNotFoundException, and the whole run then returns 1
                // without running any test.
                request.selectors(selectClass(loader.loadClass(name)));
            }
            LauncherDiscoveryRequest discovery = request.build();
            SummaryGeneratingListener listener = new SummaryGeneratingListener();
            LauncherFactory.create().execute(discovery, listener);
            TestExecutionSummary summary = listener.getSummary();
            PrintWriter out = new PrintWriter(System.out, true);
            // Each failure is printed with at most 20 stack trace lines.
            summary.printFailuresTo(out, 20);
            summary.printTo(out);
            // An empty list, or classes with no tests, also gives 1.
            return summary.getTotalFailureCount() == 0 && summary.getTestsFoundCount() > 0 ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Nothing to do, because the runnable in postStartup closes the workbench itself.
     */
    @Override
    public void stop() {
        // the workbench closes itself after the tests
    }
}
