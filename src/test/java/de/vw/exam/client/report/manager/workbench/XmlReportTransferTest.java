/*
 * Drives the report XML export and import wizards the way a user would, through their SWT widgets,
 * and checks what ends up on disk and in the database. Each test imports or builds an example
 * report, opens a registered wizard through open(), fills in its fields, and presses Finish while
 * ResultUi.runJob handles the export or import job. tests() reduces a report to sorted text lines,
 * so an exported report and its re-import can be compared. The dialog field holds the open wizard
 * for the widget lookups and is closed after every test.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.export.xml.ExportXMLReportJob;
import de.vw.exam.client.report.manager.imp.xml.ImportXMLReportJob;
import de.vw.exam.client.report.manager.imp.xml.ImportXMLReportWizardPage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Export of a report to a report XML file, import of that file: the round trip keeps tests and valuations. */
class XmlReportTransferTest {

    /**
     * The wizard dialog most recently opened by open(). export, readOnlyText and originTree search
     * its shell, and close() shuts it after each test.
     */
    private WizardDialog dialog;

    @AfterEach
    void close() {
        // Finishing a wizard can close it already, and some tests never open one. The checks skip
        // a missing dialog and a shell that is gone or disposed.
        if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            dialog.close();
        }
    }

    WizardDialog open(IWorkbenchWizard wizard, Object... selection) {
        // The varargs become the wizard's selection, e.g. the report to export or the root project
        // to import into. init runs before the dialog opens.
        wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selection));
        dialog = ResultUi.open(wizard);
        return dialog;
    }

    /** Imports the example report and re-rates its test LockAllDoors (ERROR in the file) to PASS. */
    static Report reratedReport(String name) throws Exception {
        Report report = ResultUi.importReport(name, null, xml -> xml, Map.of());
        Test test = ResultUi.test(report, "LockAllDoors");
        // The test is reloaded into the session s so that the change is made on that session's
        // copy. Its initial valuation stays ERROR, which the assertions later rely on.
        ResultUi.read(s -> {
            ((Test) s.reload(test)).setValuation(ValuationEnum.PASS);
            return null;
        });
        return report;
    }

    /** Exports the report through the wizard into the directory; returns the folder written for it. */
    File export(Report report, File dir, String screenshot) throws Exception {
        return export(report, dir, screenshot, false);
    }

    File export(Report report, File dir, String screenshot, boolean overwrite) throws Exception {
        open(ResultUi.registered("exportWizard.report.xmlReport.nonRestricted"), report);
        // The first combo on the page takes the target directory.
        ManagerUi.widgets(dialog.getShell(), Combo.class).get(0).setText(dir.getAbsolutePath());
        for (Button box : ManagerUi.widgets(dialog.getShell(), Button.class)) {
            // Matched by label prefix, and every matching box is set to the requested value,
            // checked or unchecked, so the page's default never decides.
            if (box.getText().startsWith("Overwrite existing files")) {
                box.setSelection(overwrite);
            }
        }
        // Lets the page react to the changed fields before its completeness is checked; the page's
        // error message becomes the failure text.
        Workbench.dispatch(100);
        assertTrue(dialog.getCurrentPage().isPageComplete(), dialog.getCurrentPage().getErrorMessage());
        if (screenshot != null) {
            Workbench.screenshot(screenshot);
        }
        ResultUi.runJob(ExportXMLReportJob.class, () -> ManagerUi.press(dialog.getShell(), "Finish"));
        // The folder the export is expected to write, dir plus the report name; the callers check
        // it, this method does not.
        return new File(dir, report.getName());
    }

    /** name|valuation|initial valuation|subtest valuations|history entries of each test, sorted. */
    static List<String> tests(Report report) throws Exception {
        // Each line is group/test|valuation|initial valuation|subtest name=valuation pairs joined
        // by spaces|number of history entries. A test without subtests gives an empty field, as in
        // Central locking/LockAllDoors|PASS|ERROR||0. Sorting in natural order makes the list
        // independent of the order in which the database returns groups and tests.
        return ResultUi.read(s -> {
            List<String> tests = new ArrayList<>();
            for (Grp grp : ((Report) s.reload(report)).getGrps()) {
                for (Test test : grp.getTests()) {
                    StringBuilder subtests = new StringBuilder();
                    for (Subtest subtest : test.getSubtests()) {
                        subtests.append(subtest.getName()).append('=').append(subtest.getValuation()).append(' ');
                    }
                    tests.add(grp.getName() + "/" + test.getName() + "|" + test.getValuation() + "|"
                            + test.getInitialValuation() + "|" + subtests.toString().trim() + "|"
                            + test.getHistory().size());
                }
            }
            tests.sort(null);
            return tests;
        });
    }

    @org.junit.jupiter.api.Test
    void reportIsExportedToReportFileWithItsTestsAndValuations() throws Exception {
        Report report = reratedReport(ResultUi.unique("report"));
        File folder = export(report, Files.createTempDirectory("xml").toFile(), "export-wizard");
        // The export writes one folder per report, named after the report, with <report name>.xml
        // inside.
        File file = new File(folder, report.getName() + ".xml");
        assertTrue(file.isFile(), "one folder per report with the report file named after it");
        // One testCase element per test, read through its name, valuation and initialValuation
        // attributes.
        NodeList cases = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("testCase");
        List<String> exported = new ArrayList<>();
        for (int i = 0; i < cases.getLength(); i++) {
            Element test = (Element) cases.item(i);
            exported.add(test.getAttribute("name") + "|" + test.getAttribute("valuation") + "|"
                    + test.getAttribute("initialValuation"));
        }
        exported.sort(null);
        // LockAllDoors carries PASS from the re-rating but keeps ERROR as its initial valuation;
        // the other two tests keep the values from the example file.
        assertEquals(List.of("CloseWindow|PASS|FAIL", "LockAllDoors|PASS|ERROR", "OpenWindow|PASS|PASS"), exported,
                "the stored valuations, not those of the imported file");
    }

    @org.junit.jupiter.api.Test
    void overwritingKeepsAFolderThatHoldsNoEarlierExportOfTheReport() throws Exception {
        Report report = reratedReport(ResultUi.unique("report"));
        File dir = Files.createTempDirectory("xml").toFile();
        // A file in the report's folder whose name ends in <report name>.xml without being that
        // file itself.
        File own = new File(new File(dir, report.getName()), "My" + report.getName() + ".xml");
        own.getParentFile().mkdir();
        Files.writeString(own.toPath(), "<mine/>");
        // The export runs with overwrite switched on, and the file must still be there afterwards.
        File folder = export(report, dir, null, true);
        assertTrue(own.isFile(), "a file merely ending in the report's name is no earlier export; its folder stays");
        assertTrue(new File(folder, report.getName() + ".xml").isFile());
    }

    @org.junit.jupiter.api.Test
    void exportedReportIsImportedAgainWithSameTestsAndValuations() throws Exception {
        Report report = reratedReport(ResultUi.unique("report"));
        String folderName = ResultUi.unique("folder");
        // The import directory gets a unique name of its own, which the import turns into a
        // project under root.
        File dir = new File(Files.createTempDirectory("xml").toFile(), folderName);
        dir.mkdirs();
        export(report, dir, null);

        Project root = ResultUi.root();
        open(ResultUi.registered("importWizard.report.xmlReport.nonRestricted"), root);
        ImportXMLReportWizardPage page = (ImportXMLReportWizardPage) dialog.getCurrentPage();
        Text path = readOnlyText();
        // A path that does not exist, so the page must refuse it.
        path.setText(dir.getAbsolutePath() + "-missing");
        // The page reads the path field when loadOriginTree is called, which is why it is called
        // after each setText.
        page.loadOriginTree();
        assertEquals("Enter a XML report file or report directory.", page.getErrorMessage());
        path.setText(dir.getAbsolutePath());
        page.loadOriginTree();
        assertTrue(page.isPageComplete(), page.getErrorMessage());
        Workbench.screenshot("import-wizard");
        ResultUi.runJob(ImportXMLReportJob.class, () -> ManagerUi.press(dialog.getShell(), "Finish"));

        // the selected folder becomes a project below the destination, holding the report
        Report imported = ResultUi.read(s -> {
            // Returns the first report of the child project named like the folder, or null when
            // there is no such project or it holds no report.
            for (Project child : ((Project) s.reload(root)).getChildren()) {
                if (child.getName().equals(folderName)) {
                    for (Report r : child.getReports()) {
                        return r;
                    }
                }
            }
            return null;
        });
        assertNotNull(imported, "report imported into the new project " + folderName);
        assertEquals(report.getName(), imported.getName());
        // The whole sorted test lists must match, including subtest valuations and history counts.
        assertEquals(tests(report), tests(imported));
        // The re-rated test arrives with PASS, initial valuation ERROR and no history entries.
        assertTrue(tests(imported).contains("Central locking/LockAllDoors|PASS|ERROR||0"));
    }

    @org.junit.jupiter.api.Test
    void reportFolderIsImportedAsOneReportWithItsTestLogs() throws Exception {
        String name = ResultUi.unique("report-folder");
        File dir = ResultUi.reportFolder(name, xml -> xml, ResultUi.exampleLogs()).toFile();
        Project root = ResultUi.root();
        open(ResultUi.registered("importWizard.report.xmlReport.nonRestricted"), root);
        ImportXMLReportWizardPage page = (ImportXMLReportWizardPage) dialog.getCurrentPage();
        readOnlyText().setText(dir.getAbsolutePath());
        page.loadOriginTree();
        // The report folder's tree item has no children, so its log/ folder is not offered as a
        // project.
        assertEquals(0, originTree().getItem(0).getItemCount(), "a report folder is one report, its log/ no project");
        ResultUi.runJob(ImportXMLReportJob.class, () -> ManagerUi.press(dialog.getShell(), "Finish"));

        Report imported = ResultUi.find(root, name);
        assertNotNull(imported, "report imported into the destination");
        // The log text shown for CloseWindow must equal that example log file's bytes, decoded
        // with the default charset.
        assertEquals(new String(ResultUi.exampleLogs().get("log/CloseWindow__2024-03-12__09-16-00_1.html")),
                new TestCaseEditorInput(ResultUi.test(imported, "CloseWindow")).getLogText());
    }

    @org.junit.jupiter.api.Test
    void folderWithoutAReportFileNamedAfterItIsRefused() throws Exception {
        String name = ResultUi.unique("other-name");
        File dir = ResultUi.reportFolder(name, xml -> xml, Map.of()).toFile();
        // After the rename, the folder name no longer matches the report file inside it.
        File renamed = new File(dir.getParentFile(), "folder-" + name);
        assertTrue(dir.renameTo(renamed));
        Project root = ResultUi.root();
        open(ResultUi.registered("importWizard.report.xmlReport.nonRestricted"), root);
        ImportXMLReportWizardPage page = (ImportXMLReportWizardPage) dialog.getCurrentPage();
        readOnlyText().setText(renamed.getAbsolutePath());
        page.loadOriginTree();
        // The page accepts the folder; the refusal comes only from the job.
        assertTrue(page.isPageComplete(), page.getErrorMessage());
        // A one-element array, because the lambda may only write to an effectively final local.
        String[] message = new String[1];
        // Registered before Finish, so the error dialog is handled when it opens: its label texts
        // are concatenated into one message, and OK closes it.
        ManagerUi.onShell("Cannot import File", shell -> {
            message[0] = ManagerUi.widgets(shell, org.eclipse.swt.widgets.Label.class).stream()
                    .map(org.eclipse.swt.widgets.Label::getText).reduce("", String::concat);
            ManagerUi.press(shell, "OK");
        });
        ImportXMLReportJob job = ResultUi.runJob(ImportXMLReportJob.class,
                () -> ManagerUi.press(dialog.getShell(), "Finish"));
        // Gives the error dialog time to open and be handled before the checks.
        Workbench.dispatch(500);
        assertEquals(org.eclipse.core.runtime.IStatus.ERROR, job.getResult().getSeverity());
        assertTrue(message[0] != null && message[0].contains("Wrong file type of 'folder-" + name
                + "'. Please choose a XML-Report file."), message[0]);
        assertNull(ResultUi.find(root, name), "nothing imported");
    }

    @org.junit.jupiter.api.Test
    void importNeedsACheckedReport() throws Exception {
        File dir = Files.createTempDirectory("xml").toFile();
        open(ResultUi.registered("importWizard.report.xmlReport.nonRestricted"), ResultUi.root());
        ImportXMLReportWizardPage page = (ImportXMLReportWizardPage) dialog.getCurrentPage();
        // Finish without a directory keeps the wizard open and names what is missing
        assertFalse(page.getWizard().performFinish());
        assertEquals("Enter a XML report file or report directory.", page.getErrorMessage());
        // An empty temporary directory; the tree still shows an item for it as its first item.
        readOnlyText().setText(dir.getAbsolutePath());
        page.loadOriginTree();
        Tree origin = originTree();
        // setChecked alone sends no event in SWT, so a Selection event with detail CHECK is sent
        // by hand, as a click on the check box would send it.
        origin.getItem(0).setChecked(false);
        org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
        event.item = origin.getItem(0);
        event.detail = SWT.CHECK;
        origin.notifyListeners(SWT.Selection, event);
        Workbench.dispatch(100);
        assertEquals("Select a report.", page.getErrorMessage());
        assertFalse(page.isPageComplete());
    }

    /**
     * The path field is the dialog's first read-only Text; setText still works on it from code. If
     * no such field exists, the AssertionError fails the test.
     */
    Text readOnlyText() {
        for (Text text : ManagerUi.widgets(dialog.getShell(), Text.class)) {
            if ((text.getStyle() & SWT.READ_ONLY) != 0) {
                return text;
            }
        }
        throw new AssertionError("no path field");
    }

    Tree originTree() {
        for (Tree tree : ManagerUi.widgets(dialog.getShell(), Tree.class)) {
            // The origin tree is recognised by the widget data key "name", not by its position
            // among the trees.
            if ("originTree".equals(tree.getData("name"))) {
                return tree;
            }
        }
        throw new AssertionError("no origin tree");
    }
}
