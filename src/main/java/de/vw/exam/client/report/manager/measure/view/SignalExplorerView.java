package de.vw.exam.client.report.manager.measure.view;

import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.MeasureviewRoot;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.action.NewYAxis;
import de.vw.exam.client.report.manager.measure.comparator.SignalEnabledComparator;
import de.vw.exam.client.report.manager.measure.comparator.SignalLabelComparator;
import de.vw.exam.client.report.manager.measure.comparator.SignalTableComparator;
import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.editor.ChartEditorInput;
import de.vw.exam.client.report.manager.view.ReportManagerPerspectivePropertyChangeSupport;
import de.vw.exam.client.report.manager.view.action.RefreshAction;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

public class SignalExplorerView extends ViewPart implements ISelectionListener, IPropertyChangeListener, PropertyChangeListener {
	
	/**
	 * The currently active chart editor. Is set to null if the active editor 
	 * is not a chart editor.
	 */
	protected ChartEditor chartEditor = null;
	/**
	 * The current input of the Measureview Explorer View. Also the input of the 
	 * last drawn chart editor part.
	 */
	protected ChartEditorInput input = null;
	
	protected CheckboxTreeViewer treeViewer = null;
	
	// store the status of the sort actions
	private static boolean sortByLabel = true;
	private static boolean sortByEnabledState = false;
	private static boolean sortBySignalTable = false;
	
	/**
	 * stores the currently active comparator for the tree view
	 */
	private static ViewerComparator currentComparator = new SignalLabelComparator();
	
	/**
	 * Action for sorting by signal label.
	 */
	protected Action sortByLabelAction = null;
	/**
	 * Action for sorting by enabled state.
	 */
	protected Action sortByEnabledStateAction = null;
	/**
	 * Action for sorting by signal table.
	 */
	protected Action sortBySignalTableAction = null;
	/**
	 * Action for deleting y-axes.
	 */
	private Action deleteYAxisAction = null;
	
	
	private boolean isDisposed = false;
	private boolean multipleSignalsEnabled = true;
	
