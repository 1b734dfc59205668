/*
 * UI tests for the Meta Data page of the report editor. open imports a uniquely named report and
 * edit opens it, storing the editor, report, page composite and the tree tagged metadataViewer in
 * fields. The tests then drive that tree with clicks, popup menus and page buttons. Results are
 * read in a database session through category, which walks nested categories by name, and items,
 * which lists label=value pairs in order. Changes are only expected in the database after doSave,
 * and all editors are closed without saving after each test.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.ReportEditor;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.page.ReportMetaDataPage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Edit the metadata of a report on the editor's Meta Data page; the changes are saved with the editor. */
class MetaDataPageTest {

    /**
     * Set by edit; a test must call open or edit before it uses any of these fields.
     */
    private ReportEditor editor;
    private Report report;
    private Composite page;
    private Tree tree;

    @AfterEach
    void closeEditors() {
        ManagerUi.page().closeAllEditors(false);
    }

    @Test
    void newCategoryAndItemAndEditAreSavedWithTheEditor() throws Exception {
        open("metadata");
        String category = ResultUi.unique("Cabling");
        // Test bench is selected first, so the new category becomes its child, as the later lookup
        // by the path Test bench then category expects.
        ReportUi.click(tree, ReportUi.find(tree, "Test bench"));
        // The handler is registered before the popup command opens the wizard. It types the unique
        // name into the first editable, visible Text.
        ManagerUi.onShell("Create Metadata Category", wizard -> {
            editable(wizard).setText(category);
            ManagerUi.press(wizard, "Finish");
        });
        ResultUi.popup(tree, "New", "Category");
        Workbench.dispatch(300);

        // Starts true, so the assertion also fails if the wizard never opens and the flag is never
        // set.
        AtomicBoolean finishWithoutKey = new AtomicBoolean(true);
        ReportUi.click(tree, ReportUi.find(tree, "Test bench", category));
        ManagerUi.onShell("Create MetaDataItem", wizard -> {
            // Finish is read before any key is typed, which proves the wizard refuses an item
            // without one.
            finishWithoutKey.set(finish(wizard).isEnabled());
            editable(wizard).setText("harness");
            ManagerUi.widgets(wizard, Combo.class).get(0).setText("H-12");
            ManagerUi.press(wizard, "Finish");
        });
        ManagerUi.press(page, "Add...");
        Workbench.dispatch(300);
        assertFalse(finishWithoutKey.get(), "no item without key");

        ReportUi.click(tree, ReportUi.find(tree, "Test bench", category, "harness"));
        ManagerUi.onShell("Edit MetaDataItem", wizard -> {
            ManagerUi.widgets(wizard, Combo.class).get(0).setText("H-13");
            ManagerUi.press(wizard, "Finish");
        });
        ManagerUi.press(page, "Edit...");
        Workbench.dispatch(300);
        // The edit is held by the editor only, which is dirty until the save below.
        assertTrue(editor.isDirty());
        Workbench.screenshot("metadata-page");

        editor.doSave(null);
        assertFalse(editor.isDirty());
        // H-13 replaces H-12 instead of adding a second item, so the category holds exactly one
        // entry.
        assertEquals(List.of("harness=H-13"), ResultUi.read(s -> items(category(s, "Test bench", category))));
    }

    @Test
    void filterTextShowsTheMatchingItemsInTheirCategories() throws Exception {
        open("metadata-filter");
        ManagerUi.widgets(page, Text.class).get(0).setText("Oper");
        // waitUntil polls, so the filter may take effect after setText returns. Only Test bench
        // must remain, with Operator as its only child.
        ManagerUi.waitUntil("the filtered tree", () -> tree.getItemCount() == 1
                && "Test bench".equals(tree.getItem(0).getText())
                && List.of("Operator").equals(ManagerUi.childTexts(tree.getItem(0))));
    }

