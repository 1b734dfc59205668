/*
 * Checks the access rights of a project in the Properties view. One test adds a user through
 * nested dialogs and then changes that user's right through the Right cell's combo. The other
 * checks that removing every admin, or removing the root's "everyone" entry, is refused. Dialog
 * handlers are always registered through ManagerUi.onShell before the button that opens them is
 * pressed. After each step the UI result is checked against the rights read back from the database
 * by stored.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Userauthorization;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.jupiter.api.Test;

/** Access rights of a project in the Properties view: add a user, lower the right to READ; refused removals. */
class AccessRightsTest {

    @Test
    void addedUserGetsItsRightOnTheProjectAndCanBeLoweredToRead() throws Exception {
        Project project = ManagerUi.subProject("project", null);
        Composite section = rights(project);
        // The nanoTime suffix gives every run a new user name, so a user left over from an earlier
        // run cannot already hold a right on the project.
        String user = "j26-" + System.nanoTime();
        // The inner handler for the user-creation dialog is registered before "Add user..." is
        // pressed, so it is ready when that dialog opens.
        ManagerUi.onShell("Select User or Role", dialog -> {
            ManagerUi.onShell("Create New EXAM User", add -> {
                // Only the first editable Text gets the name, because the dialog also holds Text
                // widgets that cannot be edited.
                ManagerUi.widgets(add, Text.class).stream().filter(Text::getEditable).findFirst().get().setText(user);
                ManagerUi.press(add, "OK");
            });
            ManagerUi.press(dialog, "Add user...");
            // The first Text filters the user table by name, and the dispatch gives the table time
            // to refill before its row 0 is clicked.
            ManagerUi.widgets(dialog, Text.class).get(0).setText(user);
            Workbench.dispatch(500);
            ReportUi.click(ManagerUi.widgets(dialog, Table.class).get(0), 0);
            ManagerUi.press(dialog, "OK");
        });
        // This press opens "Select User or Role", which the handlers above then drive to the end.
        visibleButton(section, "Add...").notifyListeners(SWT.Selection, new Event());
        Workbench.dispatch(300);
        // A newly added user is stored with READ_WRITE, the enum name that stored returns.
        assertEquals("READ_WRITE", stored(project.getId()).get(user), "an added user may write");

        // the Right cell's combo: READ (clicked in the Properties view, which the click activates)
        ManagerUi.page().activate(ManagerUi.page().findView(IPageLayout.ID_PROP_SHEET));
        Workbench.dispatch(200);
        Table table = table(section);
        // The row is found by the user name in column 0, not by position, because other users
        // share the table.
        int row = ReportUi.texts(table, 0).indexOf(user);
        ReportUi.click(table, row);
        // Column 1 is the Right column, and the MouseDown two pixels inside its cell opens the
        // cell editor whose CCombo is read next.
        Rectangle cell = table.getItem(row).getBounds(1);
        Event click = new Event();
        click.button = 1;
        click.x = cell.x + 2;
        click.y = cell.y + 2;
        table.notifyListeners(SWT.MouseDown, click);
        Workbench.dispatch(200);
        CCombo combo = ManagerUi.widgets(table, CCombo.class).get(0);
        // The combo item is chosen by its display text "Read", whatever its index.
        combo.select(List.of(combo.getItems()).indexOf("Read"));
        // DefaultSelection commits the editor's value, the same as pressing Enter, and this is
        // what writes the new right.
        combo.notifyListeners(SWT.DefaultSelection, new Event());
        Workbench.dispatch(300);
        Workbench.screenshot("access-rights");
        assertEquals("READ", stored(project.getId()).get(user));
        // The row is looked up by name again, so the check does not depend on the row order after
        // the change.
        assertEquals("Read", table.getItem(ReportUi.texts(table, 0).indexOf(user)).getText(1));
    }

