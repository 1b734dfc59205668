/*
 * Exercises the report search end to end: it imports example reports whose test names carry a
 * unique suffix, fills a ReportSearchPage in a throwaway shell as the search dialog would, runs
 * the query through NewSearchUI and reads the hit names from the result. The suffix keeps data
 * left by other tests out of the expectations. One test also checks the Search view's
 * group-by-name toggle, and another checks that a denied sub-project hides its tests from a reader
 * login. The shell field is disposed after each test, so a failed search leaves no window behind.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.manager.search.reportmodel.Group;
import de.vw.exam.client.report.manager.search.reportmodel.ReportSearchPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.AfterEach;

/** Search the report databases through the search page; the results show in the Search view. */
class ReportSearchTest {

    /**
     * Shell of the running search; search sets it to null once disposed, so close does not dispose
     * it a second time.
     */
    private Shell shell;

    @AfterEach
    void close() {
        if (shell != null) {
            shell.dispose();
        }
    }

    /** The example report whose test names (and descriptions) carry the suffix. */
    static Report report(String name, String suffix, Project target) throws Exception {
        // The regex appends the suffix to every testCase name attribute, and the description of
        // the window-closing test gets it too, so that a description search can find that test.
        return ResultUi.importReport(name, target, xml -> xml
                .replaceAll("(<testCase id=\"\\d+\" name=\")([A-Za-z]+)", "$1$2-" + suffix)
                .replace("Closes the window;", "Closes the window " + suffix + ";"), Map.of());
    }

    /** Runs a search through the page as its dialog does; returns the names of the hits. */
    List<String> search(String name, String text, String... checked) throws Exception {
        // The page is hosted in a child of the workbench window's shell, then sized and opened so
        // its widgets lay out and accept input.
        shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        shell.setLayout(new FillLayout());
        ReportSearchPage page = new ReportSearchPage();
        page.createControl(shell);
        shell.setSize(600, 800);
        shell.open();
        // The first text is the name pattern and the second the description pattern.
        List<Text> texts = ManagerUi.widgets(shell, Text.class);
        texts.get(0).setText(name);
        texts.get(1).setText(text);
        List<String> boxes = List.of(checked);
        for (Button button : ManagerUi.widgets(shell, Button.class)) {
            if ((button.getStyle() & SWT.CHECK) != 0) {
                // Every check box is set from the list, so unlisted valuations and element kinds
                // are cleared; among the radios, only the one for all report projects is selected
                // as scope.
                button.setSelection(boxes.contains(button.getText()));
            }
            if ((button.getStyle() & SWT.RADIO) != 0) {
                button.setSelection(button.getText().equals("All ReportProjects"));
            }
        }
        page.performAction();
        // The query just started is taken from index 0 of the known queries; waiting until it
        // stops and then dispatching lets the Search view receive the results.
        ISearchQuery query = NewSearchUI.getQueries()[0];
        ManagerUi.waitUntil("search", () -> !NewSearchUI.isQueryRunning(query));
        Workbench.dispatch(500);
        shell.dispose();
        shell = null;
        List<String> hits = new ArrayList<>();
        // A result of another type yields no hits, and each element is cast to Test.
        for (Object hit : query.getSearchResult() instanceof de.vw.exam.client.report.manager.search.reportmodel.ReportSearchResult
                ? ((de.vw.exam.client.report.manager.search.reportmodel.ReportSearchResult) query.getSearchResult()).getElements()
                : new Object[0]) {
            hits.add(((Test) hit).getName());
        }
        // Sorted so the assertions do not depend on the order of the results.
        hits.sort(null);
        return hits;
    }

    /**
     * Labels of the valuation check boxes; with adds further labels such as Test to all of them.
     */
    static final String[] ALL_VALUATIONS = { "Error", "Fail", "Open", "Pass", "Info" };

    static String[] with(String... more) {
        List<String> all = new ArrayList<>(List.of(ALL_VALUATIONS));
        all.addAll(List.of(more));
        return all.toArray(new String[0]);
    }

