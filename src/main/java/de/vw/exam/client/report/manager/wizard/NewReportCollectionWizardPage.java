/*
 * Builds a wizard page that collects a name, a target project, an ordered list of source reports
 * and at most one metadata group for a new report collection. createControl lays out the widgets,
 * initializePage seeds them from the selection given to the constructor, and restoreWidgetValues
 * reads back the saved open-in-editor flag. The list set as the table's input is the shared model:
 * the add, remove, up, down and delete-key handlers change that list in place, set it again as
 * input, and then call updateButtonState. The project label's data holds the chosen project, and
 * the name and project text decide page completion. The wizard reads the results through the
 * getters and calls finish to persist the checkbox.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.common.ui.controls.FieldDecorator;
import de.vw.exam.client.report.common.labelprovider.ValuationWorkbenchLabelProvider;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingContentProvider;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.provider.HyperlinkColumnLabelProvider;
import de.vw.exam.client.report.manager.provider.MetaDataEditorContentProvider;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.image.ImageDecorator;
import de.vw.exam.client.utilities.util.platform.OS;
import de.vw.exam.client.utilities.util.project.ProjectHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Wizard page for creating a new ReportCollection.
 */
public class NewReportCollectionWizardPage extends AbstractReportmanagerWizardPage {

	/**
	 * Dialog-settings key under which finish stores the open-in-editor checkbox and from which
	 * createControl restores it.
	 */
	private static final String STORE_OPEN_IN_EDITOR = "de.vw.exam.client.report.manager.NewReportCollectionWizardPage.StoreOpenInEditor";

	/**
	 * The name of the ReportCollection.
	 */
	protected Text nameText;

	/** The name of the target project. */
	private CLabel projectLabel;

	/** Button: Select the target project manually. */
	private Button projectButton;

	/**
	 * This table displays the Reports which will be added to the new
	 * ReportCollection.
	 */
	protected TableViewer tableViewer;
	/**
	 * Shows the metadata of the report last selected in the table;
	 * TableViewerSelectionChangedListener sets its input, and the assign button reads its
	 * top-level item.
	 */
	protected TreeViewer treeViewer;

	/** Button: Add new Report to the table. */
	private Button addButton;

	/** Button: Remove selected Report(s) from the table. */
	private Button removeButton;

	/** Button: Move selected Report up in the table. */
	private Button upButton;

	/** Button: Move selected Report down in the table. */
	private Button downButton;

	/** CheckButton: Open the reportcollection editor on finish. */
	private Button openEditor;

	/** The structured selection object to save the information which was selected in the DBTree */
	private final IStructuredSelection selection;

	private Label lblMetadata;

	/**
	 * Toggles the assignment of the shown default metadata to the selected table row.
	 */
	private Button btnMetadata;

	/**
	 * Set or cleared by the assign button; getMetadatas turns it into a list of zero or one
	 * element.
	 */
	protected Metadata metadata = null;

	/**
	 * Constructs a new WizardPage.
	 * 
	 * @param selection
	 *            the structured selection object to save the information which
	 *            was selected in the DBTree
	 */
	public NewReportCollectionWizardPage(IStructuredSelection selection) {
		super("New ReportCollection");
		this.selection = selection;
		setTitle("ReportCollection");
		setDescription("Create a new ReportCollection.");
		// The page starts incomplete; updatePageCompletion, called from initializePage once the
		// widgets exist, decides the real state.
		setPageComplete(false);
		setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/new_reportcollection_wizban.png")); //$NON-NLS-1$
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// Three columns: a caption, a wide field and a button column. The spans below are chosen
		// to fit this grid.
		container.setLayout(new GridLayout(3, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Name
		Label label = new Label(container, SWT.NONE);
		label.setText("Name: ");

		nameText = new Text(container, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Every edit of the name, including programmatic ones from fillNameText, recomputes page
		// completion.
		nameText.addModifyListener(new NameModifyListener());

		FieldDecorator.decorateFieldAsRequired(nameText);

		// Project and Project Button
		label = new Label(container, SWT.NONE);
		label.setText("Project: "); //$NON-NLS-1$

		projectLabel = new CLabel(container, SWT.BORDER);
		// The label carries the project twice: its text is checked for completion and its data is
		// returned by getTargetProject.
		projectLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		FieldDecorator.decorateFieldAsRequired(projectLabel);

		projectButton = new Button(container, SWT.PUSH);
		projectButton.setText("Select...");
		projectButton.addSelectionListener(new ProjectButtonSelectionListener());
		projectButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		// Source Reports
		label = new Label(container, SWT.NONE);
		label.setText("Source Reports: "); //$NON-NLS-1$
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));

		tableViewer = new TableViewer(container);
		// Spans two columns and seven rows so the four buttons stack in the third column beside
		// the table.
		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 7));
		// ArrayContentProvider shows the list given as input; the handlers below mutate that same
		// list and set it again to refresh the table.
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setLabelProvider(new DecoratingLabelProvider(new ValuationWorkbenchLabelProvider(), Activator
				.getDefault().getWorkbench().getDecoratorManager().getLabelDecorator()));
		tableViewer.addSelectionChangedListener(new TableViewerSelectionChangedListener());
		tableViewer.getTable().addKeyListener(new TableViewerKeyAdapter());

