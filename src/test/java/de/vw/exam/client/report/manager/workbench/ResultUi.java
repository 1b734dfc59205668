/*
 * Static helpers shared by the workbench tests. They build report folders from the example report
 * bundled as a test resource, import them with ImportXMLReportJob and read the results back
 * through database sessions. They also open reports in a Report Explorer and drive SWT menus,
 * wizards, jobs and native dialogs the way a user does. Every data read goes through
 * ManagerUi.read on the fixture's report project and reloads the objects inside that session. Menu
 * items are read only after a Show event has been sent to their menu, and popup sends Hide once it
 * has selected an item.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.fail;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.action.OpenReportAction;
import de.vw.exam.client.report.manager.imp.xml.ImportXMLReportJob;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/** Helpers of the measure, transfer, compare, search and link tests. */
final class ResultUi {

    private ResultUi() {
    }

    /** A name unique to this run. */
    static String unique(String prefix) {
        // Milliseconds plus the last three digits of nanoTime, so two calls within the same
        // millisecond usually still differ, for example "view-<millis>-417".
        return prefix + "-" + System.currentTimeMillis() + "-" + (System.nanoTime() % 1000);
    }

    /**
     * Imports the example report file, changed by edit, into the target project (the root when null), with the
     * files (name to content) beside it; returns the report loaded anew.
     */
    static Report importReport(String name, Project target, UnaryOperator<String> edit, Map<String, byte[]> files)
            throws Exception {
        // find looks the report up by this same name, so the import fails the test unless a report
        // with exactly that name appears in the target project.
        File file = reportFolder(name, edit, files).resolve(name + ".xml").toFile();
        Project into = target != null ? target : root();
        Job job = new ImportXMLReportJob(into, file.getAbsolutePath());
        // The job is scheduled and waited for, so the report is in the database before find
        // reloads the project.
        job.schedule();
        Workbench.waitFor(job);
        Report report = find(into, name);
        if (report == null) {
            fail("report " + name + " was not imported");
        }
        return report;
    }

    /**
     * A report folder as the program writes it, named after the report: the example report file, changed by edit, as
     * {@code <name>/<name>.xml}, with the files (relative path to content) beside it.
     */
    static Path reportFolder(String name, UnaryOperator<String> edit, Map<String, byte[]> files) throws Exception {
        // createTempDirectory makes a fresh parent on every call, so the report folder can carry
        // the report's name without clashing with folders from earlier calls.
        Path dir = Files.createTempDirectory("report").resolve(name);
        String xml = new String(resource("/reports/example-report/example-report.xml"), StandardCharsets.UTF_8);
        Files.createDirectories(dir);
        // The example XML passes through edit before it is written; UnaryOperator.identity() keeps
        // it unchanged.
        Files.writeString(dir.resolve(name + ".xml"), edit.apply(xml));
        for (Map.Entry<String, byte[]> entry : files.entrySet()) {
            // The parent folders of each relative path are created, so "log/..." gets its log
            // folder. For a plain file name the parent is dir itself, which already exists.
            Files.createDirectories(dir.resolve(entry.getKey()).getParent());
            Files.write(dir.resolve(entry.getKey()), entry.getValue());
        }
        return dir;
    }

    /** The example report's log (index.html) and its tests' logs (log/...), as its folder holds them. */
    static Map<String, byte[]> exampleLogs() throws Exception {
        // The keys are paths relative to the example report folder, so passing this map to
        // reportFolder lays the logs out as that folder holds them.
        Map<String, byte[]> files = new java.util.HashMap<>();
        for (String file : List.of("index.html", "log/OpenWindow__2024-03-12__09-15-00_1.html",
                "log/CloseWindow__2024-03-12__09-16-00_1.html", "log/LockAllDoors__2024-03-12__09-17-10_1.html")) {
            files.put(file, resource("/reports/example-report/" + file));
        }
        return files;
    }

    /** The report of that name in the project (loaded anew), or null. */
    static Report find(Project project, String name) throws Exception {
        // The project is reloaded in the session, so its reports come from the database rather
        // than from an object loaded earlier. The first report with an equal name wins; null is
        // returned when none matches.
        return ManagerUi.read(Workbench.reportProject(), s -> {
            for (Report report : ((Project) s.reload(project)).getReports()) {
                if (name.equals(report.getName())) {
                    return report;
                }
            }
            return null;
        });
    }

    /** A resource of the test bundle as bytes. */
    static byte[] resource(String path) throws Exception {
        // getResourceAsStream returns null for a path that is missing, so a wrong path ends in a
        // NullPointerException here.
        return Workbench.class.getResourceAsStream(path).readAllBytes();
    }

