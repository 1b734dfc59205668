/*
 * Converts parsed measurement XML objects into saved data-model entities, either a new Measuredata
 * or a Measurement, inside a session supplied by the caller. Each entry point first creates its
 * signals and records each one in a map keyed by its XML signal object. It then creates the
 * measure views, whose signal systems look up their Signal in that map and record each new signal
 * view in a second map. The view's trace cursor then reads that second map. Because both lookups
 * use the XML objects as keys, signals must be created before views, and systems before cursors.
 */
package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Tracecursor;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasureDataType;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasurementType;
import de.vw.exam.client.report.reportfile.model.measurefile.MeasureViewType;
import de.vw.exam.client.report.reportfile.model.measurefile.SignalDataType;
import de.vw.exam.client.report.reportfile.model.measurefile.SignalSystemType;
import de.vw.exam.client.report.reportfile.model.measurefile.SignalViewType;
import de.vw.exam.client.report.reportfile.model.measurefile.ViewCursorType;
import de.vw.exam.client.utilities.hibernate.ISession;

import java.util.HashMap;
import java.util.Map;

public class XMLMeasureDataImporter {

    /**
     * Builds and saves a Measuredata under a Report or Test parent and fills it from the XML. When
     * the XML holds no signal entries it returns null and saves nothing; for a parent of any other
     * type the entity is saved with neither link.
     */
    public Measuredata createMeasuredata(ExamMeasureDataType measuredataXML,
            ReportModelEntity parent, ISession session) {
        if (measuredataXML.getMeasureData().size() == 0) {
            return null;
        }

        Measuredata measureDB = new Measuredata();
        measureDB.setName(measuredataXML.getName());
        measureDB.setDescription(measuredataXML.getDescription());
        measureDB.setTime(measuredataXML.getSaveTime().toGregorianCalendar()
                .getTime());
        if (parent instanceof Report) {
            measureDB.setReport((Report) parent);
        } else if (parent instanceof Test) {
            measureDB.setTest((Test) parent);
        }
        session.save(measureDB);

        // Keyed by the XML signal instances, so a signal view can find the entity built for the
        // signal it references.
        Map<SignalDataType, Signal> signalMap = new HashMap<SignalDataType, Signal>();

        // Filled by createSignalSystem and read by createCursor, and shared across all views of
        // this call.
        Map<SignalViewType, Signalview> signalviewMap = new HashMap<SignalViewType, Signalview>();

        for (SignalDataType signal : measuredataXML.getMeasureData()) {
            Signal signalDB = createSignal(signal, measureDB, session);
            signalMap.put(signal, signalDB);
        }

        // Views run only after every signal is in signalMap; a signal view referencing a signal
        // absent from it gets a null signal.
        for (MeasureViewType view : measuredataXML.getMeasureViews()) {
            createMeasureView(view, measureDB, session, signalMap, signalviewMap);
        }

        return measureDB;
    }

    /**
     * When the parent already is a Measurement, it is reused and its name, description, time and
     * type are overwritten. Otherwise a new one is created under a Report or Test parent and saved
     * before these fields are set.
     */
    public Measurement createMeasurement(ExamMeasurementType measurementXML,
            ReportModelEntity parent, ISession session) {

        Measurement measureDB = null;
        if (parent instanceof Measurement) {
            measureDB = (Measurement) parent;
        } else {
            measureDB = new Measurement();
            if (parent instanceof Report) {
                measureDB.setReport((Report) parent);
            } else if (parent instanceof Test) {
                measureDB.setTest((Test) parent);
            }
            session.save(measureDB);
        }
        measureDB.setName(measurementXML.getName());
        measureDB.setDescription(measurementXML.getDescription());
        measureDB.setTime(measurementXML.getSaveTime().toGregorianCalendar()
                .getTime());
        measureDB.setType(measurementXML.getType());

        // Fresh maps per call, so lookups resolve only against the signals and signal views of
        // this measurement.
        Map<SignalDataType, Signal> signalMap = new HashMap<SignalDataType, Signal>();
        Map<SignalViewType, Signalview> signalviewMap = new HashMap<SignalViewType, Signalview>();

        for (SignalDataType signal : measurementXML.getSignals()) {
            Signal signalDB = createSignal(signal, measureDB, session);
            signalMap.put(signal, signalDB);
        }
        for (MeasureViewType view : measurementXML.getMeasureviews()) {
            createMeasureView(view, measureDB, session, signalMap, signalviewMap);
        }

        return measureDB;
    }

