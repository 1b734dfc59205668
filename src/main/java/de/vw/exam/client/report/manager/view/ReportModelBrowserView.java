/*
 * An Eclipse view that shows report projects in a tree on one side of a sash and the children of
 * the selected tree element in a sortable three-column table on the other. Selections from either
 * viewer are stored in one shared field and passed on to the workbench through the view's own
 * selection provider methods. The treeActive flag records which viewer was used last, so focus and
 * right-clicks go to the right one. Column widths, column order, the active sort column and
 * direction, and the sash orientation and weights get defaults in init, are read while the
 * controls are built and are written back in saveState. The view also listens for project
 * lifecycle events, perspective property changes and cut/paste notifications, which trigger
 * refreshes or label redraws; dispose removes the three listeners added in createPartControl.
 */
package de.vw.exam.client.report.manager.view;

import de.vw.exam.client.common.ui.viewer.IExpandCollapse;
import de.vw.exam.client.common.ui.viewer.SavingTableColumnSorter;
import de.vw.exam.client.common.ui.views.StateSavingViewPart;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingContentProvider;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.EnhancedReportDataModelPlugin;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.datamodel.project.ReportProjectRoot;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.action.OpenReportAction;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.compare.ReportProjectComparator;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.provider.DatabaseLabelProvider;
import de.vw.exam.client.common.ui.provider.DecoratingCellLabelProvider;
import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.report.manager.view.action.PasteFromClipboardAction;
import de.vw.exam.client.report.manager.view.action.RefreshAction;
import de.vw.exam.client.report.manager.view.action.SelectAllAction;
import de.vw.exam.client.report.manager.view.action.SetTestValuationAction;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.util.listener.CutPasteNotifyListener;
import de.vw.exam.client.utilities.util.project.IProjectLifecycleListener;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * The view acts as the site's selection provider itself instead of handing over one of its
 * viewers, so the selection it publishes can come from either the tree or the table.
 */
