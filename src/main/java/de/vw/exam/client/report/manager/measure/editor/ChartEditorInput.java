/*
 * Editor input for one measure view shown as a chart. It loads the view through its own database
 * session and caches the signal views of every signal system except "xAxis". It then answers the
 * chart's queries and applies its edits on axes, signals, cursors and chart mode. Most methods
 * wrap their reads or writes in a begin/commit pair on that shared session, so the session must be
 * open: dispose closes it, and reInitialize reopens it and reloads everything. The signal-view
 * cache is filled only by initMeasureStructure, so later structural edits don't show in it until
 * that runs again.
 */
package de.vw.exam.client.report.manager.measure.editor;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Tracecursor;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.enumeration.MeasurementType;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.api.util.MetaDataValidation;
import de.vw.exam.client.report.manager.editors.BasicEditorInput;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.comparator.SignalLabelComparator;
import de.vw.exam.client.report.manager.measure.display.SignalColorProvider;
import de.vw.exam.client.report.manager.measure.util.CursorKind;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;

public class ChartEditorInput extends BasicEditorInput {	
	
	private Measureview measureView;	
	/**
	 * Label-sorted views of all non-xAxis systems, rebuilt only by initMeasureStructure.
	 */
	private Signalview[] signalViews = null;
	private boolean canModify;
	private SignalValueManager sigValueManager;
	private SignalColorProvider sigColorProvider;
	/**
	 * Orders the arrays returned by getYAxis and getSignalviews(Signalsystem); it does not affect
	 * the cached signalViews array.
	 */
	private Comparator<ReportModelEntity> axisSignalComparator = null; 
			
	public ChartEditorInput(final Measureview mv) {		
		axisSignalComparator = new SignalLabelComparator();
		doReInitialize(mv);
	}

	/**
	 * this(mv) first loads everything with the label comparator, then the given comparator
	 * replaces it for later calls.
	 */
	public ChartEditorInput(final Measureview mv, final Comparator<ReportModelEntity> signalComparator) {		
		this(mv);
		this.axisSignalComparator = signalComparator;
	}
	
	public void setAxisSignalComparator(final Comparator<ReportModelEntity> asc) {
		this.axisSignalComparator = asc;
	}

	public Comparator<ReportModelEntity> getAxisSignalComparator() {
		return axisSignalComparator;
	}
	
	/**
	 * After this call session is null, so reInitialize rebuilds on its next call; the comparator
	 * falls back to the label comparator.
	 */
	public void dispose() {	
		if (session != null) {
			session.close();
			session = null;
		}
		this.sigValueManager.dispose();
		axisSignalComparator = new SignalLabelComparator();				
	}

	/**
	 * Opens a fresh session, reloads the measure view through it, and reads the write right once
	 * into canModify. It then builds the caches, value manager and color provider; the color
	 * provider is built from the label-sorted signalViews, so initMeasureStructure must run before
	 * it.
	 */
	private void doReInitialize(final Measureview mv) {
		session = mv.getDbConnection().createSession();
		// Auto-close and auto-flush at commit are switched off so the session outlives this
		// commit; every other method opens further transactions on it.
		session.setAutoCloseAtCommit(false);
		session.setAutoFlushAtCommit(false);
		session.beginTransaction();
		measureView = mv.reload(session);
		canModify = measureView.hasRightsTo(AuthorizationKind.READ_WRITE);
		session.commitTransaction();	
		initMeasureStructure();
		this.sigValueManager = new SignalValueManager(session, getXAxis());
		this.sigColorProvider = new SignalColorProvider(getSignalviews());
	}
	
	@Override
	public void reInitialize() {
		// Rebuilds only when the session was closed by dispose or is no longer valid; otherwise
		// the current state is kept.
		if (session == null || !session.isSessionValid()) {
			doReInitialize(measureView);
		}
	}
	
