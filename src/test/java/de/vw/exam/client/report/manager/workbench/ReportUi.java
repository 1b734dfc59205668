/*
 * Collects the UI gestures that the explorer, editor and Properties view tests share. Most helpers
 * imitate a user by setting widget state and then firing the SWT event that a real click,
 * expansion or key press would send, because the viewers react to events rather than to state
 * changes. Each helper then pumps the event loop with Workbench.dispatch so listeners settle
 * before the caller asserts. Lookups fail the test with a named message instead of returning null.
 * The file dialog helpers post keystrokes on timers because a native dialog blocks the thread that
 * opened it.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.ISection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/** Helpers of the explorer, editor and Properties view tests. */
final class ReportUi {

    private ReportUi() {
    }

    /**
     * Opens the editor on the input. Without a native browser (WebKitGTK) the pages holding an SWT Browser report it
     * in an "Open Page" error dialog; that dialog is closed, so the other pages stay testable.
     */
    static IEditorPart openEditor(IEditorInput input, String editorId) throws Exception {
        // The dialog handler is registered before the editor opens, so it is in place when the
        // dialog appears while the editor opens.
        ManagerUi.onShell("Open Page", shell -> ManagerUi.press(shell, "OK"));
        IEditorPart editor = ManagerUi.page().openEditor(input, editorId);
        Workbench.dispatch(300);
        return editor;
    }

    /** Activates the editor page with that id and returns it. */
    static <T> T page(FormEditor editor, String id, Class<T> type) {
        ManagerUi.onShell("Open Page", shell -> ManagerUi.press(shell, "OK"));
        // setActivePage returns null for an unknown id, which the assertion then reports together
        // with the id.
        Object page = editor.setActivePage(id);
        Workbench.dispatch(300);
        assertNotNull(page, "page " + id);
        return type.cast(page);
    }

    /** The browser's document (as rendered, e.g. after a stylesheet) once it holds the text (10 s at most). */
    static String html(Browser browser, String text) {
        // The one-element array lets the lambda hand out the last document it read.
        String[] html = new String[1];
        ManagerUi.waitUntil("browser showing " + text, () -> {
            // A null result counts as an empty document, so polling goes on until the text appears
            // or the wait gives up.
            Object result = browser.evaluate("return document.documentElement.outerHTML;");
            html[0] = result == null ? "" : result.toString();
            return html[0].contains(text);
        });
        return html[0];
    }

    /** Selects the element in the part's viewer and shows the Properties view's tab for it. */
    static TabbedPropertySheetPage properties(IWorkbenchPart part, StructuredViewer viewer, Object element,
            String tabId) throws Exception {
        PropertySheet sheet = (PropertySheet) ManagerUi.page().showView(IPageLayout.ID_PROP_SHEET);
        ManagerUi.page().activate(part);
        // Clearing the selection first forces a change event even if the element was already
        // selected, so the sheet rebuilds for it.
        viewer.setSelection(StructuredSelection.EMPTY);
        Workbench.dispatch(100);
        // reveal set to true makes the viewer expand and scroll to the element before selecting
        // it.
        viewer.setSelection(new StructuredSelection(element), true);
        Workbench.dispatch(300);
        TabbedPropertySheetPage page = (TabbedPropertySheetPage) sheet.getCurrentPage();
        page.setSelectedTab(tabId);
        Workbench.dispatch(300);
        return page;
    }

    /** The section of the type on the page's current tab. */
    static <T> T section(TabbedPropertySheetPage page, Class<T> type) {
        for (ISection section : page.getCurrentTab().getSections()) {
            if (type.isInstance(section)) {
                return type.cast(section);
            }
        }
        // fail always throws; returning its result lets the generic method end without a value.
        return fail("no " + type.getSimpleName() + " on tab " + page.getSelectedTab().getLabel());
    }

    /** The explorer's tree item (expanded tree, depth first) whose data matches. */
    static TreeItem item(ReportExplorerView view, Predicate<Object> data) {
        // The tree is fully expanded first so nested items exist when the search runs.
        view.getTreeViewer().expandAll();
        Workbench.dispatch(100);
        TreeItem item = ResultUi.item(view.getTreeViewer().getTree().getItems(), data);
        assertNotNull(item, "tree item");
        return item;
    }

    /** Selects the element in the explorer, the explorer active. */
    static void select(ReportExplorerView view, Object element) {
        ManagerUi.page().activate(view);
        view.getTreeViewer().setSelection(new StructuredSelection(element), true);
        Workbench.dispatch(200);
    }

    /** The tree item on the path of texts, items expanded on the way (as a user opens them). */
    static TreeItem find(Tree tree, String... path) {
        TreeItem[] items = tree.getItems();
        TreeItem found = null;
        for (String text : path) {
            // From the second path element on, the previous match is expanded as a user would, so
            // its children are created, and only those children are searched.
            if (found != null) {
                expand(found);
                items = found.getItems();
            }
            found = null;
            // There is no break, so if several siblings share the text, the last one wins.
            for (TreeItem item : items) {
                if (item.getText().equals(text)) {
                    found = item;
                }
            }
            // Every step must match; otherwise the test fails and names the text it did not find.
            assertNotNull(found, "tree item " + text);
        }
        return found;
    }

    /** Expands the item as a user does, so the viewer creates its children. */
    static void expand(TreeItem item) {
        // setExpanded alone sends no event; the Expand event is what makes the viewer fill in the
        // children.
        item.setExpanded(true);
        Event event = new Event();
        event.item = item;
        item.getParent().notifyListeners(SWT.Expand, event);
        Workbench.dispatch(100);
    }

