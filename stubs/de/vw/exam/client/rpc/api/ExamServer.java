// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.client.rpc.api;

import de.vw.exam.client.rpc.api.exception.ExamException;
import de.vw.exam.client.rpc.api.exception.IllegalOperationException;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.shared.ws1.base.LegacyTestCaseTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.TestCaseTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.properties.DetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TestCaseDetailsPropertiesTO;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoByTestCaseIDTO;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoTO;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * A modelling server held in memory: the elements added to it with their test case IDs, and the
 * test case durations sent to it. It is connected from the start, as the client is logged in to its
 * server while the plug-in runs; every service call is refused while it is disconnected. Element trees
 * (the element browser) show its elements, by name, as its children.
 */
public class ExamServer implements IAdaptable {

    private volatile boolean connected = true;
    private final Map<String, ModelElementTO> elements = new ConcurrentHashMap<>();
    private final Map<String, String> testCaseIds = new ConcurrentHashMap<>();
    private final Map<String, String> durations = new ConcurrentHashMap<>();
    private final ModelerService modeler = new ModelerService();
    private final PropertiesService properties = new PropertiesService();
    private final IWorkbenchAdapter model = new WorkbenchAdapter() {
        @Override
        public Object[] getChildren(Object server) {
            return elements.values().stream().sorted(Comparator.comparing(e -> e.getName().getDisplayText())).toArray();
        }

        @Override
        public String getLabel(Object server) {
            return "Modelling server";
        }
    };

    ExamServer() {
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The modelling services. */
    public ModelerService modeler() {
        return modeler;
    }

    /** The element property services. */
    public PropertiesService properties() {
        return properties;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter == IWorkbenchAdapter.class ? adapter.cast(model) : null;
    }

    void checkConnected() throws IllegalOperationException {
        if (!connected) {
            throw new IllegalOperationException("No server connection available");
        }
    }

    /**
     * Model contents: elements and test case durations.
     */
    public class ModelerService {

        /**
         * Adds an element to the model; testCaseId is the ID of a (legacy) test case, else null.
         */
        public void addElement(ModelElementTO element, String testCaseId) throws ExamException {
            checkConnected();
            elements.put(element.getUuid(), element);
            if (testCaseId != null) {
                testCaseIds.put(element.getUuid(), testCaseId);
            }
        }

        /**
         * Stores each duration under its test case ID, replacing an earlier one, and logs what it
         * stored (the server's answer a user sees); entries without a test case ID or duration are
         * skipped.
         *
         * @return the number of durations stored
         */
        public int importTestCaseDurations(List<TestCaseDurationInfoTO> testCaseDurations) throws ExamException {
            checkConnected();
            Map<String, String> stored = new LinkedHashMap<>();
            for (TestCaseDurationInfoTO info : testCaseDurations) {
                if (info instanceof TestCaseDurationInfoByTestCaseIDTO) {
                    String id = ((TestCaseDurationInfoByTestCaseIDTO) info).getTestCaseID();
                    if (id != null && info.getDuration() != null) {
                        stored.put(id, info.getDuration());
                    }
                }
            }
            durations.putAll(stored);
            Log.logger(this).info("Modelling server stored the test case durations " + stored);
            return stored.size();
        }

        /** The duration stored for the test case ID, or null. */
        public String getTestCaseDuration(String testCaseId) throws ExamException {
            checkConnected();
            return durations.get(testCaseId);
        }
    }

    /**
     * Properties of model elements.
     */
    public class PropertiesService {

        /**
         * Details of an element in the model: test case details with the test case ID for (legacy)
         * test cases, otherwise the element's kind only.
         *
         * @throws ExamException if the element is not in the model
         */
        public DetailsPropertiesTO loadDetails(BrowserElementTO element) throws ExamException {
            checkConnected();
            ModelElementTO known = elements.get(element.getUuid());
            if (known == null) {
                throw new ExamException("Unknown element " + element.getUuid());
            }
            String testCaseId = testCaseIds.get(element.getUuid());
            if ((known instanceof TestCaseTO || known instanceof LegacyTestCaseTO) && testCaseId != null) {
                return new TestCaseDetailsPropertiesTO(known.getType(), testCaseId);
            }
            return new DetailsPropertiesTO(known.getType());
        }
    }
}
