/*
 * Exports a report project with the registered export wizard and imports the archive again with
 * the registered import wizard. open() starts a wizard with a selection and keeps its dialog in a
 * field that closeDialog-style cleanup closes after each test, and export() and offered() both go
 * through it. The main test checks the archive's layout, that a project still in the workspace is
 * not offered, and that the imported project is open, connected and keeps its settings. The second
 * test builds an archive with an entry that climbs out of its folder and expects the import to be
 * refused.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;

/** Export a report project to a ZIP archive and import it as a workspace project again. */
class ReportProjectArchiveTest {

    /**
     * The dialog of the wizard opened last; each open() replaces it, and it is closed after every
     * test.
     */
    private WizardDialog dialog;

    @AfterEach
    void close() {
        // Finish may already have closed the dialog, which leaves its shell null or disposed.
        if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            dialog.close();
        }
    }

    void open(IWorkbenchWizard wizard, Object... selection) {
        // A wizard must be initialised before its dialog opens, since its pages use the selection
        // given here.
        wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selection));
        dialog = ResultUi.open(wizard);
    }

    File export(IProject project) throws Exception {
        // A new temporary directory on every call, so earlier exports cannot collide with this
        // one.
        File zip = new File(Files.createTempDirectory("archive").toFile(), "projects.zip");
        // The export wizard is given the ReportProject that belongs to the workspace project, not
        // the IProject itself.
        open(ResultUi.registered("exportWizard.report.reportProject.nonRestricted"), ProjectHelper.getReportProjectForIProject(project));
        ManagerUi.widgets(dialog.getShell(), Text.class).get(0).setText(zip.getAbsolutePath());
        Workbench.dispatch(100);
        // After the path is entered the page must be complete; otherwise its error message
        // explains why the assertion failed.
        assertTrue(dialog.getCurrentPage().isPageComplete(), dialog.getCurrentPage().getErrorMessage());
        ManagerUi.press(dialog.getShell(), "Finish");
        Workbench.dispatch(300);
        return zip;
    }

    /** Opens the import wizard on the archive; returns the projects it offers (all checked). */
    List<String> offered(File zip) throws Exception {
        open(ResultUi.registered("importWizard.report.reportProject.nonRestricted"));
        ManagerUi.widgets(dialog.getShell(), Text.class).get(0).setText(zip.getAbsolutePath());
        Workbench.dispatch(100);
        List<String> names = new ArrayList<>();
        // Only checked rows of the wizard's first table count as offered.
        for (TableItem item : ManagerUi.widgets(dialog.getShell(), Table.class).get(0).getItems()) {
            if (item.getChecked()) {
                names.add(item.getText());
            }
        }
        return names;
    }

    @org.junit.jupiter.api.Test
    void exportedProjectIsImportedConnectedWithItsSettings() throws Exception {
        ManagerUi.withFixtureClosed(() -> {
            IProject project = ManagerUi.loginProject("report");
            String name = project.getName();
            File zip = export(project);
            assertTrue(zip.isFile());
            try (ZipFile archive = new ZipFile(zip)) {
                // The archive stores the project under a folder of its own name, for example
                // "name/.project".
                assertTrue(archive.getEntry(name + "/.project") != null, "the project folder is archived");
            }
            // While the project is still in the workspace the import wizard offers nothing from
            // the archive.
            assertEquals(List.of(), offered(zip), "a project of the workspace is not offered again");
            dialog.close();
            // Deleting the project is what makes the archive's project importable.
            ManagerUi.delete(project);

            assertEquals(List.of(name), offered(zip));
            Workbench.screenshot("import-archive");
            ManagerUi.press(dialog.getShell(), "Finish");
            Workbench.dispatch(500);
            IProject imported = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
            try {
                assertTrue(imported.isOpen());
                // The imported project carries the report project nature and its database settings
                // HOST, USER and SCHEMA.
                assertTrue(imported.hasNature("de.exam.reportmanager.EXAMReportProject"));
                assertEquals("localhost", DbFactory.getProjectProperty(imported, "HOST"));
                assertEquals("report", DbFactory.getProjectProperty(imported, "USER"));
                assertEquals("report", DbFactory.getProjectProperty(imported, "SCHEMA"));
                // connected when first used (lazy loading) or by the import itself
                DbConnection connection = LazyLoadingReportProjectHelper.getDbConnection(imported);
                assertTrue(connection != null && connection.isConnected(), String.valueOf(connection));
            } finally {
                // Deletes the imported project even when a check fails.
                ManagerUi.delete(imported);
            }
        });
    }

    @org.junit.jupiter.api.Test
    void archiveWithEntriesOutsideIsRefused() throws Exception {
        String name = ResultUi.unique("evil");
        // The archive holds one valid project folder and one entry whose "../" path leads outside
        // the import location.
        File zip = new File(Files.createTempDirectory("archive").toFile(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(name + "/.project"));
            out.write("<projectDescription/>".getBytes());
            out.putNextEntry(new ZipEntry("../" + name + ".txt"));
            out.write("outside".getBytes());
        }
        // The project folder is still offered, so the refusal can only come from the Finish step.
        assertEquals(List.of(name), offered(zip));
        ManagerUi.press(dialog.getShell(), "Finish");
        Workbench.dispatch(300);
        // Refusing keeps the wizard open and puts the reason in the page's error message.
        assertFalse(dialog.getShell() == null || dialog.getShell().isDisposed(), "the wizard stays open");
        assertEquals("Could not import. Archive '" + zip.getAbsolutePath() + "' contains invalid entries.",
                dialog.getCurrentPage().getErrorMessage());
        // Nothing from the refused archive becomes a workspace project.
        assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists());
    }
}
