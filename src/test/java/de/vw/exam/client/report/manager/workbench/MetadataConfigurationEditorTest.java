/*
 * Runs the Metadata Configuration editor command on a project selected in the model browser.
 * Configurations and a namespace are created through input dialogs answered in advance,
 * configurations are moved into the namespace with the arrow button, and the editor is saved. The
 * database and the reopened editor are then checked, and finally the namespace is scoped to a
 * sub-project in the tabbed Properties view. A second test checks name validation in the
 * new-namespace dialog and that a project logged in with read rights cannot open the editor. The
 * static helpers stored and sorted are also used by the namespace transfer test.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.MetadataConfigurationAssignment;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditor;
import de.vw.exam.client.report.manager.editors.page.metadataconfiguration.MetadataConfigurationPage;
import de.vw.exam.client.report.manager.editors.page.metadataconfiguration.MetadataNamespacePage;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Namespaces and configurations in the Metadata Configuration editor (ADMIN only); scoping in the Properties view. */
class MetadataConfigurationEditorTest {

    static final String COMMAND = "command.report.metadataDefinition.nonRestricted";

    @AfterEach
    void closeEditors() {
        ChartEditorTest.page().closeAllEditors(false);
    }

    /**
     * Returns null when the command leaves no MetadataConfigurationEditor active; the read-rights
     * check relies on that.
     */
    static MetadataConfigurationEditor openEditor(Object reportProject) throws Exception {
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTree(browser, reportProject);
        ManagerUi.execute(COMMAND);
        Workbench.dispatch(500);
        return ChartEditorTest.page().getActiveEditor() instanceof MetadataConfigurationEditor
                ? (MetadataConfigurationEditor) ChartEditorTest.page().getActiveEditor() : null;
    }

    static Composite control(IFormPage page) {
        return (Composite) page.getPartControl();
    }