public class ReportModelBrowserView extends StateSavingViewPart implements ITabbedPropertySheetPageContributor,
	ISelectionProvider, IPropertyListener, IProjectLifecycleListener, PropertyChangeListener, IRefreshableView, IExpandCollapse {

	/**
	 * Keys for values kept by StateSavingViewPart; P_COLUMN_1 to P_COLUMN_3 hold the widths of the
	 * name, type and date columns, in that creation order.
	 */
	private static final String P_COLUMN_1 = "column1";
	private static final String P_COLUMN_2 = "column2";
	private static final String P_COLUMN_3 = "column3";
	private static final String P_COLUMN_ORDER = "columnOrder";
	private static final String P_ORDER_TYPE = "orderType";
	private static final String P_ORDER_VALUE = "orderValue";
	private static final String P_SASH_ORIENTATION = "sashOrientation";
	private static final String P_SASH_WEIGHT = "sashWeight";

	/**
	 * Sort type identifiers given to each SavingTableColumnSorter and stored under P_ORDER_TYPE,
	 * so changing these values would make createColumns read earlier saved state as a different
	 * column.
	 */
	private final static byte NAME = 0;
	private final static byte DATE = 1;
	private final static byte TYPE = 2;

	/**
	 * Listeners added through the ISelectionProvider methods of this view and notified by
	 * fireSelectionChanged.
	 */
	private final ListenerList selectionChangedListeners = new ListenerList();

	protected TreeViewer viewer;
	protected TableViewer tableViewer;
	protected SashForm sash;

	/**
	 * Last selection reported by either viewer; it stays null until the first selection event, and
	 * setSelection compares against it.
	 */
	private ISelection selection = null;
	/**
	 * True when the tree was used last, false after a table selection; it decides which control
	 * gets focus and whether a right-click on the tree republishes the tree selection.
	 */
	protected boolean treeActive = true;

	private static Clipboard clipboard;

	/**
	 * Created in makeActions; the shortlist and the valuation action are later placed into the
	 * context menu by fillContextMenu.
	 */
	private PasteFromClipboardAction pasteFromClipboardAction = null;
	private IContributionItem newWizardShortlist = null;
	private SetTestValuationAction setTestValuationAction = null;

	/**
	 * Registers the default values of the stored view settings.
	 */
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		// Default widths are 300 pixels for the name column and 150 for the type and date columns.
		putDefaultInt(P_COLUMN_1, 300);
		putDefaultInt(P_COLUMN_2, 150);
		putDefaultInt(P_COLUMN_3, 150);
		// The unset first entry stays 0, so the default column order is 0, 1, 2, the creation
		// order.
		int[] order = new int[3];
		order[1] = 1;
		order[2] = 2;
		putDefaultArray(P_COLUMN_ORDER, order);
		// By default the table is sorted by date with order value -1, the same pair the fallback
		// branch of createColumns uses.
		putDefaultInt(P_ORDER_VALUE, -1);
		putDefaultInt(P_ORDER_TYPE, DATE);
		putDefaultInt(P_SASH_ORIENTATION, SWT.VERTICAL);
		putDefaultArray(P_SASH_WEIGHT, new int[] { 50, 50 });
	}

	public void createPartControl(Composite parent) {
		// The tree is created before the table, so it is the first sash child and takes the first
		// entry of the weights array.
		sash = new SashForm(parent, SWT.NONE);
		createTreeViewer(sash);
		// The site selection provider is this view, not a viewer; both viewers feed it through
		// setSelectionIntern.
		getSite().setSelectionProvider(this);
		createTableViewer(sash);
		// Orientation and weights are applied only after both children exist, because SashForm
		// rejects a weights array whose length differs from its child count.
		sash.setOrientation(getIntValue(P_SASH_ORIENTATION));
		sash.setWeights(getArrayValue(P_SASH_WEIGHT));
		RCPTools.setExamHelp(viewer.getTree(), this);
		// makeActions reads the sash orientation for the radio buttons and attaches menus to both
		// viewers, so it has to run after both are built and the orientation is set.
		makeActions();
		
		// These three registrations are undone in dispose.
		ReportManagerPerspectivePropertyChangeSupport.addPropertyChangedListener(this);

		// Nur für Projekt-Lifecycle notwendig
		EnhancedReportDataModelPlugin.registerLifecycleListener(this);
		
		//Notify Listener auf Cut Paste Action
		CutPasteNotifyListener.addPropertyChangeListener(this);
	}

	/**
	 * Build the Tree Viewer
	 * 
	 * @param parent
	 */
	private void createTreeViewer(Composite parent) {
		// Labels come from DatabaseLabelProvider wrapped with the workbench decorators; children
		// are loaded by the lazy-loading content provider.
		viewer = new ReportTreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setLabelProvider(new DecoratingLabelProvider(new DatabaseLabelProvider(), Activator.getDefault().getWorkbench()
			.getDecoratorManager().getLabelDecorator()));
		viewer.setContentProvider(new LazyLoadingContentProvider());
		// The filter hides Report elements, so the tree shows only containers while the reports
		// appear in the table.
		ViewerFilter filter = new ReportViewerFilter();
		viewer.setFilters(new ViewerFilter[] { filter });
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
			 */
			public void selectionChanged(SelectionChangedEvent event) {
				// Every tree selection marks the tree as active and feeds its first element to the
				// table as input.
				treeActive = true;
				Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
				// A report project whose database connection is null empties the table instead of
				// becoming its input, but the selection is still published; for example, selecting
				// a project with no connection leaves the table blank.
				if (element instanceof IReportProject) {
					IReportProject proj = (IReportProject) element;
					DbConnection connection = DbFactory.getDbConnection(proj.convert());
					if (connection == null) {
						tableViewer.setInput(null);
						setSelectionIntern(event.getSelection());
						return;
					}
				}
				tableViewer.setInput(element);
				setSelectionIntern(event.getSelection());
			}
		});
		viewer.addDoubleClickListener(new ReportDoubleClickListener(this));
		viewer.getTree().addMouseListener(new MouseAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
			 */
			public void mouseDown(MouseEvent e) {
				// Button 3 is the right mouse button. If the table was used last, a right-click on
				// the tree republishes the tree selection, because clicking an already selected
				// node fires no selection event and the context menu would otherwise see the
				// table's selection.
				if (!treeActive && e.button == 3) {
					setSelectionIntern(viewer.getSelection());
					treeActive = true;
				}
			}
		});
		viewer.setComparator(new ReportProjectComparator());
		// Drag and drop support is attached to the tree here and to the table in
		// createTableViewer.
		new ReportModelBrowserDropTarget(viewer);
		new ReportModelBrowserDragSource(viewer);
	}

	private void createTableViewer(Composite parent) {
		// The table allows multiple selection and full-row selection.
		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		createColumns();
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);

		// try to set the column order from the last session
		tableViewer.getTable().setColumnOrder(getArrayValue(P_COLUMN_ORDER));

		// Table rows are the children of the input as supplied by the workbench adapters of the
		// element.
		tableViewer.setContentProvider(new BaseWorkbenchContentProvider());
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// A double-clicked report is opened; a double-clicked project is selected in the
				// tree, whose listener then fills the table with that project's children.
				if (event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection sel = (IStructuredSelection) event.getSelection();
					if (sel.getFirstElement() instanceof Report) {
						new OpenReportAction((Report) sel.getFirstElement()).run();
					} else if (sel.getFirstElement() instanceof Project) {
						viewer.setSelection(new StructuredSelection(sel.getFirstElement()));
					}
				}
			}
		});
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
			 */
			public void selectionChanged(SelectionChangedEvent event) {
				// Table selections mark the table as active so focus and right-click handling
				// switch to it.
				treeActive = false;
				setSelectionIntern(event.getSelection());
			}
		});
		// The tree input is set only now, because the tree's selection listener writes to
		// tableViewer and needs it to exist.
		viewer.setInput(ReportProjectRootHelper.getInstance().getRoot());
		// The table stays empty until something is selected in the tree.
		tableViewer.setInput(null);
		new ReportModelBrowserDropTarget(tableViewer);
		new ReportModelBrowserDragSource(tableViewer);
	}

	private void createColumns() {
		// Creation order fixes the column indexes used by saveState: 0 is name, 1 is type, 2 is
		// date.
		SavingTableColumnSorter nameSorter = createNameColumn();
		SavingTableColumnSorter typeSorter = createTypeColumn();
		SavingTableColumnSorter dateSorter = createDateColumn();

		// The stored sort type picks the sorter to activate with the stored order value; a value
		// matching none of NAME, DATE or TYPE falls back to date with -1. For example, stored type
		// 0 and value 1 activates the name sorter with 1.
		int orderType = getIntValue(P_ORDER_TYPE);
		int orderValue = getIntValue(P_ORDER_VALUE);

		switch (orderType) {
		case NAME:
			nameSorter.activate(orderValue);
			break;

		case DATE:
			dateSorter.activate(orderValue);
			break;

		case TYPE:
			typeSorter.activate(orderValue);
			break;

		default:
			dateSorter.activate(-1);
			break;
		}
	}

	private SavingTableColumnSorter createNameColumn() {
		// name column
		TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn nameColumn = col.getColumn();
		nameColumn.setText("Name");
		nameColumn.setWidth(getIntValue(P_COLUMN_1));
		nameColumn.setMoveable(true);
		SavingTableColumnSorter nameSorter = new SavingTableColumnSorter(tableViewer, nameColumn, NAME) {
			// Elements are adapted to IReportManagerAdapter through the platform adapter manager
			// and compared by their labels, ignoring case.
			public int doCompare(Viewer tblViewer, Object e1, Object e2) {
				IReportManagerAdapter p1adapter = Platform.getAdapterManager().getAdapter(e1,
					IReportManagerAdapter.class);
				IReportManagerAdapter p2adapter = Platform.getAdapterManager().getAdapter(e2,
					IReportManagerAdapter.class);
				return p1adapter.getLabel(e1).compareToIgnoreCase(p2adapter.getLabel(e2));
			}
		};
		// The name column uses the decorated database labels, the same source as the tree labels.
		col.setLabelProvider(new DecoratingCellLabelProvider(new DatabaseLabelProvider()));

		return nameSorter;
	}

	private SavingTableColumnSorter createTypeColumn() {
		// type column
		TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn typeColumn = col.getColumn();
		typeColumn.setText("Type");
		typeColumn.setWidth(getIntValue(P_COLUMN_2));
		typeColumn.setMoveable(true);
		SavingTableColumnSorter typeSorter = new SavingTableColumnSorter(tableViewer, typeColumn, TYPE) {
			public int doCompare(Viewer tblViewer, Object e1, Object e2) {
				IReportManagerAdapter p1adapter = Platform.getAdapterManager().getAdapter(e1,
					IReportManagerAdapter.class);
				IReportManagerAdapter p2adapter = Platform.getAdapterManager().getAdapter(e2,
					IReportManagerAdapter.class);
				// Compares the type strings of both elements, ignoring case.
				return p1adapter.getType(e1).compareToIgnoreCase(p2adapter.getType(e2));
			}
		};
		col.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				IReportManagerAdapter adapter = Platform.getAdapterManager().getAdapter(element,
					IReportManagerAdapter.class);
				// Elements with no IReportManagerAdapter show an empty type cell.
				if (adapter == null) {
					return "";
				}
				return adapter.getType(element);
			}
		});

		return typeSorter;
	}

	private SavingTableColumnSorter createDateColumn() {
		// date column
		TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn dateColumn = col.getColumn();
		dateColumn.setText("Date");
		dateColumn.setWidth(getIntValue(P_COLUMN_3));
		dateColumn.setMoveable(true);
		SavingTableColumnSorter dateSorter = new SavingTableColumnSorter(tableViewer, dateColumn, DATE) {
			public int doCompare(Viewer tblViewer, Object e1, Object e2) {
				IReportManagerAdapter p1adapter = Platform.getAdapterManager().getAdapter(e1,
					IReportManagerAdapter.class);
				IReportManagerAdapter p2adapter = Platform.getAdapterManager().getAdapter(e2,
					IReportManagerAdapter.class);
				// Creation times are compared as strings ignoring case, so the order follows the
				// text of the time values, not parsed dates.
				return p1adapter.getCreationTime(e1).compareToIgnoreCase(p2adapter.getCreationTime(e2));
			}
		};
		col.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				IReportManagerAdapter adapter = Platform.getAdapterManager().getAdapter(element,
					IReportManagerAdapter.class);
				// Elements with no IReportManagerAdapter show an empty date cell.
				if (adapter == null) {
					return "";
				}
				return adapter.getCreationTime(element);
			}
		});

		return dateSorter;
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		// Focus goes to whichever viewer was used last, as recorded by treeActive.
		if (treeActive) {
			viewer.getControl().setFocus();
		} else {
			tableViewer.getControl().setFocus();
		}
	}

	protected void makeActions() {
		RefreshAction refreshAction = new RefreshAction(this);
		// The same refresh action serves as the global refresh handler and as a toolbar button.
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);
		getViewSite().getActionBars().getToolBarManager().add(refreshAction);
		getViewSite().getActionBars().getToolBarManager().add(new Separator());

		// horizontal/vertical orientation
		Action haction = new Action(null, Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				ReportModelBrowserView.this.sash.setOrientation(SWT.HORIZONTAL);
			}
		};
		// The checked radio button is taken from the orientation createPartControl already
		// applied.
		haction.setChecked(sash.getOrientation() == SWT.HORIZONTAL);
		haction.setToolTipText("Horizontal orientation");
		haction.setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/th_horizontal.gif"));
		getViewSite().getActionBars().getToolBarManager().add(haction);
		Action vaction = new Action(null, Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				ReportModelBrowserView.this.sash.setOrientation(SWT.VERTICAL);
			}
		};
		vaction.setChecked(sash.getOrientation() == SWT.VERTICAL);
		vaction.setToolTipText("Vertical orientation");
		vaction.setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/th_vertical.gif"));
		getViewSite().getActionBars().getToolBarManager().add(vaction);

		pasteFromClipboardAction = new PasteFromClipboardAction(this, getSite().getWorkbenchWindow());
		// Paste is offered only as the global paste handler, not as a menu entry.
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.PASTE.getId(), pasteFromClipboardAction);

		newWizardShortlist = ContributionItemFactory.NEW_WIZARD_SHORTLIST.create(getSite().getWorkbenchWindow());

		// Select all acts on the table alone, never on the tree.
		SelectAllAction selectAllAction = new SelectAllAction(tableViewer);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllAction);

		setTestValuationAction = new SetTestValuationAction(getSite().getWorkbenchWindow(), this);
		
		// Both context menus share this id, so a menu contribution targeting it appears in the
		// tree and the table menus; each is registered with its own viewer as the selection
		// source.
		String id = "de.exam.DatabasePopup";
		MenuManager manager = new MenuManager("#TreePopupMenu", id);
		// The menu is filled each time it is about to show; fillContextMenu builds its structure
		// only on the first call.
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuManager) {
				fillContextMenu(menuManager);
			}
		});

		MenuManager manager2 = new MenuManager("#TablePopupMenu", id);
		manager2.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuManager) {
				fillContextMenu(menuManager);
			}
		});

		Menu menu1 = manager.createContextMenu(viewer.getControl());
		Menu menu2 = manager2.createContextMenu(tableViewer.getControl());
		viewer.getControl().setMenu(menu1);
		tableViewer.getControl().setMenu(menu2);

		getSite().registerContextMenu(id, manager, viewer);
		getSite().registerContextMenu(id, manager2, tableViewer);
	}

	protected void fillContextMenu(IMenuManager manager) {
		// The manager keeps its items between showings, so the groups are added only when
		// "newGroup" is still missing; without this check every showing would add a second copy.
		// The group names are the anchors that registered contributions append into.
		IContributionItem newGroup = manager.findUsingPath("newGroup");
		if (newGroup == null) {
			manager.add(new GroupMarker("newGroup"));
			MenuManager newMenu = new MenuManager("&New", ActionFactory.NEW.getId());
			manager.appendToGroup("newGroup", newMenu);
			newMenu.add(newWizardShortlist);
			newMenu.add(new Separator("additions"));
		
			manager.add(new Separator());
			manager.add(new GroupMarker("show"));
			manager.add(new GroupMarker("op"));
			manager.add(new Separator());
			manager.add(new GroupMarker("edit"));
		
			manager.add(new Separator());
			manager.add(new GroupMarker("other"));		
		
			IContributionItem item = new ActionContributionItem(setTestValuationAction);
			item.isSeparator();
			// The test valuation action is placed into the "edit" group.
			manager.appendToGroup("edit", setTestValuationAction);
		
			manager.add(new Separator());
			manager.add(new GroupMarker("exp"));
			manager.add(new GroupMarker("imp"));
			manager.add(new GroupMarker("upd"));
			
			manager.add(new Separator());
			manager.add(new Separator());
			manager.add(new GroupMarker("additions"));
			
		}

	}

	/**
	 * The tabbed property sheet page looks up its tabs by this contributor id, so it must match
	 * the id used by the property tab contributions.
	 */
	public String getContributorId() {
		return "de.vw.exam.client.report.manager.ReportManagerContributor";
	}

	public void dispose() {
		// The clipboard is static and shared by all instances of the view.
		if (clipboard != null) {
			clipboard.dispose();
		}
		
		//Stop Listening for CutPasteAction
		CutPasteNotifyListener.removePropertyChangeListener(this);
		
		ReportManagerPerspectivePropertyChangeSupport.removePropertyChangedListener(this);
		EnhancedReportDataModelPlugin.unregisterLifecycleListener(this);
		// Listeners are removed before super.dispose so no notification reaches a view whose
		// controls are gone.
		super.dispose();
	}

	/**
	 * @return Returns the viewer.
	 */
	public TreeViewer getTreeViewer() {
		return viewer;
	}

	/**
	 * @return Returns the tableViewer.
	 */
	public TableViewer getTableViewer() {
		return tableViewer;
	}

	/**
	 * Returns a tabbed property sheet page.
	 */
	@Override
	public Object getAdapter(Class adapter) {
		// Each request creates a new TabbedPropertySheetPage with this view as contributor; other
		// adapter types go to the superclass.
		if (adapter == IPropertySheetPage.class) {
			return new TabbedPropertySheetPage(this);
		}
		return super.getAdapter(adapter);
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.add(listener);
	}

	public ISelection getSelection() {
		return selection;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);
	}

	public void setSelection(ISelection selection) {
		// Only the tree is driven from outside, and only when the first element changes by
		// identity or no selection is stored yet. For example, stored [A] and new [A, B] leave the
		// tree alone, while stored [A] and new [B] select B, which fires the tree listener and
		// updates the stored selection. Non-structured selections are ignored once a selection is
		// stored.
		if (this.selection instanceof IStructuredSelection && selection instanceof IStructuredSelection) {
			Object oldSelection = ((IStructuredSelection) this.selection).getFirstElement();
			Object newSelection = ((IStructuredSelection) selection).getFirstElement();
			if (oldSelection != newSelection) {
				viewer.setSelection(selection);
			}
		} else if (this.selection == null) {
			viewer.setSelection(selection);
		}
	}

	/**
	 * The selection is stored before listeners are notified, so getSelection already returns it
	 * while they run.
	 */
	protected void setSelectionIntern(ISelection newSelection) {
		selection = newSelection;
		fireSelectionChanged(new SelectionChangedEvent(this, selection));
	}

	protected void fireSelectionChanged(final SelectionChangedEvent event) {
		// The listener array is a snapshot, so listeners can be added or removed during
		// notification, and SafeRunnable makes sure a listener that throws does not stop the
		// others.
		Object[] listeners = selectionChangedListeners.getListeners();
		for (Object element : listeners) {
			final ISelectionChangedListener l = (ISelectionChangedListener) element;
			SafeRunnable.run(new SafeRunnable() {
				public void run() {
					l.selectionChanged(event);
				}
			});
		}
	}

	public void updateView() {
		// The tree selection is saved and cleared before both refreshes and reapplied afterwards,
		// so the tree ends up with its earlier selection.
		ISelection vSelection = viewer.getSelection();
		viewer.setSelection(null);
		viewer.refresh();
		tableViewer.refresh();
		viewer.setSelection(vSelection);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IPropertyListener#propertyChanged(java.lang.Object, int)
	 */
	public void propertyChanged(Object source, int propId) {
		// Only the source element is refreshed, in both viewers.
		viewer.refresh(source);
		tableViewer.refresh(source);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.vw.exam.client.utilities.util.project.IProjectLifecycleListener#projectClosed(org.eclipse.core.resources.IProject)
	 */
	public void projectClosed(IProject project) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.vw.exam.client.utilities.util.project.IProjectLifecycleListener#projectCreated(org.eclipse.core.resources.IProject)
	 */
	public void projectCreated(IProject project) {
		// Only projects with the report project nature trigger a refresh.
		if (project == null) {
			return;
		}
		if (ProjectHelper.hasReportProjectNature(project)) {
			handleDelayedRefresh();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.vw.exam.client.utilities.util.project.IProjectLifecycleListener#projectDeleted(org.eclipse.core.resources.IProject)
	 */
	public void projectDeleted(IProject project) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.vw.exam.client.utilities.util.project.IProjectLifecycleListener#projectOpened(org.eclipse.core.resources.IProject)
	 */
	public void projectOpened(IProject project) {
		if (ProjectHelper.hasReportProjectNature(project)) {
			handleDelayedRefresh();
		}
	}

	private void handleDelayedRefresh() {
		// The refresh runs in a scheduled Job instead of inside this listener call.
		Job job = new RefreshViewerJob(viewer);
		job.schedule();
	}

	protected void saveState() {
		Table table = tableViewer.getTable();
		// Widths are read by creation index, not display position; the display order is saved
		// separately as the column order.
		storeIntValue(P_COLUMN_1, table.getColumn(0).getWidth());
		storeIntValue(P_COLUMN_2, table.getColumn(1).getWidth());
		storeIntValue(P_COLUMN_3, table.getColumn(2).getWidth());
		storeArrayValue(P_COLUMN_ORDER, table.getColumnOrder());
		// Sort type and order value are read from the table comparator, which has to be a
		// SavingTableColumnSorter for these casts to work.
		storeIntValue(P_ORDER_TYPE, ((SavingTableColumnSorter) tableViewer.getComparator()).getType());
		storeIntValue(P_ORDER_VALUE, ((SavingTableColumnSorter) tableViewer.getComparator()).getCurrentSortOrder());
		storeIntValue(P_SASH_ORIENTATION, sash.getOrientation());
		storeArrayValue(P_SASH_WEIGHT, sash.getWeights());
	}

	public static final class ReportViewerFilter extends ViewerFilter {
		/**
		 * {@inheritDoc}
		 * 
		 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object,
		 * java.lang.Object)
		 */
		@Override
		public boolean select(Viewer v, Object parentElement, Object element) {
			// Reports are hidden in the tree and shown only in the table.
			if (element instanceof Report) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Entities currently marked as cut, kept so their labels can be redrawn when the mark moves or
	 * is cancelled.
	 */
	private List<ReportModelEntity> cutReportModelEntities = new ArrayList<ReportModelEntity>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// A rename refreshes the view through RefreshReportModelBrowserView; cut events redraw
		// labels only.
		if ("renameReportMgrObject".equals(evt.getPropertyName())) {
			RefreshReportModelBrowserView.refresh();
		} else if (evt.getPropertyName().equals("cutPropertyChanged")) {
			// Cut entities are tracked only when the clipboard action is 1; other actions change
			// nothing.
			if (Clipboard.getClipboard().getAction() == 1) {
				List<ReportModelEntity> entities = new ArrayList<ReportModelEntity>();
				// Only ReportModelEntity objects from a collection source are kept; any other
				// source gives an empty list.
				if ((evt.getSource() != null) && (evt.getSource() instanceof Collection<?>)) {
					Collection<?> cutCollection = (Collection<?>) evt.getSource();
					for (Object o : cutCollection) {
						if (o instanceof ReportModelEntity) {
							entities.add((ReportModelEntity) o);
						}
					}
				}
				// Both the new and the previous cut entities are redrawn in both viewers before
				// the list is replaced. For example, previous {A} and new {B} redraw A and B, and
				// the list then holds {B}.
				viewer.update(entities.toArray(), null);
				viewer.update(cutReportModelEntities.toArray(), null);
				tableViewer.update(entities.toArray(), null);
				tableViewer.update(cutReportModelEntities.toArray(), null);
				cutReportModelEntities.clear();
				cutReportModelEntities.addAll(entities);
			}
		} else if (evt.getPropertyName().equals("cutPropertyChangedEsc")) {
			// Escape cancels the cut: the marked entities are redrawn and the list is emptied.
			viewer.update(cutReportModelEntities.toArray(), null);
			tableViewer.update(cutReportModelEntities.toArray(), null);
			cutReportModelEntities.clear();
		}
	}
	
	
	/**
	 * Aktualisier das Model und die Views
	 */
	public void refresh() {
		updateView();
	}

	/**
	 * Expandiere alle Elemente (sofern möglich)
	 */
	public void expandAll() {
		TreeViewer t = getTreeViewer();
		if (t == null) {
			return;
		}
		// Database connections for every project are opened first so their children can be loaded
		// during the expand.
		ReportProjectRoot root = (ReportProjectRoot) t.getInput();
		LazyLoadingReportProjectHelper.initializeDbConnections(root.getProjects());
		IContentProvider backup = t.getContentProvider();
		// A temporary content provider returns no children for projects that still have no
		// connection, so expandAll skips them; the original provider is put back afterwards.
		t.setContentProvider(new LazyLoadingContentProvider() {
			@Override
			public Object[] getChildren(Object element) {
				if (element instanceof IReportProject) {
					IProject project = ((IReportProject) element).convert();
					if (DbFactory.getDbConnection(project) == null) {
						return new Object[0];
					}
				}
				return super.getChildren(element);
			}
		});
		// The tree is hidden while it expands so it is not repainted node by node.
		t.getTree().setVisible(false);
		t.expandAll();
		t.getTree().setVisible(true);
		t.getTree().setFocus();
		t.setContentProvider(backup);
	}

	/**
	 * Schließe alle Elemente (sofern möglich)
	 */
	public void collapseAll() {
		TreeViewer t = getTreeViewer();
		if (t == null) {
			return;
		}
		// The tree is hidden during collapse, as in expandAll, to avoid repainting each node.
		t.getTree().setVisible(false);
		t.collapseAll();
		t.getTree().setVisible(true);
		t.getTree().setFocus();
	}

}
