/*
 * Both file kinds share one reader and one writer for their signal and view sections. The two read
 * paths differ only in their root attributes and in where the result goes: parseMeasureFile stores
 * it in the field behind getMeasureData, while readMeasurement returns it. Reading takes two
 * passes over the root: first the signals, collected by id, then the views, whose signal views are
 * collected by id as they are read so that trace cursors can resolve them. Writing turns object
 * references back into the referenced objects' ids. Malformed values reported by the XmlFiles
 * converters surface as CoreException.
 */
package de.vw.exam.client.report.reportfile.control;

import static de.vw.exam.client.report.reportfile.control.XmlFiles.add;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.attr;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.bool;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.child;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.children;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.dbl;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.text;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.time;

import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasureDataType;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasurementType;
import de.vw.exam.client.report.reportfile.model.measurefile.FileTypeType;
import de.vw.exam.client.report.reportfile.model.measurefile.MeasureViewType;
import de.vw.exam.client.report.reportfile.model.measurefile.SignalDataType;
import de.vw.exam.client.report.reportfile.model.measurefile.SignalSystemType;
import de.vw.exam.client.report.reportfile.model.measurefile.SignalViewType;
import de.vw.exam.client.report.reportfile.model.measurefile.ViewCursorType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

/**
 * Reads and writes the measure files of a report folder: measure data files (root examMeasureData)
 * and measurement description files (root examMeasurement). Both hold signal elements and
 * measureView elements; a signalView names its signal by the signal's id, a tracecursor its main
 * and trace signal by signal view ids, and reading resolves these to the very objects of the file.
 */
public class EXAMMeasureFileParser {

    private static final String MEASURE_DATA = "examMeasureData";
    private static final String MEASUREMENT = "examMeasurement";

    /**
     * One shared instance whose result field is overwritten by every parseMeasureFile call, from
     * whichever caller.
     */
    private static final EXAMMeasureFileParser INSTANCE = new EXAMMeasureFileParser();

    /**
     * Set only by parseMeasureFile, and only after a measure data file has been read completely;
     * every other outcome leaves it null.
     */
    private ExamMeasureDataType measureData;

    /** The shared instance. Its parse result is per instance, so read it right after parsing. */
    public static EXAMMeasureFileParser getInstance() {
        return INSTANCE;
    }

    /**
     * Reads a measure file; getMeasureData() then holds its content, or null when the file is a
     * measurement description file (read those with readMeasurement).
     *
     * @throws CoreException if the file cannot be read, is no measure file or holds malformed values
     */
    public void parseMeasureFile(IFileStore store) throws CoreException {
        // Cleared first, so a measurement file, an unreadable file or a malformed value never
        // leaves the previous file's content visible.
        measureData = null;
        // rootOf already rejects other roots with a CoreException; of the two accepted roots, a
        // measurement root is quietly ignored here.
        Element e = rootOf(store);
        if (!e.getTagName().equals(MEASURE_DATA)) {
            return;
        }
        try {
            ExamMeasureDataType m = new ExamMeasureDataType();
            m.setName(attr(e, "name"));
            m.setSaveTime(time(attr(e, "saveTime")));
            // fileType is optional; when it is absent the file type stays unset.
            Element type = child(e, "fileType");
            if (type != null) {
                m.setFileType(new FileTypeType());
                m.getFileType().setId(attr(type, "id"));
            }
            m.setDescription(text(e, "description"));
            // The model's lists are filled in place, so these getters must hand out the lists the
            // object keeps.
            readSignalsAndViews(e, m.getMeasureData(), m.getMeasureViews());
            // Assigned last, so an exception in any earlier step leaves the field null.
            measureData = m;
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from a converter becomes a CoreException naming the
            // file. A CoreException from rootOf lies outside the try and passes through unchanged.
            throw XmlFiles.error("Invalid measure file " + store + ": " + ex.getMessage(), ex);
        }
    }

    /** The content of the last measure data file read, or null. */
    public ExamMeasureDataType getMeasureData() {
        return measureData;
    }

