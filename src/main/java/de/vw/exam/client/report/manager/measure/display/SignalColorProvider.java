package de.vw.exam.client.report.manager.measure.display;

import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.manager.measure.preferences.ChartPreferences;
import de.vw.exam.client.utilities.util.color.ColorHelper;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * A Class to define the signals-colors.
 * First the Color definition from Preferencepage will search.    
 * If there is no definition in the preference, 
 * a private color palette will be used to determine the color.
 * The color will be withdrawn depend on the position of signal in the signalmap.
 * If there the colorPalette is not sufficient there will be start again at 
 * the beginning of the color palette.
 *   
 */
public class SignalColorProvider {

	/**
	 * 31 fixed colors. Each key is the three RGB components zero-padded to three digits, e.g. (46,
	 * 205, 58) gives "046205058".
	 */
	private final Color[] colorPalette = {
			ColorHelper.getOrCreate("191234021", new RGB(191, 234, 21)),
			ColorHelper.getOrCreate("165090150", new RGB(165, 90, 150)),
			ColorHelper.getOrCreate("167088090", new RGB(167, 88, 90)),			
			ColorHelper.getOrCreate("234143021", new RGB(234, 143, 21)),
			ColorHelper.getOrCreate("000255000", new RGB(0, 255, 0)),
			ColorHelper.getOrCreate("046205058", new RGB(46, 205, 58)),
			ColorHelper.getOrCreate("000000255", new RGB(0, 0, 255)),
			ColorHelper.getOrCreate("194061084", new RGB(194, 61, 84)),
			ColorHelper.getOrCreate("191064179", new RGB(191, 64, 179)),
			ColorHelper.getOrCreate("152006249", new RGB(152, 6, 249)),
			ColorHelper.getOrCreate("255000000", new RGB(255, 0, 0)),
			ColorHelper.getOrCreate("029226088", new RGB(29, 226, 88)),
			ColorHelper.getOrCreate("070079185", new RGB(70, 79, 185)),
			ColorHelper.getOrCreate("160222033", new RGB(160, 222, 33)),
			ColorHelper.getOrCreate("204066051", new RGB(204, 66, 51)),
			ColorHelper.getOrCreate("005097250", new RGB(5, 97, 250)),
			ColorHelper.getOrCreate("231112024", new RGB(231, 112, 24)),
			ColorHelper.getOrCreate("047103208", new RGB(47, 103, 208)),
			ColorHelper.getOrCreate("123050205", new RGB(123, 50, 205)),
			ColorHelper.getOrCreate("155107100", new RGB(155, 107, 100)),
			ColorHelper.getOrCreate("157150098", new RGB(157, 150, 98)),
			ColorHelper.getOrCreate("095160146", new RGB(95, 160, 146)),
			ColorHelper.getOrCreate("092106163", new RGB(92, 106, 163)),
			ColorHelper.getOrCreate("190065087", new RGB(190, 65, 87)),
			ColorHelper.getOrCreate("255191000", new RGB(255, 191, 0)),
			ColorHelper.getOrCreate("235255000", new RGB(235, 255, 0)),
			ColorHelper.getOrCreate("179255000", new RGB(179, 255, 0)),
			ColorHelper.getOrCreate("108255000", new RGB(108, 255, 0)),
			ColorHelper.getOrCreate("000255089", new RGB(0, 255, 89)),
			ColorHelper.getOrCreate("001209254", new RGB(1, 209, 254)),
			ColorHelper.getOrCreate("255000215", new RGB(255, 0, 215)) };
	/**
	 * The order of this array decides the palette color of every signal without a preference
	 * color, so reordering it changes those colors.
	 */
	private Signalview[] signalViews;

	/**
	 * Creates a new SignalColorProvider. Make sure that the signalViews have a sensible order (e.g.
	 * the order in which they appear in the measureview file as an xml).
	 * Otherwise there might be problems with color deduction for example for rangeselectors.
	 * 
	 * @param signalViews
	 */
	public SignalColorProvider(final Signalview[] signalViews) {
		this.signalViews = signalViews;
	}

	/**
	 * Returns the Color of the given Signal.<br>
	 * Priority:
	 * 1. preference color.
	 * 2. position - in table of Signals (measureview order)
	 * 
	 * @param signalName The name of the Signal.
	 * @return the SWT color
	 * @throws IllegalArgumentException if no SignalView with such a name exists
	 */
	public Color getSignalColor(final String signalName) {
		// A preference color wins even when the name is not among signalViews, so no exception is
		// thrown in that case.
		Color result = getColorFromPreferences(signalName);
		if (result != null) {
			return result;
		}

		int signalIndex = -1;
		Signalview sigView = null;
		// The first view whose label equals the name exactly (case-sensitive) fixes the index.
		for (int i = 0; i < signalViews.length; i++) {
			sigView = signalViews[i];
			if (sigView.getSignal().getLabel().equals(signalName)) {
				signalIndex = i;
				break;
			}
		}

		// Reached only for names with neither a preference color nor a matching view.
		if (signalIndex == -1) {
			throw new IllegalArgumentException("No Signal with name " + signalName + " found.");
		}

		// Same as signalIndex % colorPalette.length. With 31 colors, index 40 gives 9 and index 62
		// gives 0.
		while (signalIndex >= colorPalette.length) {
			signalIndex -= colorPalette.length; //if the list of signals is longer than the color palette
		}                                       //the palette is used again from the beginning
		
		return colorPalette[signalIndex];

	}

	/**
	 * Get color from Preferences.
	 * 
	 * @param signalName Name of the Signal. 
	 * @return Color, if there is one.<br>
	 *         Null, if there is no color definition for this Signal.
	 */
	private static Color getColorFromPreferences(String signalName) {
		// Signal table and color table are parallel arrays: the color sits at the index of the
		// matching name. A name listed twice uses its first entry.
		String[] signalTable = ChartPreferences.getSignalTable();
		for (int i = 0; i < signalTable.length; i++) {
			String curSignalName = signalTable[i];
			// signalName must not be null, since equals is called on it.
			if (signalName.equals(curSignalName)) {
				return ChartPreferences.getColorTable()[i];
			}
		}
		return null;
	}

}