		addButton = new Button(container, SWT.PUSH);
		addButton.setText("Add...");
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		addButton.addSelectionListener(new AddButtonSelectionListener());

		removeButton = new Button(container, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		removeButton.addSelectionListener(new RemoveButtonSelectionListener());

		upButton = new Button(container, SWT.PUSH);
		upButton.setText("Up");
		upButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		upButton.addSelectionListener(new UpButtonSelectionListener());

		downButton = new Button(container, SWT.PUSH);
		downButton.setText("Down");
		downButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		downButton.addSelectionListener(new DownButtonSelectionListener());

		// Metadata
		lblMetadata = new Label(container, SWT.NONE);
		lblMetadata.setText("Metadata: "); //$NON-NLS-1$

		treeViewer = new TreeViewer(container, SWT.BORDER | SWT.FULL_SELECTION);
		// Spans two columns so the assign button can sit in the third column beside the tree.
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 5));
		treeViewer.setContentProvider(new MetaDataEditorContentProvider());
		// The filter restricts only what appears directly below the report; see TreeViewerFilter.
		treeViewer.setFilters(new ViewerFilter[] { new TreeViewerFilter() });
		Tree tree = treeViewer.getTree();
		TreeViewerColumn keyColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
		keyColumn.getColumn().setWidth(250);
		keyColumn.getColumn().setText("Key"); //$NON-NLS-1$
		keyColumn.setLabelProvider(new TreeViewerColumnLabelProvider());
		TreeViewerColumn valueColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
		valueColumn.getColumn().setWidth(250);
		valueColumn.getColumn().setText("Value");//$NON-NLS-1$
		valueColumn.setLabelProvider(new TreeViewerHyperlinkColumnLabelProvider());
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		btnMetadata = new Button(container, SWT.NONE);
		btnMetadata.setText("Assign Metadata");
		btnMetadata.addSelectionListener(new AssignMetadataButtonSelectionListener());

		// Must run after the table, tree and all buttons exist, because it sets the table input,
		// fills labels and updates button states.
		initializePage();

		openEditor = new Button(container, SWT.CHECK);
		openEditor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		openEditor.setText("Open new ReportCollection in editor");

		// Needs openEditor to exist, so it runs after the checkbox is created.
		restoreWidgetValues();

		setControl(container);
		RCPTools.setExamHelp(getControl(), getHelp());
	}

	/**
	 * Fills the project label with the given {@link Project} project and sets the appropriate image.
	 * 
	 * @param project the project to show, or null to clear the label
	 */
	protected void fillProjectLabel(Project project) {
		if (project == null) {
			projectLabel.setText(""); //$NON-NLS-1$
			projectLabel.setImage(null);
		} else {
			projectLabel.setText(project.getName());
			projectLabel.setImage(Activator.getDefault().getImage(
					"icons/obj16/dbProject.gif")); //$NON-NLS-1$
		}
		// The object itself, or null, is stored, so getTargetProject returns what is shown; both
		// overloads write the same data slot and the last call wins.
		projectLabel.setData(project);
	}

	/**
	 * Fills the project label with the given {@link IReportProject} project object and sets the appropriate image.
	 * 
	 * @param project the project to show, or null to clear the label
	 */
	protected void fillProjectLabel(IReportProject project) {
		if (project == null) {
			projectLabel.setText(""); //$NON-NLS-1$
			projectLabel.setImage(null);
		} else {
			// The text is the name of the converted workspace project, and the data keeps the
			// unconverted object.
			projectLabel.setText(project.convert().getName());
			projectLabel.setImage(Activator.getDefault().getImage(
					"icons/obj16/reportproject.gif")); //$NON-NLS-1$
		}
		projectLabel.setData(project);
	}

	/**
	 * Fills the name text field with the given {@link Report} object.
	 * 
	 * @param report the report whose name is used
	 */
	protected void fillNameText(Report report) {
		// Derives a default name: the part before the first "__" is kept and "__Collection"
		// appended. "Engine__v2" gives "Engine__Collection", "Engine" gives "Engine__Collection",
		// and "__x" has i == 0, so it is not cut and gives "__x__Collection".
		String name = report.getName();
		int i = name.indexOf("__"); //$NON-NLS-1$
		if (i > 0) {
			name = name.substring(0, i);
		}
		name += "__Collection"; //$NON-NLS-1$
		nameText.setText(name);
	}

	/**
	 * Initialize the wizard according to the current selection.
	 */
	private void initializePage() {
		// A fresh mutable list is set first, so the add, remove and move handlers always have a
		// list to change, even when the selection is empty.
		tableViewer.setInput(new ArrayList<Report>());

		if (selection == null || selection.isEmpty()) {
			// do nothing
		} else {
			// Only the first element picks the branch; the other selected elements matter only in
			// the Report case, where every selected report is collected.
			Object o = selection.getFirstElement();
			if (o instanceof Project) {
				Project project = (Project) o;
				// if we have an writable project the entry is selected
				if (project.hasRightsTo(AuthorizationKind.READ_WRITE)) {
					// A Project without read-write rights leaves the label empty, so the user must
					// pick a target with the Select button.
					fillProjectLabel((Project) o);
				}				
			} else if (o instanceof IReportProject) {
				IReportProject project = (IReportProject) o;
				// For a workspace project the rights are checked on the database root project;
				// with no connection or a connection in error the label stays empty.
				DbConnection dbConnection = DbFactory.getDbConnection(project.convert());
				if (dbConnection == null || dbConnection.isInError()) {
					// Database not available
				} else {
					// Database is available
					DbSession session = dbConnection.createSession();
					session.setAutoFlushAtCommit(false);
					session.beginTransaction();
					try {
						Project p = ProjectHome.getRootProject(session);
						// if we have an writable project the entry is selected
						if (p.hasRightsTo(AuthorizationKind.READ_WRITE)) {
							fillProjectLabel((IReportProject) o);
						}
					} finally {
						// The commit runs in finally, so the transaction is closed even if reading
						// the root project throws.
						session.commitTransaction();
					}
				}
			} else if (o instanceof Report) {
				Report report = (Report) o;
				// The name comes from the first selected report before any database access.
				fillNameText(report);
				DbSession session = report.getDbConnection().createSession();
				session.setAutoFlushAtCommit(false);
				try {
					session.beginTransaction();
					// The report is reloaded in a new session to read its project; unlike the
					// Project branch, the label is filled without a rights check.
					report = report.reload(session);

					fillProjectLabel(report.getProject());
				} finally {
					session.commitTransaction();
				}

				// Every Report in the selection becomes a row in selection order and other
				// elements are skipped; a selection of report A, project X, report B gives rows A,
				// B.
				List<Report> vals = new ArrayList<Report>();
				for (Object object : selection.toArray()) {
					if (object instanceof Report) {
						vals.add((Report) object);
					}
				}
				tableViewer.setInput(vals);
			}
		}

		// Both run after the input is set so the message and button states reflect the seeded
		// values.
		updatePageCompletion();
		updateButtonState();
	}

	/**
	 * Updates the page completion state, if project and collection name are set.
	 * The necessary message to display is also set here.
	 */
	protected void updatePageCompletion() {
		boolean complete = true;

		String name = nameText.getText();
		String project = projectLabel.getText();

		// The name is checked before the project, so only one error shows at a time; with both
		// empty the message asks for a name. Whitespace-only text counts as empty.
		if (name == null || name.trim().isEmpty()) {
			setMessage("Please enter a name.", IMessageProvider.ERROR);
			complete = false;
		} else if (project == null || project.trim().isEmpty()) {
			setMessage("Please select a project.", IMessageProvider.ERROR);
			complete = false;
		} else {
			setMessage("Create a new ReportCollection.", IMessageProvider.NONE);
		}

		setPageComplete(complete);
	}

	/** Updates the state of the up, down and remove button according to the current selection in the table viewer. */
	protected void updateButtonState() {
		// Remove is enabled whenever anything is selected. Up is disabled when the first selected
		// element equals the top row and Down when the last selected element equals the bottom
		// row; rows A, B, C with B and C selected enable Up and disable Down.
		if (tableViewer.getTable().getSelectionCount() > 0) {
			removeButton.setEnabled(true);

			boolean selectionTop = true;
			boolean selectionBottom = true;

			IStructuredSelection currentSelection = (IStructuredSelection) tableViewer.getSelection();
			List<Object> selectionElements = currentSelection.toList();

			Object comparisonObject = selectionElements.get(0);

			Object currentObject = tableViewer.getElementAt(0);

			// The test uses equals, not identity, so an equal element in the top row also counts
			// as the top.
			if (currentObject.equals(comparisonObject)) {
				selectionTop = true;
			} else {
				selectionTop = false;
			}

			comparisonObject = selectionElements.get(selectionElements.size() - 1);

			currentObject = tableViewer.getElementAt(tableViewer.getTable().getItemCount() - 1);

			if (currentObject.equals(comparisonObject)) {
				selectionBottom = true;

			} else {
				selectionBottom = false;
			}

			upButton.setEnabled(selectionTop != true);
			downButton.setEnabled(selectionBottom != true);
		} else {
			removeButton.setEnabled(false);
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
	}

	/**
	 * Returns the name of the report collection to be created.
	 * @return the name of the report collection
	 */
	public String getCollectionName() {
		// Trimmed, matching the trimmed emptiness check in updatePageCompletion.
		return nameText.getText().trim();
	}

	/** Returns the target project, this can be a {@link Project} or {@link IReportProject} object. */
	public Object getTargetProject() {
		// A Project, an IReportProject, or null, exactly as stored by fillProjectLabel.
		return projectLabel.getData();
	}

	/**
	 * Returns the source {@link Report} objects to be added to the ReportCollection.
	 */
	public List<Report> getSourceReports() {
		// Returns the list object set as input, the same one the handlers change.
		return (List<Report>) tableViewer.getInput();
	}

	public List<Metadata> getMetadatas() {
		// A new list on each call, holding the assigned metadata if there is one.
		final List<Metadata> tmp = new ArrayList<Metadata>();
		if (metadata != null) {
			tmp.add(metadata);
		}
		return tmp;
	}

	/**
	 * Returns whether to open the editor or not.
	 */
	public boolean isOpenEditor() {
		return openEditor.getSelection();
	}

	public void finish() {
		// Only the checkbox state is persisted.
		storeWidgetValues();
	}

	private void storeWidgetValues() {
		IDialogSettings settings = getDialogSettings();

		// Without dialog settings nothing is stored, and restoreWidgetValues likewise leaves the
		// checkbox untouched.
		if (settings != null) {
			settings.put(STORE_OPEN_IN_EDITOR, openEditor.getSelection());
		}
	}

	private void restoreWidgetValues() {
		IDialogSettings settings = getDialogSettings();

		if (settings != null) {
			// getBoolean yields false for a key never stored, so on first use the box stays
			// unchecked.
			openEditor.setSelection(settings.getBoolean(STORE_OPEN_IN_EDITOR));
		}
	}

	/** Listener for the name of the ReportCollection. */
	public class NameModifyListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			updatePageCompletion();
		}
	}

	/** Listener which is called when another element in the table viewer is selected. */
	public class TableViewerSelectionChangedListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// Button states are refreshed first, for any selection, including an empty one.
			updateButtonState();
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			// Only the first selected element feeds the tree; an empty or non-report selection
			// leaves the previous report's metadata shown.
			Object obj = selection.getFirstElement();
			if (obj instanceof Report) {
				DbSession dbSession = ((Report) obj).getDbConnection().createSession();
				dbSession.setAutoCloseAtCommit(false);
				// The report is fetched again by id in a new session, and that instance becomes
				// the tree input.
				Report report = (Report) dbSession.get(Report.class, ((Report) obj).getId());
				treeViewer.setInput(report);
				treeViewer.expandAll();
			}
		}
	}

	/** Listener which is used to remove entries from table viewer if they receive the delete key. */
	public class TableViewerKeyAdapter extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {
			// The Delete key does what the Remove button does.
			if (e.keyCode == SWT.DEL) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				if (sel != null && !sel.isEmpty()) {
					@SuppressWarnings("unchecked")
					List<Object> model = (List<Object>) tableViewer.getInput();
					// removeAll drops every element equal to a selected one, so duplicate rows of
					// the same report all go.
					model.removeAll(sel.toList());
					// Setting the same list again makes the viewer refresh its rows.
					tableViewer.setInput(model);
					updateButtonState();
				}
			}
		}
	}

	/** Label provider for the tree viewer with the meta data. */
	public class TreeViewerHyperlinkColumnLabelProvider extends HyperlinkColumnLabelProvider {

		@Override
		protected void linkActivated(Object element) {
			// A click hands the item's raw value to the operating system to open.
			if (element instanceof Metadataitem) {
				Metadataitem metaData = (Metadataitem) element;
				String value = metaData.getValue();
				OS.openURL(value);
			}
		}

		@Override
		protected String getLinkText(Object element) {
			// A value is rendered as a link only if it parses as a URI with a scheme; a relative
			// path such as docs/a.txt has no scheme and text that fails to parse is caught, both
			// giving null.
			if (element instanceof Metadataitem) {
				Metadataitem metaData = (Metadataitem) element;
				String value = metaData.getValue();
				if (value != null) {
					try {
						URI url = new URI(value);
						if (url.getScheme() == null) {
							return null;
						} else {
							return value;
						}
					} catch (URISyntaxException e) {
						return null;
					}
				} else {
					return null;
				}
			}
			return null;
		}

		@Override
		protected void updateNonLink(ViewerCell cell) {
			Object element = cell.getElement();
			if (element instanceof Metadataitem) {
				Metadataitem metaData = (Metadataitem) element;
				// A null value shows as empty text.
				cell.setText(metaData.getValue() == null ? "" : metaData.getValue()); //$NON-NLS-1$
			}
		}
	}

	/** Column label provider for an entry in the first column of the tree viewer. */
	public class TreeViewerColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public Image getImage(Object element) {
			// Only metadata groups get an icon; items show text alone.
			if (element instanceof Metadata) {
				return Activator.getDefault().getImage(
						"icons/obj16/hierarchical_layout.gif"); //$NON-NLS-1$
			} else {
				return null;
			}
		}

		@Override
		public String getText(Object element) {
			if (element instanceof Metadata) {
				String category = ((Metadata) element).getCategory();
				// A group with a null or empty category is labeled "(default)".
				if (category == null || category.equals("")) //$NON-NLS-1$
				{
					category = "(default)"; //$NON-NLS-1$
				}
				return category;
			} else if (element instanceof Metadataitem) {
				Metadataitem metaData = (Metadataitem) element;
				return metaData.getLabel();
			} else {
				return null;
			}
		}
	}

	/** Tree viewer filter which filters the metadata shown below a report in the tree viewer. */
	public class TreeViewerFilter extends ViewerFilter {
		/**
		 * Because only the top level is restricted, the tree shows the default-category groups
		 * with all their items below them.
		 */
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Directly below a report, only metadata with a missing or empty category is shown.
			// Deeper levels are not filtered.
			if (parentElement instanceof Report) {
				// show only default group metadata
				if (element instanceof Metadata
						&& (((Metadata) element).getCategory() == null || ((Metadata) element).getCategory().equals(""))) { //$NON-NLS-1$
					return true;
				} else {
					return false;
				}
			} else {
				// show everything
				return true;
			}
		}
	}

	public class ProjectButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The dialog browses the same project root tree used by the Add dialog, with lazily
			// loaded children.
			DecoratingLabelProvider provider = new DecoratingLabelProvider(new ValuationWorkbenchLabelProvider(), Activator
					.getDefault().getWorkbench().getDecoratorManager().getLabelDecorator());
			ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), provider,
					new LazyLoadingContentProvider());
			dialog.setInput(ReportProjectRootHelper.getInstance().getRoot());
			dialog.setTitle("Select the target project...");
			dialog.setAllowMultiple(false);
			dialog.addFilter(new ViewerFilter() {
				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					// Open workspace projects and database Projects pass; every other element,
					// reports included, is hidden along with its subtree.
					if (element instanceof IReportProject) {
						IProject project = ((IReportProject) element).convert();
						return ProjectHelper.isOpen(project);
					} else if (!(element instanceof Project)) {
						return false;
					} else {
						return true;
					}
				}
			});
			dialog.setMessage("Select the target project for the new ReportCollection."); //$NON-NLS-1$

			if (dialog.open() == Window.OK) {
				// With single selection only the first result matters; an empty result or another
				// type leaves the label as it was.
				Object o = dialog.getResult().length > 0 ? dialog.getResult()[0] : null;
				if (o instanceof Project) {
					fillProjectLabel((Project) o);
				} else if (o instanceof IReportProject) {
					fillProjectLabel((IReportProject) o);
				}
				// else: if target is not set, page should not be completed!
			}

			// Runs on cancel too, which leaves the completion state unchanged.
			updatePageCompletion();
		}
	}

	public class AddButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			DecoratingLabelProvider provider = new DecoratingLabelProvider(new ValuationWorkbenchLabelProvider(), Activator
					.getDefault().getWorkbench().getDecoratorManager().getLabelDecorator());
			ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), provider,
					new LazyLoadingContentProvider());
			dialog.setInput(ReportProjectRootHelper.getInstance().getRoot());
			dialog.setTitle("Select the Report to add...");
			dialog.setAllowMultiple(true);
			dialog.addFilter(new ViewerFilter() {
				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					// Unlike the project dialog, Reports also pass, so the user can reach and pick
					// them inside projects.
					if (element instanceof IReportProject) {
						IProject project = ((IReportProject) element).convert();
						return ProjectHelper.isOpen(project);
					} else if (!(element instanceof Project) && !(element instanceof Report)) {
						return false;
					} else {
						return true;
					}
				}
			});
			dialog.setMessage("Select the Reports you want to add to the ReportCollection."); //$NON-NLS-1$

			if (dialog.open() == Window.OK) {
				@SuppressWarnings("unchecked")
				List<Object> model = (List<Object>) tableViewer.getInput();

				// Only Reports are appended after the existing rows; selected projects are ignored
				// and a report already in the table is added again.
				for (Object o : dialog.getResult()) {
					if (o instanceof Report) {
						model.add(o);
					}
				}

				// The name is filled only when it is blank, and from the first row of the whole
				// table; with row A present and B added, the name comes from A.
				if (nameText.getText().trim().isEmpty() && !model.isEmpty()) {
					fillNameText((Report) model.get(0));
				}

				tableViewer.setInput(model);
			}
			// Runs on cancel too, so the buttons match the current table selection.
			updateButtonState();
		}
	}

	public class RemoveButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			TableViewer vw = tableViewer;
			@SuppressWarnings("unchecked")
			List<Object> model = (List<Object>) vw.getInput();
			// Every element equal to a selected one is removed; the list stays the shared model.
			model.removeAll(((IStructuredSelection) vw.getSelection()).toList());
			vw.setInput(model);
			updateButtonState();
		}
	}

	public class UpButtonSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			TableViewer vw = tableViewer;
			int selectedCount = vw.getTable().getSelectionCount();
			if (selectedCount == 0) {
				return;
			}
			// Each selected index is swapped with the one above in ascending order, so a block
			// moves together: rows A, B, C, D with 1 and 2 selected become B, A, C, D, then B, C,
			// A, D. This relies on updateButtonState disabling Up when the selection starts at the
			// top row, which keeps index - 1 at zero or more.
			int[] selectionIndices = vw.getTable().getSelectionIndices();
			@SuppressWarnings("unchecked")
			List<Report> model = (ArrayList<Report>) vw.getInput();
			for (int index : selectionIndices) {
				Report element = model.get(index - 1);
				model.set(index - 1, model.get(index));
				model.set(index, element);
			}
			vw.setInput(model);
			updateButtonState();
		}
	}

	public class DownButtonSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			TableViewer vw = tableViewer;
			int selectionCount = vw.getTable().getSelectionCount();
			if (selectionCount == 0) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<Report> model = (ArrayList<Report>) vw.getInput();
			int[] selectionIndices = vw.getTable().getSelectionIndices();
			// Indices are walked from last to first so a block moves down together: rows A, B, C,
			// D with 1 and 2 selected become A, B, D, C, then A, D, B, C. Down is disabled when
			// the selection ends at the bottom row, which keeps the index + 1 in range.
			for (int i = selectionIndices.length - 1; i >= 0; --i) {
				Report element = model.get(selectionIndices[i] + 1);
				model.set(selectionIndices[i] + 1, model.get(selectionIndices[i]));
				model.set(selectionIndices[i], element);
			}
			vw.setInput(model);
			updateButtonState();
		}
	}
	
	public class AssignMetadataButtonSelectionListener extends SelectionAdapter {
		
		/**
		 * The decorated row's image before decoration, kept with that row so a repeat click or a
		 * new assignment can put it back.
		 */
		private Image oldImage = null;
		
		private TableItem oldTableItem = null;
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			int itemCount = tableViewer.getTable().getSelectionCount(); 
			// Clicking again with only the already decorated row selected undoes the assignment:
			// its image is restored, the metadata cleared, and nothing else runs.
			if (itemCount == 1) {
				TableItem tableItem = tableViewer.getTable().getSelection()[0];
				if (oldTableItem != null && oldTableItem == tableItem) {
					oldTableItem.setImage(oldImage);
					metadata = null;
					oldTableItem = null;
					oldImage = null;
					return;
				}
			}
			
			// Assignment needs exactly one top-level tree item and at least one selected row; two
			// default groups, or none, fall through to the message.
			itemCount = treeViewer.getTree().getItemCount();
			// a table item must be selected to receive the overlay image
			if (itemCount == 1 && tableViewer.getTable().getSelectionCount() > 0) {
				TreeItem treeItem = treeViewer.getTree().getItem(0);
				// The filter lets only Metadata through directly below the report, so the single
				// top-level item holds a Metadata.
				final Metadata localMetadata = (Metadata) treeItem.getData();
	
				if (localMetadata != null) {
					metadata = localMetadata;
	
					// With several rows selected, only the first selected row receives the
					// overlay.
					TableItem tableItem = tableViewer.getTable().getSelection()[0];
					Image overlay = Activator.getDefault().getImage("icons/dtool16/copy.gif");
					Image baseImage = tableItem.getImage();
					// The overlay icon is drawn over the row's current image to mark it as the one
					// carrying metadata.
					ImageDescriptor descr = ImageDecorator.decorateImage(ImageDescriptor.createFromImage(baseImage), ImageDescriptor.createFromImage(overlay), 0);
					// createImage allocates a new image, which the dispose listener frees together
					// with the row.
					final Image image = descr.createImage();
					tableItem.setImage(image);
					tableItem.addDisposeListener(new DisposeListener() {
						@Override
						public void widgetDisposed(DisposeEvent evt) {
							image.dispose();
						}
					});
					// The previously decorated row gets its original image back unless it was
					// disposed, so only one row carries the overlay and the new metadata replaces
					// the old.
					if (oldImage != null && !oldTableItem.isDisposed()) {
						oldTableItem.setImage(oldImage);
					}
					oldImage = baseImage;
					oldTableItem = tableItem;
				}
			} else {
				// Shown when no row is selected or the tree does not hold exactly one default
				// metadata group.
				MessageDialog.openInformation(getShell(), "Attention", "Cannot assign default Metadata. There is no item selected or the selected item has no default Metadata!");
			}
		}
	}
}
