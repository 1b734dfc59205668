/*
 * Checks the public Reportmanager API in three tests. Its report event service is one shared
 * instance; its listeners hear "opened" when OpenReportAction runs and "closing" when
 * ReportExplorerManager closes the report, hear nothing once removed, and still hear events when
 * another listener throws. The third test uses reflection to walk every public method and
 * constructor signature reachable from Reportmanager and SearchForResultsWizard. It compares the
 * packages of the plug-in's own types with the packages the bundle wiring exports. Listeners are
 * removed in finally blocks because the service is shared with later tests.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.action.OpenReportAction;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.api.event.IReportEventListener;
import de.vw.exam.client.report.manager.api.event.IReportExplorerEventService;
import de.vw.exam.client.report.manager.api.event.ReportEvent;
import de.vw.exam.client.report.manager.search.modeller.SearchForResultsWizard;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;

/**
 * The public API Reportmanager; its event service tells listeners about opened and closing reports; the bundle
 * exports the packages of the API and of the modeller's wizard for other plug-ins.
 */
class ReportmanagerApiTest {

    /** Records the events it gets. */
    private static class Recorder implements IReportEventListener {
        /**
         * Strings such as "opened <name>" or "closing <name>", in the order they arrive; received
         * holds the event objects in the same order.
         */
        final List<String> events = new ArrayList<>();
        final List<ReportEvent> received = new ArrayList<>();

        /** The events about the report (a reused explorer first closes the report it showed). */
        List<String> about(Report report) {
            // The shared service also delivers events for other reports, so only entries ending in
            // a space and this report's name are kept.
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
        // The getter returns the same service on each call, so the listener added here is the one
        // that every caller reaches.
        assertSame(service, Reportmanager.getReportEventService());
        Recorder recorder = new Recorder();
        service.addReportEventListener(recorder);
        try {
            new OpenReportAction(report).run();
            assertEquals(List.of("opened " + report.getName()), recorder.about(report));
            // The last event received is the one for this open, because a reused explorer reports
            // closing its previous report first.
            ReportEvent opened = recorder.received.get(recorder.received.size() - 1);
            assertEquals(report, opened.getReport());
            // The event's source is the explorer view that now shows the report.
            assertSame(ReportExplorerManager.getInstance().getReportExplorer(report), opened.getSource(),
                    "the explorer showing the report");
            Workbench.screenshot("report-opened-event");
            ReportExplorerManager.getInstance().closeReport(report);
            assertEquals(List.of("opened " + report.getName(), "closing " + report.getName()), recorder.about(report));
        } finally {
            service.removeReportEventListener(recorder);
        }
        // All events are counted, not only this report's, so any event delivered after removal
        // fails the assertion.
        int heard = recorder.events.size();
        new OpenReportAction(report).run();
        assertEquals(heard, recorder.events.size(), "a removed listener hears nothing");
    }

    @Test
    void failingListenerDoesNotStopTheOthers() throws Exception {
        Report report = Workbench.importReport("api-fail-" + System.currentTimeMillis());
        // This Recorder throws in reportOpened and is added before recorder. The assertion needs
        // recorder to still get its opened event despite the throw.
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

    /** Adds the classes named in the type (its raw type, arguments, bounds, array components) to the list. */
    private static void add(Type type, Deque<Class<?>> classes) {
        if (type instanceof Class<?> c) {
            // For an array class its component type is queued, so Report[] queues Report.
            classes.add(c.isArray() ? c.getComponentType() : c);
        } else if (type instanceof ParameterizedType p) {
            add(p.getRawType(), classes);
            // Type arguments are followed, so List<Report> queues both List and Report; List is
            // dropped later by the package prefix check.
            List.of(p.getActualTypeArguments()).forEach(a -> add(a, classes));
        } else if (type instanceof GenericArrayType a) {
            add(a.getGenericComponentType(), classes);
        } else if (type instanceof WildcardType w) {
            // Both bounds are followed: "? extends X" yields X, and "? super Y" yields Object and
            // Y. Type variables match no branch and add nothing.
            List.of(w.getUpperBounds()).forEach(b -> add(b, classes));
            List.of(w.getLowerBounds()).forEach(b -> add(b, classes));
        }
    }

    @Test
    void exportedPackagesCoverEveryTypeInThePublicSignatures() {
        Bundle bundle = FrameworkUtil.getBundle(Reportmanager.class);
        Set<String> exported = new TreeSet<>();
        // Each package capability in the bundle wiring carries the package name under the
        // namespace's own attribute key.
        for (BundleCapability c : bundle.adapt(BundleWiring.class).getCapabilities(PackageNamespace.PACKAGE_NAMESPACE)) {
            exported.add((String) c.getAttributes().get(PackageNamespace.PACKAGE_NAMESPACE));
        }
        // the plug-in's own types (not those of the libraries it packs) reached from the API and the wizard through public methods and constructors
        Set<String> needed = new TreeSet<>();
        Set<Class<?>> seen = new HashSet<>();
        // add appends at the tail and pop takes from the head, so classes are visited breadth
        // first, starting from the two roots.
        Deque<Class<?>> classes = new ArrayDeque<>(List.of(Reportmanager.class, SearchForResultsWizard.class));
        while (!classes.isEmpty()) {
            Class<?> c = classes.pop();
            // Classes outside the plug-in's prefix are skipped; array classes are too, because
            // their names start with a bracket. seen.add returns false for a class already
            // visited, so it serves both as the visit check and as the cycle guard.
            if (!c.getName().startsWith("de.vw.exam.") || !seen.add(c)) {
                continue;
            }
            needed.add(c.getPackageName());
            // getMethods includes inherited public methods, so types reached only through a
            // supertype's methods count as well. Return and parameter types are followed; thrown
            // exceptions and fields are not.
            for (Method m : c.getMethods()) {
                add(m.getGenericReturnType(), classes);
                List.of(m.getGenericParameterTypes()).forEach(p -> add(p, classes));
            }
            for (Constructor<?> k : c.getConstructors()) {
                List.of(k.getGenericParameterTypes()).forEach(p -> add(p, classes));
            }
        }
        // What remains are packages that are needed but not exported, and the failure message
        // lists them.
        needed.removeAll(exported);
        assertTrue(needed.isEmpty(), "not exported: " + needed + "; exported: " + exported);
    }
}
