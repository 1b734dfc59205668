/*
 * Converts a Measuredata or a Measurement model object into XML binding objects. Each signal is
 * converted once and registered by id in a signal map. Views then reference those same
 * SignalDataType objects. Every signal view built for a view's systems is registered in a
 * signal-view map so the view's trace cursor can point at the same SignalViewType objects. Signals
 * must therefore be converted before views, and systems before the cursor. Both maps live only for
 * one public call.
 */
package de.vw.exam.client.report.manager.export.xml;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Tracecursor;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasureDataType;
import de.vw.exam.client.report.reportfile.model.measurefile.ExamMeasurementType;
import de.vw.exam.client.report.reportfile.model.measurefile.FileTypeType;
import de.vw.exam.client.report.reportfile.model.measurefile.MeasureViewType;
import de.vw.exam.client.report.reportfile.model.measurefile.SignalDataType;
import de.vw.exam.client.report.reportfile.model.measurefile.SignalSystemType;
import de.vw.exam.client.report.reportfile.model.measurefile.SignalViewType;
import de.vw.exam.client.report.reportfile.model.measurefile.ViewCursorType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Help class to export the measure data.
 * 
 */
public class XMLMeasureDataExporter {

	/**
	 * Create the object for the measure data.
	 * 
	 * @param measuredata
	 *            the measure data
	 * @return the object
	 * @throws ClassNotFoundException
	 *             on error
	 * @throws SQLException
	 *             on error
	 * @throws IOException
	 *             on error
	 */
	public ExamMeasureDataType createMeasureDataXML(final Measuredata measuredata) throws ClassNotFoundException, SQLException,
	IOException {
		// Keyed by model id, so later lookups return the instance already in the document rather
		// than a copy.
		final Map<Long, SignalDataType> signalMap = new HashMap<Long, SignalDataType>();
		// Shared by all views of this measure data, so a cursor can resolve a signal view
		// registered by an earlier view as well as its own.
		final Map<Long, SignalViewType> signalViewMap = new HashMap<Long, SignalViewType>();
		MeasureViewType viewXML;
		final ExamMeasureDataType measureFileXML = new ExamMeasureDataType();
		measureFileXML.setDescription(measuredata.getDescription());
		measureFileXML.setName(measuredata.getName());
		measureFileXML.setTime(measuredata.getTime());
		final FileTypeType fileType = new FileTypeType();
		// Fixed identifier marking the document as a measure data file; createMeasurementXML sets
		// no file type.
		fileType.setId("examMeasureDataFile");
		measureFileXML.setFileType(fileType);

		// signals
		final Set<Signal> signals = measuredata.getSignals();
		// Must run before the view loop, which looks signals up in signalMap.
		for (final Signal signal : signals) {
			final SignalDataType signalXML = createSignal(signal);
			measureFileXML.getMeasureData().add(signalXML);
			// If two signals share an id, both go into the document but the map keeps only the
			// later one for view lookups.
			signalMap.put(signal.getId(), signalXML);
		}

		// measureviews
		final Set<Measureview> measureviews = measuredata.getMeasureviews();
		for (final Measureview view : measureviews) {
			// The same signalViewMap is passed to every view, so it grows as views are converted.
			viewXML = createMeasureViewXML(view, signalMap, signalViewMap);
			measureFileXML.getMeasureViews().add(viewXML);
		}

		return measureFileXML;
	}

	/**
	 * Create a measurement file.
	 * 
	 * @param measurement
	 *            the measurement
	 * @return the object
	 * @throws ClassNotFoundException
	 *             on error
	 * @throws SQLException
	 *             on error
	 * @throws IOException
	 *             on error
	 */
	public ExamMeasurementType createMeasurementXML(final Measurement measurement) throws ClassNotFoundException, SQLException,
	IOException {
		final Map<Long, SignalDataType> signalMap = new HashMap<Long, SignalDataType>();
		final Map<Long, SignalViewType> signalViewMap = new HashMap<Long, SignalViewType>();
		MeasureViewType viewXML;
		final ExamMeasurementType measurementXML = new ExamMeasurementType();
		measurementXML.setDescription(measurement.getDescription());
		measurementXML.setName(measurement.getName());
		// Measurement carries a type that the measure data variant does not have.
		measurementXML.setType(measurement.getType());
		measurementXML.setTime(measurement.getTime());

		// signals
		final Set<Signal> signals = measurement.getSignals();
		for (final Signal signal : signals) {
			// The checked exceptions are not caught anywhere here, so one failing signal aborts
			// the whole conversion.
			final SignalDataType signalXML = createSignal(signal);
			measurementXML.getSignals().add(signalXML);
			signalMap.put(signal.getId(), signalXML);
		}

		// measureviews
		final Set<Measureview> measureviews = measurement.getMeasureviews();
		for (final Measureview view : measureviews) {
			viewXML = createMeasureViewXML(view, signalMap, signalViewMap);
			measurementXML.getMeasureviews().add(viewXML);
		}

		return measurementXML;
	}

