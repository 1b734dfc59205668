package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.action.OpenReportAction;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.api.event.IReportEventListener;
import de.vw.exam.client.report.manager.api.event.IReportExplorerEventService;
import de.vw.exam.client.report.manager.api.event.ReportEvent;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J50: the public API Reportmanager; its event service tells listeners about opened and closing reports. */
class ReportmanagerApiTest {

    /** Records the events it gets. */
    private static class Recorder implements IReportEventListener {
        final List<String> events = new ArrayList<>();
        final List<ReportEvent> received = new ArrayList<>();

        /** The events about the report (a reused explorer first closes the report it showed). */
        List<String> about(Report report) {
            return events.stream().filter(e -> e.endsWith(" " + report.getName())).toList();
        }

        @Override
        public void reportOpened(ReportEvent event) {
            events.add("opened " + event.getReport().getName());
            received.add(event);
        }

        @Override
        public void reportClosing(ReportEvent event) {
            events.add("closing " + event.getReport().getName());
            received.add(event);
        }
    }

    @Test
    void listenerHearsReportsOpenAndClose() throws Exception {
        Report report = Workbench.importReport("api-" + System.currentTimeMillis());
        IReportExplorerEventService service = Reportmanager.getReportEventService();
        assertSame(service, Reportmanager.getReportEventService());
        Recorder recorder = new Recorder();
        service.addReportEventListener(recorder);
        try {
            new OpenReportAction(report).run();
            assertEquals(List.of("opened " + report.getName()), recorder.about(report));
            ReportEvent opened = recorder.received.get(recorder.received.size() - 1);
            assertEquals(report, opened.getReport());
            assertSame(ReportExplorerManager.getInstance().getReportExplorer(report), opened.getSource(),
                    "the explorer showing the report");
            Workbench.screenshot("J50-report-opened-event");
            ReportExplorerManager.getInstance().closeReport(report);
            assertEquals(List.of("opened " + report.getName(), "closing " + report.getName()), recorder.about(report));
        } finally {
            service.removeReportEventListener(recorder);
        }
        int heard = recorder.events.size();
        new OpenReportAction(report).run();
        assertEquals(heard, recorder.events.size(), "a removed listener hears nothing");
    }

    @Test
    void failingListenerDoesNotStopTheOthers() throws Exception {
        Report report = Workbench.importReport("api-fail-" + System.currentTimeMillis());
        IReportEventListener failing = new Recorder() {
            @Override
            public void reportOpened(ReportEvent event) {
                throw new IllegalStateException("listener fault");
            }
        };
        Recorder recorder = new Recorder();
        IReportExplorerEventService service = Reportmanager.getReportEventService();
        service.addReportEventListener(failing);
        service.addReportEventListener(recorder);
        try {
            new OpenReportAction(report).run();
            assertEquals(List.of("opened " + report.getName()), recorder.about(report));
        } finally {
            service.removeReportEventListener(failing);
            service.removeReportEventListener(recorder);
        }
    }
}
