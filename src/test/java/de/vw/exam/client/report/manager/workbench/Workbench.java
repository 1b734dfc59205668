/*
 * Test helpers shared by the workbench tests. reportProject creates an Eclipse project with the
 * report nature only when no project of that name exists yet: it stores the database login as
 * project properties, connects the project and registers it in the report root, and later calls
 * return the existing project untouched. importReport loads an example report through ResultUi.
 * waitFor and dispatch keep the SWT event loop running while they wait, so jobs that post work to
 * the UI thread can finish, and screenshot calls dispatch before it copies the screen.
 */
package de.vw.exam.client.report.manager.workbench;

import de.vw.exam.client.report.datamodel.EnhancedReportDataModelPlugin;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/** Shared fixture of the workbench tests: a report project on the local database, example reports, screenshots. */
final class Workbench {

    /**
     * Name of the project that reportProject() sets up on its first call and reuses on later
     * calls.
     */
    static final String PROJECT = "reports";

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private Workbench() {
    }

    /** The report project on the local database (login report), created the way the new-project wizard does. */
    static IProject reportProject() throws Exception {
        return reportProject(PROJECT, "report");
    }

    /**
     * The setup below runs only when the project does not exist yet; an existing project of that
     * name is returned as it is, even if it was set up with a different login. The login serves as
     * both the user name and the password.
     */
    static IProject reportProject(String name, String login) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (!project.exists()) {
            IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription(name);
            desc.setNatureIds(new String[] { "de.exam.reportmanager.EXAMReportProject" });
            // IProject.create leaves a new project closed, so it is opened before its properties
            // and its connection are set up.
            project.create(desc, null);
            project.open(null);
            DbFactory.setProjectProperty(project, "USER", login);
            DbFactory.encryptProjectProperty(project, "PWD", login);
            DbFactory.setProjectProperty(project, "HOST", "localhost");
            DbFactory.setProjectProperty(project, "PORT", "5432");
            DbFactory.setProjectProperty(project, "SCHEMA", "report");
            DbFactory.setProjectProperty(project, "DBKIND", DbKind.POSTGRESQL.name());
            DbFactory.setProjectProperty(project, "SERVICE_OR_SID", "");
            DbFactory.createDbConnection(project, new Properties(), null);
            // as the wizard does: the configuration file and the project in the browsers' root
            ProjectConfigurationHelper.syncProjectConfigurationFromOpenedProjectToFile(project);
            ReportProjectRootHelper.getInstance().getRoot().projectCreated(project);
        }
        return project;
    }

    /** The root project of the report project's database, in a new open session. */
    static Project root(IProject project, DbSession session) throws Exception {
        return EnhancedReportDataModelPlugin.getDefault().getRootProject(project, session);
    }

    /** Imports the example report file under the given report name (its file name) into the root project. */
    static Report importReport(String reportName) throws Exception {
        // The map holds one extra file, index.html, whose body is the report name, e.g.
        // <html><body>r1</body></html> for r1, as UTF-8 bytes. The identity lambda passes the
        // report XML through unchanged.
        return ResultUi.importReport(reportName, null, xml -> xml,
                Map.of("index.html", ("<html><body>" + reportName + "</body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    /** Waits for a job while the UI thread keeps dispatching. */
    static void waitFor(Job job) {
        Display display = Display.getCurrent();
        // Job.getResult stays null until the job has finished a run, so a job that is still
        // waiting to start keeps the loop going even while its state is NONE. The loop ends only
        // when the job is back to NONE with a result, so a job that is never scheduled keeps it
        // looping.
        while (job.getState() != Job.NONE || job.getResult() == null) {
            // Off the UI thread, Display.getCurrent() is null and the loop only sleeps. On the UI
            // thread, readAndDispatch handles one pending event and returns false when none is
            // left; the thread sleeps only then, so the wait does not spin.
            if (display == null || !display.readAndDispatch()) {
                sleep(20);
            }
        }
    }

    /** Runs the event loop for the given milliseconds, so asynchronous UI work happens. */
    static void dispatch(long millis) {
        Display display = Display.getCurrent();
        // Wall-clock deadline: the loop runs for at least millis milliseconds, plus up to one
        // sleep or one dispatched event. Example: dispatch(100) with an idle queue makes about ten
        // sleeps of 10 ms each.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (display == null || !display.readAndDispatch()) {
                sleep(10);
            }
        }
    }

    /** Saves a screenshot of the display to target/screenshots/name.png (for looking at a job's result). */
    static void screenshot(String name) {
        // Must run on the UI thread, because Display.getCurrent() is null on any other thread.
        Display display = Display.getCurrent();
        // Lets pending paint and layout events run first, so the capture shows the current state.
        dispatch(300);
        Image image = new Image(display, display.getBounds());
        // The GC is opened on the display itself, so copyArea fills the image with the whole
        // screen, not with a single shell.
        GC gc = new GC(display);
        gc.copyArea(image, 0, 0);
        // GC and Image hold native resources, so each is disposed once its work is done; the image
        // only after its data has been saved.
        gc.dispose();
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { image.getImageData() };
        // The path is relative, so it resolves against the process's working directory; mkdirs
        // changes nothing when the folder already exists.
        new File("target/screenshots").mkdirs();
        loader.save("target/screenshots/" + name + ".png", SWT.IMAGE_PNG);
        image.dispose();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it; the caller's loop goes on
            // anyway.
            Thread.currentThread().interrupt();
        }
    }
}
