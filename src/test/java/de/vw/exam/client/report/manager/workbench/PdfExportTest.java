/*
 * UI tests for the registered PDF export wizard. open creates the wizard from the export registry,
 * initialises it on a selection and shows the dialog without blocking, so each test can then set
 * widgets directly. destinationAndTemplate puts a path into the editable combos and picks the
 * Standard template. After Finish the tests wait for ExportPDFReportJob and check the written
 * files, reading PDF text through the pdftotext command. The cases cover a full export with free
 * text, a selection without a report, a file as destination, and skipping files that may not be
 * replaced.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.export.pdf.ExportPDFReportJob;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javafx.embed.swt.FXCanvas;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.HTMLEditor;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** Export reports as PDF through the registered wizard (BIRT template, JavaFX free-text page). */
class PdfExportTest {

    private static final String WIZARD = "exportWizard.report.pdfReport.nonRestricted";

    @Test
    void wizardWritesPdfWithReportTestsAndFreeText() throws Exception {
        // A time-based name keeps both the report and its PDF file name unique between runs.
        String name = "pdf-" + System.currentTimeMillis();
        Report report = Workbench.importReport(name);
        // A base-36 nanosecond suffix makes the free text unique, so finding it in the PDF shows
        // it came from this run.
        String freeText = "Notes " + Long.toString(System.nanoTime(), 36);
        File dir = Files.createTempDirectory("pdf").toFile();
        WizardDialog dialog = open(new StructuredSelection(report));
        IExportWizard wizard = (IExportWizard) dialog.getCurrentPage().getWizard();
        destinationAndTemplate(dialog, dir);
        // The free-text page is the wizard's third page.
        IWizardPage freeTextPage = wizard.getPages()[2];
        dialog.showPage(freeTextPage);
        Composite page = (Composite) freeTextPage.getControl();
        ManagerUi.widgets(page, Button.class).stream().filter(b -> "Include free text".equals(b.getText()))
                .findFirst().get().setSelection(true);
        FXCanvas canvas = ManagerUi.widgets(page, FXCanvas.class).get(0);
        // The HTMLEditor is the centre of the BorderPane that forms the canvas scene's root.
        HTMLEditor editor = (HTMLEditor) ((BorderPane) canvas.getScene().getRoot()).getCenter();
        editor.setHtmlText("<p>" + freeText + "</p>");
        // The test waits until getHtmlText reports the new text before it goes on.
        ManagerUi.waitUntil("editor text", () -> editor.getHtmlText().contains(freeText));
        Workbench.dispatch(1500); // the canvas paints on JavaFX's next pulses
        Workbench.screenshot("pdf-wizard-free-text");
        assertTrue(wizard.canFinish());
        assertTrue(wizard.performFinish());
        dialog.close();
        // The file checks below need the export job to be finished.
        ManagerUi.joinJobs(ExportPDFReportJob.class);

        // The PDF is named after the report, inside the chosen directory.
        File pdf = new File(dir, name + ".pdf");
        assertTrue(pdf.length() > 0, "PDF written");
        String text = pdfText(pdf);
        assertTrue(text.contains(name), "report name");
        // Each test name is expected next to its valuation in brackets, as in "OpenWindow [PASS]".
        assertTrue(text.contains("OpenWindow [PASS]") && text.contains("LockAllDoors [ERROR]"), "tests, valuations");
        assertTrue(text.contains(freeText), "free text of the JavaFX editor");
    }

    @Test
    void wizardRefusesToFinishWithoutReport() throws Exception {
        // The fixture itself is selected instead of a report, so there is nothing to export.
        WizardDialog dialog = open(new StructuredSelection(ManagerUi.fixture()));
        try {
            IWizardPage page = dialog.getCurrentPage();
            for (Combo combo : ManagerUi.widgets(dialog.getShell(), Combo.class)) {
                // Only editable combos get the path; the read-only ones are left untouched.
                if ((combo.getStyle() & SWT.READ_ONLY) == 0) {
                    combo.setText(System.getProperty("java.io.tmpdir"));
                }
            }
            assertFalse(page.getWizard().canFinish());
            assertEquals("Please select the elements to export.", page.getErrorMessage());
        } finally {
            dialog.close();
        }
    }

