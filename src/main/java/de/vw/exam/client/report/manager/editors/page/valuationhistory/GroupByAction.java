package de.vw.exam.client.report.manager.editors.page.valuationhistory;

import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action for grouping the valuation history model either none or by
 * test item.
 * 
 */
public class GroupByAction extends Action implements ActionFactory.IWorkbenchAction {

	private final IEditorPart editorPart;
	private static final String ID = "de.vw.exam.client.report.manager.groupByAction";

	public GroupByAction(IEditorPart editorPart, String text) {
		// The action is a radio item, so the two group-by entries act as one choice. The label
		// passed to super is replaced by setText, so the menu shows the plain grouping text.
		super("Group " + text, IAction.AS_RADIO_BUTTON);
		this.editorPart = editorPart;
		setId(ID);
		setText(text);
		setToolTipText("Group valuation history by " + text);
		// Starts checked only when the stored preference equals this action's text exactly.
		setChecked(Activator.getDefault().getPreferenceStore().getString("GroupByValuationHistory")
				.equals(text));
	}

	@Override
	public void dispose() {
		// nothing to do
	}

	@Override
	public void run() {
		// remember the user's choice for to present the valuation
		// history in the future again in the same way
		Activator.getDefault().getPreferenceStore().setValue("GroupByValuationHistory", getText());
		if (editorPart instanceof ValuationHistoryPage) {
			((ValuationHistoryPage) editorPart).setGroupBy(getText());
		}
	}

}
