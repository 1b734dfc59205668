/*
 * Shows one report as a multi-select tree in an Eclipse view, with a toolbar, a drop-down menu, a
 * context menu, drag and drop, double-click handling and a tabbed property sheet. The viewer
 * always carries one MasterFilter; the chosen filter and report view are added to it or removed
 * from it, depending on the two toggle actions, and refilter re-applies it on the UI thread. The
 * view keeps its selection in step with ReportEditor and TestCaseEditor while the "LinkEditor"
 * preference allows it. Rename and delete events from
 * ReportManagerPerspectivePropertyChangeSupport trigger a refresh. The listeners registered in
 * createPartControl are removed again in dispose.
 */
package de.vw.exam.client.report.manager.view;

import de.vw.exam.client.common.browser.doubleclick.DoubleClickListener;
import de.vw.exam.client.common.ui.viewer.IExpandCollapse;
import de.vw.exam.client.report.common.labelprovider.ValuationWorkbenchLabelProvider;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.ReportRoot;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.api.filter.MasterFilter;
import de.vw.exam.client.report.manager.api.filter.NamedViewerFilter;
import de.vw.exam.client.report.manager.collection.ReportCollectionDragSourceListener;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.ReportEditor;
import de.vw.exam.client.report.manager.editors.TestCaseEditor;
import de.vw.exam.client.report.manager.filter.FilterContributionItem;
import de.vw.exam.client.report.manager.filter.FilterHelper;
import de.vw.exam.client.report.manager.filter.ReportExplorerFilter;
import de.vw.exam.client.report.manager.filter.view.ReportView;
import de.vw.exam.client.report.manager.filter.view.ViewContributionItem;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.action.CompareTestContributionItem;
import de.vw.exam.client.report.manager.view.action.LinkWithEditorAction;
import de.vw.exam.client.report.manager.view.action.NewAttachmentAction;
import de.vw.exam.client.report.manager.view.action.NewMeasureViewAction;
import de.vw.exam.client.report.manager.view.action.OpenFilterDialogAction;
import de.vw.exam.client.report.manager.view.action.OpenReportViewConfigurationDialogAction;
import de.vw.exam.client.report.manager.view.action.RefreshAction;
import de.vw.exam.client.report.manager.view.action.SelectAllAction;
import de.vw.exam.client.report.manager.view.action.SetTestValuationAction;
import de.vw.exam.client.report.manager.view.action.ToggleFilterAction;
import de.vw.exam.client.report.manager.view.action.ToggleViewAction;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.hibernate.LazyInitializationException;

public class ReportExplorerView extends ViewPart implements ISelectionListener, IPropertyListener, ITabbedPropertySheetPageContributor, IPropertyChangeListener, java.beans.PropertyChangeListener, IRefreshableView, IExpandCollapse {

	protected TreeViewer viewer;
	/**
	 * Mirrors the "LinkEditor" preference; only Boolean.FALSE stops selectionChanged, so null,
	 * before createPartControl reads it, still counts as linked.
	 */
	private Boolean selectable;

	private ToggleFilterAction toggleFilterAction;
	private ToggleViewAction toggleViewAction;

	/**
	 * The single ViewerFilter that refilter installs on the viewer; currentFilter and currentView
	 * are added to it and removed from it.
	 */
	protected final MasterFilter filter = new MasterFilter();
	/**
	 * Stays null until setFilter or activateFilter runs; for a ReportExplorerFilter it holds the
	 * reverse of that filter, not the filter itself.
	 */
	private NamedViewerFilter currentFilter = null;
	private ReportView currentView = null;