    @Test
    void moveCopyPasteAndDeleteAreSavedWithTheEditor() throws Exception {
        open("metadata-order");
        // The imported order before any change: Bench, then Operator.
        assertEquals(List.of("Bench=HIL-07", "Operator=J. Doe"), ResultUi.read(s -> items(category(s, "Test bench"))));

        // Operator moves above Bench, ECU firmware is copied from Software into Test bench, and
        // Bench is deleted. After saving, Test bench therefore holds Operator followed by the
        // pasted copy.
        ReportUi.click(tree, ReportUi.find(tree, "Test bench", "Operator"));
        ManagerUi.press(page, "Up");
        Workbench.dispatch(300);
        ReportUi.click(tree, ReportUi.find(tree, "Test bench", "Software", "ECU firmware"));
        ResultUi.popup(tree, "Copy");
        ReportUi.click(tree, ReportUi.find(tree, "Test bench"));
        ResultUi.popup(tree, "Paste");
        Workbench.dispatch(300);
        ReportUi.click(tree, ReportUi.find(tree, "Test bench", "Bench"));
        ManagerUi.press(page, "Delete");
        Workbench.dispatch(300);

        editor.doSave(null);
        assertEquals(List.of("Operator=J. Doe", "ECU firmware=1.8.3"),
                ResultUi.read(s -> items(category(s, "Test bench"))));
        // Copying leaves the item in its source category.
        assertEquals(List.of("ECU firmware=1.8.3"), ResultUi.read(s -> items(category(s, "Test bench", "Software"))),
                "the copied item stays");
    }

    @Test
    void readOnlyEditorOffersNeitherDeleteNorPaste() throws Exception {
        Report imported = Workbench.importReport(ResultUi.unique("metadata-reader"));
        // The report is imported with the usual fixture, then reopened through a separate reader
        // login whose editor must not allow deleting or pasting.
        ManagerUi.withFixtureClosed(() -> {
            IProject reader = ManagerUi.loginProject("reader");
            try {
                edit(ManagerUi.report(reader, imported.getId()));
                ReportUi.click(tree, ReportUi.find(tree, "Test bench", "Operator"));
                // Copying first fills the clipboard, so a disabled Paste comes from the read-only
                // editor and not from an empty clipboard.
                ResultUi.popup(tree, "Copy");
                ReportUi.click(tree, ReportUi.find(tree, "Test bench"));
                assertFalse(ResultUi.menuItem(tree, "Delete").isEnabled(), "Delete");
                assertFalse(ResultUi.menuItem(tree, "Paste").isEnabled(), "Paste");
                tree.getMenu().notifyListeners(SWT.Hide, new Event());
            } finally {
                // The reader's editor is closed here, before its project is deleted on the next
                // line.
                closeEditors();
                ManagerUi.delete(reader);
            }
        });
    }

    private void open(String prefix) throws Exception {
        edit(Workbench.importReport(ResultUi.unique(prefix)));
    }

    private void edit(Report edited) throws Exception {
        report = edited;
        // The editor id picks the non-restricted report editor for the input.
        editor = (ReportEditor) ReportUi.openEditor(new ReportEditorInput(report), "editor.report.nonRestricted");
        ReportMetaDataPage metadata = ReportUi.page(editor, "Meta Data", ReportMetaDataPage.class);
        page = (Composite) metadata.getPartControl();
        // The page may hold more than one Tree, so the viewer is picked by its name data; get
        // throws if no tree carries that name.
        tree = ManagerUi.widgets(page, Tree.class).stream().filter(t -> "metadataViewer".equals(t.getData("name")))
                .findFirst().get();
    }

    /** The report's category on the path of names, loaded in the session. */
    private Metadata category(de.vw.exam.client.utilities.hibernate.DbSession session, String... path) {
        // Reloading in the given session reads the saved state rather than the object the editor
        // changed.
        Report loaded = (Report) session.reload(report);
        Metadata found = null;
        for (String name : path) {
            // The first name is matched among the report's top-level categories, and each later
            // name among the children of the previous match.
            Iterable<Metadata> candidates = found == null ? loaded.getMetadatas() : found.getMetadatas();
            // found is reset so that only a match on this level carries over; with duplicate names
            // the last match is kept.
            found = null;
            for (Metadata m : candidates) {
                if (name.equals(m.getCategory())) {
                    found = m;
                }
            }
        }
        return found;
    }

    /** The category's items as label=value in their order. */
    private static List<String> items(Metadata category) {
        // The order follows getMetadataitems, which the move test relies on.
        List<String> items = new ArrayList<>();
        for (Metadataitem item : category.getMetadataitems()) {
            items.add(item.getLabel() + "=" + item.getValue());
        }
        return items;
    }

    private static Text editable(Composite wizard) {
        // Picks the first Text that is both editable and visible in the wizard.
        return ManagerUi.widgets(wizard, Text.class).stream().filter(t -> t.getEditable() && t.isVisible())
                .findFirst().get();
    }

    private static Button finish(Composite wizard) {
        // The ampersand mnemonic marker is removed, so a button labelled "&Finish" still matches.
        return ManagerUi.widgets(wizard, Button.class).stream()
                .filter(b -> b.getText().replace("&", "").equals("Finish")).findFirst().get();
    }
}
