/*
 * Deletes a single report entity after confirmation. It asks the platform adapter manager for the
 * entity's IReportExplorerAdapter and, when one exists, calls delete and announces the removal.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.report.manager.view.ReportManagerPerspectivePropertyChangeSupport;

import java.util.Collections;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Deletes only the first selected entity through its IReportExplorerAdapter, and the event carries
 * only that entity.
 */
public class DeleteReportExplorerViewCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent ev) throws ExecutionException {
		ISelection iSel = HandlerUtil.getCurrentSelection(ev);
		if (!(iSel instanceof IStructuredSelection)) { return null; }
		IStructuredSelection sel = (IStructuredSelection) iSel;
		// Only the first element counts. If it is not a ReportModelEntity, nothing is asked and
		// nothing is deleted.
		if(!(sel.getFirstElement() instanceof ReportModelEntity)) { 
			return null; 
		} 
		ReportModelEntity entity = (ReportModelEntity) sel.getFirstElement();
		
		if (MessageDialog.openQuestion(null, "Confirm deletion", "Do you really want to delete this item ?")) {
			IReportExplorerAdapter adapter = Platform.getAdapterManager().getAdapter(entity, IReportExplorerAdapter.class);
			// When no adapter is registered, the confirmed delete does nothing and no event is
			// fired.
			if(adapter != null) {
				// Runs directly in the handler, so the event below follows the completed call and
				// carries only this entity.
				adapter.delete(entity);
				ReportManagerPerspectivePropertyChangeSupport.firePropertyChangedEvent(Collections.singletonList(entity),
						"deleteReportMgrObject", null);
			}
		}
		return null;
	}

}
