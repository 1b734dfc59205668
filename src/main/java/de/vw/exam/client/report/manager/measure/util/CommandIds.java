/*
 * Collects the string ids of chart commands in one holder that cannot be instantiated. It has nine
 * plain constants for signal mode, chart layout, grid, nodes, legend and cursor locking, plus two
 * lookup tables that translate a command id into a ZoomType or a CursorMode. Static initialisers
 * fill both tables once, when the class loads.
 */
package de.vw.exam.client.report.manager.measure.util;

import de.vw.exam.client.report.manager.measure.editor.CursorMode;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.nebula.visualization.xygraph.figures.ZoomType;

public class CommandIds {

	public static final String SET_SIGNAL_MODE_SINGLE = "command.report.chart.signal.single.nonRestricted";
	public static final String SET_SIGNAL_MODE_MULTIPLE = "command.report.chart.signal.multiple.nonRestricted";
	public static final String SET_CHART_MODE_HORIZONTAL = "command.report.chart.mode.horizontal.nonRestricted";
	public static final String SET_CHART_MODE_VERTICAL = "command.report.chart.mode.vertical.nonRestricted";
	public static final String SET_CHART_MODE_SEPARATE = "command.report.chart.mode.separate.nonRestricted";
	public static final String SHOW_GRID = "command.report.chart.show.grid.nonRestricted";
	public static final String SHOW_NODES = "command.report.chart.show.nodes.nonRestricted";
	public static final String SHOW_LEGEND = "command.report.chart.show.legend.nonRestricted";
	public static final String TRACE_CURSOR_LOCKED = "command.report.chart.cursor.locksignal.nonRestricted";

	private CommandIds() {
	}
	/**
	 * Maps each zoom or pan command id to the ZoomType it selects; get returns null for an id that
	 * is not in the map. The declaration must come before the static block that fills it, because
	 * static initialisers run in textual order.
	 */
	public static final Map<String, ZoomType> COMMAND_ZOOM_TYPE_MAP = new HashMap<>();
	
	static {
		COMMAND_ZOOM_TYPE_MAP.put("command.report.chart.none.nonRestricted", ZoomType.NONE);
		COMMAND_ZOOM_TYPE_MAP.put("command.report.chart.scale.yaxis.nonRestricted", ZoomType.VERTICAL_ZOOM);
		COMMAND_ZOOM_TYPE_MAP.put("command.report.chart.scale.xaxis.nonRestricted", ZoomType.HORIZONTAL_ZOOM);
		COMMAND_ZOOM_TYPE_MAP.put("command.report.chart.scale.xyaxis.nonRestricted", ZoomType.RUBBERBAND_ZOOM);
		COMMAND_ZOOM_TYPE_MAP.put("command.report.chart.scale.zoomin.nonRestricted", ZoomType.ZOOM_IN);
		COMMAND_ZOOM_TYPE_MAP.put("command.report.chart.scale.zoomout.nonRestricted", ZoomType.ZOOM_OUT);
		COMMAND_ZOOM_TYPE_MAP.put("command.report.chart.pan.nonRestricted", ZoomType.PANNING);
	}

	/**
	 * Maps the two cursor commands to a CursorMode: the set-main id selects MAIN and the set-trace
	 * id selects MAIN_AND_TRACE.
	 */
	public static final Map<String, CursorMode> COMMAND_CURSOR_KIND_MAP = new HashMap<>();
	
	static {
		COMMAND_CURSOR_KIND_MAP.put("command.report.chart.cursor.setmain.nonRestricted", CursorMode.MAIN);
		COMMAND_CURSOR_KIND_MAP.put("command.report.chart.cursor.settrace.nonRestricted", CursorMode.MAIN_AND_TRACE);
	}

}