	/**
	 * enforces the initialization of all measure relevant data structures.
	 *
	 */
	public void initMeasureStructure() {		
		session.beginTransaction();
		
		// enforces hydration of all signals
		for(final Signalsystem signalsys : measureView.getSignalsystems()) {
			// Calling getData on each signal loads its data inside the transaction; a failure is
			// logged per signal, so one bad signal doesn't stop the others from loading.
			for(final Signalview sigView : signalsys.getSignalviews()) {
				final Signal sig = sigView.getSignal();
				try {
					sig.getData();
				} catch (Throwable t) {
					Log.logger(this).error(t.toString(), t);
				}
			}
		}			
		// enforce MeasureData retrieval
		measureView.getMeasuredata();		
		
		session.commitTransaction();
				
		// all signalviews of all signalsystems (except xAxis) 
		int numViews = 0;
		for(final Signalsystem sigsys : getSignalsystems()) {
			if (!sigsys.getSystem().equals("xAxis")) {
				numViews += getSignalviews(sigsys).length;
			}
		}
		this.signalViews = new Signalview[numViews];
		int i = 0;
		for(final Signalsystem sigsys : getSignalsystems()) {
			if (sigsys.getSystem().equals("xAxis")) {
				continue;
			}
			for(final Signalview sigView : getSignalviews(sigsys)) {
				this.signalViews[i] = sigView;
				i++;
			}
		}		
		// Sorted by signal label ignoring case, e.g. labels "b", "A", "C" end up as A, b, C.
		Arrays.sort(this.signalViews, new Comparator<Signalview>() {
			public int compare(Signalview arg0, Signalview arg1) {
			      String z1 = arg0.getSignal().getLabel();
			      String z2 = arg1.getSignal().getLabel();

			      return z1.compareToIgnoreCase(z2);
			    }
		});
	}	

	public ImageDescriptor getImageDescriptor() {		
		return Activator.getDefault().getImageDescriptor("icons/obj16/measuredata.gif");
	}

	@Override
	public String getName() {
		session.beginTransaction();
		final String measureName = sigValueManager.getMeasureName(measureView);
		session.commitTransaction();
		final String name2 = measureView.getName();
		// E.g. measure name "M1" with an empty view name gives "M1 - (default)", with view name
		// "Fast" gives "M1 - Fast".
		if (name2 == null || name2.isEmpty())
			return measureName+" - (default)";
		else
			return measureName+" - "+name2;
		
	}

	@Override
	public String getToolTipText() {		
		return getName();
	}
	
	public SignalValueManager getSignalValueManager() {
		return this.sigValueManager;
	}
	
	public SignalColorProvider getSignalColorProvider() {
		return this.sigColorProvider;
	}

	public Tracecursor deleteTracecursor(final CursorKind cursorKind) {		
		session.beginTransaction();
		
		final Tracecursor cursor = measureView.getTracecursor();
		// With no cursor there is nothing to clear; the transaction is still committed and null is
		// returned.
		if (cursor == null) {
			session.commitTransaction();
			return null;
		}
		if (cursorKind == CursorKind.MAIN) {
			cursor.setMainCursorState(Boolean.FALSE);
			cursor.setMainsignal(null);
		} else 
		if (cursorKind == CursorKind.TRACE) {
			cursor.setTraceCursorState(Boolean.FALSE);
			cursor.setTracesignal(null);
		} else {
			// Only MAIN and TRACE are handled; any other kind throws.
			throw new IllegalArgumentException("unsupported cursorKind  "+cursorKind);
		}
				
		session.commitTransaction();		
		return cursor;
	}
	