    /** The tests of a report (all groups), loaded in one session. */
    static List<Test> tests(Report report) throws Exception {
        return ManagerUi.read(Workbench.reportProject(), s -> {
            List<Test> tests = new ArrayList<>();
            for (Grp grp : ((Report) s.reload(report)).getGrps()) {
                for (Test test : grp.getTests()) {
                    // These calls touch the subtests and the group's report while the session is
                    // open, so they are loaded before the tests are used outside read.
                    test.getSubtests().size();
                    test.getGrp().getReport().getName();
                    tests.add(test);
                }
            }
            return tests;
        });
    }

    /**
     * Reads all tests through tests and returns the first one with that name; when none matches it
     * throws instead of returning null, so callers fail at once.
     */
    static Test test(Report report, String name) throws Exception {
        for (Test test : tests(report)) {
            if (name.equals(test.getName())) {
                return test;
            }
        }
        throw new AssertionError("no test " + name);
    }

    /** Opens the report in a Report Explorer (as the open action does) and returns the view, tree expanded. */
    static ReportExplorerView explorer(Report report) {
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setMaximized(true);
        new OpenReportAction(report).run();
        Workbench.dispatch(300);
        // The explorer is taken from the manager once the open action has run, so it is the view
        // that actually shows this report.
        ReportExplorerView view = ReportExplorerManager.getInstance().getReportExplorer(report);
        // Expanding everything creates the items of every level, so that item and label searches
        // can reach deep entries.
        view.getTreeViewer().expandAll();
        Workbench.dispatch(200);
        return view;
    }