    @Test
    void wizardWithAFileAsDestinationStaysOpenAndStartsNoExport() throws Exception {
        Report report = Workbench.importReport("pdf-" + System.currentTimeMillis());
        // An existing regular file is given where the wizard expects a destination directory.
        File file = File.createTempFile("pdf", ".txt");
        WizardDialog dialog = open(new StructuredSelection(report));
        try {
            IWizard wizard = dialog.getCurrentPage().getWizard();
            destinationAndTemplate(dialog, file);
            ManagerUi.onShell("Internal error", Shell::close);
            // performFinish runs inside scheduled and must return false, and scheduled must yield
            // null for the export job class.
            assertNull(ResultUi.scheduled(ExportPDFReportJob.class, () -> assertFalse(wizard.performFinish())));
        } finally {
            dialog.close();
        }
    }

    @Test
    void reportsWhoseFileStaysAreSkippedAndTheNextIsExported() throws Exception {
        String prefix = "pdf-" + System.currentTimeMillis();
        Report readOnly = Workbench.importReport(prefix + "-a");
        Report declined = Workbench.importReport(prefix + "-b");
        Report next = Workbench.importReport(prefix + "-c");
        File dir = Files.createTempDirectory("pdf").toFile();
        // Existing files at the paths the export will use: the first is locked, the second is the
        // one whose replacement the user declines.
        File locked = new File(dir, readOnly.getName() + ".pdf");
        File kept = new File(dir, declined.getName() + ".pdf");
        Files.writeString(locked.toPath(), "earlier");
        Files.writeString(kept.toPath(), "earlier");
        // lock reports whether it made the file immutable, which tells the finally block whether
        // to undo that.
        boolean immutable = lock(locked);
        try {
            WizardDialog dialog = open(new StructuredSelection(List.of(readOnly, declined, next)));
            IWizard wizard = dialog.getCurrentPage().getWizard();
            destinationAndTemplate(dialog, dir);
            // With overwriting turned off, each existing file leads to an error or a question
            // instead of being replaced without asking.
            ManagerUi.widgets(dialog.getShell(), Button.class).stream()
                    .filter(b -> b.getText().startsWith("Overwrite existing files")).findFirst().get().setSelection(false);
            // The error for the locked file is closed and the question for the other file is
            // answered No; the third report must still be exported.
            ManagerUi.onShell("Error exporting PDF", Shell::close);
            ManagerUi.onShell("Question", question -> ManagerUi.press(question, "No"));
            assertTrue(wizard.performFinish());
            dialog.close();
            ManagerUi.joinJobs(ExportPDFReportJob.class);
        } finally {
            if (immutable) {
                // Clears the immutable flag again so that the file is not left undeletable.
                new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
            }
        }
        // The declined file keeps its earlier content.
        assertEquals("earlier", Files.readString(kept.toPath()));
        assertTrue(new File(dir, next.getName() + ".pdf").length() > 0, "the next report is exported");
    }

    /** Makes the file read-only; for root, whom the mode does not stop, immutable. */
    private static boolean lock(File file) throws Exception {
        file.setWritable(false);
        // If the file still reports as writable after setWritable(false), chattr +i is tried, and
        // the result is true only when it exits with 0; otherwise the result is false.
        return file.canWrite() && new ProcessBuilder("chattr", "+i", file.getPath()).start().waitFor() == 0;
    }

    /** Enters the destination and picks the Standard template. */
    private static void destinationAndTemplate(WizardDialog dialog, File destination) {
        for (Combo combo : ManagerUi.widgets(dialog.getShell(), Combo.class)) {
            // Editable combos take the path; among the read-only combos, only one that lists
            // Standard is changed.
            if ((combo.getStyle() & SWT.READ_ONLY) == 0) {
                combo.setText(destination.getAbsolutePath());
            } else if (combo.indexOf("Standard") >= 0) {
                combo.select(combo.indexOf("Standard"));
                // Combo.select fires no Selection event, so the listeners are notified explicitly
                // to make the wizard take the template.
                combo.notifyListeners(SWT.Selection, null);
            }
        }
    }

    /** Opens the registered PDF export wizard on the selection (not blocking). */
    private static WizardDialog open(IStructuredSelection selection) throws Exception {
        IExportWizard wizard = (IExportWizard) PlatformUI.getWorkbench().getExportWizardRegistry().findWizard(WIZARD)
                .createWizard();
        wizard.init(PlatformUI.getWorkbench(), selection);
        WizardDialog dialog = new WizardDialog(ManagerUi.page().getWorkbenchWindow().getShell(), wizard);
        // The non-blocking open returns at once, so the calling test can go on working with the
        // open dialog.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** The PDF's text (poppler's pdftotext). */
    private static String pdfText(File pdf) throws Exception {
        // "-layout" keeps the page layout and "-" sends the text to standard output. The output is
        // read in full before waitFor, and exit code 0 is required.
        Process process = new ProcessBuilder("pdftotext", "-layout", pdf.getAbsolutePath(), "-").start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        return text;
    }
}
