/*
 * Drives a report project through its lifecycle in the running workbench by acting on the UI as a
 * user does: selecting the project node in the report model browser, firing the tree's context
 * menu items, and editing the Database tab of the Properties view. Each test takes the fixture
 * project from ManagerUi, then checks the project's open state and the connection DbFactory holds
 * for it. A finally block restores an open, connected project through reopen, because later tests
 * share the same fixture. The private helpers fire SWT Show, Selection and Hide events on the menu
 * directly and pump the event loop with Workbench.dispatch, so handlers and enablement settle
 * before anything is asserted.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.api.adapter.WorkbenchProjectWorkbenchAdapter;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;
import de.vw.exam.client.report.manager.view.properties.DatabaseSection;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.jupiter.api.Test;

/** Open, close and reconnect a report project (popup actions) and its Database property section. */
class ReportProjectLifecycleTest {

    /**
     * Command whose handled state serves as a probe for whether the selected report project counts
     * as open; metadataCommandHandled reads it after each selection change.
     */
    private static final String METADATA_COMMAND = "command.report.metadataDefinition.nonRestricted";

    /**
     * Walks through the open, closed, reopened and reconnected states in that order; each popup
     * check depends on the state the previous step left, so the steps cannot be reordered.
     */
    @Test
    void popupActionsCloseOpenAndReconnectTheProject() throws Exception {
        ReportModelBrowserView browser = ManagerUi.browser();
        ReportProject node = ManagerUi.fixture();
        IProject project = node.convert();
        try {
            ManagerUi.selectInTree(browser, node);
            assertTrue(metadataCommandHandled(), "isReportProjectOpen holds for the open project");
            assertFalse(popupLabels(browser).contains("Open Report Project"));
            // Closing the project must also drop its connection, so afterwards DbFactory returns
            // null for it.
            runPopup(browser, "Close Report Project");
            assertFalse(project.isOpen());
            assertNull(DbFactory.getDbConnection(project));
            // The node is selected again so the workbench re-evaluates handler enablement and the
            // menu contributions for the now closed project.
            ManagerUi.selectInTree(browser, node);
            assertFalse(metadataCommandHandled(), "isReportProjectOpen fails for the closed project");
            assertFalse(popupLabels(browser).contains("Close Report Project"));

            runPopup(browser, "Open Report Project");
            assertTrue(project.isOpen());
            DbConnection opened = DbFactory.getDbConnection(project);
            assertTrue(opened.isConnected() && !opened.isInError());

            // Reconnect replaces the connection object rather than reconnecting in place, so the
            // old instance is checked to be disconnected and the new one to be a different
            // instance.
            runPopup(browser, "Reconnect");
            DbConnection reconnected = DbFactory.getDbConnection(project);
            assertNotSame(opened, reconnected);
            assertFalse(opened.isConnected(), "the old connection is disposed");
            assertTrue(reconnected.isConnected() && !reconnected.isInError());
            ManagerUi.selectInTree(browser, node);
            Workbench.screenshot("project-reconnected");
        } finally {
            // Runs even when an assertion fails, so the shared fixture is open and connected for
            // the next test.
            reopen(project);
        }
    }