	private NewAttachmentAction attachFileAction = null;
	private NewMeasureViewAction newMeasureViewAction = null;
	private CompareTestContributionItem compareTestAction = null;
	private SetTestValuationAction setTestValuationAction = null;

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(final Composite parent) {

		// The title includes the secondary id, so several open instances can be told apart.
		setPartName("Report Explorer (" + getViewSite().getSecondaryId() + ")");

		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		getSite().setSelectionProvider(viewer);

		viewer.setLabelProvider(new DecoratingLabelProvider(new ValuationWorkbenchLabelProvider(), Activator.getDefault().getWorkbench().getDecoratorManager().getLabelDecorator()));
		// Measureview elements always report no children, so they show as leaves; other elements
		// ask their IWorkbenchAdapter, and an element without one also gets none.
		viewer.setContentProvider(new BaseWorkbenchContentProvider() {
			@Override
			public Object[] getChildren(final Object element) {
				if (element instanceof Measureview)
					return new Object[0];

				final IWorkbenchAdapter adapter = getAdapter(element);
				if (adapter != null) {
					return adapter.getChildren(element);
				}
				return new Object[0];
			}
		});

		viewer.getTree().setLayout(new GridLayout());
		viewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// The input starts as null, so the expand-and-select branch of updateView is skipped;
		// makeActions must follow the viewer's creation because the select-all action and the
		// context menu use it.
		updateView(null);
		makeActions();

		// Read once here; later changes arrive through propertyChange(PropertyChangeEvent).
		selectable = Activator.getDefault().getPreferenceStore().getBoolean("LinkEditor");

		// add a doubleclickListener to handle all kind of doubleclicks
		final List<String> omittedContributors = new ArrayList<String>();
		omittedContributors.add("de.vw.exam.client.execution.testrunner");
		omittedContributors.add("de.vw.exam.client.tfs.tagger");
		omittedContributors.add("de.vw.exam.client.design.composer");
		omittedContributors.add("de.vw.exam.client.requirements.doors");
		omittedContributors.add("de.vw.exam.client.design.emapping");
		omittedContributors.add("de.vw.exam.client.design.vmapping");
		omittedContributors.add("de.vw.exam.client.design.modeler");
		omittedContributors.add("de.vw.exam.client.design.param");
		omittedContributors.add("de.vw.exam.client.design.sysconfig");

		final DoubleClickListener dbc = new DoubleClickListener(viewer, getSite().getPage(), getSite(), omittedContributors);
		viewer.addDoubleClickListener(dbc);

		new ReportExplorerDropTarget(this);

		// D&D drag source
		final DragSource source = new DragSource(viewer.getControl(), DND.DROP_COPY);
		source.setTransfer(new Transfer[] { LocalSelectionTransfer.getTransfer() });
		source.addDragListener(new ReportCollectionDragSourceListener(viewer));

		// Add Listener for the settings
		final IPreferenceStore store = de.vw.exam.client.report.manager.internal.Activator.getDefault().getPreferenceStore();
		// This view only reacts to the "LinkEditor" key of this store.
		store.addPropertyChangeListener(this);

		// register for property changes from other report manager classes
		ReportManagerPerspectivePropertyChangeSupport.addPropertyChangedListener(this);

		// Post-selection events arrive once a selection has settled and feed selectionChanged.
		getSite().getPage().addPostSelectionListener(this);

		RCPTools.setExamHelp(viewer.getTree(), this);

	}

	/**
	 * Must run before any filter or view call, because isFilterActive and isViewActive read the
	 * toggle actions created here.
	 */
	private void makeActions() {
		final IWorkbenchWindow window = getSite().getWorkbenchWindow();

		final RefreshAction refreshAction = new RefreshAction(this);

		setTestValuationAction = new SetTestValuationAction(window, this);

		attachFileAction = new NewAttachmentAction(window, this);

		newMeasureViewAction = new NewMeasureViewAction(window, this);

		// The compare item reads the site's selection provider, which is the viewer registered in
		// createPartControl.
		compareTestAction = new CompareTestContributionItem(window, getSite().getSelectionProvider(), "de.vw.exam.client.report.manager");

		final FilterContributionItem filterContributionItem = new FilterContributionItem(this, getSite().getId());
		final ViewContributionItem viewContributionItem = new ViewContributionItem(this, getSite().getId());

		toggleFilterAction = new ToggleFilterAction("Toggle Filter", this);
		toggleViewAction = new ToggleViewAction("Toggle Report View", this);

		// Registering the refresh action as the global handler lets the workbench refresh command
		// reach this view as well as the toolbar button.
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);