    @org.junit.jupiter.api.Test
    void testsAreFoundByNameAndByValuationAndGroupedByName() throws Exception {
        // Two reports from the same example give two hits for each test name, hence the doubled
        // expectations.
        String suffix = ResultUi.unique("report");
        report(suffix + "-a", suffix, null);
        report(suffix + "-b", suffix, null);

        assertEquals(List.of("OpenWindow-" + suffix, "OpenWindow-" + suffix),
                search("openwindow-" + suffix, "", with("Test")), "name patterns ignore case");
        assertEquals(List.of("LockAllDoors-" + suffix, "LockAllDoors-" + suffix),
                search("%-" + suffix, "", "Error", "Test"), "only the valuation checked");
        // a blank name is no criterion: the description alone finds the test
        assertEquals(List.of("CloseWindow-" + suffix, "CloseWindow-" + suffix),
                search("   ", "%" + suffix + "%", with("Test")));

        // the result page groups the hits of the same name
        search("%-" + suffix, "", with("Test"));
        ChartEditorTest.page().activate(ChartEditorTest.page().findView(NewSearchUI.SEARCH_VIEW_ID));
        Workbench.dispatch(300);
        Tree tree = (Tree) ((org.eclipse.search.ui.ISearchResultViewPart) ChartEditorTest.page()
                .findView(NewSearchUI.SEARCH_VIEW_ID)).getActivePage().getControl();
        // Ungrouped, the tree lists one row per hit: three test names times two reports gives 6.
        assertEquals(6, tree.getItemCount());
        // The command toggles grouping; running it a second time at the end restores the ungrouped
        // state, which the toggle-state check confirms.
        ManagerUi.execute("command.report.search.groupByName.nonRestricted");
        Workbench.dispatch(300);
        List<String> groups = new ArrayList<>();
        for (TreeItem item : tree.getItems()) {
            assertTrue(item.getData() instanceof Group, String.valueOf(item.getData()));
            groups.add(item.getText());
        }
        groups.sort(null);
        assertEquals(List.of("CloseWindow-" + suffix + " (2)", "LockAllDoors-" + suffix + " (2)",
                "OpenWindow-" + suffix + " (2)"), groups, "one group per name with the number of its hits");
        Workbench.screenshot("search-grouped");
        ManagerUi.execute("command.report.search.groupByName.nonRestricted");
        ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
        assertEquals(Boolean.FALSE, commands.getCommand("command.report.search.groupByName.nonRestricted")
                .getState("org.eclipse.ui.commands.toggleState").getValue());
    }

    @org.junit.jupiter.api.Test
    void testsWithoutReadRightAreNotFound() throws Exception {
        String suffix = ResultUi.unique("rights");
        Project hidden = ManagerUi.subProject("hidden", null);
        // Denies the role everyone on the hidden sub-project, so a user without other rights
        // cannot read the reports imported there.
        ResultUi.read(s -> ProjectHome.createUserAuthorization(s, (Project) s.reload(hidden), AuthorizationKind.DENY,
                ProjectHome.findOrCreateUserRole(s, true, "everyone")));
        report(suffix + "-hidden", suffix, hidden);
        report(suffix + "-open", suffix, null);
        assertEquals(List.of("OpenWindow-" + suffix, "OpenWindow-" + suffix), search("OpenWindow-" + suffix, "",
                with("Test")), "the administrator finds both");
        // The reader login runs with the fixture closed, because a second project on the same
        // database is closed again while the fixture is open.
        ManagerUi.withFixtureClosed(() -> {
            IProject reader = ManagerUi.loginProject("reader");
            try {
                assertEquals(List.of("OpenWindow-" + suffix), search("OpenWindow-" + suffix, "", with("Test")),
                        "the reader finds the readable one only");
            } finally {
                ManagerUi.delete(reader);
            }
        });
    }
}
