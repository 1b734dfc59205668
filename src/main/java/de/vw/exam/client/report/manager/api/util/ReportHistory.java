package de.vw.exam.client.report.manager.api.util;

import de.vw.exam.client.report.datamodel.util.IReportDeleteListener;
import de.vw.exam.client.report.datamodel.util.ReportDeleter;
import de.vw.exam.client.report.manager.api.preferences.PreferenceConstants;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.Api;
import de.vw.exam.client.utilities.util.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.eclipse.core.internal.preferences.Base64;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Managing the serialization / deserialization for the history of reports which have been selected
 * <p>
 * Current implementation is based on storing the list of reports inside the preference store
 */
@Api
public class ReportHistory implements IReportDeleteListener
{
	/**
	 * volatile so the double-checked locking in getInstance publishes a fully constructed
	 * instance.
	 */
	private static volatile ReportHistory instance = null;

	private ArrayList<ReportHistoryItem> reportList = new ArrayList<ReportHistoryItem>();

	private IPreferenceStore store;
	
	/**
	 * Constructor
	 */
	public ReportHistory() {
		this.store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "de.vw.exam.client.report.manager");
		// The constructor loads the stored list. Only getInstance registers the instance for
		// report deletions; a directly constructed history is not updated when reports are
		// deleted.
		this.deserializeFromPreferenceStore();
	}
	
	
	/**
	 * Returns singleton instance.
	 * 
	 * @return
	 */
	public static ReportHistory getInstance() {
		if (instance == null) {
			synchronized (ReportHistory.class) {
				if (instance == null) {
					instance = new ReportHistory();
					ReportDeleter.addListener(instance);
				}
			}
		}
		return instance;
	}

	
	/**
	 * Overloaded method that adds a new entry at the start of the list.
	 * @param reportId
	 * @param name
	 * @param project
	 */
	public void add(Long reportId, String name, String project)
	{
		add(new ReportHistoryItem(reportId, name, project), 0);
	}

	
	/**
	 * Overload to add a new entry at any position in the list. The current maximum number of entries is enforced by
	 * reducing the list if required. All existing instances of the same entry will be removed before add.
	 * @param item
	 * @param index
	 */
	public void add(ReportHistoryItem item, int index)
	{
		// Removing first means a re-added entry does not count toward the limit and moves to its
		// new position.
		remove(item);
		int maxSize = store.getInt(PreferenceConstants.P_REPORT_HISTORY_COUNT);
		// Trims from the end until one slot is free. For example, with a maximum of 5 and 5
		// entries, 4 remain before the insert.
		while (this.reportList.size() >= maxSize)
		{
			this.reportList.remove(this.reportList.size() - 1);
		}

		// An index beyond the end of the list is clamped to the end. For example, maximum 5
		// and 4 entries with index 7 insert at 4.
		this.reportList.add(Math.min(index < maxSize ? index : maxSize - 1, this.reportList.size()), item);
	}

	
	/**
	 * Get all entries of list.
	 * 
	 * @return
	 */
	public ReportHistoryItem[] getItems()
	{
		// Returns a copy, so callers may remove entries while iterating over it.
		ReportHistoryItem[] array = new ReportHistoryItem[this.reportList.size()];
		this.reportList.toArray(array);
		return array;
	}


	/**
	 * Remove an entry from the list.
	 * @param item
	 */
	public void remove(ReportHistoryItem item)
	{
		if (item == null) {
			return;
		}
		this.reportList.remove(item);
	}

	
	/**
	 * Save the list to preference store.
	 */
	public void serializeToPreferenceStore()
	{
		try
		{
			// Write the selected object to the output stream
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(out);
			// The whole list is stored with Java serialization. ReportHistoryItem must stay
			// serializable and compatible, or loading fails and only logs.
			oos.writeObject(this.reportList);
			oos.close();
			// The bytes are read after close, so everything written is flushed into them.
			out.close();

			// Convert the Object into a binary string
			this.store.setValue(PreferenceConstants.P_REPORT_HISTORY,
					TextUtil.byteArray2String(Base64.encode(out.toByteArray())));
		}
		catch (IOException e)
		{
			Log.logger(this).error("Failed to save ReportHistory to Preference Store", e);
		}
	}

	
	/**
	 * Load the list from preference store.
	 */
	@SuppressWarnings({"unchecked", "resource"})
	public void deserializeFromPreferenceStore()
	{
		String value = this.store.getString(PreferenceConstants.P_REPORT_HISTORY);
		// Stored values shorter than two characters are treated as no history.
		if (value.length() > 1)
		{
			InputStream in = null;
			ObjectInputStream ois = null;
			try
			{
				byte[] pick = Base64.decode(value.getBytes());
				in = new ByteArrayInputStream(pick);
				ois = new ObjectInputStream(in);

				// If reading fails, the list from before the call remains.
				this.reportList = (ArrayList<ReportHistoryItem>) ois.readObject();

				int maxsize = this.store.getInt(PreferenceConstants.P_REPORT_HISTORY_COUNT);
				// Trims the loaded list when the count preference was lowered after it was saved.
				while (this.reportList.size() > maxsize)
				{
					this.reportList.remove(this.reportList.size() - 1);
				}
			}
			catch (Exception e)
			{
				Log.logger(this).error("Failed to load ReportHistory from Preference Store", e);
			}
			finally
			{
				try
				{
					if (ois != null)
					{
						ois.close();
					}
				}
				catch (final IOException e)
				{
					Log.logger(this).error("Failed to close Stream (ois)...", e);
				}
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch (final IOException e)
				{
					Log.logger(this).error("Failed to close Stream (in)...", e);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.vw.exam.client.report.datamodel.util.IReportDeleteListener#delete(java.lang.Long)
	 */
	public void delete(Long reportId)
	{

		if(reportId == null){
			return;
		}
		// Iterates over a copy so removing entries does not disturb the loop. Every entry with the
		// id is removed.
		for (ReportHistoryItem historyItem : getItems())
		{
			if (historyItem.getReportId().equals(reportId))
			{
				remove(historyItem);
			}

		}
	}
}