    /** The first tree item (depth first) whose data matches. */
    static TreeItem item(TreeItem[] items, Predicate<Object> data) {
        // Pre-order: an item is tested before its children, and its children before its next
        // sibling.
        for (TreeItem item : items) {
            if (data.test(item.getData())) {
                return item;
            }
            TreeItem found = item(item.getItems(), data);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Shows the control's context menu and selects the item on the path of labels (mnemonics ignored). */
    static void popup(Control control, String... path) {
        MenuItem item = menuItem(control, path);
        // A disabled item fails the test instead of having its selection listeners run.
        if (!item.isEnabled()) {
            fail(String.join(" > ", path) + " is disabled");
        }
        item.notifyListeners(SWT.Selection, new Event());
        // Hide goes to the context menu after the selection, closing the menu that menuItem
        // showed.
        control.getMenu().notifyListeners(SWT.Hide, new Event());
    }

    /** The item on the path of labels (prefixes, mnemonics ignored) of the control's context menu, menus shown. */
    static MenuItem menuItem(Control control, String... path) {
        return menuItem(control.getMenu(), path);
    }

    /** The item on the path of labels (prefixes, mnemonics ignored) from the menu (a menu bar too), menus shown. */
    static MenuItem menuItem(Menu menu, String... path) {
        // For each label after the first, the search moves into the submenu of the item found for
        // the previous label, and Show is sent to each menu before its items are read.
        MenuItem found = null;
        for (String label : path) {
            if (found != null) {
                menu = found.getMenu();
            }
            menu.notifyListeners(SWT.Show, new Event());
            Workbench.dispatch(50);
            found = null;
            // The loop does not stop at the first match, so the last item starting with the label
            // wins. For example, "Set" against "Set Valuation/Comment" and "Settings" picks
            // "Settings", and "&Open" matches "Open".
            for (MenuItem item : menu.getItems()) {
                if (item.getText().replace("&", "").trim().startsWith(label)) {
                    found = item;
                }
            }
            // found is reset for each label, so a label missing from its menu fails even when the
            // previous one was found.
            if (found == null) {
                fail("no menu item " + label + " in " + labels(menu));
            }
        }
        return found;
    }

    static List<String> labels(Menu menu) {
        List<String> labels = new ArrayList<>();
        for (MenuItem item : menu.getItems()) {
            labels.add(item.getText().replace("&", "").trim());
        }
        return labels;
    }

    /** Labels of the items of the submenu on the path (the context menu itself for no path), menus shown. */
    static List<String> popupLabels(Control control, String... path) {
        // With no path the context menu itself is used; otherwise it is the submenu of the last
        // item, which menuItem has already shown on the way.
        Menu menu = path.length == 0 ? control.getMenu() : menuItem(control, path).getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        Workbench.dispatch(50);
        return labels(menu);
    }

    /** Answers the next input dialog with that title: types the value and presses OK. */
    static void answerInput(String title, String value) {
        ManagerUi.onShell(title, shell -> {
            ManagerUi.widgets(shell, Text.class).get(0).setText(value);
            ManagerUi.press(shell, "OK");
        });
    }

    /** Creates the export (or import) wizard registered under the id, as the File menu's wizards do. */
    static org.eclipse.ui.IWorkbenchWizard registered(String id) throws Exception {
        // The id's prefix picks the registry: ids starting with "export" are looked up among
        // export wizards, and all others among import wizards.
        org.eclipse.ui.wizards.IWizardDescriptor descriptor = id.startsWith("export")
                ? PlatformUI.getWorkbench().getExportWizardRegistry().findWizard(id)
                : PlatformUI.getWorkbench().getImportWizardRegistry().findWizard(id);
        if (descriptor == null) {
            fail("no wizard registered as " + id);
        }
        return descriptor.createWizard();
    }

    /** Opens the wizard in a dialog that does not block. */
    static WizardDialog open(IWizard wizard) {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        WizardDialog dialog = new WizardDialog(shell, wizard);
        // With blocking off, open returns at once, so the test can fill in pages and press buttons
        // afterwards.
        dialog.setBlockOnOpen(false);
        dialog.open();
        Workbench.dispatch(200);
        return dialog;
    }

    /** Runs the step and returns the first job of the type scheduled meanwhile (null if none). */
    static <T extends Job> T scheduled(Class<T> type, ManagerUi.Step step) throws Exception {
        AtomicReference<T> job = new AtomicReference<>();
        JobChangeAdapter listener = new JobChangeAdapter() {
            @Override
            public void scheduled(IJobChangeEvent event) {
                if (type.isInstance(event.getJob())) {
                    // compareAndSet from null keeps only the first job of the type and ignores any
                    // later ones.
                    job.compareAndSet(null, type.cast(event.getJob()));
                }
            }
        };
        // The listener is on the global job manager only while the step runs and is removed in
        // finally, so jobs scheduled outside the step are not caught.
        Job.getJobManager().addJobChangeListener(listener);
        try {
            step.run();
        } finally {
            Job.getJobManager().removeJobChangeListener(listener);
        }
        return job.get();
    }

    /** Runs the step, waits for the job of the type it scheduled and returns it. */
    static <T extends Job> T runJob(Class<T> type, ManagerUi.Step step) throws Exception {
        T job = scheduled(type, step);
        // Fails when the step scheduled no such job; otherwise it waits for the job to finish
        // before returning it.
        if (job == null) {
            fail("no " + type.getSimpleName() + " scheduled");
        }
        Workbench.waitFor(job);
        Workbench.dispatch(200);
        return job;
    }

    /**
     * Replaces the text of the focused field of a native dialog (select all, type) and presses Enter, through the
     * display's event queue.
     */
    static void type(String text) {
        Display display = Display.getCurrent();
        // Ctrl down, A down and up, Ctrl up selects the field's whole text, so the characters
        // typed next replace it instead of being appended.
        post(display, SWT.KeyDown, SWT.CTRL, (char) 0);
        post(display, SWT.KeyDown, 0, 'a');
        post(display, SWT.KeyUp, 0, 'a');
        post(display, SWT.KeyUp, SWT.CTRL, (char) 0);
        for (char c : text.toCharArray()) {
            // Each character is posted as key down then key up with key code 0, so only the
            // character itself is sent.
            post(display, SWT.KeyDown, 0, c);
            post(display, SWT.KeyUp, 0, c);
        }
        // Enter is posted with CR as both key code and character, which confirms the dialog.
        post(display, SWT.KeyDown, SWT.CR, SWT.CR);
        post(display, SWT.KeyUp, SWT.CR, SWT.CR);
    }

    /** Posts a key event to the display's event queue, as the keyboard does. */
    static void post(Display display, int type, int keyCode, char character) {
        Event event = new Event();
        event.type = type;
        event.keyCode = keyCode;
        event.character = character;
        // Display.post puts the event into the system's input queue, so it reaches whatever has
        // focus, native dialogs included.
        display.post(event);
    }

    /** The report project's root project, loaded anew. */
    static Project root() throws Exception {
        // getRootProject is called with the session, so the root comes from the database.
        return ManagerUi.read(Workbench.reportProject(), ProjectHome::getRootProject);
    }

    /** Runs the reader in a new transaction of the fixture's connection. */
    static <R> R read(java.util.function.Function<DbSession, R> reader) throws Exception {
        return ManagerUi.read(Workbench.reportProject(), reader);
    }

    static boolean connected() throws Exception {
        // Whether the database connection of the fixture's report project is currently open.
        return DbFactory.getDbConnection(Workbench.reportProject()).isConnected();
    }
}