    /**
     * Reads a measurement description file; null when the file is a measure data file.
     *
     * @throws CoreException if the file cannot be read, is no measure file or holds malformed values
     */
    public ExamMeasurementType readMeasurement(IFileStore store) throws CoreException {
        // Unlike parseMeasureFile, this neither reads nor changes the measureData field, so the
        // two calls do not disturb each other.
        Element e = rootOf(store);
        if (!e.getTagName().equals(MEASUREMENT)) {
            return null;
        }
        try {
            ExamMeasurementType m = new ExamMeasurementType();
            m.setName(attr(e, "name"));
            m.setType(attr(e, "type"));
            m.setFilename(attr(e, "filename"));
            m.setSaveTime(time(attr(e, "saveTime")));
            m.setDescription(text(e, "description"));
            // Same section layout as a measure data file, filled into the signals and measureviews
            // lists.
            readSignalsAndViews(e, m.getSignals(), m.getMeasureviews());
            return m;
        } catch (IllegalArgumentException ex) {
            throw XmlFiles.error("Invalid measure file " + store + ": " + ex.getMessage(), ex);
        }
    }

    /** Writes a measure data file, overwriting an existing one. */
    public void saveMeasureFile(IFileStore store, ExamMeasureDataType data) throws CoreException {
        // Write order is root attributes, the optional fileType, the description, then all signals
        // before all views.
        Element e = XmlFiles.newRoot(MEASURE_DATA);
        attr(e, "name", data.getName());
        attr(e, "saveTime", data.getSaveTime());
        if (data.getFileType() != null) {
            attr(add(e, "fileType"), "id", data.getFileType().getId());
        }
        text(e, "description", data.getDescription());
        writeSignalsAndViews(e, data.getMeasureData(), data.getMeasureViews());
        // Passing null writes no stylesheet reference, the same meaning saveResultFile documents
        // for its stylesheet argument.
        XmlFiles.write(store, e, null);
    }

    /** Writes a measurement description file, overwriting an existing one. */
    public void saveMeasurement(ExamMeasurementType data, IFileStore store) throws CoreException {
        Element e = XmlFiles.newRoot(MEASUREMENT);
        attr(e, "name", data.getName());
        attr(e, "type", data.getType());
        attr(e, "filename", data.getFilename());
        attr(e, "saveTime", data.getSaveTime());
        text(e, "description", data.getDescription());
        writeSignalsAndViews(e, data.getSignals(), data.getMeasureviews());
        XmlFiles.write(store, e, null);
    }

    /**
     * The whole file is parsed before the root is checked. Either measure root passes, and each
     * caller decides which one it handles.
     */
    private static Element rootOf(IFileStore store) throws CoreException {
        Element root = XmlFiles.read(store).getDocumentElement();
        String name = root.getTagName();
        if (!name.equals(MEASURE_DATA) && !name.equals(MEASUREMENT)) {
            throw XmlFiles.error(store + " is no measure file (root element '" + name + "')", null);
        }
        return root;
    }

    /**
     * Signals are read before any view so that every signalView's signal id can be resolved. A
     * signal without an id stays in the list, but nothing can refer to it. When two signals share
     * an id, the map keeps the last one read.
     */
    private static void readSignalsAndViews(Element e, List<SignalDataType> signals, List<MeasureViewType> views) {
        Map<String, SignalDataType> signalById = new HashMap<>();
        // Shared by all views of the file and filled while they are read, so a tracecursor finds
        // the signal views of its own view and of earlier views, but not of later ones. Example:
        // if view A's cursor names "v3" and "v3" is defined only in the following view B, the
        // cursor's signal is null.
        Map<String, SignalViewType> signalViewById = new HashMap<>();
        for (Element s : children(e, "signal")) {
            SignalDataType signal = new SignalDataType();
            signal.setId(attr(s, "id"));
            signal.setLabel(attr(s, "label"));
            signal.setGroupName(attr(s, "groupName"));
            signal.setData(text(s, "data"));
            signals.add(signal);
            if (signal.getId() != null) {
                signalById.put(signal.getId(), signal);
            }
        }
        for (Element v : children(e, "measureView")) {
            MeasureViewType view = new MeasureViewType();
            view.setViewName(attr(v, "viewName"));
            view.setShowInReport(bool(attr(v, "showInReport")));
            view.setShowLegend(bool(attr(v, "showLegend")));
            view.setShowMultipleSystems(bool(attr(v, "showMultipleSystems")));
            view.setShowSignalsSeparate(bool(attr(v, "showSignalsSeparate")));
            for (Element s : children(v, "signalSystem")) {
                SignalSystemType system = new SignalSystemType();
                system.setSystem(attr(s, "system"));
                system.setRangeMin(dbl(attr(s, "rangeMin")));
                system.setRangeMax(dbl(attr(s, "rangeMax")));
                for (Element sv : children(s, "signalView")) {
                    SignalViewType signalView = new SignalViewType();
                    signalView.setId(attr(sv, "id"));
                    signalView.setEnable(bool(attr(sv, "enable")));
                    // An id that names no signal of this file leaves the signal null.
                    signalView.setSignal(lookup(signalById, attr(sv, "signal")));
                    system.getSignalViews().add(signalView);
                    if (signalView.getId() != null) {
                        signalViewById.put(signalView.getId(), signalView);
                    }
                }
                view.getSystems().add(system);
            }
            // Read after all signal systems of this view, so the view's own signal views are
            // already in the map.
            Element c = child(v, "tracecursor");
            if (c != null) {
                ViewCursorType cursor = new ViewCursorType();
                cursor.setFreeMode(bool(attr(c, "freeMode")));
                cursor.setMainCursorState(bool(attr(c, "mainCursorState")));
                cursor.setMainCursorX(dbl(attr(c, "mainCursorX")));
                cursor.setMainCursorY(dbl(attr(c, "mainCursorY")));
                // mainSignal and traceSignal name signal views, not signals; a missing or unknown
                // id gives null.
                cursor.setMainSignal(lookup(signalViewById, attr(c, "mainSignal")));
                cursor.setTraceCursorState(bool(attr(c, "traceCursorState")));
                cursor.setTraceCursorX(dbl(attr(c, "traceCursorX")));
                cursor.setTraceCursorY(dbl(attr(c, "traceCursorY")));
                cursor.setTraceSignal(lookup(signalViewById, attr(c, "traceSignal")));
                view.setTracecursor(cursor);
            }
            views.add(view);
        }
    }

