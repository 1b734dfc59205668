/*
 * Base for multi-page form editors whose input is a BasicEditorInput. The editor is its own
 * selection provider: setFocus publishes the input's data object as the selection, which reaches
 * post-selection listeners and the tabbed property sheet. A local dirty flag is combined with the
 * pages' dirty state, but it only counts while the input canModify. Saving commits the pages first
 * and then lets the input flush its session. From init until dispose the editor listens to part
 * events on its page, switching to its preferred perspective when brought to top and deregistering
 * from the report explorer when closed.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.util.editor.IPerspectiveSwitchListener;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Basic editor implementation.
 *
 */
public abstract class BasicEditor extends FormEditor implements
		IPostSelectionProvider, ITabbedPropertySheetPageContributor, IPerspectiveSwitchListener {

	/**
	 * Holds only post-selection listeners; plain selection listeners are never stored.
	 */
	private final ListenerList listeners = new ListenerList();

	/**
	 * Null until the first setSelection or setFocus call.
	 */
	private ISelection selection = null;

	/**
	 * Set by setDirty, cleared by doSave; isDirty ORs it with the pages' own dirty state.
	 */
	protected boolean dirty = false;
	
	/**
	 * Plain listeners are dropped, so selection changes reach only post-selection listeners.
	 */
	public void addSelectionChangedListener(final ISelectionChangedListener listener) {
		// ignore
	}

	public ISelection getSelection() {
		return selection;
	}

	public void removeSelectionChangedListener(final ISelectionChangedListener listener) {
		// ignore
	}

	public void setSelection(final ISelection selection) {
		this.selection = selection;
		fireSelectionChanged(new SelectionChangedEvent(this, this.selection));
		
	}
	
	/**
	 * Iterates a snapshot array, so listeners may add or remove themselves during the loop;
	 * SafeRunnable keeps one failing listener from stopping the rest.
	 */
	protected void fireSelectionChanged(final SelectionChangedEvent event) {
		Object[] list = listeners.getListeners();
		for (final Object element : list) {
		    final ISelectionChangedListener l = (ISelectionChangedListener) element;
		    SafeRunnable.run(new SafeRunnable() {
		        public void run() {
		            l.selectionChanged(event);
		        }
		    });
		}
	}

	public void init(final IEditorSite site, final IEditorInput input) throws PartInitException {
		super.init(site, input);
		// Registering as the site's selection provider lets the workbench and the property sheet
		// see selections set through setSelection.
		getSite().setSelectionProvider(this);
		// The title comes from the input, which appends " (Read Only)" when the input cannot be
		// modified.
		if (input instanceof BasicEditorInput) {
			setPartName(((BasicEditorInput)input).getTitle());
		} else {
			setPartName(input.getName());
		}
		// Removed again in dispose and by deactivateSwitching.
		getSite().getPage().addPartListener(this);
		
		if (input instanceof BasicEditorInput) {
			((BasicEditorInput)input).reInitialize();
		}
	}

	/**
	 * Casts the input to BasicEditorInput. On a read-only input the flag stays false and no
	 * PROP_DIRTY change is fired.
	 */
	public void setDirty() {
		if (!((BasicEditorInput)getEditorInput()).canModify()) {
			this.dirty = false;
			return;			
		}		
		this.dirty = true;
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	/**
	 * Returns true if the operator has the editing right for the associated report,
	 * and a setDirty has been set or a page is dirty.
	 */
	public boolean isDirty() {
		// A read-only input is never reported dirty, even if a page holds edits.
		if (!((BasicEditorInput)getEditorInput()).canModify()) {
			return false;
		}
		if (this.dirty) {
			return true;
		}
		return super.isDirty();
	}

	public void doSave(final IProgressMonitor monitor) {
		this.dirty = false;
		// commitPages(true) pushes page edits into the model before the input flushes the session.
		commitPages(true);
		((BasicEditorInput)getEditorInput()).save();
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	public void doSaveAs() {
		// not supported
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void dispose() {
		// The listener is removed and the input's session is closed before the superclass disposes
		// the pages.
		getSite().getPage().removePartListener(this);
		((BasicEditorInput)getEditorInput()).close();
		super.dispose();
	}

	/**
	 * Returns the contributor id for the tabbed property sheet.
	 */
	public String getContributorId() {
		// TabbedPropertySheetPage instances created in getAdapter use this id to find the property
		// tabs for this editor.
		return "de.vw.exam.client.report.manager.ReportManagerContributor";
	}

	public void setFocus() {
		super.setFocus();
		final IReportManagerEditorInput input = (IReportManagerEditorInput)getEditorInput();
		// The input's data object becomes the selection, so focusing the editor updates the
		// properties view.
		setSelection(new StructuredSelection(input.getData()));
	}
	
	/**
	 * Properties view support.
	 */
	public Object getAdapter(final Class adapter) {
		if (adapter == IPropertySheetPage.class) {
	        // A new tabbed page is created on each request, contributed by this editor.
	        return new TabbedPropertySheetPage(this);
		}
		return super.getAdapter(adapter);
	}

	public void addPostSelectionChangedListener(final ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public void removePostSelectionChangedListener(final ISelectionChangedListener listener) {
		listeners.remove(listener);
	}
	
	public void partActivated(final IWorkbenchPart part) {
	}
	
	/**
	 * isAssignableFrom also matches any part of this class or a subclass. So when two editors of
	 * the same type exist, bringing either to top switches the perspective.
	 */
	public void partBroughtToTop(final IWorkbenchPart part) {
		// If the part brought to the top was us...
		if (this.getClass().isAssignableFrom(part.getClass())) {
			// return to the perspective we were designed for.
			RCPTools.showPerspective(getPreferredPerspectiveId());
		}
	}
	
	public void partClosed(final IWorkbenchPart part) {
		// when this editor gets closed, deregister it from 
		// the report explorer view (delegator)
		if (part.equals(this)) {
			// Identity check, so closing another editor of the same type does not deregister this
			// one.
			ReportExplorerManager.getInstance().removeEditorReference(this);
		}
	}

	public void partDeactivated(final IWorkbenchPart part) {
	}

	public void partOpened(final IWorkbenchPart part) {
	}
	
	public void activateSwitching() {
		getSite().getPage().addPartListener(this);
	}

	public void deactivateSwitching() {
		getSite().getPage().removePartListener(this);
	}
	
	/**
	 * Subclasses override this to pick the perspective used in partBroughtToTop.
	 */
	public String getPreferredPerspectiveId() {		
		return "perspective.reportmanager.nonRestricted";
	}
}
