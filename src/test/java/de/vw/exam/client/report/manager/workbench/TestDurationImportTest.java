/*
 * Runs the test-duration import wizard on all tests of a report and checks what reaches the stub
 * modelling server. With the server connected, each test case id, formed from the report's unique
 * suffix, gets its duration. With the server disconnected, the job ends with an error and nothing
 * is stored. The connection belongs to a shared server instance, so every test leaves it
 * connected.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.job.ImportTestCaseDurationJob;
import de.vw.exam.client.rpc.api.ExamServer;
import de.vw.exam.client.rpc.api.ExamServerRepo;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;

/** Send the execution times of a report's tests to the (stub) modelling server as test case durations;
 * the server is connected from the start, as the client's login to its server is. */
class TestDurationImportTest {

    /**
     * Kept in a field so the clean-up can close a dialog that is still open when a test fails.
     */
    private WizardDialog dialog;

    @AfterEach
    void close() {
        // The server is reconnected every time, so a failure after the disconnect does not leave
        // the shared server offline. The dialog is closed only while its shell exists.
        ExamServerRepo.INSTANCE.get().connect();
        if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            dialog.close();
        }
    }

    Job finish(Report report, String screenshot) throws Exception {
        org.eclipse.ui.IWorkbenchWizard wizard = ResultUi.registered("importWizard.report.testDuration.nonRestricted");
        // The wizard is given every test of the report as its selection. Pressing Finish starts
        // the import job, which runJob hands back.
        wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(ResultUi.tests(report).toArray()));
        dialog = ResultUi.open(wizard);
        if (screenshot != null) {
            Workbench.screenshot(screenshot);
        }
        return ResultUi.runJob(ImportTestCaseDurationJob.class, () -> ManagerUi.press(dialog.getShell(), "Finish"));
    }

    @org.junit.jupiter.api.Test
    void durationsOfTheSelectedTestsAreStoredOnTheServerConnectedFromTheStart() throws Exception {
        String suffix = ResultUi.unique("report");
        Report report = CompareTestRunsTest.run(suffix, suffix, false);
        ExamServer server = ExamServerRepo.INSTANCE.get();
        Job job = finish(report, "duration-wizard");
        // The status message is the failure text when the job does not end OK.
        assertEquals(IStatus.OK, job.getResult().getSeverity(), job.getResult().getMessage());
        // Each duration is stored under a test case id built from the report's suffix.
        assertEquals("00:00:00:50", server.modeler().getTestCaseDuration(suffix + "-TC-101"));
        assertEquals("00:00:01:10", server.modeler().getTestCaseDuration(suffix + "-TC-102"));
        assertEquals("00:00:01:10", server.modeler().getTestCaseDuration(suffix + "-TC-201"));

        String other = ResultUi.unique("offline");
        Report offline = CompareTestRunsTest.run(other, other, false);
        // The server is disconnected before the second import, so that job must end with an error.
        server.disconnect();
        job = finish(offline, null);
        assertEquals(IStatus.ERROR, job.getResult().getSeverity());
        assertTrue(job.getResult().getMessage().contains("No server connection available"), job.getResult().getMessage());
        // Reconnecting first makes the query possible; null then shows the offline import stored
        // nothing.
        server.connect();
        assertNull(server.modeler().getTestCaseDuration(other + "-TC-101"), "nothing stored while not connected");
    }
}