    /** Selects the row showing the text in the table as a click does. */
    static void select(Table table, String... texts) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < table.getItemCount(); i++) {
            for (String text : texts) {
                if (table.getItem(i).getText(column(table)).equals(text)) {
                    rows.add(i);
                }
            }
        }
        table.setSelection(rows.stream().mapToInt(Integer::intValue).toArray());
        Event event = new Event();
        event.item = table.getItem(rows.get(0));
        table.notifyListeners(SWT.Selection, event);
        Workbench.dispatch(200);
    }

    /** The name column: 1 in the check box table of associated configurations, else 0. */
    static int column(Table table) {
        return table.getColumnCount() == 3 ? 1 : 0;
    }

    /**
     * Reads the name column of each row in display order, using column so the same call works for
     * both table kinds.
     */
    static List<String> texts(Table table) {
        List<String> texts = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            texts.add(item.getText(column(table)));
        }
        return texts;
    }

    /** Tables of the namespace page: namespaces, associated configurations, not associated configurations. */
    static List<Table> tables(IFormPage page) {
        return ManagerUi.widgets(control(page), Table.class);
    }

    /**
     * The arrow is the only button on the page with an image and no text; a missing one fails with
     * an AssertionError rather than a null.
     */
    static Button arrow(IFormPage page) {
        for (Button button : ManagerUi.widgets(control(page), Button.class)) {
            if (button.getText().isEmpty() && button.getImage() != null) {
                return button;
            }
        }
        throw new AssertionError("no arrow button");
    }

    @Test
    void namespaceWithTwoConfigurationsIsStoredShownAgainAndScopedToProject() throws Exception {
        String a = ResultUi.unique("cfgA");
        String b = ResultUi.unique("cfgB");
        String ns = ResultUi.unique("ns");
        MetadataConfigurationEditor editor = openEditor(ManagerUi.fixture());
        IFormPage configurations = editor.setActivePage(MetadataConfigurationPage.METADATA_CONFIGURATION_TAB);
        // A fresh answer is registered before each press, because each New opens its own input
        // dialog.
        for (String name : new String[] { a, b }) {
            ResultUi.answerInput("New MetadataConfiguration", name);
            ManagerUi.press(control(configurations), "New");
        }
        IFormPage namespaces = editor.setActivePage(MetadataNamespacePage.METADATA_NAMESPACE_TAB);
        ResultUi.answerInput("New MetadataNamespace", ns);
        ManagerUi.press(control(namespaces), "New");
        select(tables(namespaces).get(0), ns);
        // Both configurations are selected in the not-associated table (index 2), and the arrow
        // moves them into the associated table (index 1).
        select(tables(namespaces).get(2), a, b);
        arrow(namespaces).notifyListeners(SWT.Selection, new Event());
        Workbench.dispatch(200);
        // Sorted because only membership matters, not the order the table shows.
        assertEquals(List.of(a, b), sorted(texts(tables(namespaces).get(1))));
        // The editor is saved and closed before stored reads the database, so the check sees
        // committed data.
        ChartEditorTest.page().saveEditor(editor, false);
        ChartEditorTest.page().closeEditor(editor, false);
        assertEquals(List.of(a, b), stored(ns));

        editor = openEditor(ManagerUi.fixture());
        namespaces = editor.setActivePage(MetadataNamespacePage.METADATA_NAMESPACE_TAB);
        assertTrue(texts(tables(namespaces).get(0)).contains(ns), "shown again after reopening");
        select(tables(namespaces).get(0), ns);
        assertEquals(List.of(a, b), sorted(texts(tables(namespaces).get(1))));
        // Associated configurations no longer appear in the not-associated table.
        assertFalse(texts(tables(namespaces).get(2)).contains(a));
        Workbench.screenshot("metadata-editor");

        // scope the namespace to a sub-project in the Properties view
        Project sub = ManagerUi.subProject("project", null);
        ReportModelBrowserView browser = ManagerUi.browser();
        // The Properties view is shown before the sub-project is selected, so its page follows
        // that selection.
        PropertySheet sheet = (PropertySheet) ChartEditorTest.page().showView(IPageLayout.ID_PROP_SHEET);
        ManagerUi.selectInTree(browser, sub);
        TabbedPropertySheetPage properties = (TabbedPropertySheetPage) sheet.getCurrentPage();
        properties.setSelectedTab("propertyTab.report.metadataNamespaces.nonRestricted");
        Workbench.dispatch(300);
        // The dialog is filtered by the namespace name, given time to refresh, and its first row
        // is selected with an event so OK acts on it.
        ManagerUi.onShell("Select MetadataNamespace", shell -> {
            ManagerUi.widgets(shell, Text.class).get(0).setText(ns);
            Workbench.dispatch(500);
            ManagerUi.widgets(shell, Table.class).get(0).setSelection(0);
            ManagerUi.widgets(shell, Table.class).get(0).notifyListeners(SWT.Selection, new Event());
            ManagerUi.press(shell, "OK");
        });
        // Other tabs may also hold Add... buttons, so the one whose whole parent chain is visible
        // is taken.
        visibleButton((Composite) properties.getControl(), "Add...").notifyListeners(SWT.Selection, new Event());
        Workbench.dispatch(300);
        Workbench.screenshot("namespace-scope");
        // The sub-project is reloaded so its namespaces are read from the database.
        assertEquals(List.of(ns), ResultUi.read(s -> {
            List<String> names = new ArrayList<>();
            for (MetadataNamespace namespace : ((Project) s.reload(sub)).getMetadataNamespaces()) {
                names.add(namespace.getName());
            }
            return names;
        }));
    }

    @Test
    void namespaceNamesAreCheckedAndOnlyAdminsOpenTheEditor() throws Exception {
        MetadataConfigurationEditor editor = openEditor(ManagerUi.fixture());
        IFormPage namespaces = editor.setActivePage(MetadataNamespacePage.METADATA_NAMESPACE_TAB);
        String existing = ResultUi.unique("ns");
        // A namespace with this name is created first, so it exists when the duplicate name is
        // tried.
        ResultUi.answerInput("New MetadataNamespace", existing);
        ManagerUi.press(control(namespaces), "New");
        List<String> messages = new ArrayList<>();
        // For the duplicate name and then the empty name, the second text field's message and
        // whether OK is enabled are recorded as message|enabled. The handler runs when New is
        // pressed again below.
        ManagerUi.onShell("New MetadataNamespace", shell -> {
            for (String name : new String[] { existing, "" }) {
                ManagerUi.widgets(shell, Text.class).get(0).setText(name);
                messages.add(ManagerUi.widgets(shell, Text.class).get(1).getText() + "|" + ChartEditorTest.okEnabled(shell));
            }
            ManagerUi.press(shell, "Cancel");
        });
        ManagerUi.press(control(namespaces), "New");
        assertEquals(List.of("Name must be unique among all MetadataNamespaces.|false",
                "Name of a MetadataNamespaces must not be empty.|false"), messages);
        ChartEditorTest.page().closeAllEditors(false);

        // The reader project is deleted in finally, so it is removed even when the assertion
        // fails.
        ManagerUi.withFixtureClosed(() -> {
            IProject reader = ManagerUi.loginProject("reader");
            try {
                assertEquals(null, openEditor(new ReportProject(reader)), "READ is not enough");
            } finally {
                ManagerUi.delete(reader);
            }
        });
    }

    /** Names of the configurations assigned to the namespace in the database, sorted. */
    static List<String> stored(String namespace) throws Exception {
        return ResultUi.read(s -> {
            List<String> names = new ArrayList<>();
            for (MetadataNamespace ns : ProjectHome.getMetadataNamespaces(s)) {
                if (ns.getName().equals(namespace)) {
                    for (MetadataConfigurationAssignment assignment : ns.getMetadataConfigAssignments()) {
                        names.add(assignment.getMetadataConfig().getName());
                    }
                }
            }
            names.sort(null);
            return names;
        });
    }

    static Button visibleButton(Composite root, String label) {
        for (Button button : ManagerUi.widgets(root, Button.class)) {
            // The mnemonic ampersand is stripped before comparing labels.
            if (button.getText().replace("&", "").equals(label) && visible(button)) {
                return button;
            }
        }
        throw new AssertionError("no visible button " + label);
    }

    static boolean visible(Control control) {
        // The walk stops below the Shell, so unlike isVisible a control counts as visible even
        // when its shell is hidden; any hidden ancestor below the shell makes it invisible.
        for (Control c = control; c != null && !(c instanceof Shell); c = c.getParent()) {
            if (!c.getVisible()) {
                return false;
            }
        }
        return true;
    }

    static List<String> sorted(List<String> list) {
        // Works on a copy, since callers pass lists such as List.of whose sort would throw.
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }
}
