/*
 * Wraps one measure data object as editor input and turns its signals into a table of rows.
 * Initialization opens a database session, reloads the object inside a transaction, reads name,
 * description, id and signals, then builds one row per x axis sample. Column 0 always holds the x
 * axis and the other columns follow the order of the non x axis signals. Rows and signal names are
 * rebuilt whenever the session is found invalid, and saving flushes that same session. Model
 * messages, metadata and valuation history are always empty.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.manager.api.util.MetaDataValidation;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.shared.common.constants.Empty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Editor input for a measure data object.
 * 
 */
@SuppressWarnings("restriction")
public class MeasureDataEditorInput extends BasicEditorInput {

	/**
	 * Table rows: each array has one value per entry in the signal names list, in the same column
	 * order.
	 */
	private List<double[]> lines = new ArrayList<double[]>();
	private List<String> signalnames = new ArrayList<String>();

	private String name;
	private String description;
	private Measuredata measuredata;
	private long id;

	public List<String> getSignalNames() {
		return this.signalnames;
	}

	/**
	 * Creates a new editor input for the given measure data object.
	 * 
	 * @param measuredata
	 *            measure data to be shown
	 */
	public MeasureDataEditorInput(final Measuredata measuredata) {
		initialize(measuredata);
	}

	@Override
	public void reInitialize() {
		// Reloads only when no session exists or it has become invalid, so a live session keeps
		// its current rows.
		if (session == null || !session.isSessionValid()) {
			initialize(measuredata);
		}
	}

	private void initialize(final Measuredata md) {
		// Fresh lists, so a reload replaces the earlier rows and names instead of adding to them.
		lines = new ArrayList<double[]>();
		signalnames = new ArrayList<String>();
		measuredata = md;
		session = md.getDbConnection().createSession();
		// With auto flush off, changes reach the database only through the explicit flush in save.
		session.setAutoFlushAtCommit(false);
		session.beginTransaction();
		final Measuredata m = md.reload(session);

		name = m.getName();
		description = m.getDescription();
		id = m.getId();
		double[] xAxis = Empty.NO_DOUBLE;
		final List<double[]> signals = new ArrayList<double[]>();
		// The x axis name goes in first so it matches the x axis array inserted at index 0 of the
		// signals list below.
		signalnames.add("xAxis");
		final Logger logger = Log.logger(this);
		// Any failure while reading signals is logged, and whatever signals were read before it
		// are still used.
		try {
			for (final Signal s : m.getSignals()) {
				if (s.getLabel().equals("xAxis")) {
					xAxis = s.getData();
				} else {
					signalnames.add(s.getLabel());
					signals.add(s.getData());
				}
			}
		} catch (final Throwable e) {
			logger.error("Error Loading Measuredata", e);
		}
		// If the x axis is empty, the table ends up with no rows, because the number of rows is
		// the x axis length.
		if (xAxis.length == 0) {
			logger.warn("No x axis data found for measure data " + md.getName(), null);
		}
		signals.add(0, xAxis);
		session.commitTransaction();
		final int signalcount = signalnames.size();
		// A count of 1 or less means only the x axis column name is present.
		if (signalcount <= 1) {
			logger.warn("No signals found for measure data " + md.getName(), null);
		}

		initSignalValues(xAxis, signals);
	}

	/**
	 * Builds one row per x axis index; samples a signal holds beyond the x axis length are
	 * dropped.
	 */
	private void initSignalValues(final double[] xAxis, final List<double[]> signals) {
		final int signalcount = signalnames.size();
		final Map<String, String> missingValues = new HashMap<String, String>();
		for (int i = 0; i < xAxis.length; i++) {
			final double[] line = new double[signalcount];
			for (int j = 0; j < signalcount; j++) {
				try {
					line[j] = signals.get(j)[i];
				} catch (final IndexOutOfBoundsException e) {
					String message = missingValues.get(signalnames.get(j));
					if (message == null) {
						message = "[";
						missingValues.put(signalnames.get(j), message);
					}
					message += i + ",";
					missingValues.put(signalnames.get(j), message);
					line[j] = 0.0;
				}
			}
			lines.add(line);
		}
		for (final Map.Entry<String, String> entry : missingValues.entrySet()) {
			String message = entry.getValue();
			// Drops the trailing comma before closing the bracket, as each index is written with a
			// comma after it.
			message = message.substring(0, message.length() - 1);
			message += "]";
			Log.logger(this).warn("Signal values missing for signal '" + entry.getKey() + "' at index " + message
					+ ". Assuming 0.0.");
		}
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return Activator.getDefault().getImageDescriptor("icons/obj16/measuredata.gif");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getToolTipText() {
		return description;
	}

	@Override
	public Modelmessage[] getModelMessages() {
		return NO_MODELMESSAGES;
	}

	@Override
	public Metadata[] getMetaData() {
		return NO_METADATA;
	}

	@Override
	public MetaDataValidation getMetaDataValidation() {
		return EMPTY_METADATA_VALIDATION;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (description == null ? 0 : description.hashCode());
		result = prime * result + (int) (id ^ id >>> 32);
		result = prime * result + (name == null ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		// Two measure data inputs are equal when their ids match, whatever their names or
		// descriptions; other objects fall back to the superclass check.
		if (obj instanceof MeasureDataEditorInput) {
			final MeasureDataEditorInput r = (MeasureDataEditorInput) obj;
			if (r.getId() == id) {
				return true;
			}
			return false;
		} else {
			return super.equals(obj);
		}
	}

	@Override
	public void save() {
		// Flushes the pending changes of the session opened during initialization inside a new
		// transaction.
		session.beginTransaction();
		session.flush();
		session.commitTransaction();
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public void deleteMetaData(final Metadata metadata) {

	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public List<double[]> getLines() {
		return lines;
	}

	@Override
	public ValuationHistory[] getValuationHistory() {
		return NO_VALUATION_HISTORY;
	}
}
