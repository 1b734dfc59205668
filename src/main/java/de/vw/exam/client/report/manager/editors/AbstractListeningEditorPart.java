package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.util.editor.IPerspectiveSwitchListener;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Abstract based implementation for changing the perspective when another
 * editor gets activated.
 *
 */
public abstract class AbstractListeningEditorPart extends EditorPart implements IPerspectiveSwitchListener {
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
	    // The site and input must be set before getSite() is used below, and the part name is
	    // taken from the input's name.
	    setSite(site);
        setInput(input);
        setPartName(input.getName());
	    
		// This part listens to its own page so that bringing it to the top switches the
		// perspective. dispose() removes the listener again.
		getSite().getPage().addPartListener(this);
	    // A BasicEditorInput is reinitialized on every init, after the listener has been attached.
	    if (input instanceof BasicEditorInput) {
	    	((BasicEditorInput)input).reInitialize();
	    }
	}
	
	public void partActivated(IWorkbenchPart part) {
	}
	
	/**
	 * isAssignableFrom matches parts whose class is this editor's class or a subclass of it. Such
	 * a part coming to the top shows getPreferredPerspectiveId().
	 */
	public void partBroughtToTop(IWorkbenchPart part) {
		// If the part brought to the top was us...
		if (this.getClass().isAssignableFrom(part.getClass())) {
			// return to the perspective we were designed for.
			RCPTools.showPerspective(getPreferredPerspectiveId());
		}
	}
	
	public void partClosed(IWorkbenchPart part) {
		// when this editor gets closed, deregister it from 
		// the report explorer view (delegator)
		if (part.equals(this)) {
			ReportExplorerManager.getInstance().removeEditorReference(this);
		}
	}

	public void partDeactivated(IWorkbenchPart part) {
	}

	public void partOpened(IWorkbenchPart part) {
	}
	
	public void activateSwitching() {
		getSite().getPage().addPartListener(this);
	}

	public void deactivateSwitching() {
		getSite().getPage().removePartListener(this);
	}
	
	@Override
	public void dispose() {
		// The listener is removed through the site before super.dispose() runs.
		getSite().getPage().removePartListener(this);
		super.dispose();
	}
	
	public String getPreferredPerspectiveId() {		
		return "perspective.reportmanager.nonRestricted";
	}
	
}
