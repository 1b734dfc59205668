/*
 * Shows the user and role authorizations of a report project's root project, or of one database
 * project, in an editable three-column table with Add and Remove buttons. createControls builds
 * the form, table, columns and buttons, restoring column widths and order from a dialog-settings
 * section and saving them back as columns change. setInput records which project is shown (the
 * fields project and id) and passes it to the editing supports and button adapters. It also picks
 * the rights list offered in the editor and attaches the matching delete adapter to Remove.
 * refresh then loads the authorizations through a database session and enables editing only if the
 * root project grants ADMIN. setInput's branches use form and accessRightEditingSupport without
 * null checks, so createControls must run before them.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.common.ui.viewer.TableColumnSorter;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Userauthorization;
import de.vw.exam.client.report.datamodel.Userrole;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.provider.UserAuthRightColumnLabelProvider;
import de.vw.exam.client.report.manager.provider.UserAuthRoleColumnLabelProvider;
import de.vw.exam.client.report.manager.provider.UserAuthRoleDescriptionColumnLabelProvider;
import de.vw.exam.client.report.manager.userrights.AddUserAuthorizationSelectionAdapter;
import de.vw.exam.client.report.manager.userrights.AuthorizationKindChooserEditingSupport;
import de.vw.exam.client.report.manager.userrights.DeleteExamUserAuthorizationSelectionAdapter;
import de.vw.exam.client.report.manager.userrights.UserAuthorizationUserDescriptionEditingSupport;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.persistence.DialogSettingsPersistenceContext;
import de.vw.exam.client.utilities.util.persistence.StateSavingTableColumnListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class RightsPropertySection extends AbstractBasePropertySection {
	/**
	 * Name of the dialog-settings section that holds this section's column widths and column
	 * order.
	 */
	private static final String ID = "ReportmanagerRightsPropertySection";

	/**
	 * Keys inside that section: one for the shared column order, and one width per column.
	 */
	private static final String COLUMN_ORDER = "columnOrder";
	private static final String USER_COL_WIDTH = "userColWidth";
	private static final String AUTH_COL_WIDTH = "authColWidth";
	private static final String DESCRIPTION_COL_WIDTH = "descriptionColWidth";
	
	/**
	 * Rights offered by the access-right editor: all four for a report project, and for a database
	 * project the same set without ADMIN. Insertion order is the order handed to
	 * setPossibleRights.
	 */
	protected static final List<AuthorizationKind> SELECTABLE_PROJECT_RIGHTS = new ArrayList<AuthorizationKind>(4);
	protected static final List<AuthorizationKind> SELECTABLE_PACKAGE_RIGHTS = new ArrayList<AuthorizationKind>(3);
	static {
		SELECTABLE_PROJECT_RIGHTS.add(AuthorizationKind.ADMIN);
		SELECTABLE_PROJECT_RIGHTS.add(AuthorizationKind.READ_WRITE);
		SELECTABLE_PROJECT_RIGHTS.add(AuthorizationKind.READ);
		SELECTABLE_PROJECT_RIGHTS.add(AuthorizationKind.DENY);
		SELECTABLE_PACKAGE_RIGHTS.add(AuthorizationKind.READ);
		SELECTABLE_PACKAGE_RIGHTS.add(AuthorizationKind.READ_WRITE);
		SELECTABLE_PACKAGE_RIGHTS.add(AuthorizationKind.DENY);
	}	

	private Form form;
	protected TableViewer viewer;
	private Button add;

	protected Button remove;
	/**
	 * Set only by setInput and read by refresh: a null id means the root project of this report
	 * project is shown, otherwise the Project with that id.
	 */
	private IReportProject project;
	private Long id;
	private AuthorizationKindChooserEditingSupport accessRightEditingSupport;
	private UserAuthorizationUserDescriptionEditingSupport userDescriptionEditingSupport;
	private AddUserAuthorizationSelectionAdapter addAdapter;
	/**
	 * Two instances of the same adapter class; setInput keeps at most one of them registered on
	 * the Remove button, depending on the kind of selection.
	 */
	private DeleteExamUserAuthorizationSelectionAdapter removeFromProjectAdapter;
	private DeleteExamUserAuthorizationSelectionAdapter removeFromPackageAdapter;

	/**
	 * Recomputed by each refresh from the root project's ADMIN right; it gates the Add and Remove
	 * buttons and the table's selection listener.
	 */
	protected boolean userWasAlreadyAdministrator; 
	
	private DialogSettingsPersistenceContext persistenceContext;
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		
		IDialogSettings workbenchSettings = Activator.getDefault().getDialogSettings();
		// getSection returns null until the section has been created once, so the first run adds
		// it.
		IDialogSettings settings = workbenchSettings.getSection(ID);
		if (settings == null) {
			settings = workbenchSettings.addNewSection(ID);
		}
		persistenceContext = new DialogSettingsPersistenceContext(settings);
		
		TabbedPropertySheetWidgetFactory factory = tabbedPropertySheetPage.getWidgetFactory();
		form = factory.createForm(parent);
		form.getBody().setLayout(new GridLayout());
		addHelpActionToToolBarManager(form, this.getClass());
		
		form.updateToolBar();

		Section section = factory.createSection(form.getBody(), Section.EXPANDED | Section.TITLE_BAR);
		section.setText("Access Rights");
		section.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		Composite clientArea = factory.createComposite(section);
		section.setClient(clientArea);

		clientArea.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
		GridLayout gLayout = new GridLayout();
		gLayout.numColumns = 2;
		clientArea.setLayout(gLayout);
		factory.paintBordersFor(clientArea);

		// MULTI lets several rows be selected at once for removal.
		viewer = new TableViewer(clientArea, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		// The layout has two columns; the table fills the first and spans three rows, so Add and
		// Remove stack in the second column beside it.
		table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 3));
		viewer.setContentProvider(new ArrayContentProvider());

		table.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (e.getSource().equals(viewer.getTable())) {
					// Remove is enabled only for an administrator with at least one selected row;
					// if the selection is not a StructuredSelection, the admin flag alone decides.
					boolean enabled = userWasAlreadyAdministrator;
					ISelection selection = viewer.getSelection();
					if (enabled && (selection instanceof StructuredSelection)) {
						StructuredSelection sel = (StructuredSelection) selection;
						enabled = sel.size() > 0;
					}
					if (remove != null) {
						remove.setEnabled(enabled);
					}
				}
			}
		});
		
		// Call order matters: createUserColumn creates both editing supports, and the next two
		// columns attach them, so calling those first would attach null.
		TableColumnSorter sorter = createUserColumn();
		createAuthorizationColumn();
		createDescriptionColumn();

		// SWT requires the order array to match the column count, so it is applied only after all
		// three columns exist.
		int[] columnOrder = persistenceContext.getIntArray(COLUMN_ORDER);
		if (columnOrder != null) {
			viewer.getTable().setColumnOrder(columnOrder);
		}

		
		// Of the three sorters created, only the user column's is activated here.
		sorter.activate(-1);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		// The adapter's admin flag and its project are supplied later, by refresh and setInput.
		addAdapter = new AddUserAuthorizationSelectionAdapter(parent.getShell(), this);
		add = new Button(clientArea, SWT.PUSH);
		add.setText("Add...");
		add.addSelectionListener(addAdapter);
		add.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
		
		// No listener is attached yet; setInput adds one of the two delete adapters, depending on
		// the selection.
		remove = new Button(clientArea, SWT.PUSH);
		remove.setText("Remove...");
		remove.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

		removeFromProjectAdapter = new DeleteExamUserAuthorizationSelectionAdapter(parent, viewer, this);
		removeFromPackageAdapter = new DeleteExamUserAuthorizationSelectionAdapter(parent, viewer, this);
	}

	private TableColumnSorter createUserColumn() {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText("User or Role");
		// Width falls back to 150 when nothing is stored; the listener writes width and column
		// order back under the given keys.
		column.getColumn().setWidth(persistenceContext.getInt(USER_COL_WIDTH, 150));
		column.getColumn().setMoveable(true);
		
		column.setLabelProvider(new UserAuthRoleColumnLabelProvider());

		column.getColumn().addControlListener(
				new StateSavingTableColumnListener(persistenceContext, USER_COL_WIDTH, COLUMN_ORDER));
		
		// The user column itself is not editable; these editing supports serve the access-right
		// and description columns.
		accessRightEditingSupport = new AuthorizationKindChooserEditingSupport(viewer, this);
		userDescriptionEditingSupport = new UserAuthorizationUserDescriptionEditingSupport(viewer, this);
		
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {
			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				Userrole r1 = ((Userauthorization) e1).getUserRole();
				Userrole r2 = ((Userauthorization) e2).getUserRole();
				
				// Roles sort before users, and within each group entries sort by name with
				// case-sensitive String.compareTo. For example, role "Zeta" comes before user
				// "alice".
				if (r1.isRole() != r2.isRole()) {
					return r1.isRole() ? -1 : 1;
				}

				return r1.getName().compareTo(r2.getName());
			}
		};
		
		
		return sorter;
	}
	
	private TableColumnSorter createAuthorizationColumn() {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText("Access Right");
		column.getColumn().setWidth(persistenceContext.getInt(AUTH_COL_WIDTH, 100));
		column.getColumn().setMoveable(true);

		column.setEditingSupport(accessRightEditingSupport);
				
		column.setLabelProvider(new UserAuthRightColumnLabelProvider());
		
		column.getColumn().addControlListener(
				new StateSavingTableColumnListener(persistenceContext, AUTH_COL_WIDTH, COLUMN_ORDER));

		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {
			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				Userauthorization a1 = (Userauthorization) e1;
				Userauthorization a2 = (Userauthorization) e2;

				// Negated, so the natural order of the authority values is reversed.
				return -1 * a1.getAuthority().compareTo(a2.getAuthority());
			}
		};
		
		
		return sorter;
	}


	private TableColumnSorter createDescriptionColumn() {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText("User Description");
		column.getColumn().setWidth(persistenceContext.getInt(DESCRIPTION_COL_WIDTH, 350));
		column.getColumn().setMoveable(true);
		
		column.setLabelProvider(new UserAuthRoleDescriptionColumnLabelProvider());
		column.setEditingSupport(userDescriptionEditingSupport);

		column.getColumn().addControlListener(
				new StateSavingTableColumnListener(persistenceContext, DESCRIPTION_COL_WIDTH, COLUMN_ORDER));
		
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {
			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				String s1 = ((Userauthorization) e1).getUserRole().getDescription();
				String s2 = ((Userauthorization) e2).getUserRole().getDescription();

				// Case-sensitive String comparison of the role descriptions.
				return s1.compareTo(s2);
			}
		};
		
		
		return sorter;
	}

	/**
	 * Reloads the table from the database for the current project and id, and sets the admin flag
	 * that enables the buttons.
	 */
	public void refresh() {
		// Reset first, so with no project, no connection or a connection in error both buttons end
		// up disabled and the table empty.
		userWasAlreadyAdministrator = false;
		DbConnection connection = project == null ? null : DbFactory.getDbConnection(project.convert());
		if (connection == null || connection.isInError()) {
			viewer.setInput(null);
		}
		else {
			DbSession session = connection.createSession();
			// Only reads happen in this session, and flushing at commit is switched off before the
			// transaction begins.
			session.setAutoFlushAtCommit(false);
			try {
				session.beginTransaction(); // necessary for lazy loading ... 
				
				Project root = ProjectHome.getRootProject(session);
				// Admin status always comes from the root project, even when a database project's
				// rights are shown.
				userWasAlreadyAdministrator = root.hasRightsTo(AuthorizationKind.ADMIN);
				
				Project proj = root;
				if (id != null) {
					// When an id is set, the Project with that id is shown; without one, the root
					// project is shown.
					proj = (Project) session.get(Project.class, id);
				}
				
				Set<Userauthorization> authorizations = proj.getUserauthorization();
				viewer.setInput(authorizations);	
			}
			finally {
				// The commit runs in finally, so the transaction is ended even when loading
				// throws.
				session.commitTransaction();
			}
		}
		
		if(add != null) {
			// The add adapter receives the same flag, so the button state and the adapter agree.
			add.setEnabled(userWasAlreadyAdministrator); 
			addAdapter.setIsAdmin(userWasAlreadyAdministrator);
		}
		if(remove != null) {
			remove.setEnabled(userWasAlreadyAdministrator);
		}
		viewer.refresh();
	}
	
	public void setInput(IWorkbenchPart part, ISelection selection) {
		// The selection is cast without a type check, and a null selection leaves input null.
		final IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		id = null;
		project = null;
		if (remove != null) {
			// Both are removed first so that repeated calls never leave more than one delete
			// adapter on the button.
			remove.removeSelectionListener(removeFromProjectAdapter);
			remove.removeSelectionListener(removeFromPackageAdapter);
		}
		Object input = null;
		if (structuredSelection != null) {
			// Only a single selected element is used; an empty or multiple selection falls through
			// to the last branch, leaving project and id null.
			if (structuredSelection.size() == 1) {
				input = structuredSelection.getFirstElement();
			}
		}
		if (input instanceof IReportProject) {
			super.setInput(part, selection);
			project = (IReportProject) getSelectionFirstElement();
			form.setImage(Activator.getDefault().getImage("icons/obj16/reportproject.gif"));
			form.setText("Report Project Rights");
			
			accessRightEditingSupport.setPossibleRights(SELECTABLE_PROJECT_RIGHTS, true);
			
			if (remove != null) {
				remove.addSelectionListener(removeFromProjectAdapter);
			}
		}
		else if (input instanceof Project) {
			super.setInput(part, selection);
			Project proj = (Project) input;
			// Keeping the id makes refresh load this Project. The ReportProject built from the
			// connection's project lets refresh find the same connection.
			id = proj.getId();
			DbConnection dbConnection = proj.getDbConnection();
			project = new ReportProject(dbConnection.getProject());
			form.setImage(Activator.getDefault().getImage("icons/obj16/dbProject.gif"));
			form.setText("Project Rights");
			
			accessRightEditingSupport.setPossibleRights(SELECTABLE_PACKAGE_RIGHTS, false);
			
			if (remove != null) {
				remove.addSelectionListener(removeFromPackageAdapter);
			}
		}
		else {
			// Unsupported input clears the base input while project and id stay null.
			super.setInput(part, null);
		}
		
		// Every helper gets the same project, null included. addAdapter is also told the id, and
		// whether the root project (null id) is shown.
		if(accessRightEditingSupport != null) {
			accessRightEditingSupport.setProject(project);
		}
		if(userDescriptionEditingSupport != null) {
			userDescriptionEditingSupport.setProject(project);
		}
		if (addAdapter != null) {
			addAdapter.set(project, id, (id == null));
		}
		if (removeFromProjectAdapter != null) {
			removeFromProjectAdapter.setProject(project);
		}
		if (removeFromPackageAdapter != null) {
			removeFromPackageAdapter.setProject(project);
		}
	}
	
	/**
	 * The body is empty; the table's content is loaded in refresh.
	 */
	@Override
	public void synchWidgetsToModel(TypedEvent e) {
		
	}

	@Override
	public void synchModelToWidgets() {
		
	}
}
