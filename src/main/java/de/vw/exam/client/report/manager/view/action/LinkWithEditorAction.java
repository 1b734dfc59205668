package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.actions.ActionFactory;

/**
 * This class is used to realise a synchronisation between the {@link ReportEditor}
 * and the {@link ReportExplorerView}. A {@link IWorkbenchAction}-Action serves as {@link IToolbarItem}
 * in this case. This class is based on {@link ActionFactory}.
 * 
 * @see ActionFactory
 * @see IWorkbenchAction
 * @see IToolbarItem
 */
public class LinkWithEditorAction extends Action implements ActionFactory.IWorkbenchAction {

	/**
	 * An id to identify this Action. 
	 */
	private static final String ID = "de.vw.exam.client.report.manager.linkWithEditorAction";
	
	
	/**
	 * Default Constructor.
	 */
	public LinkWithEditorAction() {
        // AS_CHECK_BOX makes the checked state flip on each click before run() is called.
        super("Link with Editor", IAction.AS_CHECK_BOX);
        setId(ID);
        this.setText("&Link with Editor");
        this.setToolTipText("Link with Editor");
        this.setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/link.gif"));
        // The initial checked state comes from the "LinkEditor" preference that run() writes, so
        // the toggle and the stored preference stay in step.
        this.setChecked(Activator.getDefault().getPreferenceStore().getBoolean("LinkEditor"));
	}
	
	
	/**
	 * @see org.eclipse.ui.actions.ActionFactory.IWorkbenchAction#dispose()
	 */
	public void dispose() {
		// Nothing to do here, as this Action shall be active at anytime.
	}

	/**
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// isChecked() already holds the new state at this point.
		Activator.getDefault().getPreferenceStore().setValue("LinkEditor", this.isChecked());
	}

}
