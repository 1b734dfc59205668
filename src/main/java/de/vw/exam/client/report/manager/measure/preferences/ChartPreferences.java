/*
 * Caches signal names and signal colors from the plug-in preference store in static arrays. Each
 * array loads on its first request and is replaced when its reload method is called. Both
 * preferences are semicolon-separated strings.
 */
package de.vw.exam.client.report.manager.measure.preferences;

import de.vw.exam.client.report.manager.internal.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;

public class ChartPreferences {
	
	private static String[] signalTable = null;
	private static Color[] colorTable = null;
	
	private ChartPreferences() {
		//do nothing
	}
	
	public static String[] getSignalTable() {
		if (signalTable == null) {
			signalTable = getStoredSignalTable();
		}
		// The cached array itself is returned, so callers share one instance until a reload
		// replaces it.
		return signalTable;
	}
	
	public static Color[] getColorTable() {
		if (colorTable == null) {
			colorTable = getStoredColorTable();
		}
		return colorTable;
	}
	
	public static void reloadSignalTable() {
		signalTable = getStoredSignalTable();
	}
	
	public static void reloadColorTable() {
		colorTable = getStoredColorTable();
	}
	
	private static Color[] getStoredColorTable() {
		// Each entry is red,green,blue, so "255,0,0;0,128,255;" yields two colors; the empty
		// trailing entry is skipped.
		String[] colorEntries = Activator.getDefault().getPreferenceStore().getString("SignalColorsPreference").split(";");
		List<Color> colors = new ArrayList<>();
		for (String color : colorEntries) {
			if (!color.isEmpty()) {
				String[] rgb = color.split(","); 
				colors.add(new Color(null,
									Integer.parseInt(rgb[0]),
									Integer.parseInt(rgb[1]),
									Integer.parseInt(rgb[2])
						)); 
			}
		}
		return colors.toArray(new Color[colors.size()]);
	}
	
	private static String[] getStoredSignalTable() {
		//retrieve the stored signal names
		String[] signals = Activator.getDefault().getPreferenceStore().getString("SignalNamesPreference").split(";");
		List<String> list = new ArrayList<>();
		// Splitting "speed;;rpm" leaves an empty middle entry, which this filter drops, so the
		// result is speed and rpm.
		for (String signal : signals) {
			if (!signal.isEmpty()) {
				list.add(signal);
			}
		}
		String[] ret = list.toArray(new String[list.size()]);
		return ret;
	}
}