    /**
     * Attaches the view to a Measuredata or Measurement parent, then creates its systems and
     * finally its trace cursor; for any other parent type the view is neither saved nor attached
     * here.
     */
    private static Measureview createMeasureView(
            MeasureViewType view, ReportModelEntity parent, ISession session,
            Map<SignalDataType, Signal> signalMap, Map<SignalViewType, Signalview> signalViewMap) {
        Measureview viewDB = new Measureview();
        viewDB.setShowInReport(view.isShowInReport());
        viewDB.setShowLegend(view.isShowLegend());
        viewDB.setShowMultipleSystems(view.isShowMultipleSystems());
        viewDB.setShowSignalsSeparate(view.isShowSignalsSeparate());
        viewDB.setName(view.getViewName());
        // A missing view name is stored as an empty string.
        if (viewDB.getName() == null) {
            viewDB.setName("");
        }
        if (parent instanceof Measuredata) {
            Measuredata md = (Measuredata) parent;
            viewDB.setMeasuredata(md);
            session.save(viewDB);
            md.addMeasureview(viewDB);
        } else if (parent instanceof Measurement) {
            Measurement mm = (Measurement) parent;
            viewDB.setMeasurement(mm);
            session.save(viewDB);
            mm.getMeasureviews().add(viewDB);
        }

        // Systems must come before the cursor, because creating them fills signalViewMap with the
        // entries the cursor looks up.
        for (SignalSystemType system : view.getSystems()) {
            createSignalSystem(system, viewDB, session, signalMap, signalViewMap);
        }

        {
            ViewCursorType trc = view.getTracecursor();
            if (trc != null) {
                Tracecursor cursorDB = createCursor(trc, viewDB, session,
                        signalViewMap);
                viewDB.setTracecursor(cursorDB);
            }
        }

        return viewDB;
    }

    /**
     * Saves the system under the view, then one signal view per XML entry. Each signal view is
     * linked to the Signal from signalMap, or null if absent, and recorded in signalViewMap.
     */
    private static Signalsystem createSignalSystem(SignalSystemType system,
            Measureview parent,
            ISession session, Map<SignalDataType, Signal> signalMap, Map<SignalViewType, Signalview> signalViewMap) {
        Signalsystem systemDB = new Signalsystem();
        systemDB.setRangeMax(system.getRangeMax());
        systemDB.setRangeMin(system.getRangeMin());
        systemDB.setSystem(system.getSystem());
        systemDB.setMeasureview(parent);
        session.save(systemDB);

        parent.addSignalsystem(systemDB);

        for (SignalViewType signalview : system.getSignalViews()) {
            Signalview signalviewDB = new Signalview();
            signalviewDB.setEnable(signalview.isEnable());
            signalviewDB.setSignal(signalMap.get(signalview.getSignal()));
            signalviewDB.setSignalsystem(systemDB);
            session.save(signalviewDB);
            signalViewMap.put(signalview, signalviewDB);
            systemDB.addSignalview(signalviewDB);
        }

        return systemDB;
    }

    /**
     * Main and trace signal views resolve through signalViewMap and are null unless they were
     * created by this view or an earlier view of the same call.
     */
    private static Tracecursor createCursor(ViewCursorType trc,
            Measureview parent, ISession session,
            Map<SignalViewType, Signalview> signalViewMap) {
        Tracecursor cursorDB = new Tracecursor();
        cursorDB.setFreeMode(trc.isFreeMode());
        cursorDB.setMainCursorState(trc.isMainCursorState());
        cursorDB.setMainCursorX(trc.getMainCursorX());
        cursorDB.setMainCursorY(trc.getMainCursorY());
        cursorDB.setTraceCursorState(trc.isTraceCursorState());
        cursorDB.setTraceCursorX(trc.getTraceCursorX());
        cursorDB.setTraceCursorY(trc.getTraceCursorY());
        cursorDB.setMainsignal(signalViewMap.get(trc.getMainSignal()));
        cursorDB.setTracesignal(signalViewMap.get(trc.getTraceSignal()));
        cursorDB.setMeasureview(parent);
        session.save(cursorDB);
        return cursorDB;
    }

    private static Signal createSignal(SignalDataType signal,
            ReportModelEntity parent, ISession session) {
        Signal signalDB = new Signal();
        String signalName = signal.getLabel();
        // Labels are cut to their first 3999 characters, so a 5000-character label keeps
        // characters 0 to 3998.
        if (signalName.length() > 3999) {
            signalName = signalName.substring(0, 3999);
        }
        signalDB.setLabel(signalName);

        signalDB.setGroupname(signal.getGroupName());

        String signalDataString = signal.getData();
        // Null or empty data leaves the signal's data unset. Otherwise the first and last
        // characters are dropped and the rest is split on commas followed by optional whitespace:
        // "[1.0, 2.5]" becomes "1.0, 2.5" and then {1.0, 2.5}, while "[]" gives an empty array.
        if (signalDataString != null && !signalDataString.isEmpty()) {
            signalDataString = signalDataString.substring(1,
                    signalDataString.length() - 1);

            String[] signalDataStringArray = signalDataString.isEmpty() ? new String[0]
                    : signalDataString.split(",\\s*");
            double[] doubleList = new double[signalDataStringArray.length];
            int index = 0;
            for (String val : signalDataStringArray) {
                doubleList[index] = Double.parseDouble(val);
                index++;
            }
            signalDB.setData(doubleList);
        }

        if (parent instanceof Measuredata) {
            Measuredata md = (Measuredata) parent;
            signalDB.setMeasuredata(md);
            session.save(signalDB);
            md.addSignal(signalDB);
        } else if (parent instanceof Measurement) {
            Measurement mm = (Measurement) parent;
            signalDB.setMeasurement(mm);
            session.save(signalDB);
            mm.getSignals().add(signalDB);
        }
        return signalDB;
    }

}