    /** Selects the item as a click does, so the viewer reports the selection. */
    static void click(Tree tree, TreeItem item) {
        // Tree.setSelection fires no Selection event, so one is sent with the item.
        tree.setSelection(item);
        Event event = new Event();
        event.item = item;
        tree.notifyListeners(SWT.Selection, event);
        Workbench.dispatch(100);
    }

    /** Double-clicks the explorer's item as a user does: selects it, then the default selection the viewer opens by. */
    static void doubleClick(ReportExplorerView view, TreeItem item) {
        Tree tree = view.getTreeViewer().getTree();
        ManagerUi.page().activate(view);
        click(tree, item);
        Event event = new Event();
        event.item = item;
        // DefaultSelection is the event a double click sends; the longer dispatch gives the opened
        // element time to show.
        tree.notifyListeners(SWT.DefaultSelection, event);
        Workbench.dispatch(500);
    }

    /** Selects the row as a click does, so the viewer reports the selection. */
    static void click(Table table, int row) {
        // Table.setSelection fires no event either, so Selection is sent with the row's item.
        table.setSelection(row);
        Event event = new Event();
        event.item = table.getItem(row);
        table.notifyListeners(SWT.Selection, event);
        Workbench.dispatch(100);
    }

    /** The texts of all items of the tree (expanded), depth first. */
    static List<String> texts(Tree tree) {
        List<String> texts = new ArrayList<>();
        collect(tree.getItems(), texts);
        return texts;
    }

    /**
     * Each item is listed before its children, which gives depth-first order; only items that
     * already exist in the widget are visited.
     */
    private static void collect(TreeItem[] items, List<String> texts) {
        for (TreeItem item : items) {
            texts.add(item.getText());
            collect(item.getItems(), texts);
        }
    }

    /** The texts of the table's column for all rows. */
    static List<String> texts(Table table, int column) {
        List<String> texts = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            texts.add(item.getText(column));
        }
        return texts;
    }

    /** The action of the contribution item with that id (a toolbar or menu of a part). */
    static IAction action(IContributionManager manager, String id) {
        IContributionItem item = manager.find(id);
        assertNotNull(item, "contribution " + id);
        // The cast fails if the item with that id is not an action item.
        return ((ActionContributionItem) item).getAction();
    }

    /** The first action of the type in the contribution manager. */
    static <T extends IAction> T action(IContributionManager manager, Class<T> type) {
        for (IContributionItem item : manager.getItems()) {
            // Items of other kinds are skipped, and the first match in the manager's order wins.
            if (item instanceof ActionContributionItem && type.isInstance(((ActionContributionItem) item).getAction())) {
                return type.cast(((ActionContributionItem) item).getAction());
            }
        }
        return fail("no " + type.getSimpleName());
    }

    /** Clicks the view's toolbar button of the action with that id (a check box toggles). */
    static void clickToolItem(IViewPart view, String id) {
        ToolBarManager manager = (ToolBarManager) view.getViewSite().getActionBars().getToolBarManager();
        IContributionItem contribution = manager.find(id);
        assertNotNull(contribution, "toolbar item " + id);
        for (ToolItem item : manager.getControl().getItems()) {
            // A tool item's data is its contribution item, which links the widget to the id.
            if (item.getData() == contribution) {
                // A check-style item flips its selection before the event, as a real click would,
                // so the action sees the new state.
                if ((item.getStyle() & SWT.CHECK) != 0) {
                    item.setSelection(!item.getSelection());
                }
                item.notifyListeners(SWT.Selection, new Event());
                Workbench.dispatch(300);
                return;
            }
        }
        fail("toolbar item " + id + " not shown");
    }

    /**
     * Answers the next native save dialog the code opens as a user does: replaces the name field's text (Ctrl+A) by
     * the path and presses Enter, through the display's event queue.
     */
    static void answerSaveDialog(String path) {
        answerFileDialog(path, false);
    }

    /** Answers the next native open dialog: opens its location field (Ctrl+L), types the path, presses Enter. */
    static void answerOpenDialog(String path) {
        answerFileDialog(path, true);
    }

    /**
     * Keys go out through ResultUi.post on chained timers: Ctrl with l or a after 1.5 s, the path
     * character by character 300 ms later, then Enter 500 ms after that; the timers run while the
     * dialog's own event loop spins.
     */
    private static void answerFileDialog(String path, boolean location) {
        // Must be called on the UI thread; elsewhere Display.getCurrent returns null.
        Display display = Display.getCurrent();
        display.timerExec(1500, () -> {
            ResultUi.post(display, SWT.KeyDown, SWT.CTRL, (char) 0);
            // With location set, the shortcut is Ctrl+L, which opens the location field; otherwise
            // Ctrl+A selects the name field's text, so the typed path replaces it.
            ResultUi.post(display, SWT.KeyDown, 0, location ? 'l' : 'a');
            ResultUi.post(display, SWT.KeyUp, 0, location ? 'l' : 'a');
            ResultUi.post(display, SWT.KeyUp, SWT.CTRL, (char) 0);
            display.timerExec(300, () -> {
                for (char c : path.toCharArray()) {
                    ResultUi.post(display, SWT.KeyDown, 0, c);
                    ResultUi.post(display, SWT.KeyUp, 0, c);
                }
                display.timerExec(500, () -> {
                    ResultUi.post(display, SWT.KeyDown, SWT.CR, (char) 0);
                    ResultUi.post(display, SWT.KeyUp, SWT.CR, (char) 0);
                });
            });
        });
    }
}
