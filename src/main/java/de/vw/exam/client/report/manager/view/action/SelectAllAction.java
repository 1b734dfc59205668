/*
 * Selects every item of the viewer's tree, table or list control and then passes that selection
 * back through the viewer.
 */
package de.vw.exam.client.report.manager.view.action;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Select all items in a structured view.
 */
public class SelectAllAction extends Action {
    public static final String ID = ActionFactory.SELECT_ALL.getId();

	private StructuredViewer targetViewer;

	/**
	 * Constructor for SelectAllAction.
	 */
	public SelectAllAction(StructuredViewer structuredViewer) {
		super();
		targetViewer = structuredViewer;

		// The select-all action id doubles as the label and the tooltip.
		setText(ID);
		setToolTipText(ID);
		setId(ID);
	}

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void run() {
		final Control control = targetViewer.getControl();

		if (control instanceof Tree) {
		    ((Tree) control).selectAll();
		} else if (control instanceof Table) {
		    ((Table) control).selectAll();
        } else if (control instanceof List) {
            ((List) control).selectAll();
        }
		
		// Setting the viewer's selection to what the widget now holds makes the viewer notify its
		// selection listeners, which the SWT selectAll calls alone do not trigger.
		targetViewer.setSelection(targetViewer.getSelection());
	}
}
