/*
 * Copies the current chart and input state onto the toggle state of toolbar commands through the
 * Eclipse command service. updateToolbarButtons reads the chart mode and legend flag from
 * ChartEditorInput, and grid, nodes, zoom type, cursor mode and lock-to-signal from
 * ChartComposite. It then writes one boolean per command id via updateToolbarToggleState. It holds
 * no state of its own, so it can be called after any change and reflects the values current at
 * that moment.
 */
package de.vw.exam.client.report.manager.measure.editor;

import de.vw.exam.client.report.manager.measure.editor.chartcomposite.ChartComposite;
import de.vw.exam.client.report.manager.measure.util.CommandIds;

import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.nebula.visualization.xygraph.figures.ZoomType;
import org.eclipse.ui.commands.ICommandService;

/**
 * This class ensures that the states of toggleable toolbar items are updated
 */
public class ToolbarManager {

	private ChartEditorInput input;
	private ChartComposite chartViewer;
	private ICommandService commandService;

	public ToolbarManager(ChartEditorInput input,
			ChartComposite chartViewer, ICommandService commandService) {
		this.input = input;
		this.chartViewer = chartViewer;
		this.commandService = commandService;
	}

	/**
	 * update toggle state in Toolbar out of the input state
	 */
	public void updateToolbarButtons() {
		ChartMode chartMode = this.input.getChartMode();
		// Exactly one of the three mode commands ends up true. A mode outside these three throws
		// IllegalArgumentException, and a null mode fails in the switch itself.
		switch (chartMode) {
		case HORIZONTAL:
			updateToolbarToggleState(
					"command.report.chart.mode.horizontal.nonRestricted", true);
			updateToolbarToggleState("command.report.chart.mode.vertical.nonRestricted",
					false);
			updateToolbarToggleState(
					"command.report.chart.mode.separate.nonRestricted", false);
			break;
		case VERTICAL:
			updateToolbarToggleState(
					"command.report.chart.mode.horizontal.nonRestricted", false);
			updateToolbarToggleState("command.report.chart.mode.vertical.nonRestricted",
					true);
			updateToolbarToggleState(
					"command.report.chart.mode.separate.nonRestricted", false);
			break;
		case SEPARATE:
			updateToolbarToggleState(
					"command.report.chart.mode.horizontal.nonRestricted", false);
			updateToolbarToggleState("command.report.chart.mode.vertical.nonRestricted",
					false);
			updateToolbarToggleState(
					"command.report.chart.mode.separate.nonRestricted", true);
			break;
		default:
			throw new IllegalArgumentException("Unallowed ChartMode "
					+ chartMode);
		}

		updateToolbarToggleState("command.report.chart.show.grid.nonRestricted",
				chartViewer.getShowGrid());

		updateToolbarToggleState("command.report.chart.show.nodes.nonRestricted",
				chartViewer.getShowNodes());

		Boolean showLegend = this.input.getMeasureview().getShowLegend();
		// A legend flag that was never set on the measure view (null) is shown as on.
		updateToolbarToggleState("command.report.chart.show.legend.nonRestricted",
				showLegend != null ? (boolean) showLegend : true);

		// set all zoom toggle buttons to UNSELECTED except the current one
		Map<String, ZoomType> cmdMap = CommandIds.COMMAND_ZOOM_TYPE_MAP;
		ZoomType currentZoomtype = chartViewer.getCurrentZoomType();
		// Every zoom command is first set to true, then the second loop sets each to whether its
		// ZoomType equals the current one. Only the matching command ends true, and if the current
		// type is in no entry, all end false.
		for (Map.Entry<String, ZoomType> mapEntry : cmdMap.entrySet()) {
			updateToolbarToggleState(mapEntry.getKey(), true);
		}
		for (Map.Entry<String, ZoomType> mapEntry : cmdMap.entrySet()) {
			boolean state = mapEntry.getValue().equals(currentZoomtype);
			updateToolbarToggleState(mapEntry.getKey(), state);
		}

		// set all cursor toggle buttons to UNSELECTED except for the current
		// one
		CursorMode currentCursorMode = chartViewer.getCurrentCursorMode();
		Map<String, CursorMode> cmdCursorMap = CommandIds.COMMAND_CURSOR_KIND_MAP;
		// Same two-pass pattern for cursor commands: only the entry whose CursorMode equals the
		// current mode stays true, and a null current mode leaves all false.
		for (Map.Entry<String, CursorMode> mapEntry : cmdCursorMap.entrySet()) {
			updateToolbarToggleState(mapEntry.getKey(), true);
		}
		for (Map.Entry<String, CursorMode> mapEntry : cmdCursorMap.entrySet()) {
			boolean state = mapEntry.getValue().equals(currentCursorMode);
			updateToolbarToggleState(mapEntry.getKey(), state);

		}

        // set toggle button for lock signal
        updateToolbarToggleState( "command.report.chart.cursor.locksignal.nonRestricted", chartViewer.getLockToSignal() ); 

	}

	/**
	 * sets the toggle button state using COMMAND Framework
	 * @param commandId
	 * @param toggleState
	 */
	private void updateToolbarToggleState(String commandId, boolean toggleState) {
		// The value is stored under the standard org.eclipse.ui.commands.toggleState id, so each
		// command passed in needs that state registered.
		Command cmd = commandService.getCommand(commandId);
		State state = cmd.getState("org.eclipse.ui.commands.toggleState");
		state.setValue(toggleState);
	}
}