		final SelectAllAction selectAllAction = new SelectAllAction(viewer);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllAction);

		/*
		 * New contribution items
		 */

		final IMenuManager dropdown = getViewSite().getActionBars().getMenuManager();
		dropdown.add(filterContributionItem);
		dropdown.add(new OpenFilterDialogAction(this));
		dropdown.add(new Separator());
		dropdown.add(viewContributionItem);
		dropdown.add(new OpenReportViewConfigurationDialogAction(this));

		final IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();

		toolbar.add(refreshAction);
		toolbar.add(new LinkWithEditorAction());
		toolbar.add(toggleFilterAction);
		toolbar.add(toggleViewAction);

		/*
		 * The context menu is divided into separator groups for contributions:
		 * newGroup, show, op, edit, exp, imp, upd and other.
		 */

		// Register a menu manager
		final MenuManager manager = new MenuManager("ReportExplorerPopup", "ReportExplorerPopup");
		// The menu is emptied each time it opens, and menuAboutToShow then fills it again with the
		// same action instances.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(final IMenuManager m) {
				// A group marker must be added before appendToGroup can target it, so each marker
				// precedes its entries.
				m.add(new GroupMarker("newGroup"));
				final MenuManager newMenu = new MenuManager("New", ActionFactory.NEW.getId());
				newMenu.add(newMeasureViewAction);
				m.appendToGroup("newGroup", newMenu);
				m.add(new Separator());
				m.add(new GroupMarker("show"));
				m.add(new GroupMarker("op"));
				m.add(new GroupMarker("edit"));
				m.appendToGroup("edit", setTestValuationAction);
				m.appendToGroup("edit", attachFileAction);
				m.add(compareTestAction);

				m.add(new GroupMarker("exp"));
				m.add(new GroupMarker("imp"));
				m.add(new GroupMarker("upd"));
				m.add(new Separator());

				m.add(new GroupMarker("other"));
				m.add(new Separator());

				// Other plug-ins can contribute their actions here
				m.add(new Separator("additions"));
			}
		});
		final Menu menu = manager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering under this id lets other plug-ins contribute into the named groups and
		// "additions".
		getSite().registerContextMenu("ReportExplorerPopup", manager, viewer);

	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		// Removing the view from the static listener list stops it from receiving events after
		// disposal.
		ReportManagerPerspectivePropertyChangeSupport.removePropertyChangedListener(this);
		getSite().getPage().removePostSelectionListener(this);

		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		super.dispose();
	}

	public TreeViewer getTreeViewer() {
		return viewer;
	}

	/**
	 * Sets the input, retrying once if a LazyInitializationException occurs; a second exception
	 * propagates. For a non-null input it expands the tree and selects the first child that the
	 * IReportManagerAdapter reports, so a report with children opens with its first child
	 * selected.
	 */
	public void updateView(final ReportRoot report) {
		try {
			viewer.setInput(report);
		} catch (final LazyInitializationException e) {
			viewer.setInput(report);
		}

		final Object data = viewer.getInput();
		if (data != null) {
			// Expands the tree two levels below the input.
			viewer.expandToLevel(2);
			final IReportManagerAdapter adapter = Platform.getAdapterManager().getAdapter(data, IReportManagerAdapter.class);
			final Object[] children = adapter.getChildren(data);
			if (children != null && children.length > 0)
				viewer.setSelection(new StructuredSelection(children[0]));
		}
	}

	public void refresh() {
		// Runs later on the UI thread, so callers on other threads or inside listeners can use it.
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				final TreeViewer vw = viewer;

				final ISelection oldSelection = vw.getSelection();

				// Clearing the selection and restoring the old one re-applies the same elements,
				// so selection listeners are notified again.
				vw.setSelection(null);
				vw.setSelection(oldSelection);

				// The tree may have been disposed by the time the runnable runs.
				if (!vw.getTree().isDisposed())
					vw.refresh();
			}
		});
	}

	/*
	 * This method only should be called if a child was deleted.
	 */
	@SuppressWarnings("unchecked")
	public void refreshDeleted() {
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				final TreeViewer vw = viewer;

				// This method is meant to run after a child was deleted. It moves the selection to
				// the parent of the first selected item, when there is one, before refreshing, so the
				// selection is not left on the removed element.
				final TreeItem[] selected = vw.getTree().getSelection();
				// When the first selected item is top level, its parent is null and the selection
				// is left as it is; for a child of report R, R becomes selected.
				final TreeItem item = selected.length > 0 ? selected[0].getParentItem() : null;
				if (item != null)
					vw.setSelection(new StructuredSelection(new Object[] { item.getData() }));
				vw.refresh();
			}
		});
	}

	public String getContributorId() {
		// The id under which the tabbed property sheet looks up its contributed tabs.
		return "de.vw.exam.client.report.manager.ReportManagerContributor";
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(final Class adapter) {
		if (adapter == IPropertySheetPage.class) {
			// Each request builds a new page bound to this view.
			return new TabbedPropertySheetPage(this);
		}
		return super.getAdapter(adapter);
	}

	public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {

		if (Boolean.FALSE.equals(this.selectable)) {
			return;
		}

		IEditorInput input = null;

		if (part instanceof ReportEditor) {
			final ReportEditor editor = (ReportEditor) part;
			// Only these two editor types drive the selection; their input is cast to
			// IReportManagerEditorInput and its data element is selected.
			input = editor.getEditorInput();
		} else if (part instanceof TestCaseEditor) {
			final TestCaseEditor editor = (TestCaseEditor) part;
			input = editor.getEditorInput();
		}

		if (input != null) {
			viewer.setSelection(new StructuredSelection(((IReportManagerEditorInput) input).getData()));
		}

	}

	public void propertyChanged(final Object source, final int propId) {
		// Refreshes only the element passed as source, not the whole tree.
		viewer.refresh(source);
	}

	public void setFilter(final NamedViewerFilter newFilter) {

		// Drops the previous filter first, so setFilter never leaves two of its own filters in the
		// master filter.
		if (currentFilter != null)
			filter.removeFilter(currentFilter);

		if (newFilter instanceof ReportExplorerFilter) {
			currentFilter = ((ReportExplorerFilter) newFilter).getReverse();
		} else {
			currentFilter = newFilter;
		}

		// If the toggle is off, the new filter is only stored and takes effect on activateFilter.
		if (isFilterActive()) {
			filter.addFilter(currentFilter);
			refilter();
		}
	}

	public void activateFilter() {
		// Falls back to the filter FilterHelper reports as selected only when none has been set
		// yet.
		if (currentFilter == null) {
			final NamedViewerFilter newFilter = FilterHelper.getSelectedFilter();
			if (newFilter instanceof ReportExplorerFilter) {
				currentFilter = ((ReportExplorerFilter) newFilter).getReverse();
			} else {
				currentFilter = newFilter;
			}
		}

		if (isFilterActive()) {
			filter.addFilter(currentFilter);
			refilter();
		}
	}

	public void setView(final ReportView view) {
		// Drops the previous view before storing the new one, in the same way setFilter handles
		// filters.
		if (currentView != null)
			filter.removeFilter(currentView);

		currentView = view;

		if (isViewActive()) {
			filter.addFilter(currentView);
			refilter();
		}
	}

	public void activateView() {
		// Falls back to the view FilterHelper reports as selected only when none has been set yet.
		if (currentView == null)
			currentView = FilterHelper.getSelectedView();

		if (isViewActive()) {
			filter.addFilter(currentView);
			refilter();
		}
	}

	public void deactivateFilter() {
		// currentFilter is kept, so activateFilter later restores the same filter.
		filter.removeFilter(currentFilter);
		refilter();
	}

	public void deactivateView() {
		// currentView is kept, so activateView later restores the same view.
		filter.removeFilter(currentView);
		refilter();
	}

	/**
	 * Resetting and then setting the same MasterFilter makes the viewer evaluate it again after
	 * its contents changed. Redraw is suspended during the swap, and the finally block turns it
	 * back on even when a LazyInitializationException abandons the update.
	 */
	private void refilter() {

		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

			public void run() {

				final TreeViewer vw = viewer;
				try {
					vw.getControl().setRedraw(false);
					vw.resetFilters();
					vw.setFilters(new ViewerFilter[] { filter });
				} catch (final LazyInitializationException e) {
					return;
				} finally {
					vw.getControl().setRedraw(true);
				}
			}
		});
	}

	public boolean isFilterActive() {
		// Filtering applies only while the toolbar toggle is checked.
		return toggleFilterAction.isChecked();
	}

	public boolean isViewActive() {
		return toggleViewAction.isChecked();
	}

	public NamedViewerFilter getCurrentFilter() {
		return currentFilter;
	}

	public ReportView getCurrentView() {
		return currentView;
	}

	public String getSecondaryId() {
		return getViewSite().getSecondaryId();
	}

	/**
	 * Any value whose string is "true", in any letter case, turns linking on; every other value
	 * turns it off.
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		if (event.getProperty().equals("LinkEditor")) {
			selectable = Boolean.valueOf(event.getNewValue().toString());
		}
	}

	public void propertyChange(final java.beans.PropertyChangeEvent evt) {
		// Both event types refresh the tree; only a rename whose source equals the shown report
		// also copies the new name onto it, so firing rename with that report and "New" first sets
		// its name to "New" and then refreshes.
		if (ReportManagerPerspectivePropertyChangeSupport.PROPERTY_CHANGE_RENAME.equals(evt.getPropertyName()) || ReportManagerPerspectivePropertyChangeSupport.PROPERTY_CHANGE_DELETE.equals(evt.getPropertyName())) {
			// The adapters rename a copy loaded in a session of their own: the shown report takes the new name.
			final Object input = getTreeViewer().getInput();
			if (ReportManagerPerspectivePropertyChangeSupport.PROPERTY_CHANGE_RENAME.equals(evt.getPropertyName())
					&& input instanceof ReportRoot && evt.getSource().equals(((ReportRoot) input).getReport())) {
				((ReportRoot) input).getReport().setName((String) evt.getNewValue());
			}
			this.refresh();
		}

	}

	public void expandAll() {
		final TreeViewer t = getTreeViewer();
		// Null when called before createPartControl has built the viewer.
		if (t == null)
			return;

		// Hiding the tree while it expands avoids repainting item by item; focus is then returned
		// to it.
		t.getTree().setVisible(false);
		t.expandAll();
		t.getTree().setVisible(true);
		t.getTree().setFocus();
	}

	public void collapseAll() {
		final TreeViewer t = getTreeViewer();
		if (t == null)
			return;

		// Hiding the tree while it collapses avoids repainting item by item; focus is then
		// returned to it.
		t.getTree().setVisible(false);
		t.collapseAll();
		t.getTree().setVisible(true);
		t.getTree().setFocus();
	}

}
