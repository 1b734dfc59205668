/*
 * Shared helpers for the manager tests. They cover workbench access and command execution, widget
 * search and synthetic button presses, waiting on conditions, jobs and modal dialogs by title, and
 * database setup and reads in short transactions on a project's connection. onShell schedules
 * timers on the current display and waitUntil pumps events, so both work only on the UI thread. A
 * test arms onShell before the call that opens a modal dialog and then relies on the event loop to
 * run the handler. The database helpers use the fixture's report project unless another project is
 * given, and withFixtureClosed, loginProject and delete manage a second login's project.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.fail;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.api.adapter.WorkbenchProjectWorkbenchAdapter;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.project.ProjectStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** UI and data helpers of the report-project, browser and explorer tests. */
final class ManagerUi {

    /**
     * View ids of the Report Model Browser and the Report Explorer.
     */
    static final String BROWSER = "view.report.manager.reportModelBrowser.nonRestricted";
    static final String EXPLORER = "view.report.manager.reportExplorer.nonRestricted";

    private ManagerUi() {
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Shows and activates the Report Model Browser with fresh content. */
    static ReportModelBrowserView browser() throws Exception {
        Shell shell = page().getWorkbenchWindow().getShell();
        // Enlarging the window to the display bounds gives the views room, so the items and
        // widgets the tests search for are created and sized.
        shell.setBounds(shell.getDisplay().getBounds());
        ReportModelBrowserView view = (ReportModelBrowserView) page().showView(BROWSER);
        page().activate(view);
        // updateView reloads the content, so data written straight to the database appears.
        view.updateView();
        Workbench.dispatch(200);
        return view;
    }

    /** The fixture's report project as the browser tree shows it. */
    static ReportProject fixture() throws Exception {
        // Wraps the fixture project in the node type that the browser tree uses.
        return new ReportProject(Workbench.reportProject());
    }

    /** Selects the element in the browser tree (revealing it) and activates the browser. */
    static void selectInTree(ReportModelBrowserView view, Object element) {
        // Tree nodes for sub-projects exist only after their report project has been expanded, so
        // revealing them would otherwise find nothing.
        if (element instanceof Project) {
            // sub-projects are found below the expanded report projects
            for (IReportProject project : ReportProjectRootHelper.getInstance().getRoot().getProjects()) {
                view.getTreeViewer().expandToLevel(project, 1);
            }
        }
        // The true argument makes the viewer reveal the element.
        view.getTreeViewer().setSelection(new StructuredSelection(element), true);
        page().activate(view);
        Workbench.dispatch(200);
    }

    /** Selects the container in the tree, then the elements in the table. */
    static void selectInTable(ReportModelBrowserView view, Object container, Object... elements) {
        selectInTree(view, container);
        // The table shows the children of the container selected in the tree, so the tree
        // selection must come first.
        view.getTableViewer().setSelection(new StructuredSelection(elements), true);
        Workbench.dispatch(200);
    }

    static List<String> tableTexts(ReportModelBrowserView view, int column) {
        List<String> texts = new ArrayList<>();
        for (TableItem item : view.getTableViewer().getTable().getItems()) {
            texts.add(item.getText(column));
        }
        return texts;
    }

    /** The texts of the tree items below the given item (expanding it). */
    static List<String> childTexts(TreeItem item) {
        // setExpanded fires no event by itself, so an Expand event is sent to let the tree create
        // the children.
        item.setExpanded(true);
        Event event = new Event();
        event.item = item;
        item.getParent().notifyListeners(SWT.Expand, event);
        Workbench.dispatch(100);
        List<String> texts = new ArrayList<>();
        for (TreeItem child : item.getItems()) {
            texts.add(child.getText());
        }
        return texts;
    }

    /** Runs a command through the handler service, as a key binding or menu does. */
    static Object execute(String commandId) throws Exception {
        IHandlerService service = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getService(IHandlerService.class);
        // With no event, the handler runs on the current workbench selection and active part.
        return service.executeCommand(commandId, null);
    }

    /** Acts on the next shell with the given title once it opens (for modal dialogs the code opens). */
    static void onShell(String title, Consumer<Shell> action) {
        Display display = Display.getCurrent();
        // Gives up after 20 s without failing; if the shell never appears, the action simply does
        // not run.
        long end = System.currentTimeMillis() + 20000;
        // The one-element array lets the lambda schedule itself again.
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell shell : display.getShells()) {
                // Only visible shells count, so a dialog that is built but not yet shown is found
                // on a later tick.
                if (shell.isVisible() && title.equals(shell.getText())) {
                    action.accept(shell);
                    return;
                }
            }
            if (System.currentTimeMillis() < end) {
                // Polls again after 50 ms until the deadline.
                display.timerExec(50, poll[0]);
            }
        };
        // Armed now; it runs once the caller enters an event loop, such as a modal dialog's own
        // loop.
        display.timerExec(50, poll[0]);
    }

    /** Presses the button with the given label (mnemonics ignored). */
    static void press(Composite root, String label) {
        for (Button button : widgets(root, Button.class)) {
            // Ampersands are stripped so that "&Yes" matches "Yes"; the first match in creation
            // order is pressed.
            if (button.getText().replace("&", "").equals(label)) {
                button.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        // fail throws, so no button is pressed when the label is missing.
        fail("no button " + label);
    }

    /** All widgets of the type below the composite, in creation order. */
    static <T extends Control> List<T> widgets(Composite root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first: a child is added before its descendants, so the result follows creation
        // order within each composite, with nested widgets after their parent.
        for (Control child : root.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(widgets((Composite) child, type));
            }
        }
        return found;
    }

    /** Dispatches until the condition holds (20 s at most). */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition that holds
            // late still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Pumps events so that asynchronous UI updates can run.
            Workbench.dispatch(50);
        }
    }

    /** Waits until no job of the class is waiting or running. */
    static void joinJobs(Class<? extends Job> type) {
        waitUntil(type.getSimpleName(), () -> {
            // find(null) returns every job the manager knows of, whether waiting, sleeping or
            // running.
            for (Job job : Job.getJobManager().find(null)) {
                if (type.isInstance(job)) {
                    return false;
                }
            }
            return true;
        });
        // An extra pump lets UI updates queued by the finished job run.
        Workbench.dispatch(300);
    }

    /** Runs the reader in a new transaction on the project's connection. */
    static <R> R read(IProject project, Function<DbSession, R> reader) {
        // The commit in finally runs even when the reader throws, so the transaction never stays
        // open; the reader's exception still propagates.
        DbSession session = DbFactory.getDbConnection(project).createSession();
        session.beginTransaction();
        try {
            return reader.apply(session);
        } finally {
            session.commitTransaction();
        }
    }

    /** The entity as the project's connection loads it: the views of another connection hold other elements. */
    static <T extends ReportModelEntity> T as(IProject project, T entity) {
        // Entities loaded here belong to that project's connection, which matches the elements its
        // views show.
        return read(project, s -> entity.<T>reload(s));
    }

    /** A new sub-project (unique name with the prefix) below the given parent (null: the root). */
    static Project subProject(String prefix, Project parent) throws Exception {
        // The nanoTime suffix keeps names unique across tests that share the database.
        String name = prefix + "-" + System.nanoTime();
        return read(Workbench.reportProject(), s -> {
            Project project = new Project();
            project.setName(name);
            project.setDescription("");
            // The parent is reloaded in this session; a null parent places the project below the
            // root project.
            project.setParent(parent == null ? ProjectHome.getRootProject(s) : (Project) s.reload(parent));
            s.save(project);
            return project;
        });
    }

    /** Grants the login the right on the project. */
    static void grant(Project project, String login, AuthorizationKind kind) throws Exception {
        // findOrCreateUserRole creates the login's role if it does not exist yet.
        read(Workbench.reportProject(), s -> ProjectHome.createUserAuthorization(s, (Project) s.reload(project), kind,
                ProjectHome.findOrCreateUserRole(s, false, login)));
    }

    /** Moves the report into the project (database setup). */
    static void moveTo(Report report, Project project) throws Exception {
        read(Workbench.reportProject(), s -> {
            Report r = (Report) s.reload(report);
            // The report is removed from its old project before being added to the new one, so it
            // ends up in only one project.
            r.getProject().removeReport(r);
            ((Project) s.reload(project)).addReport(r);
            return null;
        });
    }

    /** A connection of the reader login that is no workspace project (as the wizard's connection test makes). */
    static DbConnection readerConnection() {
        // Describes a connection for the reader login on the report database; no workspace project
        // is involved, so the fixture may stay open.
        ProjectStub stub = new ProjectStub(DbKind.POSTGRESQL, "de.vw.exam.client.report.datamodel", "localhost", 5432,
                "", "report", "reader", DbFactory.encryptString("reader"));
        return DbFactory.createDbConnection(stub, new Properties(), null);
    }

    /** The report of that id, loaded anew (null if deleted). */
    static Report report(IProject project, Long id) {
        return read(project, s -> {
            // get returns null for a missing id instead of throwing.
            Report report = (Report) s.get(Report.class, id);
            if (report != null) {
                // Reads the project's name inside the transaction, so the lazily loaded project is
                // still usable after the session ends.
                report.getProject().getName();
            }
            return report;
        });
    }

    /**
     * Closes the fixture's project for the run of the action (only one open project may use the database), then
     * opens and connects it again.
     */
    static void withFixtureClosed(Step action) throws Exception {
        IProject fixture = Workbench.reportProject();
        WorkbenchProjectWorkbenchAdapter.closeProject(fixture);
        try {
            action.run();
        } finally {
            // Reopening the project does not connect it, so the connection is created again for
            // later tests; this runs even if the action fails.
            fixture.open(null);
            DbFactory.createDbConnection(fixture, new Properties(), null);
            Workbench.dispatch(200);
        }
    }

    /** A connected report project on the shared database with the given login (the fixture must be closed). */
    static IProject loginProject(String login) throws Exception {
        // The project name combines the login and nanoTime, so repeated calls do not clash.
        return Workbench.reportProject(login + "-" + System.nanoTime(), login);
    }

    /** A test step that may throw. */
    interface Step {
        void run() throws Exception;
    }

    /** Disconnects and deletes a project a test created. */
    static void delete(IProject project) throws Exception {
        DbConnection connection = DbFactory.getDbConnection(project);
        // A project without a connection skips the disposal.
        if (connection != null) {
            connection.dispose();
        }
        if (project.exists()) {
            // Deletes the content on disk as well, and forces removal even when the resource is
            // out of sync.
            project.delete(true, true, null);
        }
        // The report project root is told separately, so it drops the project from its list.
        ReportProjectRootHelper.getInstance().getRoot().projectDeleted(project);
    }
}
