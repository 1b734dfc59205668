/*
 * Works on measure views of imported reports in the chart editor. Each test starts from a report
 * built by driveReport or doorReport, and some create a view "Mine" through the explorer's New >
 * MeasureView. Views are opened through the explorer's open command, and the editor is then driven
 * by command ids. The results are read from three places: the chart figures (graphs, traces), the
 * commands' toggle states, and the database (systems, reloaded views). The report, the explorer
 * view and the open editor stay shared across these steps, and the AfterEach closes every editor
 * without saving, so each test starts with none open.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.manager.export.csv.Mdf4MeasurementTest;
import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.editor.ChartMode;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.ZoomType;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Create a measure view and analyse it in the chart editor (mode, zoom, autoscale, undo/redo, toggles, export),
 * also on an MDF4 measurement.
 */
class ChartEditorTest {

    /**
     * The measure element is put in front of <resultData> and the tag itself is kept, so the rest
     * of the report is left as it is.
     */
    static final String MEASURE = "<measure filename=\"drive.xml\"/>\n  <resultData>";

    @AfterEach
    void closeEditors() {
        page().closeAllEditors(false);
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Imports a report whose measure data (xAxis, speed, rpm) has the view "Drive". */
    static Report driveReport(String name) throws Exception {
        // drive.xml is given to the import as the file that the inserted measure element names.
        return ResultUi.importReport(name, null, xml -> xml.replace("<resultData>", MEASURE),
                Map.of("drive.xml", ResultUi.resource("/reports/chart-measuredata.xml")));
    }

    /** Selects the element in the explorer and runs the command, as the context menu does. */
    static void runOn(ReportExplorerView view, Object element, String command) throws Exception {
        // The explorer is activated before selecting, so the command is run against its selection.
        page().activate(view);
        view.getTreeViewer().setSelection(new StructuredSelection(element), true);
        Workbench.dispatch(200);
        ManagerUi.execute(command);
        Workbench.dispatch(500);
    }

    /** Opens the measure view named so in the chart editor through the explorer's open command. */
    static ChartEditor openChart(Report report, String viewName) throws Exception {
        ReportExplorerView view = ResultUi.explorer(report);
        TreeItem item = ResultUi.item(view.getTreeViewer().getTree().getItems(),
                d -> d instanceof Measureview && viewName.equals(((Measureview) d).getName()));
        runOn(view, item.getData(), "command.report.openMeasureview.nonRestricted");
        // The editor that the command just opened is the active one. Any other active editor would
        // fail the cast.
        return (ChartEditor) page().getActiveEditor();
    }

    /** Imports a report holding the measurement "door" (rpm, temp of its MDF4 file), its measurement file edited. */
    static Report doorReport(String name, UnaryOperator<String> edit) throws Exception {
        String measurement = new String(ResultUi.resource("/reports/measurement.xml"), StandardCharsets.UTF_8);
        return ResultUi.importReport(name, null,
                xml -> xml.replace("<resultData>", "<measurement filename=\"measurement.xml\"/>\n  <resultData>"),
                Map.of("measurement.xml", edit.apply(measurement).getBytes(StandardCharsets.UTF_8),
                        "door.mf4", Mdf4MeasurementTest.mdf4()));
    }

    /** Creates the measure view "Mine" on the report's measurement through the explorer's New > MeasureView. */
    static void newViewOnMeasurement(Report report) {
        ReportExplorerView view = ResultUi.explorer(report);
        page().activate(view);
        view.getTreeViewer().setSelection(new StructuredSelection(ResultUi.item(view.getTreeViewer().getTree()
                .getItems(), d -> d instanceof Measurement).getData()), true);
        Workbench.dispatch(200);
        // The answer "Mine" for the name dialog is arranged before the popup item that opens it.
        ResultUi.answerInput("Create new Measureview", "Mine");
        ResultUi.popup(view.getTreeViewer().getControl(), "New", "MeasureView");
        Workbench.dispatch(500);
    }

    /** The traces of the chart's graphs: name to "x/y" samples. */
    static Map<String, String> traces(ChartEditor editor) {
        Map<String, String> traces = new TreeMap<>();
        for (XYGraph graph : graphs(editor)) {
            for (Trace trace : graph.getPlotArea().getTraceList()) {
                IDataProvider data = trace.getDataProvider();
                List<String> samples = new ArrayList<>();
                for (int i = 0; i < data.getSize(); i++) {
                    samples.add(data.getSample(i).getXValue() + "/" + data.getSample(i).getYValue());
                }
                traces.put(trace.getName(), String.join(" ", samples));
            }
        }
        return traces;
    }

    /**
     * Only XYGraph children of the chart panel count, and any other figure there is skipped.
     */
    static List<XYGraph> graphs(ChartEditor editor) {
        List<XYGraph> graphs = new ArrayList<>();
        for (Object figure : editor.getChartComposite().getChartPanel().getChildren()) {
            if (figure instanceof XYGraph) {
                graphs.add((XYGraph) figure);
            }
        }
        return graphs;
    }

    static Object toggleState(String command) {
        ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
        // The value is the command's standard toggle state, which the tests compare with
        // Boolean.TRUE and Boolean.FALSE.
        return service.getCommand(command).getState("org.eclipse.ui.commands.toggleState").getValue();
    }

    /** The systems (name to enabled signal labels) of the measure view, read from the database. */
    static Map<String, List<String>> systems(Measureview view) throws Exception {
        return ResultUi.read(s -> {
            Map<String, List<String>> systems = new TreeMap<>();
            for (Signalsystem system : ((Measureview) s.reload(view)).getSignalsystems()) {
                List<String> labels = new ArrayList<>();
                for (Signalview signalview : system.getSignalviews()) {
                    // Each label is marked "+" when the signal is enabled in the view and "-" when
                    // not, then sorted, for example "rpm-" before "speed-".
                    labels.add(signalview.getSignal().getLabel() + (signalview.getEnable() ? "+" : "-"));
                }
                labels.sort(null);
                systems.put(system.getSystem(), labels);
            }
            return systems;
        });
    }

    @Test
    void newMeasureViewIsCreatedAndChartIsAnalysedAndSaved() throws Exception {
        Report report = driveReport(ResultUi.unique("report"));
        ReportExplorerView view = ResultUi.explorer(report);
        Measuredata data = (Measuredata) ResultUi.item(view.getTreeViewer().getTree().getItems(),
                d -> d instanceof Measuredata).getData();
        page().activate(view);
        view.getTreeViewer().setSelection(new StructuredSelection(data), true);
        Workbench.dispatch(200);
        ResultUi.answerInput("Create new Measureview", "Mine");
        ResultUi.popup(view.getTreeViewer().getControl(), "New", "MeasureView");
        Workbench.dispatch(500);
        // The view "Mine" is found by reloading the measure data. If it was not created, null is
        // returned and the next assertion fails.
        Measureview mine = ResultUi.read(s -> {
            for (Measureview v : ((Measuredata) s.reload(data)).getMeasureviews()) {
                if ("Mine".equals(v.getName())) {
                    return v;
                }
            }
            return null;
        });
        // two systems: the signal labelled xAxis enabled on xAxis, all others disabled on yAxis1
        assertEquals(Map.of("xAxis", List.of("xAxis+"), "yAxis1", List.of("rpm-", "speed-")), systems(mine));
        // A newly created view starts with its legend off.
        assertFalse(mine.getShowLegend());

        // The existing view "Drive" is opened here, not the new "Mine".
        ChartEditor editor = openChart(report, "Drive");
        assertEquals("Drive", editor.getInput().getMeasureview().getName());
        assertEquals(1, graphs(editor).size(), "horizontal mode: one graph for the enabled speed signal");
        assertEquals(Boolean.TRUE, toggleState("command.report.chart.mode.horizontal.nonRestricted"));

        // Panning switches the zoom type and its toggle on, while the xy-axis zoom toggle reads
        // off.
        ManagerUi.execute("command.report.chart.pan.nonRestricted");
        assertEquals(ZoomType.PANNING, editor.getChartComposite().getCurrentZoomType());
        assertEquals(Boolean.TRUE, toggleState("command.report.chart.pan.nonRestricted"));
        assertEquals(Boolean.FALSE, toggleState("command.report.chart.scale.xyaxis.nonRestricted"));

        // The range before autoscale is kept so that undo can be checked against it.
        Range preset = graphs(editor).get(0).getPrimaryYAxis().getRange();
        ManagerUi.execute("command.report.chart.autoscale.nonRestricted");
        Range scaled = graphs(editor).get(0).getPrimaryYAxis().getRange();
        assertNotEquals(preset, scaled);
        // Autoscale clears the stored minimum of the first y axis.
        assertNull(editor.getInput().getYAxis()[0].getRangeMin(), "autoscale drops the stored range");
        assertTrue(editor.canUndo());
        ManagerUi.execute("command.report.chart.undo.nonRestricted");
        assertEquals(preset, graphs(editor).get(0).getPrimaryYAxis().getRange());
        assertTrue(editor.canRedo());
        ManagerUi.execute("command.report.chart.redo.nonRestricted");
        assertEquals(scaled, graphs(editor).get(0).getPrimaryYAxis().getRange());

        // The grid check is relative to the starting state, so it holds whether the grid was on or
        // off.
        boolean grid = editor.getChartComposite().getShowGrid();
        ManagerUi.execute("command.report.chart.show.grid.nonRestricted");
        assertEquals(!grid, editor.getChartComposite().getShowGrid());
        assertEquals(!grid, toggleState("command.report.chart.show.grid.nonRestricted"));
        ManagerUi.execute("command.report.chart.show.legend.nonRestricted");
        assertFalse(editor.getInput().getMeasureview().getShowLegend());
        // The legend change made the view dirty, and this is what the save below writes.
        assertTrue(editor.isDirty());

        ManagerUi.execute("command.report.chart.mode.separate.nonRestricted");
        assertEquals(ChartMode.SEPARATE, editor.getInput().getChartMode());
        assertEquals(Boolean.TRUE, toggleState("command.report.chart.mode.separate.nonRestricted"));
        // The mode toggles exclude each other: selecting separate turns horizontal off.
        assertEquals(Boolean.FALSE, toggleState("command.report.chart.mode.horizontal.nonRestricted"));
        Workbench.screenshot("chart");

        File dir = Files.createTempDirectory("chart").toFile();
        File png = new File(dir, "drive.png");
        // The export command blocks on a save dialog, so typing the path is queued on a timer
        // before the command runs.
        Display.getCurrent().timerExec(1500, () -> ResultUi.type(png.getAbsolutePath()));
        ManagerUi.execute("command.report.chart.export.nonRestricted");
        assertTrue(png.isFile(), "chart exported");
        ImageData image = new ImageData(png.getAbsolutePath());
        IFigure panel = editor.getChartComposite().getChartPanel();
        // The exported image has the chart panel's size.
        assertEquals(panel.getSize().width, image.width);
        assertEquals(panel.getSize().height, image.height);

        // Saving without a prompt writes the view, and the reload from the database below checks
        // the stored flags.
        page().saveEditor(editor, false);
        assertFalse(editor.isDirty());
        Measureview saved = ResultUi.read(s -> (Measureview) s.reload(editor.getInput().getMeasureview()));
        assertTrue(saved.getShowSignalsSeparate());
        assertFalse(saved.getShowMultipleSystems());
        assertFalse(saved.getShowLegend());
    }

    @Test
    void newMeasureViewOfMdf4MeasurementDrawsItsSignalsFromTheFile() throws Exception {
        Report report = doorReport(ResultUi.unique("mdf4"), xml -> xml);
        newViewOnMeasurement(report);
        ChartEditor editor = openChart(report, "Mine");
        // The new view has its systems disabled, so no trace exists until the y-axis system is
        // checked.
        assertEquals(Map.of(), traces(editor), "a new view draws no signal until one is checked");
        SignalExplorerTest.click(SignalExplorerTest.tree(SignalExplorerTest.explorer(editor)),
                SignalExplorerTest.signalSystem(editor, "yAxis1"), true);
        assertEquals(Map.of("rpm", "0.0/1000.0 0.5/1100.0 1.0/1200.0", "temp", "0.0/-5.0 0.5/0.0 1.0/7.0"),
                traces(editor), "the values of the MDF4 file (rpm converted), over its time channel");
        Workbench.screenshot("mdf4-chart");
    }

    /** Nothing reports a measurement without signals (no message, no log): its view only shows empty axes. */
    @Test
    void measurementWithoutSignalsShowsEmptyAxesAndDrawsNothing() throws Exception {
        Report report = doorReport(ResultUi.unique("nosignals"),
                xml -> xml.replaceAll("(?s)\\s*<signal .*</measureView>", ""));
        newViewOnMeasurement(report);
        ChartEditor editor = openChart(report, "Mine");
        assertEquals(List.of(), editor.getChartComposite().getChartPanel().getChildren(), "no graph, no legend");
        TreeItem root = SignalExplorerTest.tree(SignalExplorerTest.explorer(editor)).getTree().getItem(0);
        // The two axis systems are still listed under the root item. Index 1 is yAxis1.
        assertEquals(List.of("xAxis", "yAxis1"), ManagerUi.childTexts(root));
        assertEquals(List.of(), ManagerUi.childTexts(root.getItem(1)), "the Signal Explorer lists no signal");
    }

    @Test
    void measureViewNamesMustBeNewAndNotEmpty() throws Exception {
        Report report = driveReport(ResultUi.unique("names"));
        ReportExplorerView view = ResultUi.explorer(report);
        Object data = ResultUi.item(view.getTreeViewer().getTree().getItems(), d -> d instanceof Measuredata).getData();
        page().activate(view);
        view.getTreeViewer().setSelection(new StructuredSelection(data), true);
        Workbench.dispatch(200);
        List<String> messages = new ArrayList<>();
        // The handler types each name, records the message field's text with the state of the OK
        // button, and then cancels.
        ManagerUi.onShell("Create new Measureview", shell -> {
            org.eclipse.swt.widgets.Text text = ManagerUi.widgets(shell, org.eclipse.swt.widgets.Text.class).get(0);
            for (String name : new String[] { "Drive", "" }) {
                text.setText(name);
                // The second Text shows the validation message. It is joined to the OK state with
                // "|".
                messages.add(ManagerUi.widgets(shell, org.eclipse.swt.widgets.Text.class).get(1).getText()
                        + "|" + okEnabled(shell));
            }
            ManagerUi.press(shell, "Cancel");
        });
        ResultUi.popup(view.getTreeViewer().getControl(), "New", "MeasureView");
        assertEquals(List.of(
                "Name must be unique. A Measureview with the given name already exists.|false",
                "Name must not be empty.|false"), messages);
        // Cancelling leaves only the view "Drive" on the measure data.
        assertEquals(1, (int) ResultUi.read(s -> ((Measuredata) s.reload((Measuredata) data)).getMeasureviews().size()));
    }

    @Test
    void readerCannotCreateOrChangeMeasureViews() throws Exception {
        Report report = driveReport(ResultUi.unique("reader"));
        ManagerUi.withFixtureClosed(() -> {
            IProject reader = ManagerUi.loginProject("reader");
            try {
                // The report is loaded through the reader's login project, so the explorer and the
                // editor work under the reader's rights.
                Report seen = ManagerUi.read(reader, s -> (Report) s.get(Report.class, report.getId()));
                ReportExplorerView view = ResultUi.explorer(seen);
                Object data = ResultUi.item(view.getTreeViewer().getTree().getItems(), d -> d instanceof Measuredata)
                        .getData();
                page().activate(view);
                view.getTreeViewer().setSelection(new StructuredSelection(data), true);
                Workbench.dispatch(200);
                assertFalse(ResultUi.menuItem(view.getTreeViewer().getControl(), "New", "MeasureView").isEnabled(),
                        "a new measure view needs READ_WRITE");
                ChartEditor editor = openChart(seen, "Drive");
                ManagerUi.execute("command.report.chart.mode.vertical.nonRestricted");
                // The mode change reaches the editor's input, but the editor does not become
                // dirty.
                assertEquals(ChartMode.VERTICAL, editor.getInput().getChartMode(), "the reader may look at other modes");
                assertFalse(editor.isDirty(), "but cannot change the stored view");
            } finally {
                // Editors are closed before the reader's project is deleted, and both run even if
                // an assertion fails.
                page().closeAllEditors(false);
                ManagerUi.delete(reader);
            }
        });
    }

    static boolean okEnabled(org.eclipse.swt.widgets.Shell shell) {
        for (org.eclipse.swt.widgets.Button button : ManagerUi.widgets(shell, org.eclipse.swt.widgets.Button.class)) {
            // '&' marks a mnemonic, so it is removed before the label is compared. Without an OK
            // button the method returns false.
            if ("OK".equals(button.getText().replace("&", ""))) {
                return button.isEnabled();
            }
        }
        return false;
    }
}
