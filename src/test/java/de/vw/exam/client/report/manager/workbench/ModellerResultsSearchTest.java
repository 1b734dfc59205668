/*
 * Runs the Search For Results wizard for a modeller element and collects the ids of the test runs
 * it finds. The test stores a report, registers an element with the stub server's modeler under a
 * test-case id and searches twice: while connected, the one stored OpenWindow run is found; after
 * a disconnect the search yields no hits. The dialog field is shared between search and the
 * after-each hook, which reconnects the server and closes any wizard still open.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.search.modeller.SearchForResultsQuery;
import de.vw.exam.client.report.manager.search.modeller.SearchForResultsWizard;
import de.vw.exam.client.report.manager.search.reportmodel.ReportSearchResult;
import de.vw.exam.client.rpc.api.ExamServer;
import de.vw.exam.client.rpc.api.ExamServerRepo;
import de.vw.exam.shared.ws1.browser.TestCaseBrowserTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Combo;
import org.junit.jupiter.api.AfterEach;

/** Search the stored results of a modeller element; the test case id comes from the (stub) modelling server. */
class ModellerResultsSearchTest {

    /**
     * The most recently opened wizard dialog; each search call replaces it.
     */
    private WizardDialog dialog;

    @AfterEach
    void close() {
        // Reconnecting undoes the disconnect in the test, so later tests start with a connected
        // server.
        ExamServerRepo.INSTANCE.get().connect();
        if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            dialog.close();
        }
    }

    /** Runs the wizard for the element on the fixture's project; returns the ids of the hits. */
    List<Long> search(TestCaseBrowserTO element) throws Exception {
        dialog = ResultUi.open(new SearchForResultsWizard(new StructuredSelection(element)));
        Combo projects = ManagerUi.widgets(dialog.getShell(), Combo.class).get(0);
        // The fixture's project is picked by name; if it is missing, indexOf returns -1 and
        // nothing is selected.
        projects.select(Arrays.asList(projects.getItems()).indexOf(Workbench.PROJECT));
        assertTrue(dialog.getCurrentPage().isPageComplete(), dialog.getCurrentPage().getErrorMessage());
        ManagerUi.press(dialog.getShell(), "Finish");
        // The first query in the search history is taken as the one just started, and the
        // instanceof check below confirms it is a results search.
        ISearchQuery query = NewSearchUI.getQueries()[0];
        assertTrue(query instanceof SearchForResultsQuery, String.valueOf(query));
        ManagerUi.waitUntil("search", () -> !NewSearchUI.isQueryRunning(query));
        // The extra dispatch lets the result's update events be processed before the hits are
        // read.
        Workbench.dispatch(500);
        List<Long> ids = new ArrayList<>();
        // Every hit is a Test element, and only its id is kept for comparison.
        for (Object hit : ((ReportSearchResult) query.getSearchResult()).getElements()) {
            ids.add(((Test) hit).getId());
        }
        return ids;
    }

    @org.junit.jupiter.api.Test
    void resultsOfTheElementsTestCaseAreFoundOnlyWhenConnected() throws Exception {
        String suffix = ResultUi.unique("report");
        Report report = CompareTestRunsTest.run(suffix, suffix, false);
        Test test = ResultUi.test(report, "OpenWindow");
        ExamServer server = ExamServerRepo.INSTANCE.get();
        // The element id and name are tied to this run's suffix, and the next line maps the
        // element to test case suffix-TC-101.
        TestCaseBrowserTO element = new TestCaseBrowserTO(suffix + "-uuid", "OpenWindow");
        server.modeler().addElement(element, suffix + "-TC-101");

        assertEquals(List.of(test.getId()), search(element), "the stored run of test case " + suffix + "-TC-101");
        Workbench.screenshot("modeller-results");

        server.disconnect();
        // Once disconnected, the wizard cannot get a test-case id for the element, so the search
        // must return no ids.
        assertEquals(List.of(), search(element), "no server, no test case id, no search");
    }
}