	/**
	 * Gets the currently active signal comparator of the tree viewer.
	 * 
	 * @return the active signal comparator.
	 */
	public static Comparator<ReportModelEntity> getCurrentActiveComparator() {
		// currentComparator is static, so every instance of this view shares it and it outlives
		// the view. The cast holds only as long as every comparator assigned to it compares
		// ReportModelEntity objects.
		return (Comparator<ReportModelEntity>) currentComparator;
	}
	
	
	/**
	 * Creates the Measureview Explorer View
	 */
	@Override
	public void createPartControl(Composite parent) {
		treeViewer = new CheckboxTreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		treeViewer.setLabelProvider(new WorkbenchLabelProvider());
		treeViewer.setContentProvider(new BaseWorkbenchContentProvider());
		treeViewer.setComparator(new ViewerComparator());
		getSite().setSelectionProvider(treeViewer);
		
		this.deleteYAxisAction = new Action("Delete Y-Axis"){	
			@Override
			public void run() {
				// The action acts only when the first selected element is an axis. selectionChanged
				// enables it only for axes that have no signals.
				TreeSelection selection = (TreeSelection) treeViewer.getSelection();
				if (!(selection.getFirstElement() instanceof Signalsystem)) {
					return;
				}
				final Signalsystem yAxis = (Signalsystem) selection.getFirstElement();
				input.deleteSignalsystem(yAxis);
				refresh();
				// The deletion changes the chart's model, so the editor is marked dirty.
				chartEditor.setDirty();
			}
		};
       
		
		// popupmenu
		RefreshAction refreshAction = new RefreshAction(this);
		// Routes the workbench Refresh command to this view's refresh action while the view is
		// active.
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);
		MenuManager manager = new MenuManager();
	    manager.add(refreshAction);
	    manager.add(this.deleteYAxisAction);
		Menu menu = manager.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);
		// Registering under this id lets menu contributions be added to this popup.
		getSite().registerContextMenu("SignalExplorerPopup", manager, treeViewer);

		// toolbar
		getViewSite().getActionBars().getToolBarManager().add(refreshAction);
		
		getViewSite().getActionBars().getToolBarManager().add(new Separator());
		getViewSite().getActionBars().getToolBarManager().add(new NewYAxis());
		
		
		/*
		 * Set up the sort By menu and its actions.
		 */
		
		// Label
		this.sortByLabelAction = new Action("Label"){
			@Override
			public void run() {
				// The label action forces itself checked, because it is also run as the fallback
				// when another sort action is unchecked.
				sortByLabelAction.setChecked(true);
				sortByEnabledStateAction.setChecked(false);
				sortBySignalTableAction.setChecked(false);
				
				sortByLabel = true;
				sortByEnabledState = false;
				sortBySignalTable = false;
				
				currentComparator = new SignalLabelComparator();
				treeViewer.setComparator(currentComparator);
				
				if(null != chartEditor) {
					chartEditor.recreateChart();
				}
			}
		};
		this.sortByLabelAction.setChecked(true);
		
		
		// Enabled state
		this.sortByEnabledStateAction = new Action("Enabled State") {
			@Override
			public void run() {
				if(sortByEnabledStateAction.isChecked()) {
					sortByLabelAction.setChecked(false);
					sortBySignalTableAction.setChecked(false);
					
					sortByLabel = false;
					sortByEnabledState = true;
					sortBySignalTable = false;
					
					if(null != chartEditor) {
						currentComparator = new SignalEnabledComparator(chartEditor);
						treeViewer.setComparator(currentComparator);
						chartEditor.recreateChart();
					}
				} else { // checked is set back automatically, so we need to activate another action!
					sortByLabelAction.run();
				}
			}
		};
		this.sortByEnabledStateAction.setChecked(false);
		
		
		// Signal Table
		this.sortBySignalTableAction = new Action("Signal Table") {
			@Override
			public void run() {
				if(sortBySignalTableAction.isChecked()) {
					sortByLabelAction.setChecked(false);
					sortByEnabledStateAction.setChecked(false);
					
					sortByLabel = false;
					sortByEnabledState = false;
					sortBySignalTable = true;
					
					if(null != chartEditor) {
						currentComparator = new SignalTableComparator();
						treeViewer.setComparator(currentComparator);
						chartEditor.recreateChart();
					}
					
				} else { // checked is set back automatically, so we need to activate another action!
					sortByLabelAction.run();
				}
			}
		};
		this.sortBySignalTableAction.setChecked(false);
		
		
		// add the actions to the sub-menu
		IMenuManager sortByMenu = new MenuManager("Sort By");
		getViewSite().getActionBars().getMenuManager().add(sortByMenu);
		sortByMenu.add(this.sortByLabelAction);
		sortByMenu.add(this.sortByEnabledStateAction);
		sortByMenu.add(this.sortBySignalTableAction);
		
		// run the label action by default
		this.sortByLabelAction.run();
		
		
		/*
		 * Checked state listener that enables or disables the signals belonging to the
		 * checked element. In single signal mode all other signals are disabled first.
		 */
		this.treeViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// In single mode the clicked element's signals are enabled whatever its new
				// checked state is. Unchecking an element therefore still leaves its signals as
				// the only enabled ones.
				if(!multipleSignalsEnabled){
					// Uncheck all signals first.
					for (Signalview view : input.getSignalviews()) {
						view.setEnable(false);
					}
					
					// If selected element is a measure, enable all signals.
					if (event.getElement() instanceof Measureview) {
						for (Signalview view : input.getSignalviews()) {
							view.setEnable(true);
						}
						
					} // If selected element is an Y-axis, enable all signals on that axis. 
					else if (event.getElement() instanceof Signalsystem) {
						Signalsystem system = (Signalsystem)event.getElement();
						for (Signalview view : input.getSignalviews(system)) {
							view.setEnable(true);
						}
						
					} // If selected element is a signal, enable that signal. 
					else if (event.getElement() instanceof Signalview) {
						Signalview view = (Signalview)event.getElement();
						view.setEnable(true);
					}
				}
				else{
					// If selected element is a measure, enable/disable all signals.
					if (event.getElement() instanceof Measureview) {
						for (Signalview view : input.getSignalviews()) {
							view.setEnable(event.getChecked());
						}
						
					} // If selected element is an Y-axis, enable/disable all signals on that axis. 
					else if (event.getElement() instanceof Signalsystem) {
						Signalsystem system = (Signalsystem)event.getElement();
						for (Signalview view : input.getSignalviews(system)) {
							view.setEnable(event.getChecked());
						}
						
					} // If selected element is a signal, enable/disable that signal. 
					else if (event.getElement() instanceof Signalview) {
						Signalview view = (Signalview)event.getElement();
						view.setEnable(event.getChecked());
					}
				}
				
				// The tree refresh runs later on the UI thread, while the chart is marked dirty
				// and rebuilt right away.
				refresh();
				chartEditor.setDirty();
				chartEditor.recreateChart();
			}
		});

		treeViewer.setColumnProperties(new String[] { "label" });
		
		// drag and drop support
		DragSourceListener dragListener = new DragSourceListener() {
			@Override
			public void dragFinished(DragSourceEvent event) { }
			
			@Override
			public void dragSetData(DragSourceEvent event) {
				// get selected items
				TreeSelection selection = (TreeSelection) treeViewer.getSelection();
				Object[] elements = selection.toArray();

				// Every element is cast to Signalview. This relies on dragStart having refused any
				// selection that holds something else.
				Signalview[] signalviews = new Signalview[elements.length];
				for (int i = 0; i < elements.length; i++) {
					signalviews[i] = (Signalview) elements[i];
				}
				String[] transferText = new String[signalviews.length];
				for (int i = 0; i < signalviews.length; i++) {
					// Signals travel as their labels, and performDrop looks them up again with
					// input.getSignalview. A label must therefore identify one signal view within
					// the input.
					transferText[i] = signalviews[i].getSignal().getLabel();
				}
				event.data = transferText;
			}
			
			@Override
			public void dragStart(DragSourceEvent event) {
				// get selected items
				TreeSelection selection = (TreeSelection) treeViewer.getSelection();
				Object[] elements = selection.toArray();
				
				// Check if dragging of selection should be performed. The drag operation starts
				// only if the user has selected only signals. 
				for(int i = 0; i < elements.length; i++) {
					if(!(elements[i] instanceof Signalview)) {
						event.doit = false;
						return;
					}
				}
				event.doit = true;
			}			
		};
		// FileTransfer carries a String array, which is the form dragSetData produces and
		// performDrop casts back.
		Transfer[] transferType = { FileTransfer.getInstance() };
		// Only move operations are offered for dragging; drop support below also accepts only
		// moves.
		treeViewer.addDragSupport(DND.DROP_MOVE, transferType, dragListener);
		
		
		// drop support
		ViewerDropAdapter dropListener = new ViewerDropAdapter(treeViewer){
			@Override
			public boolean performDrop(Object data) {
				Signalsystem target = null;
				
				// Dropping onto the Y-Axis
				if(this.getCurrentTarget() instanceof Signalsystem) {
					target = (Signalsystem) this.getCurrentTarget();
					
				} 
				// Dropping onto a signal
				else {
					// validateDrop accepts only Signalsystem or Signalview targets, so anything
					// that is not an axis here is a signal, and the drop goes to that signal's
					// axis.
					target = ((Signalview) this.getCurrentTarget()).getSignalsystem();
				}
	
				// get the dragged data
				String[] transferText = (String[]) data;
	
				// Get the signalviews
				Signalview[] views = new Signalview[transferText.length];
				for (int i = 0; i < transferText.length; i++) {
					views[i] = input.getSignalview(transferText[i].toString());
				}
				
				// If every dragged view is already on the target axis, the drop is refused. If at
				// least one differs, all dragged views are added to the target, including those
				// already on it.
				boolean changed = false;
				for(Signalview view : views) {
					if(target!=view.getSignalsystem()) {
						changed = true;
						break;
					}
				}
				
				// dropping onto the same axis
				if(!changed) {
					return false;
				}
				
				// append the views to the target
				for(Signalview view : views) { 
					SignalExplorerView.this.input.addSignalview(view, target);
				}
				
				
				refresh();
				chartEditor.setDirty();
				chartEditor.recreateChart();
				return true;
			}
	
			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				return target instanceof Signalsystem || target instanceof Signalview;
			}
		};
		treeViewer.addDropSupport(DND.DROP_MOVE, transferType, dropListener);

		getSite().getPage().addPostSelectionListener(this);
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
		ReportManagerPerspectivePropertyChangeSupport.addPropertyChangedListener(this);

		RCPTools.setExamHelp(treeViewer.getTree(), SignalExplorerView.this);
	}
	

	/**
	 * Refresh the tree view to reflect model changes.
	 */
	public void refresh() {
		if (chartEditor == null) {
			return;
		}
		// Display.getCurrent() returns a display only on the UI thread, so refresh must be called
		// from there. asyncExec defers the work until the current event has been handled.
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				// The tree is hidden while it refreshes and its checks are recomputed from the
				// model, so the intermediate state is not painted.
				treeViewer.getTree().setVisible(false);
				treeViewer.refresh();
				setCheckedState();
				treeViewer.getTree().setVisible(true);
			}
		});
	}

	@Override
	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	
	/**
	 * Set the checked state of every tree element. First check whether there are 
	 * active signals. If the measure or a certain y axis have at least one active
	 * signal, the measure, the axis resp. will be checked. Every active signal will
	 * also be checked.
	 */
	protected void setCheckedState() {
		if (input == null) {
			return;
		}
		List<Object> checkedElements = new ArrayList<Object>();
		if (input.getActiveSignals(null).length > 0) {
			checkedElements.add(input.getMeasureview());
		}
		for (Signalsystem ys : input.getYAxis()) {
			if (input.getActiveSignals(ys).length > 0) {
				checkedElements.add(ys);
			}
		}
		for (Signalview sv : input.getSignalviews()) {
			if (sv.getEnable()) {
				checkedElements.add(sv);
			}
		}
		// setCheckedElements replaces all check marks, so any element not collected here ends up
		// unchecked.
		treeViewer.setCheckedElements(checkedElements.toArray(new Object[checkedElements.size()]));
	}

	/**
	 * Draws the view to reflect model changes.
	 * When the view is drawn the first time or when the current open chart has 
	 * changed, the tree viewer input is set to the measureview of the currently 
	 * active chart editor. Otherwise the tree is refreshed.
	 * 
	 * @param chartEditor the active chart editors part
	 */
	public synchronized void drawView(ChartEditor chartEditor) {
		
		// The editor and input fields are updated even after dispose. Only the tree work below is
		// skipped.
		this.chartEditor = chartEditor;		
		this.input = chartEditor.getInput();
		
		if (isDisposed) {
			return;
		}

		this.treeViewer.cancelEditing();

		if (treeViewer.getInput() != null) {
			Measureview measure = ((MeasureviewRoot) treeViewer.getInput()).getMeasureview();
			// The measure views are compared by identity. The same chart keeps the existing root
			// and is only refreshed.
			if (measure == this.input.getMeasureview()) {
				treeViewer.refresh();
				
				// recreate the chart if the sorting order changed
				if(!(this.input.getAxisSignalComparator().equals(this.treeViewer.getComparator()))) {
					this.chartEditor.recreateChart();
				}
				
				setCheckedState();
				return;
			}
		}
		treeViewer.setInput(new MeasureviewRoot(this.input.getMeasureview()));
		Object input = treeViewer.getInput();
		if (input != null) {
			IReportManagerAdapter adapter = Platform.getAdapterManager().getAdapter(input, IReportManagerAdapter.class);
			// Selects the first child the adapter reports for the new root, which requires the
			// root to have at least one child.
			treeViewer.setSelection(new StructuredSelection(adapter.getChildren(input)[0]));
		}
		treeViewer.getTree().setVisible(false);
		// A level of -1 expands every level of the tree.
		treeViewer.expandToLevel(-1);
		setCheckedState();
		treeViewer.getTree().setVisible(true);
	}

	/**
	 * Called from the workbench if an editor or the signal explorer view has changed.
	 * If a chart editor is now focussed the Measureview Explorer View should be drawn with the model of the current 
	 * chart. If the Measureview Explorer View is currently focussed, the delete y-axis action is disabled / enabled, based on 
	 * whether the currently selected y-axis can be deleted. 
	 * If the active editor is not a chart editor the tree viewer will be cleared.
	 * 
	 * @param part the workbench part that has changed. This may also be the Measureview Explorer View itself.
	 * @param selection the active selection inside of the part
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (part instanceof ChartEditor) {
			final ChartEditor chartEd = (ChartEditor) part;
			// syncExec called on the UI thread runs drawView before returning, so the editor check
			// below sees the updated fields.
			Display.getCurrent().syncExec(new Runnable() {
				@Override
				public void run() {
					drawView(chartEd);
				}
			});
			
		} else if (part instanceof SignalExplorerView && selection instanceof TreeSelection){
			Object selObj = ((TreeSelection)selection).getFirstElement();
			if (selObj instanceof Signalsystem) {
				// Deleting is allowed only for an axis without signal views. Selecting anything
				// other than an axis disables the action.
				if(input.getSignalviews((Signalsystem)selObj).length == 0){
					this.deleteYAxisAction.setEnabled(true);
				}
				else{
					this.deleteYAxisAction.setEnabled(false);
				}
			} else {
				this.deleteYAxisAction.setEnabled(false);
			}
		}

		// This runs after every selection change, including the chart editor case above. Whenever
		// the active editor is not a chart editor, the tree and the editor field are cleared. Any
		// throwable from the lookup is swallowed, so the listener never propagates it.
		try {
			IEditorPart editor = RCPTools.getActiveEditor();
			if (! (editor instanceof ChartEditor)) {
				treeViewer.setInput(null);
				chartEditor = null;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Removes the post selection listener registration, the perspective property change listener 
	 * registration and the preference store property change listener registration.
	 */
	@Override
	public void dispose() {
		getSite().getPage().removePostSelectionListener(this);
		ReportManagerPerspectivePropertyChangeSupport.removePropertyChangedListener(this);
		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		// Later drawView calls see this flag and return before touching the disposed tree.
		isDisposed = true;
		super.dispose();
	}
	
	/**
	 * Renames the currently active measure view to a new name.
	 * 
	 * @param newName the new name of the measure view
	 */
	public void renameMeasureView(String newName) {
		this.input.getMeasureview().setName(newName);
	}
	
	/**
	 * If the signal color preferences are changed, the signal overview needs to be refreshed.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only changes to the signal color preference trigger a refresh. Other preference keys are
		// ignored.
		if (event.getProperty().equals("SignalColorsPreference")) {
			refresh();
		}
	}
	
	/**
	 * If the name of a measureview or a signalsystem is changed the signal overview needs to be refreshed. 
	 */
	@Override
	public void propertyChange(java.beans.PropertyChangeEvent evt) {
		// Rename events are handled only when the new value is a String. The source decides
		// whether the measure view or an axis is renamed.
		if ("renameReportMgrObject".equals(evt.getPropertyName())
				&& evt.getNewValue() instanceof String ){
			java.lang.Object obj = evt.getSource(); 
			String newName = (String)evt.getNewValue();
			
			if (obj instanceof Measureview && this.input != null) {
				renameMeasureView(newName);
				refresh();
			}
			
			if (obj instanceof Signalsystem && this.input != null) {
				renameSignalSystem((Signalsystem)obj, newName);
				refresh();
			}
		}
	}
	
	public void renameSignalSystem(Signalsystem system, String newName){
		this.input.renameSignalSystem(system, newName);
	}
	
	/**
	 * Sets the signal mode of this view.<br>
	 * <ul>
	 * <li><tt>true</tt> allows multiple signal selection</li>
	 * <li><tt>false</tt> allow single signal selection</li>
	 * </ul>
	 * 
	 * @param enabled whether multiple signals may be enabled
	 */
	public void setSignalModeMultiple(boolean enabled) {
		// The mode is read on the next check-state change; nothing is refreshed or re-enabled
		// here.
		multipleSignalsEnabled = enabled;
	}
}
