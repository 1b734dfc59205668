/*
 * UI tests that drive the Signal Explorer view against an open chart editor. Each test builds a
 * drive report, opens its "Drive" chart and shows the explorer bound to that editor. It then acts
 * through the tree's check boxes, the toolbar, the context menu and commands, and checks the
 * editor's input model and the saved measure view. The tests share one workbench page, so cleanup
 * after each test resets it.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.manager.measure.action.NewYAxis;
import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.view.SignalExplorerView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Arrange signals and Y axes of the open chart in the Signal Explorer (signal mode, new and deleted Y axis). */
class SignalExplorerTest {

    /**
     * Id handed to showView when opening the explorer.
     */
    static final String VIEW = "view.report.manager.signalExplorer.nonRestricted";

    @AfterEach
    void closeEditors() throws Exception {
        // Passing false closes the editors without saving, so edits left by a test are discarded.
        ChartEditorTest.page().closeAllEditors(false);
        // Restores multiple signal mode, because the first test switches to single mode and later
        // tests expect the default.
        ManagerUi.execute("command.report.chart.signal.multiple.nonRestricted");
    }

    static CheckboxTreeViewer tree(SignalExplorerView view) {
        // Tests read the explorer's tree through the site's selection provider and rely on it
        // being the checkbox viewer.
        return (CheckboxTreeViewer) view.getSite().getSelectionProvider();
    }

    /** Clicks the check box of the tree item showing the element, as the user does. */
    static void click(CheckboxTreeViewer tree, Object element, boolean checked) {
        // The item is matched by identity (==) on its data, so the element must be the same model
        // object the tree was filled with.
        TreeItem item = ResultUi.item(tree.getTree().getItems(), d -> d == element);
        // setChecked alone fires no event, so the Selection event with detail CHECK below makes
        // the viewer's check listeners run as for a real click.
        item.setChecked(checked);
        Event event = new Event();
        event.item = item;
        event.detail = SWT.CHECK;
        tree.getTree().notifyListeners(SWT.Selection, event);
        // Processes pending UI events for 300 ms so updates queued by the listeners land before
        // the test asserts.
        Workbench.dispatch(300);
    }

    /** Labels of the enabled (y) signals of the chart's input. */
    static List<String> enabled(ChartEditor editor) {
        List<String> labels = new ArrayList<>();
        // Labels follow the order of the input's signal views, not click order; after enabling rpm
        // the list is [rpm, speed].
        for (Signalview view : editor.getInput().getSignalviews()) {
            if (view.getEnable()) {
                labels.add(view.getSignal().getLabel());
            }
        }
        return labels;
    }

    static Signalview signal(ChartEditor editor, String label) {
        return editor.getInput().getSignalview(label);
    }

    static SignalExplorerView explorer(ChartEditor editor) throws Exception {
        IWorkbenchPage page = ChartEditorTest.page();
        SignalExplorerView view = (SignalExplorerView) page.showView(VIEW);
        // Binds the explorer to this editor, and activating it makes commands and actions target
        // the explorer.
        view.drawView(editor);
        page.activate(view);
        Workbench.dispatch(300);
        return view;
    }

