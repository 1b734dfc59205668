/*
 * Holds a static list of java.beans listeners and sends each rename or delete event to them in the
 * order they registered. Listeners must remove themselves, as ReportExplorerView does in dispose.
 */
package de.vw.exam.client.report.manager.view;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ReportManagerPerspectivePropertyChangeSupport {
	
	/**
	 * only static methods allowed
	 */
	private ReportManagerPerspectivePropertyChangeSupport() {}
	
	/**
	 * Duplicates are kept, so a listener added twice is called twice; remove takes out one
	 * occurrence.
	 */
	private static List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();

	public static final String PROPERTY_CHANGE_RENAME = "renameReportMgrObject";
	public static final String PROPERTY_CHANGE_DELETE = "deleteReportMgrObject";
	
	
	public static void addPropertyChangedListener(final PropertyChangeListener listener)
	{
		listeners.add(listener);
	}
	
	public static void removePropertyChangedListener(final PropertyChangeListener listener)
	{
		listeners.remove(listener);
	}
	
	public static void firePropertyChangedEvent(final Object source,final String propertyName,final Object newValue)
	{
		// The old value is always an empty string; receivers use only the source, the property
		// name and the new value.
		final PropertyChangeEvent eventToFire = new PropertyChangeEvent(source, propertyName, "", newValue);
		for(PropertyChangeListener listener : listeners)
			listener.propertyChange(eventToFire);
	}
}