    /**
     * Reads the stored settings, then proves that they are locked while the project is open,
     * editable once it is closed, saved on focus loss and reverted by Escape, and finally that
     * reopening connects with the edited host.
     */
    @Test
    void databaseSectionShowsAndStoresTheConnectionSettings() throws Exception {
        ReportModelBrowserView browser = ManagerUi.browser();
        ReportProject node = ManagerUi.fixture();
        IProject project = node.convert();
        try {
            List<Text> texts = databaseTexts(browser, node);
            // host, port, service/SID, schema, user, password
            assertEquals("localhost", texts.get(0).getText());
            assertEquals("5432", texts.get(1).getText());
            assertEquals("report", texts.get(3).getText());
            assertEquals("report", texts.get(4).getText());
            assertEquals("report", texts.get(5).getText(), "the password is shown decrypted");
            // Editability is decided when the field gains focus, so FocusIn is sent before
            // getEditable is read.
            texts.get(0).notifyListeners(SWT.FocusIn, new Event());
            assertFalse(texts.get(0).getEditable(), "the settings of an open project are locked");

            // The texts are fetched again from a fresh selection so the section reflects the
            // closed project; databaseTexts now also checks that the kind combo is enabled.
            WorkbenchProjectWorkbenchAdapter.closeProject(project);
            texts = databaseTexts(browser, node);
            texts.get(0).notifyListeners(SWT.FocusIn, new Event());
            assertTrue(texts.get(0).getEditable());
            texts.get(0).setText("127.0.0.1");
            // FocusOut is what writes the field into the project's configuration file, which is
            // read back right afterwards under the key HOST.
            texts.get(0).notifyListeners(SWT.FocusOut, new Event());
            assertEquals("127.0.0.1", ProjectConfigurationHelper.readReportPropertyFromConfigurationFile(project, "HOST"));
            texts.get(1).setText("9999");
            Event escape = new Event();
            // Character 0x1B is Escape; sent on KeyUp, it makes the port field show the stored
            // 5432 again instead of the typed 9999.
            escape.character = 0x1B;
            texts.get(1).notifyListeners(SWT.KeyUp, escape);
            assertEquals("5432", texts.get(1).getText(), "Escape restores the stored value");

            WorkbenchProjectWorkbenchAdapter.openProject(project);
            DbConnection connection = DbFactory.getDbConnection(project);
            assertTrue(connection.isConnected(), connection.getStatus().getMessage());
            // The connection key holds host and port as //host:port/, so this proves the new host
            // from the configuration file was used.
            assertTrue(connection.getUniqueKey().contains("//127.0.0.1:5432/"), connection.getUniqueKey());
            databaseTexts(browser, node);
            Workbench.screenshot("database-section");
        } finally {
            // The project is closed before the host is written back to localhost, the same state
            // in which the test edited it, and is then reopened.
            WorkbenchProjectWorkbenchAdapter.closeProject(project);
            ProjectConfigurationHelper.writeReportPropertyIntoConfigurationFile(project, "HOST", "localhost");
            reopen(project);
        }
    }

    /**
     * A second project logged in as reader, on the same database as the fixture, must stay closed
     * with no connection when opened from the popup, while the fixture's connection stays up.
     */
    @Test
    void openingASecondProjectOnTheSameDatabaseClosesItAgain() throws Exception {
        IProject second = ManagerUi.loginProject("reader");
        try {
            WorkbenchProjectWorkbenchAdapter.closeProject(second);
            ReportModelBrowserView browser = ManagerUi.browser();
            ManagerUi.selectInTree(browser, new ReportProject(second));
            runPopup(browser, "Open Report Project");
            assertFalse(second.isOpen());
            assertNull(DbFactory.getDbConnection(second));
            assertTrue(DbFactory.getDbConnection(Workbench.reportProject()).isConnected());
        } finally {
            // The login project is deleted in every case so it does not show up in the trees of
            // later tests.
            ManagerUi.delete(second);
        }
    }

    /**
     * Closing the parent project of a selected sub-project must leave the browser working; after
     * updateView, the sub-project's node is gone from the tree.
     */
    @Test
    void browserStaysUsableWhenTheProjectOfTheSelectedSubProjectCloses() throws Exception {
        Project sub = ManagerUi.subProject("closing", null);
        ReportModelBrowserView browser = ManagerUi.browser();
        ReportProject node = ManagerUi.fixture();
        try {
            ManagerUi.selectInTree(browser, sub);
            WorkbenchProjectWorkbenchAdapter.closeProject(node.convert());
            // the refresh puts the selection back: the sub-project's connection is gone by now
            browser.updateView();
            assertNull(browser.getTreeViewer().testFindItem(sub));
        } finally {
            // reopen also recreates the fixture's connection that the close dropped.
            reopen(node.convert());
        }
    }