    @Test
    void signalModesSwitchSignalsAndNewYAxisIsAdded() throws Exception {
        Report report = ChartEditorTest.driveReport(ResultUi.unique("report"));
        ChartEditor editor = ChartEditorTest.openChart(report, "Drive");
        SignalExplorerView view = explorer(editor);
        CheckboxTreeViewer tree = tree(view);
        assertEquals(List.of("speed"), enabled(editor));
        assertTrue(tree.getChecked(signal(editor, "speed")));
        assertFalse(tree.getChecked(signal(editor, "rpm")));

        // multiple mode (the default): checking rpm adds it; the chart shows both axes in one graph
        click(tree, signal(editor, "rpm"), true);
        assertEquals(List.of("rpm", "speed"), enabled(editor));
        assertTrue(editor.isDirty());
        // Both enabled signals keep their own Y axis, so the first graph holds two axes.
        assertEquals(2, ChartEditorTest.graphs(editor).get(0).getYAxisList().size());

        // single mode: checking one signal leaves it the only one enabled
        ManagerUi.execute("command.report.chart.signal.single.nonRestricted");
        click(tree, signal(editor, "speed"), true);
        assertEquals(List.of("speed"), enabled(editor));
        assertFalse(tree.getChecked(signal(editor, "rpm")));

        // The New Y-Axis action is fetched from the view's toolbar by its id and run directly
        // below.
        ActionContributionItem newYAxis = (ActionContributionItem) view.getViewSite().getActionBars()
                .getToolBarManager().find(NewYAxis.ID);
        List<String> proposed = new ArrayList<>();
        // The handler is registered before the action runs because the dialog opens while run() is
        // still executing; it records the proposed label and presses OK.
        ManagerUi.onShell("New Y-Axis", shell -> {
            proposed.add(ManagerUi.widgets(shell, org.eclipse.swt.widgets.Text.class).get(0).getText());
            ManagerUi.press(shell, "OK");
        });
        newYAxis.getAction().run();
        Workbench.dispatch(300);
        // With two axes already present, the proposal is yAxis3.
        assertEquals(List.of("yAxis3"), proposed, "the label proposed numbers the axis after the existing two");
        Signalsystem added = null;
        for (Signalsystem system : editor.getInput().getYAxis()) {
            if (system.getSystem().equals("yAxis3")) {
                added = system;
            }
        }
        assertTrue(ResultUi.item(tree.getTree().getItems(), added::equals) != null, "the explorer shows the new axis");
        Workbench.screenshot("signal-explorer");
        assertTrue(editor.isDirty());
        Measureview stored = editor.getInput().getMeasureview();
        // Saving writes the input; the check below reloads the stored measure view in a fresh read
        // and expects 4 signal systems.
        ChartEditorTest.page().saveEditor(editor, false);
        assertEquals(4, (int) ResultUi.read(s -> ((Measureview) s.reload(stored)).getSignalsystems().size()),
                "the new axis is stored with the view");

        // only an axis without signals can be deleted
        ChartEditorTest.page().activate(view);
        // yAxis1 carries signals, so Delete Y-Axis must be disabled for it.
        tree.setSelection(new StructuredSelection(signalSystem(editor, "yAxis1")));
        Workbench.dispatch(300);
        assertFalse(ResultUi.menuItem(tree.getControl(), "Delete Y-Axis").isEnabled());
        // The new axis has no signals, so the menu entry becomes enabled.
        tree.setSelection(new StructuredSelection(added));
        Workbench.dispatch(300);
        assertTrue(ResultUi.menuItem(tree.getControl(), "Delete Y-Axis").isEnabled());
        ResultUi.popup(tree.getControl(), "Delete Y-Axis");
        Workbench.dispatch(300);
        ChartEditorTest.page().saveEditor(editor, false);
        // After deleting and saving, the stored count drops back from 4 to 3.
        assertEquals(3, (int) ResultUi.read(s -> ((Measureview) s.reload(stored)).getSignalsystems().size()));
    }

    @Test
    void renamedXAxisIsListedWithTheYAxes() throws Exception {
        Report report = ChartEditorTest.driveReport(ResultUi.unique("axis"));
        ChartEditor editor = ChartEditorTest.openChart(report, "Drive");
        CheckboxTreeViewer tree = tree(explorer(editor));
        // The x axis is selected first, so the rename command acts on it.
        tree.setSelection(new StructuredSelection(editor.getInput().getXAxis()));
        Workbench.dispatch(300);
        // The answer for the Rename input dialog is registered before the command opens it.
        ResultUi.answerInput("Rename", "time");
        ManagerUi.execute("org.eclipse.ui.edit.rename");
        Workbench.dispatch(300);
        // After the rename the input lists three axes, and one of them is named time.
        assertEquals(3, editor.getInput().getYAxis().length);
        assertTrue(ResultUi.item(tree.getTree().getItems(), signalSystem(editor, "time")::equals) != null);
    }

    static Signalsystem signalSystem(ChartEditor editor, String name) {
        for (Signalsystem system : editor.getInput().getYAxis()) {
            if (system.getSystem().equals(name)) {
                return system;
            }
        }
        // Fails the test with the missing axis name instead of returning null.
        throw new AssertionError("no axis " + name);
    }
}