	/**
	 * Create the signal object.
	 * 
	 * @param signal
	 *            the signal
	 * @return the converted object
	 * @throws ClassNotFoundException
	 *             on error
	 * @throws SQLException
	 *             on error
	 * @throws IOException
	 *             on error
	 */
	private static SignalDataType createSignal(final Signal signal) throws ClassNotFoundException, SQLException, IOException {
		final SignalDataType signalXML = new SignalDataType();
		signalXML.setId(signal.getId().toString());
		signalXML.setLabel(signal.getLabel());
		// Data is exported as a string and is the heaviest field of each signal.
		signalXML.setData(signal.getStringData());
		signalXML.setGroupName(signal.getGroupname());
		return signalXML;
	}

	/**
	 * Create the view object.
	 * 
	 * @param view
	 *            the view
	 * @param signalMap
	 *            the signal mapping
	 * @param signalViewMap
	 *            the signal view mapping
	 * @return the view object
	 */
	private static MeasureViewType createMeasureViewXML(final Measureview view, final Map<Long, SignalDataType> signalMap,
			final Map<Long, SignalViewType> signalViewMap) {
		MeasureViewType viewXML;
		SignalSystemType systemXML;
		SignalViewType signalviewXML;
		Set<Signalsystem> systems;
		Set<Signalview> signalviews;
		viewXML = new MeasureViewType();
		viewXML.setShowInReport(view.getShowInReport());
		viewXML.setShowLegend(view.getShowLegend());
		viewXML.setShowMultipleSystems(view.getShowMultipleSystems());
		viewXML.setShowSignalsSeparate(view.getShowSignalsSeparate());
		viewXML.setViewName(view.getName());

		// systems
		systems = view.getSignalsystems();
		for (final Signalsystem system : systems) {
			systemXML = new SignalSystemType();
			systemXML.setRangeMax(system.getRangeMax());
			systemXML.setRangeMin(system.getRangeMin());
			systemXML.setSystem(system.getSystem());
			// signalviews
			signalviews = system.getSignalviews();
			for (final Signalview signalview : signalviews) {
				signalviewXML = new SignalViewType();
				signalviewXML.setEnable(signalview.getEnable());
				signalviewXML.setId(signalview.getId().toString());
				// Resolves through signalMap, so a signal that was not among the exported signals
				// yields null here.
				signalviewXML.setSignal(signalMap.get(signalview.getSignal().getId()));
				systemXML.getSignalViews().add(signalviewXML);
				// Registered so createCursorXML can find it by the same id the cursor refers to.
				signalViewMap.put(signalview.getId(), signalviewXML);
			}

			// and add system to view
			viewXML.getSystems().add(systemXML);
		}

		// cursor parameter
		final Tracecursor tracecursor = view.getTracecursor();
		// The cursor is optional and is built only after all systems of this view, so their signal
		// views are already in the map.
		if (tracecursor != null) {
			final ViewCursorType cursorXML = createCursorXML(tracecursor, signalViewMap);
			viewXML.setTracecursor(cursorXML);
		}
		return viewXML;
	}

	/**
	 * Create the cursor.
	 * 
	 * @param tracecursor
	 *            the trace cursor
	 * @param signalViewMap
	 *            the signal view mappings
	 * @return the object
	 */
	private static ViewCursorType createCursorXML(final Tracecursor tracecursor, final Map<Long, SignalViewType> signalViewMap) {
		ViewCursorType cursorXML;
		Long id;
		cursorXML = new ViewCursorType();
		cursorXML.setFreeMode(tracecursor.getFreeMode());
		cursorXML.setMainCursorState(tracecursor.getMainCursorState());
		cursorXML.setMainCursorX(tracecursor.getMainCursorX());
		cursorXML.setMainCursorY(tracecursor.getMainCursorY());
		cursorXML.setTraceCursorState(tracecursor.getTraceCursorState());
		cursorXML.setTraceCursorX(tracecursor.getTraceCursorX());
		cursorXML.setTraceCursorY(tracecursor.getTraceCursorY());
		Signalview sv = tracecursor.getMainsignal();
		if (sv != null) {
			id = sv.getId();
			// Reuses the registered SignalViewType; an id never registered gives null, leaving the
			// main signal unset.
			cursorXML.setMainSignal(signalViewMap.get(id));
		}
		sv = tracecursor.getTracesignal();
		if (sv != null) {
			id = sv.getId();
			// Same lookup as the main signal, for the trace signal.
			cursorXML.setTraceSignal(signalViewMap.get(id));
		}
		return cursorXML;
	}
}
