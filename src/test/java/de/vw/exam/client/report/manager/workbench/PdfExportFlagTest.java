/*
 * Tests the PDF-export flags in a report's metadata by driving the context menu of the metadata
 * tree on the editor's Meta Data page. The test first exports the flags to a properties file and
 * checks that file. It then applies a hand-written file, saves the editor and reads back the
 * stored flags. The file dialogs are answered in advance through ReportUi before each popup action
 * opens them. Every editor is closed after each test.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.ReportEditor;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.page.ReportMetaDataPage;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Export the PDF-export flags of a report's metadata to a *.properties file and apply them from one. */
class PdfExportFlagTest {

    @AfterEach
    void closeEditors() {
        // Passing false closes the editors without a save prompt, so an editor left dirty by a
        // failed test cannot block the next one.
        ManagerUi.page().closeAllEditors(false);
    }

    @Test
    void flagsAreSavedToAPropertiesFileAndAppliedFromOne() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("pdf-flags"));
        ReportEditor editor = (ReportEditor) ReportUi.openEditor(new ReportEditorInput(report),
                "editor.report.nonRestricted");
        Composite page = (Composite) ReportUi.page(editor, "Meta Data", ReportMetaDataPage.class).getPartControl();
        // The tree is chosen by its "name" data value, because the page can hold more than one
        // tree.
        Tree tree = ManagerUi.widgets(page, Tree.class).stream().filter(t -> "metadataViewer".equals(t.getData("name")))
                .findFirst().get();
        File dir = Files.createTempDirectory("flags").toFile();

        File exported = new File(dir, "exported.properties");
        // The answer must be queued before the popup action opens the save dialog.
        ReportUi.answerSaveDialog(exported.getAbsolutePath());
        ResultUi.popup(tree, "Save export flags to file...");
        Workbench.dispatch(300);
        // Nested categories are keyed by their "parent/child" path. load sorts the keys, so the
        // string form has a fixed order.
        assertEquals("{Test bench=true, Test bench/Software=true}", load(exported).toString(),
                "one key per exported category, by its path");

        // only the top category stays in the PDF: the file lists it alone
        File applied = new File(dir, "applied.properties");
        // The file leaves out "Test bench/Software", and after saving that category is expected to
        // be stored as false, next to "Test bench" as true.
        Properties only = new Properties();
        only.setProperty("Test bench", "true");
        try (java.io.FileWriter writer = new java.io.FileWriter(applied)) {
            only.store(writer, null);
        }
        ReportUi.answerOpenDialog(applied.getAbsolutePath());
        ResultUi.popup(tree, "Apply export flag from file...");
        Workbench.dispatch(300);
        assertTrue(editor.isDirty());
        Workbench.screenshot("export-flags-applied");
        editor.doSave(null);
        assertEquals(Map.of("Test bench", true, "Test bench/Software", false), ResultUi.read(s -> {
            Map<String, Boolean> flags = new TreeMap<>();
            // Reloading reads the persisted values rather than the editor's copy. The keys use the
            // same path form as the exported file, one level deep.
            for (Metadata m : ((Report) s.reload(report)).getMetadatas()) {
                flags.put(m.getCategory(), m.getExport());
                for (Metadata child : m.getMetadatas()) {
                    flags.put(m.getCategory() + "/" + child.getCategory(), child.getExport());
                }
            }
            return flags;
        }));
    }

    private static Map<String, String> load(File file) throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(file)) {
            properties.load(reader);
        }
        Map<String, String> map = new TreeMap<>();
        // Copying into a TreeMap sorts the keys, so the map's toString is stable.
        properties.forEach((k, v) -> map.put((String) k, (String) v));
        return map;
    }
}
