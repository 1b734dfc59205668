package de.vw.exam.client.report.manager.measure.handler;

import de.vw.exam.client.report.manager.measure.view.SignalExplorerView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class SignalModeHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		//try to get the active part regardless where the focus currently is
		IWorkbenchPart activePart = HandlerUtil.getActivePartChecked(event);
		// getActivePartChecked throws ExecutionException when no active part exists, so activePart
		// is never null here.
		if (!(activePart instanceof SignalExplorerView)) {
			//the handler should only be applied to the signal explorer view, so this code is executed if the handler could be called
			//while any other view or editor is active
			return null;
		}
		
		// Only the single and multiple command IDs are valid here. Any other ID throws and leaves
		// the view's signal mode unchanged.
		SignalExplorerView sigExplorerView = (SignalExplorerView) activePart;
		if ("command.report.chart.signal.single.nonRestricted".equals(event.getCommand().getId())) {
			sigExplorerView.setSignalModeMultiple(false);
		} else if ("command.report.chart.signal.multiple.nonRestricted".equals(event.getCommand().getId())) {
			sigExplorerView.setSignalModeMultiple(true);
		} else {
			throw new IllegalArgumentException("Unsupported Command: " + event.getCommand().getId());
		}
		return null;
	}
}