	public Tracecursor setCursor(final CursorKind cursorKind, double x, double y, final Signalview sigView) {
		session.beginTransaction();
		
		Tracecursor cursorPO = measureView.getTracecursor();
		// The cursor is created lazily with both cursors off, linked to the view in both
		// directions and saved before the chosen cursor is set.
		if (cursorPO == null) {
			cursorPO = new Tracecursor();
			cursorPO.setMainCursorState(Boolean.FALSE);
			cursorPO.setTraceCursorState(Boolean.FALSE);
			cursorPO.setMeasureview(measureView);
			measureView.setTracecursor(cursorPO);			
			session.save(cursorPO);
		} 						
		// No signal view means the cursor is free; free mode is stored only for the main cursor.
		final Boolean free = (sigView == null) ? Boolean.TRUE : Boolean.FALSE;
		if (cursorKind == CursorKind.MAIN) {			
			cursorPO.setMainCursorState(Boolean.TRUE);			
			cursorPO.setMainCursorX(x);
			cursorPO.setMainCursorY(y);
			cursorPO.setMainsignal(sigView);
			cursorPO.setFreeMode( free );
		} else 
		if (cursorKind == CursorKind.TRACE) {			
			cursorPO.setTraceCursorState(Boolean.TRUE);
			cursorPO.setTraceCursorX(x);
			cursorPO.setTraceCursorY(y);		
			cursorPO.setTracesignal(sigView);
		} else {
			throw new IllegalArgumentException("unsupported cursorKind  "+cursorKind);
		}
						
		session.commitTransaction();		
		return cursorPO;
	}

	public boolean addSignalsystem(Signalsystem signalsystem) {
		final String sys = signalsystem.getSystem();
		// System names must be unique: a name already present returns false before any transaction
		// is opened.
		for(final Signalsystem z : getSignalsystems()) {
			if (sys.compareTo(z.getSystem()) == 0) {
				return false;
			}		
		}

		session.beginTransaction();
		signalsystem.setMeasureview(measureView);
		session.save(signalsystem); 

		measureView.getSignalsystems().add(signalsystem);
		session.commitTransaction();
		
		return true;
	}
	
	public void setSystemRange(final String signalSystemName,final double newMin,final double newMax) { 
		final Signalsystem[] signalSystemArray = getSignalsystems();
		session.beginTransaction();
		// Every system with the given name gets the range; with no match the transaction commits
		// unchanged.
		for(final Signalsystem signalsystem: signalSystemArray) {			 
			if(signalsystem.getSystem().equals(signalSystemName)) {					
				signalsystem.setRangeMin(newMin);
				signalsystem.setRangeMax(newMax);
			}
		}
		session.commitTransaction();
	}
	

	public void addSignalview(final Signalview signalview, final Signalsystem signalsystem) {
		session.beginTransaction();
		
		// 1. delete from old signalsystems
		if (signalview.getSignalsystem() != null) {
			signalview.getSignalsystem().removeSignalview(signalview);			
		}		

		// 2. add to a new signalsystem
		signalsystem.addSignalview(signalview);
		
		session.commitTransaction();
	}

	public boolean deleteSignalsystem(final Signalsystem signalsystem) {
		// Only a system with no signal views is deleted; otherwise false and nothing changes.
		if (getSignalviews(signalsystem).length > 0) {
			return false;
		}

		session.beginTransaction();
		measureView.removeSignalsystem(signalsystem);
		session.delete(signalsystem);
		session.commitTransaction();

		return true;
	}

	public Measureview getMeasureview() {
		return measureView;
	}
	
	/**
	 * For MDF4 measurements only: a signal whose group name, cut at its last '_', equals its label
	 * marks structured channels. E.g. group "Engine_1" becomes "Engine" and matches label
	 * "Engine". A '_' at index 0 is not cut. Other types or no measurement give false; the finally
	 * block always commits.
	 */
	public boolean mayContainsStructuredChannels() {
		session.beginTransaction();
		try {
			final Measurement measurement = measureView.getMeasurement();
			if (measurement != null && MeasurementType.MDF4.equals(measurement.getMeasurementType())) {
				// a group-name (without its '_' suffix) matching a signal-label indicates structured channels
				final Set<Signal> signals = measurement.getSignals();
				for (final Signal sig : signals) {
					String grpName = sig.getGroupname();
					final int idxSepChar = grpName.lastIndexOf('_');
					if (idxSepChar > 0) {
						grpName = grpName.substring(0, idxSepChar);
					}
					if (grpName.equals(sig.getLabel())) {
						return true;
					}
				}
				return false;
			}
		}
		finally {
			session.commitTransaction();
		}
		return false;
	}

