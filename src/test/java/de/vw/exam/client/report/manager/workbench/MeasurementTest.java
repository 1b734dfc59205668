/*
 * Imports a report whose XML is rewritten to reference a measurement file and a measure data file,
 * then runs the workbench commands on Report Explorer selections. It checks three results: opening
 * writes the raw bytes into the manager's temp folder, saving writes the same bytes to the path
 * answered in the save dialog, and the measure data opens in an editor whose table shows the
 * expected columns and values. Editors are closed after each test, so the active-editor lookup
 * only sees the one opened here.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.api.IReportManagerGlobalKeys;
import de.vw.exam.client.report.manager.editors.MeasureDataEditor;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A report's raw measurement file opened and saved, its measure data opened in the Measure Data editor. */
class MeasurementTest {

    /**
     * Bytes stored as door.mf4 and compared byte for byte with what the commands write; the fixed
     * ASCII encoding keeps them independent of the platform charset.
     */
    private static final byte[] RAW = "MDF     4.10    raw door bus trace".getBytes(StandardCharsets.US_ASCII);

    @AfterEach
    void closeEditors() {
        ManagerUi.page().closeAllEditors(false);
    }

    @Test
    void measurementFileIsOpenedAndSavedAndMeasureDataOpensInItsEditor() throws Exception {
        // The lambda inserts the measurement and measure elements just before resultData, and the
        // map supplies the files they name plus door.mf4 holding RAW.
        Report report = ResultUi.importReport(ResultUi.unique("measure"), null, xml -> xml.replace("<resultData>",
                "<measurement filename=\"measurement.xml\"/>\n  <measure filename=\"drive.xml\"/>\n  <resultData>"),
                Map.of("measurement.xml", ResultUi.resource("/reports/measurement.xml"), "door.mf4", RAW,
                        "drive.xml", ResultUi.resource("/reports/chart-measuredata.xml")));
        ReportExplorerView explorer = ResultUi.explorer(report);

        Measurement measurement = (Measurement) ReportUi.item(explorer, d -> d instanceof Measurement).getData();
        // The file type comes from the measurement reloaded in a database session, not from the
        // explorer's object, and gives the extension of the file the open command writes.
        String filetype = ResultUi.read(s -> ((Measurement) s.reload(measurement)).getMeasurementType().getFiletype());
        File opened = new File(new File(System.getProperty("java.io.tmpdir"), IReportManagerGlobalKeys.TEMP_DIR_NAME),
                "door." + filetype);
        // Removing a copy left by an earlier run keeps a stale file from passing the byte check
        // below.
        opened.delete();
        ReportUi.select(explorer, measurement);
        ManagerUi.execute("command.report.openMeasurement.nonRestricted");
        // Lets the command's queued UI work finish before the file is read.
        Workbench.dispatch(300);
        assertArrayEquals(RAW, Files.readAllBytes(opened.toPath()), "written to the temp folder to be opened");

        // A fresh temp directory, so the save target never exists beforehand.
        File saved = new File(Files.createTempDirectory("measurement").toFile(), "door-copy." + filetype);
        // The answer is registered before the command runs, because the save dialog opens during
        // execute.
        ReportUi.answerSaveDialog(saved.getAbsolutePath());
        ManagerUi.execute("command.report.saveMeasurement.nonRestricted");
        Workbench.dispatch(500);
        assertArrayEquals(RAW, Files.readAllBytes(saved.toPath()));

        ReportUi.select(explorer, ReportUi.item(explorer, d -> d instanceof Measuredata).getData());
        ManagerUi.execute("command.report.openMeasuredata.nonRestricted");
        Workbench.dispatch(500);
        MeasureDataEditor editor = (MeasureDataEditor) ManagerUi.page().getActiveEditor();
        // The editor's shell can hold several tables; this picks the visible one with three
        // columns whose first header is xAxis.
        Table table = ManagerUi.widgets(editor.getSite().getShell(), Table.class).stream()
                .filter(t -> t.isVisible() && t.getColumnCount() == 3 && "xAxis".equals(t.getColumn(0).getText()))
                .findFirst().get();
        assertEquals(List.of("xAxis", "speed", "rpm"),
                List.of(table.getColumns()).stream().map(TableColumn::getText).toList());
        assertEquals(List.of("0.0", "1.0", "2.0", "3.0", "4.0"), ReportUi.texts(table, 0));
        // Column 2 is rpm, so these are the rpm values for the five x values above.
        assertEquals(List.of("800.0", "1500.0", "2500.0", "3000.0", "2000.0"), ReportUi.texts(table, 2));
        Workbench.screenshot("measure-data");
    }
}
