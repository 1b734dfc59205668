package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Toggle filter in view.
 */
public class ToggleFilterAction extends Action {
	/** Whether the toggle is currently pressed. */
	protected boolean pressed = false;
    /** The associated view. */
    protected final ReportExplorerView view;
    
    /**
     * Constructor.
     * 
     * @param text the text
     * @param view the associated view
     */
    public ToggleFilterAction(final String text, final ReportExplorerView view) {
        // A check-box action. The pressed flag below tracks the toggle itself and starts
        // unpressed.
        super(text, IAction.AS_CHECK_BOX);
        this.view = view;
        
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/filter.gif"));
        // The id is the runtime class name, so a subclass gets its own id.
        setId(this.getClass().getSimpleName());
    }

    /**
	 * {@inheritDoc}
	 */	
    @Override
	public void run() {
    	// Each run alternates between activating and deactivating, starting with activate.
    	if (!this.pressed) {
    		this.view.activateFilter();
    		this.pressed = true;
    	} else {
    		this.view.deactivateFilter();
    		this.pressed = false;
    	}
    }
}