	/**
	 * Returns a snapshot array, so callers may iterate it while the session's collection changes.
	 */
	private Signalsystem[] getSignalsystems() {
		Signalsystem[] result = null;		
		session.beginTransaction();
		try {
			result = measureView.getSignalsystems().toArray(new Signalsystem[0]);
		} finally {
			session.commitTransaction();
		}
		return result;		
	}

	public Signalsystem getXAxis() {
		Signalsystem xAxis = null;
		for(final Signalsystem sig : getSignalsystems()) {
			// Without an "xAxis" system the result is null; with several, the last one found is
			// returned.
			if (sig.getSystem().equals("xAxis")) {
				xAxis = sig;				
			}
		}		
		return xAxis;
	}

	public Signalsystem[] getYAxis() {
		final Signalsystem[] all = getSignalsystems(); 
		// Every system not named "xAxis", however many of those there are.
		Signalsystem[] yAxis = new Signalsystem[all.length];
		int j = 0;
		for(final Signalsystem sig : all) {
			if (!sig.getSystem().equals("xAxis")) {
				yAxis[j] = sig;
				j++;
			}
		}		
		// Trims the array to the j entries filled, e.g. systems xAxis, A, B give length 3 before
		// and 2 after.
		yAxis = Arrays.copyOf(yAxis, j);
		Arrays.sort(yAxis, axisSignalComparator);
		return yAxis;
	}

	/**
	 * A system counts as active if at least one of its views is enabled. Unlike getYAxis, the
	 * result keeps the collection's order and is not sorted by the comparator.
	 */
	public Signalsystem[] getActiveYAxis() {		
		int numActiveYAxis = 0;
		// count active YAxis
		for(final Signalsystem sig : getSignalsystems()) {
			if (sig.getSystem().equals("xAxis")) {
				continue;
			}
			for(final Signalview sigView : getSignalviews(sig)) {
				if (sigView.getEnable()) { // detect active YAxis if there is at least one enabled signalview
					numActiveYAxis++;
					break;
				}
			}
		}		
		// fill active YAxis
		Signalsystem[] yAxis = new Signalsystem[numActiveYAxis];
		int j = 0;
		for(final Signalsystem sig : getSignalsystems()) {
			if (sig.getSystem().equals("xAxis")) {
				continue;
			}
			for(final Signalview sigView : getSignalviews(sig)) {
				if (sigView.getEnable() ) {
					yAxis[j] = sig;
					j++;
					break;
				}
			}
		}		
		return yAxis;
	}

	public Signalview getSignalview(final String labelSignal) {
		// Linear search over the cached label-sorted views; the first exact label match wins, null
		// if none. Views of the xAxis system are never found.
		for(final Signalview sigView : getSignalviews()) {
			if (sigView.getSignal().getLabel().equals(labelSignal))
				return sigView;
		}			
		return null;
	}
	

	public Signalview[] getSignalviews(final Signalsystem signalsystem) {
		Signalview[] result = new Signalview[0];	

		session.beginTransaction();
		try {
			result = signalsystem.getSignalviews().toArray(new Signalview[0]);
		} finally {
			session.commitTransaction();
		}												
		Arrays.sort(result, axisSignalComparator);
		return result;
	}

	public Signalview[] getSignalviews() {
		return signalViews;
	}

	public Signal[] getActiveSignals(final Signalsystem yAxis) {
		int numSignals = 0;
		for(final Signalview signalView : this.signalViews) {
			if ((signalView.getEnable())
			&&  ((yAxis == null) || (yAxis == signalView.getSignalsystem()))) {
				numSignals++;
			}
		}
		final Signal[] signals = new Signal[numSignals];
		int j = 0;
		for(final Signalview signalView : this.signalViews) {
			if ((signalView.getEnable())
			&&  ((yAxis == null) || (yAxis == signalView.getSignalsystem()))) {
				signals[j] = signalView.getSignal();
				j++;
			}
		}
		return signals;
	}
	
