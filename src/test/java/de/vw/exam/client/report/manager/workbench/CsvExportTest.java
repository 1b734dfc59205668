/*
 * UI tests that drive the registered non-restricted CSV measure-data export wizard. open
 * initialises the wizard on a selection and keeps the dialog in a field, which close shuts after
 * each test. fill types the destination into the first Combo and the delimiter into the first
 * Text, so it must come after open. testMeasureReport imports a report whose OpenWindow test
 * references a measure file. The tests check the written file's layout, the overwrite question,
 * the error result for an unwritable target and the page's validation messages.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.export.csv.ExportCSVMeasuredataJob;

import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Export the measure data of a selected report to CSV files through the export wizard. */
class CsvExportTest {

    private WizardDialog dialog;

    @AfterEach
    void close() {
        // The dialog may already be gone after Finish or an explicit close, so it is only closed
        // while its shell still exists.
        if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            dialog.close();
        }
    }

    WizardDialog open(Object... selection) throws Exception {
        org.eclipse.ui.IWorkbenchWizard wizard = ResultUi.registered("exportWizard.report.csvMeasuredata.nonRestricted");
        wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selection));
        dialog = ResultUi.open(wizard);
        return dialog;
    }

    void fill(String destination, String delimiter) {
        ManagerUi.widgets(dialog.getShell(), Combo.class).get(0).setText(destination);
        ManagerUi.widgets(dialog.getShell(), Text.class).get(0).setText(delimiter);
        Workbench.dispatch(100);
    }

    /** A report whose test OpenWindow holds the measure data "drive" (the wizard takes the tests' measures). */
    static Report testMeasureReport(String name) throws Exception {
        // The report XML is rewritten by inserting a measure element that points at drive.xml just
        // before the subtest with id 3, and drive.xml itself is supplied from the
        // chart-measuredata resource.
        return ResultUi.importReport(name, null,
                xml -> xml.replace("<subTest id=\"3\"", "<measure filename=\"drive.xml\"/>\n        <subTest id=\"3\""),
                java.util.Map.of("drive.xml", ResultUi.resource("/reports/chart-measuredata.xml")));
    }

    static String decimal(double value) {
        // Builds the expected cell text for the default locale: 2.0 stays "2.0" where the decimal
        // separator is a dot and becomes "2,0" where it is a comma.
        return String.valueOf(value).replace(".",
                String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()));
    }

    @Test
    void measureDataOfSelectedReportIsWrittenAsCsv() throws Exception {
        Report report = testMeasureReport(ResultUi.unique("report"));
        File dir = Files.createTempDirectory("csv").toFile();
        open(report);
        // The pipe differs from either decimal separator, so the page can be complete with this
        // delimiter.
        fill(dir.getAbsolutePath(), "|");
        assertTrue(dialog.getCurrentPage().isPageComplete(), dialog.getCurrentPage().getErrorMessage());
        Workbench.screenshot("csv-wizard");
        // The file is read right after this line, so the export job has to be over by the time
        // runJob returns.
        ResultUi.runJob(ExportCSVMeasuredataJob.class, () -> ManagerUi.press(dialog.getShell(), "Finish"));

        File csv = new File(dir, "drive.csv");
        assertTrue(csv.isFile(), "one file per measure data, named after it");
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one line for each of the five x values.
        assertEquals(6, lines.size(), "header and one line per x value");
        // split takes a regular expression, so the pipe must be escaped; an unescaped "|" would
        // split between every character.
        List<String> header = Arrays.asList(lines.get(0).split("\\|"));
        assertEquals("xAxis", header.get(0));
        // Only xAxis has a fixed first place. The order of the other columns is not asserted, so
        // the header is compared as a sorted copy.
        assertEquals(List.of("rpm", "speed", "xAxis"), sorted(header));
        // Index 3 is the third data line after the header, where x is 2.0, speed 20.0 and rpm
        // 2500.0. Each cell is found through its header index.
        List<String> third = Arrays.asList(lines.get(3).split("\\|"));
        assertEquals(decimal(2.0), third.get(0));
        assertEquals(decimal(20.0), third.get(header.indexOf("speed")));
        assertEquals(decimal(2500.0), third.get(header.indexOf("rpm")));

        // a second export asks before replacing the file; answering No keeps it
        Files.writeString(csv.toPath(), "kept");
        // The new export writes to the same drive.csv, so the file written just before makes the
        // wizard ask.
        open(report);
        fill(dir.getAbsolutePath(), ";");
        List<String> asked = new ArrayList<>();
        // The handler is registered before Finish so that it is ready when the question shell
        // appears; it records the title and declines.
        ManagerUi.onShell("Question", shell -> {
            asked.add(shell.getText());
            ManagerUi.press(shell, "No");
        });
        ResultUi.runJob(ExportCSVMeasuredataJob.class, () -> ManagerUi.press(dialog.getShell(), "Finish"));
        // Exactly one question is expected, and the unchanged content "kept" shows that No stopped
        // the write.
        assertEquals(List.of("Question"), asked);
        assertEquals("kept", Files.readString(csv.toPath()));
    }

    @Test
    void fileThatCannotBeWrittenEndsTheExportWithAnError() throws Exception {
        Report report = testMeasureReport(ResultUi.unique("unwritable"));
        File dir = Files.createTempDirectory("csv").toFile();
        // A directory named drive.csv occupies the target path, so the CSV cannot be written there
        // as a file.
        new File(dir, "drive.csv").mkdir();
        open(report);
        fill(dir.getAbsolutePath(), ";");
        // Yes lets the export try to replace the target, and the error dialog is closed so that it
        // does not hold up the test.
        ManagerUi.onShell("Question", shell -> ManagerUi.press(shell, "Yes"));
        ManagerUi.onShell("Problem Occurred", Shell::close);
        ExportCSVMeasuredataJob job = ResultUi.runJob(ExportCSVMeasuredataJob.class,
                () -> ManagerUi.press(dialog.getShell(), "Finish"));
        // runJob hands back the job instance so that its final status can be inspected.
        assertEquals(IStatus.ERROR, job.getResult().getSeverity());
    }

    @Test
    void pageIsIncompleteWithoutMeasuresDestinationOrWithDecimalSeparatorAsDelimiter() throws Exception {
        // nothing selected in the window either (the Signal Explorer without a chart selects nothing)
        ChartEditorTest.page().closeAllEditors(false);
        ChartEditorTest.page().activate(ChartEditorTest.page().showView(SignalExplorerTest.VIEW));
        // Called without arguments, open passes an empty StructuredSelection to the wizard.
        open();
        fill("/tmp", ";");
        assertFalse(dialog.getCurrentPage().isPageComplete());
        assertEquals("Please select a Measuredata or Test to export.", dialog.getCurrentPage().getErrorMessage());
        dialog.close();

        Report report = testMeasureReport(ResultUi.unique("incomplete"));
        open(report);
        // The measure is now selected but the destination is empty, so only the destination
        // message is expected.
        fill("", ";");
        assertFalse(dialog.getCurrentPage().isPageComplete());
        assertEquals("Please select destination directory for the export.", dialog.getCurrentPage().getErrorMessage());
        // The locale's own decimal separator is rejected as delimiter even with a valid
        // destination.
        fill("/tmp", String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()));
        assertFalse(dialog.getCurrentPage().isPageComplete());
        assertEquals("Please select a csv delimiter different from the decimal separator.",
                dialog.getCurrentPage().getErrorMessage());
    }

    /**
     * Sorts a copy in natural order, since the null comparator means natural order, and leaves the
     * header list and its indexes intact for indexOf.
     */
    static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }
}