    @Test
    void lastAdminsAndTheRootEveryoneEntryAreNotRemoved() throws Exception {
        // The baseline is read with stored(null), the root project, and the final assertion
        // compares against it.
        Composite section = rights(ManagerUi.fixture());
        Table table = table(section);
        Map<String, String> before = stored(null);

        // Every row whose Right column reads "Admin" is collected, so all of them can be removed
        // at once and no administrator would be left.
        List<Integer> admins = new ArrayList<>();
        for (int i = 0; i < table.getItemCount(); i++) {
            if ("Admin".equals(table.getItem(i).getText(1))) {
                admins.add(i);
            }
        }
        List<String> messages = new ArrayList<>();
        // Any confirmation that appears is cancelled, so the test itself never confirms a removal.
        ManagerUi.onShell("Confirm Serious Implications", shell -> ManagerUi.press(shell, "Cancel"));
        remove(section, table, admins.stream().mapToInt(Integer::intValue).toArray(), messages);
        remove(section, table, new int[] { ReportUi.texts(table, 0).indexOf("everyone") }, messages);

        // The messages come in call order: the admin refusal first, then the "everyone" refusal.
        assertEquals(List.of("At least one user must have administrator rights",
                "It is not allowed to delete the project rights of role 'everyone'"), messages);
        assertEquals(before, stored(null), "nothing removed");
    }

    /** Selects the rows, presses Remove... and records the refusal shown. */
    private static void remove(Composite section, Table table, int[] rows, List<String> messages) {
        // SWT does not send a Selection event when the selection is set from code, so the event is
        // sent by hand to let the section react to the new rows.
        table.setSelection(rows);
        table.notifyListeners(SWT.Selection, new Event());
        ManagerUi.onShell("Modification Not Allowed", shell -> {
            // The first non-empty Label holds the message. If there is none, "" is recorded and
            // the list assertion fails.
            messages.add(ManagerUi.widgets(shell, Label.class).stream().map(Label::getText)
                    .filter(t -> !t.isEmpty()).findFirst().orElse(""));
            ManagerUi.press(shell, "OK");
        });
        visibleButton(section, "Remove...").notifyListeners(SWT.Selection, new Event());
        Workbench.dispatch(300);
    }

    /** The Access Rights tab for the element selected in the Report Model Browser. */
    private static Composite rights(Object element) throws Exception {
        ReportModelBrowserView browser = ManagerUi.browser();
        // Opening the Properties view first lets it follow the tree selection made on the next
        // line.
        PropertySheet sheet = (PropertySheet) ManagerUi.page().showView(IPageLayout.ID_PROP_SHEET);
        ManagerUi.selectInTree(browser, element);
        TabbedPropertySheetPage page = (TabbedPropertySheetPage) sheet.getCurrentPage();
        // The page is switched to the access-rights tab by its id, and the dispatch lets the tab
        // build before its control is searched.
        page.setSelectedTab("propertyTab.report.accessRights.nonRestricted");
        Workbench.dispatch(300);
        return (Composite) page.getControl();
    }

    private static Table table(Composite section) {
        // Hidden tables in other sections are skipped. get() throws if no visible table exists.
        return ManagerUi.widgets(section, Table.class).stream().filter(Table::isVisible).findFirst().get();
    }

    private static Button visibleButton(Composite section, String label) {
        return ManagerUi.widgets(section, Button.class).stream()
                .filter(b -> b.isVisible() && b.getText().equals(label)).findFirst().get();
    }

    /** User or role name to right on the project (the root project for null), from the database. */
    private static Map<String, String> stored(Long projectId) throws Exception {
        return ResultUi.read(s -> {
            Project project = projectId == null ? ProjectHome.getRootProject(s) : (Project) s.get(Project.class,
                    projectId);
            Map<String, String> rights = new TreeMap<>();
            for (Userauthorization authorization : project.getUserauthorization()) {
                rights.put(authorization.getUserRole().getName(), authorization.getAuthority().name());
            }
            return rights;
        });
    }
}