	public void activateAllSignals() {
		// Only the enable flag of the cached views changes; no transaction is opened here.
		for(final Signalview signalView : this.signalViews) {
			signalView.setEnable(Boolean.TRUE);
		}
	}
	
	public void deactivateAllSignals() {
		for(final Signalview signalView : this.signalViews) {
			signalView.setEnable(Boolean.FALSE);
		}
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ChartEditorInput) {
			final ChartEditorInput r = (ChartEditorInput)obj;
			// Two inputs are equal when their measure views have the same id.
			return r.getMeasureview().getId().equals(this.measureView.getId());
		}
		return super.equals(obj);
	}
	
	public boolean getShowMultipleSystems() {
		final Boolean showMultSystems = measureView.getShowMultipleSystems();
		return (showMultSystems != null) ? showMultSystems.booleanValue() : false;
	}
	
	public boolean getShowSignalsSeparate() {
		final Boolean showSigSeparate = measureView.getShowSignalsSeparate();
		return (showSigSeparate != null) ? showSigSeparate.booleanValue() : false;
	}
	
	public ChartMode getChartMode() {
		final boolean multiSystems = getShowMultipleSystems();
		final boolean sigSperate   = getShowSignalsSeparate();
		final ChartMode result;
		// Separate signals take precedence: with both flags set the mode is SEPARATE.
		if (sigSperate) {
			result = ChartMode.SEPARATE;
		} else {
			result = multiSystems ? ChartMode.VERTICAL : ChartMode.HORIZONTAL;
		}
		return result;
	}
	
	public void setChartMode(final ChartMode chartMode) {
		// Each mode writes the flag pair that getChartMode maps back to the same mode.
		switch (chartMode) {
		case HORIZONTAL:
			measureView.setShowSignalsSeparate(Boolean.FALSE);
			measureView.setShowMultipleSystems(Boolean.FALSE);
			break;
			
		case VERTICAL:
			measureView.setShowSignalsSeparate(Boolean.FALSE);
			measureView.setShowMultipleSystems(Boolean.TRUE);
			break;
			
		case SEPARATE:
			measureView.setShowSignalsSeparate(Boolean.TRUE);
			measureView.setShowMultipleSystems(Boolean.FALSE);
			break;
			
	    default:
	    	throw new IllegalArgumentException("unsupported ChartMode "+chartMode);
				
		}
	}
	
	@Override
	public Object getData() {
		return this.measureView;
	}

	@Override
	public void deleteMetaData(Metadata metaDataItem) {/*NOP*/}

	@Override
	public Metadata[] getMetaData() {
		return IReportManagerEditorInput.NO_METADATA;
	}

	@Override
	public MetaDataValidation getMetaDataValidation() {
		return IReportManagerEditorInput.EMPTY_METADATA_VALIDATION;
	}

	@Override
	public Modelmessage[] getModelMessages() {
		return IReportManagerEditorInput.NO_MODELMESSAGES;
	}

	@Override
	public boolean canModify() {		
		return this.canModify;
	}

	@Override
	public ValuationHistory[] getValuationHistory() {
		return IReportManagerEditorInput.NO_VALUATION_HISTORY;
	}

	public void renameSignalSystem(Signalsystem signalSystem, String newName) {
		final Signalsystem[] signalsystems = getSignalsystems();
		// Matches by equals and renames only the first hit; unlike addSignalsystem, the new name
		// is not checked against existing ones and no transaction is opened.
		for (final Signalsystem sys : signalsystems) {
			if (sys.equals(signalSystem)) {
				sys.setSystem(newName);
				break;
			}
		}
	}
	

}