    /**
     * Pumps events for 200 ms so the workbench re-evaluates enablement after the last selection,
     * then reports whether the metadata command has an active handler.
     */
    private static boolean metadataCommandHandled() {
        Workbench.dispatch(200);
        return PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(METADATA_COMMAND).isHandled();
    }

    /** The Database tab's text fields for the element selected in the browser. */
    private static List<Text> databaseTexts(ReportModelBrowserView browser, Object element) throws Exception {
        // The Properties view is shown first and the browser activated afterwards, so the sheet
        // tracks the browser's selection.
        PropertySheet sheet = (PropertySheet) ManagerUi.page().showView(IPageLayout.ID_PROP_SHEET);
        ManagerUi.page().activate(browser);
        // Clearing the selection before selecting the element forces a selection change even when
        // the same node is already selected, so the sheet rebuilds its page.
        browser.getTreeViewer().setSelection(null);
        ManagerUi.selectInTree(browser, element);
        TabbedPropertySheetPage page = (TabbedPropertySheetPage) sheet.getCurrentPage();
        page.setSelectedTab("propertyTab.report.database.nonRestricted");
        // Lets the tab switch and section creation finish before the section type is checked.
        Workbench.dispatch(300);
        assertTrue(page.getCurrentTab().getSectionAtIndex(0) instanceof DatabaseSection);
        Composite section = (Composite) page.getControl();
        List<Text> texts = new ArrayList<>();
        // Hidden texts are skipped, so only the fields shown on the current tab are returned, in
        // widget order.
        for (Text text : ManagerUi.widgets(section, Text.class)) {
            if (text.isVisible()) {
                texts.add(text);
            }
        }
        CCombo kind = ManagerUi.widgets(section, CCombo.class).stream().filter(CCombo::isVisible).findFirst().get();
        assertEquals("PostgreSQL", kind.getText());
        // The database kind combo must be enabled exactly when the project is closed, the same
        // lock the text fields follow; the cast requires element to be a ReportProject.
        assertEquals(!((ReportProject) element).convert().isOpen(), kind.isEnabled());
        return texts;
    }

    private static List<String> popupLabels(ReportModelBrowserView browser) {
        Menu menu = browser.getTreeViewer().getTree().getMenu();
        // Show is fired so the menu contributions and their enablement are computed; Hide
        // afterwards lets the next Show rebuild them.
        menu.notifyListeners(SWT.Show, new Event());
        List<String> labels = new ArrayList<>();
        for (MenuItem item : menu.getItems()) {
            // Mnemonic ampersands are stripped so the labels compare as they are shown.
            labels.add(item.getText().replace("&", ""));
        }
        menu.notifyListeners(SWT.Hide, new Event());
        Workbench.dispatch(100);
        return labels;
    }

    /** Runs the item of the tree's context menu (the popupMenus contributions for report projects). */
    private static void runPopup(ReportModelBrowserView browser, String label) {
        Menu menu = browser.getTreeViewer().getTree().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        try {
            for (MenuItem item : menu.getItems()) {
                if (item.getText().replace("&", "").equals(label)) {
                    // A matching but disabled item fails the test instead of being skipped.
                    assertTrue(item.isEnabled(), label + " enabled");
                    item.notifyListeners(SWT.Selection, new Event());
                    Workbench.dispatch(300);
                    return;
                }
            }
            // When no item matches, the message lists the labels on offer; popupLabels reopens the
            // menu for this inside the try, so Hide still runs afterwards.
            throw new AssertionError("no menu item " + label + " in " + popupLabels(browser));
        } finally {
            menu.notifyListeners(SWT.Hide, new Event());
        }
    }

    /**
     * Opens the project if needed and always creates a fresh connection with empty properties, so
     * the next test starts with a connected fixture whatever state a failed test left.
     */
    private static void reopen(IProject project) throws Exception {
        if (!project.isOpen()) {
            project.open(null);
        }
        DbFactory.createDbConnection(project, new Properties(), null);
    }
}