    /**
     * A missing attribute gives null without consulting the map; an id the map lacks also gives
     * null, from map.get.
     */
    private static <T> T lookup(Map<String, T> map, String id) {
        return id == null ? null : map.get(id);
    }

    /**
     * Mirrors readSignalsAndViews: all signals come first, then all views, so the reader's
     * two-pass id resolution works on the written file.
     */
    private static void writeSignalsAndViews(Element e, List<SignalDataType> signals, List<MeasureViewType> views) {
        for (SignalDataType signal : signals) {
            Element s = add(e, "signal");
            attr(s, "id", signal.getId());
            attr(s, "label", signal.getLabel());
            attr(s, "groupName", signal.getGroupName());
            text(s, "data", signal.getData());
        }
        for (MeasureViewType view : views) {
            Element v = add(e, "measureView");
            attr(v, "viewName", view.getViewName());
            attr(v, "showInReport", view.isShowInReport());
            attr(v, "showLegend", view.isShowLegend());
            attr(v, "showMultipleSystems", view.isShowMultipleSystems());
            attr(v, "showSignalsSeparate", view.isShowSignalsSeparate());
            for (SignalSystemType system : view.getSystems()) {
                Element s = add(v, "signalSystem");
                attr(s, "system", system.getSystem());
                attr(s, "rangeMin", system.getRangeMin());
                attr(s, "rangeMax", system.getRangeMax());
                for (SignalViewType signalView : system.getSignalViews()) {
                    Element sv = add(s, "signalView");
                    attr(sv, "id", signalView.getId());
                    attr(sv, "enable", signalView.isEnable());
                    // Stores the referenced signal's id. Nothing checks that this signal is in the
                    // written signal list, so reading the file back resolves the id only if a
                    // signal with that id was written too.
                    attr(sv, "signal", signalView.getSignal() == null ? null : signalView.getSignal().getId());
                }
            }
            // Optional; a view without a cursor gets no tracecursor element, which matches the
            // reader's null check.
            ViewCursorType cursor = view.getTracecursor();
            if (cursor != null) {
                Element c = add(v, "tracecursor");
                attr(c, "freeMode", cursor.isFreeMode());
                attr(c, "mainCursorState", cursor.isMainCursorState());
                attr(c, "mainCursorX", cursor.getMainCursorX());
                attr(c, "mainCursorY", cursor.getMainCursorY());
                // Cursor signals are written as signal view ids and are resolved again through the
                // reader's signalViewById map.
                attr(c, "mainSignal", cursor.getMainSignal() == null ? null : cursor.getMainSignal().getId());
                attr(c, "traceCursorState", cursor.isTraceCursorState());
                attr(c, "traceCursorX", cursor.getTraceCursorX());
                attr(c, "traceCursorY", cursor.getTraceCursorY());
                attr(c, "traceSignal", cursor.getTraceSignal() == null ? null : cursor.getTraceSignal().getId());
            }
        }
    }
}
