/*
 * Creates a namespace with two assigned configurations directly through the editor input and
 * exports it with the registered export wizard to an .emdd file. It then drops one stored
 * assignment and imports the file twice. Without overwrite, the file's namespace is stored under
 * the name with a 1 suffix and the stored one keeps its single configuration; with overwrite, the
 * stored one gets both back and no namespace with a 2 suffix appears. Wizards are initialised with
 * the fixture report project as the selection, and each Finish press runs inside ResultUi.runJob
 * for the matching job class.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.MetadataConfiguration;
import de.vw.exam.client.report.datamodel.MetadataConfigurationAssignment;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditorInput;
import de.vw.exam.client.report.manager.export.metadatanamespace.ExportMetadataNamespacesJob;
import de.vw.exam.client.report.manager.imp.metadatanamespace.ImportMetadataNamespacesJob;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Export metadata namespaces to a definition file and import them again (new name or overwrite). */
class MetadataNamespaceTransferTest {

    /**
     * The last dialog opened, kept so close can shut it when a test fails before Finish.
     */
    private WizardDialog dialog;

    @AfterEach
    void close() {
        // Skips dialogs that were never opened or whose shell is already disposed.
        if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            dialog.close();
        }
    }

    static IReportProject fixture() throws Exception {
        return ProjectHelper.getReportProjectForIProject(Workbench.reportProject());
    }

    void open(IWorkbenchWizard wizard) throws Exception {
        // init must precede opening, so the wizard starts with the fixture project selected.
        wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(fixture()));
        dialog = ResultUi.open(wizard);
    }

    /** Checks the table row showing the text, as a click on its box does. */
    static void check(Table table, String text) {
        // setChecked alone sends no event; the Selection event with detail CHECK reaches the same
        // listeners a click on the box would, so page completeness updates. Every row with this
        // text is checked.
        for (TableItem item : table.getItems()) {
            if (item.getText().equals(text)) {
                item.setChecked(true);
                Event event = new Event();
                event.item = item;
                event.detail = SWT.CHECK;
                table.notifyListeners(SWT.Selection, event);
            }
        }
        Workbench.dispatch(100);
    }

    void importFile(File file, boolean overwrite) throws Exception {
        open(ResultUi.registered("importWizard.report.metadataNamespace.nonRestricted"));
        ManagerUi.widgets(dialog.getShell(), Text.class).get(0).setText(file.getAbsolutePath());
        Button box = ManagerUi.widgets(dialog.getShell(), Button.class).stream()
                .filter(b -> b.getText().startsWith("Overwrite existing")).findFirst().get();
        // The box's Selection event is fired by hand because setSelection does not notify
        // listeners.
        box.setSelection(overwrite);
        box.notifyListeners(SWT.Selection, new Event());
        // The page's error message becomes the failure text if the page is not complete.
        assertTrue(dialog.getCurrentPage().isPageComplete(), dialog.getCurrentPage().getErrorMessage());
        ResultUi.runJob(ImportMetadataNamespacesJob.class, () -> ManagerUi.press(dialog.getShell(), "Finish"));
    }

    @Test
    void namespacesGoToDefinitionFileAndComeBackAsNewOrOverwritten() throws Exception {
        String ns = ResultUi.unique("ns");
        // The namespace and its assignments are created without the UI, so only export and import
        // go through the wizards.
        MetadataConfigurationEditorInput input = new MetadataConfigurationEditorInput(fixture());
        MetadataConfiguration a = input.createMetadataConfiguration(ResultUi.unique("cfgA"));
        MetadataConfiguration b = input.createMetadataConfiguration(ResultUi.unique("cfgB"));
        MetadataNamespace namespace = input.createMetadataNamespace(ns);
        List<MetadataConfigurationAssignment> assignments = input.createMetdataConfigurationAssignments(namespace,
                List.of(a, b));
        // Sorted so it compares equal to what stored returns.
        List<String> both = MetadataConfigurationEditorTest.sorted(List.of(a.getName(), b.getName()));

        File file = new File(Files.createTempDirectory("emdd").toFile(), "definitions.emdd");
        open(ResultUi.registered("exportWizard.report.metadataNamespace.nonRestricted"));
        // With nothing checked the export page is incomplete.
        assertFalse(dialog.getCurrentPage().isPageComplete(), "nothing checked yet");
        check(ManagerUi.widgets(dialog.getShell(), Table.class).get(0), ns);
        ManagerUi.widgets(dialog.getShell(), Text.class).get(0).setText(file.getAbsolutePath());
        assertTrue(dialog.getCurrentPage().isPageComplete(), dialog.getCurrentPage().getErrorMessage());
        Workbench.screenshot("export-namespaces");
        ResultUi.runJob(ExportMetadataNamespacesJob.class, () -> ManagerUi.press(dialog.getShell(), "Finish"));
        assertTrue(file.isFile());
        String content = Files.readString(file.toPath());
        assertTrue(content.contains(ns) && content.contains(a.getName()) && content.contains(b.getName()), content);

        // the stored namespace changes: the file's namespace comes back under a new name ...
        input.deleteMetdataConfigurationAssignments(List.of(assignments.stream()
                .filter(x -> x.getMetadataConfig().getName().equals(b.getName())).findFirst().get()));
        assertEquals(List.of(a.getName()), MetadataConfigurationEditorTest.stored(ns));
        importFile(file, false);
        assertEquals(List.of(a.getName()), MetadataConfigurationEditorTest.stored(ns));
        assertEquals(both, MetadataConfigurationEditorTest.stored(ns + "1"));

        // ... or replaces the stored one
        importFile(file, true);
        assertEquals(both, MetadataConfigurationEditorTest.stored(ns));
        // Overwrite replaces the stored namespace instead of creating another suffixed copy.
        assertEquals(List.of(), MetadataConfigurationEditorTest.stored(ns + "2"));
    }

    @Test
    void importNeedsAnExistingFile() throws Exception {
        open(ResultUi.registered("importWizard.report.metadataNamespace.nonRestricted"));
        // Before any input the message asks for both the file and the destination projects; once a
        // path is entered it asks only for the file, and the page stays incomplete while the path
        // does not exist.
        assertEquals("Please select an import source file (.emdd) and the destination ReportProjects.",
                dialog.getCurrentPage().getErrorMessage());
        ManagerUi.widgets(dialog.getShell(), Text.class).get(0).setText("/nonexistent/definitions.emdd");
        assertEquals("Please select an import source file (.emdd).", dialog.getCurrentPage().getErrorMessage());
        assertFalse(dialog.getCurrentPage().isPageComplete());
    }
}
