/*
 * Supplies x/y value arrays for chart signals, either from arrays already stored on each Signal or
 * by reading an MDF4 measurement. getDataBySignal wraps every lookup in a session transaction and
 * lets the first signal of the collection choose the source for the whole collection. The
 * stored-array path pairs every signal with the x data of the signal view found in the
 * constructor. The MDF path copies the measurement into one temporary file, opens a single
 * Mdf4Access on it and keeps results in mdfDataCache across calls until dispose closes the reader.
 */
package de.vw.exam.client.report.manager.measure.editor;

import de.vw.exam.client.mdf4.reader.Mdf4Access;
import de.vw.exam.client.mdf4.reader.SignalData;
import de.vw.exam.client.mdf4.reader.SignalInfo;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.util.MeasurementUtil;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.shared.common.util.TempFileUtil;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignalValueManager {

	/**
	 * Set only when the signal system has exactly one signal view; it stays null otherwise,
	 * including when the system is null.
	 */
	private Signalview xSignalView = null;

	private DbSession session;
	
	private File localMdfFile;
	
	private Mdf4Access mdf4access;

	/**
	 * Keyed by Signal, so cache hits depend on Signal's equals and hashCode; entries are never
	 * removed.
	 */
	private Map<Signal, Pair<double[], double[]>> mdfDataCache = new HashMap<Signal, Pair<double[], double[]>>();

	public SignalValueManager(DbSession session, Signalsystem xSignalSystem) {
		this.session = session;
		if (xSignalSystem != null) {
			this.session.beginTransaction();
			Set<Signalview> sigViews = xSignalSystem.getSignalviews();
			// With zero or several views no x axis is chosen; for example, two views leave
			// xSignalView null.
			if (sigViews.size() == 1) {
				this.xSignalView = sigViews.iterator().next();
			}
			this.session.commitTransaction();
		}
	}

	/**
	 * @return the measurement name, or an empty string
	 */
	public String getMeasureName(Measureview measureView) {
		// Measuredata takes precedence over measurement; when both are null the result is the
		// empty string.
		if (measureView.getMeasuredata() != null) {
			return measureView.getMeasuredata().getName();
		} else if (measureView.getMeasurement() != null) {
			return measureView.getMeasurement().getName();
		}
		return "";
	}

	/**
	 * @param signalList
	 * @return values associated with this signal: Map of signal to x, y value arrays
	 */
	public Map<Signal, Pair<double[], double[]>> getDataBySignal(
			Collection<Signal> signalList) {
		Map<Signal, Pair<double[], double[]>> result = new LinkedHashMap<Signal, Pair<double[], double[]>>();
		if (signalList.isEmpty()) {
			return result;
		}
		// The transaction is committed in the finally block, so it also ends when an exception is
		// caught or propagates.
		session.beginTransaction();
		Signal  firstSignal = signalList.iterator().next();
		try {
			// Only the first signal is inspected, and the rest of the collection follows the same
			// source. If it has neither data nor a measurement, the empty map is returned.
			if (firstSignal.getData() != null) {
				return getSignalDataFromStoredArray(signalList);
			} else if (firstSignal.getMeasurement() != null) {
				return getSignalDataFromMdfBlob(signalList);
			}
		} catch (ClassNotFoundException | SQLException | IOException e) {
			// After logging, the empty result map is returned instead of partial data. An
			// IllegalArgumentException from the stored-array path is not caught here and reaches
			// the caller.
			Log.logger(this).error("Could not get Values of signal", e);
		} finally {
			session.commitTransaction();
		}

		return result;
	}

	private Map<Signal, Pair<double[], double[]>> getSignalDataFromStoredArray(
			Collection<Signal> signalList) throws ClassNotFoundException,
			SQLException, IOException {

		Map<Signal, Pair<double[], double[]>> result = new LinkedHashMap<Signal, Pair<double[], double[]>>();

		if (xSignalView == null) {
			throw new IllegalArgumentException(
					"There are no values for the X-Axis");
		}
		// The same x array instance is shared by every pair in the result.
		double[] xData = xSignalView.getSignal().getData();
		for (Signal signal : signalList) {
			double[] sigDataArray = null;
			sigDataArray = signal.getData();
			// LinkedHashMap keeps the order of the given collection; a signal whose data is null
			// still gets an entry, with a null y array.
			result.put(signal, new Pair<double[], double[]>(xData, sigDataArray));
		}
		return result;
	}

	/**
	 * Reads the data of all given signals from the stored MDF-File and caches it for later access.
	 * The MDF file stays open until dispose() is called.
	 */
	private Map<Signal, Pair<double[], double[]>> getSignalDataFromMdfBlob(
			Collection<Signal> signalList) throws IOException, SQLException {

		Signal firstSignal = signalList.iterator().next();

		// The measurement is written to disk only once per manager; later calls reuse that file
		// and the open reader whatever their first signal is.
		if (mdf4access == null) {
			if (localMdfFile == null) {
				File tempFile = TempFileUtil.getTempFile();
				MeasurementUtil.saveToFile(firstSignal.getMeasurement(), tempFile.getAbsolutePath());
				localMdfFile = tempFile.getAbsoluteFile();
			}
			mdf4access = new Mdf4Access(this.localMdfFile.getAbsolutePath());
		}

		Map<Signal, Pair<double[], double[]>> result 
			= new HashMap<Signal, Pair<double[], double[]>>();
		
		List<SignalInfo> sigInfoList = new ArrayList<SignalInfo>();
		// Only uncached signals are requested from the reader; cached ones go straight into the
		// result.
		for (Signal signal : signalList) {
			Pair<double[], double[]> data = mdfDataCache.get(signal);
			if (data == null) {
				SignalInfo sigInfo 
				= new SignalInfo(signal.getGroupname(), signal.getLabel());
				sigInfoList.add(sigInfo);
			} else {
				result.put(signal, data);
			}
		}
		
		List<SignalData> signalDataList = mdf4access.getSignalData(sigInfoList);

		// Signals are matched to the returned data by group name and label, and the labeled
		// continue stops at the first match. A signal with no matching entry is left out of the
		// result.
		nextSignal: for (Signal signal : signalList) {
			for (SignalData signalData : signalDataList) {
				if (signal.getGroupname().equals(signalData.getGroupName()) 
						&& signal.getLabel().equals(signalData.getSignalName())) {
					Pair<double[], double[]> signalDataPair = new Pair<double[], double[]>(
							signalData.getTimeValues(), signalData.getSignalValues());

					result.put(signal, signalDataPair);
					mdfDataCache.put(signal, signalDataPair);
					continue nextSignal;
				}
			}
		}
		return result;
	}
	
	/**
	 * Closes the reader if one was opened; the temporary file and the cache are left as they are.
	 */
	public void dispose() {
		if (mdf4access != null) {
			mdf4access.close();
		}
	}
}
