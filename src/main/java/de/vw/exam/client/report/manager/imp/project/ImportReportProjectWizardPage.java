/*
 * Lets the user pick a zip archive and choose what to import from it: the report projects it
 * contains, plus its preferences and report views if present. Each change to the path text
 * re-reads the archive, rebuilds the project list and resets the two option boxes. The page counts
 * as complete once at least one project or option is checked. The wizard reads the choices through
 * getTargetFile, getProjects and getOptions, and calls finish after a successful import to save
 * the path in the dialog settings; restoreWidgetValues puts it back when the controls are built.
 */
package de.vw.exam.client.report.manager.imp.project;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizardPage;
import de.vw.exam.client.utilities.util.project.ProjectHelper;
import de.vw.exam.client.utilities.util.util.ZipTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 * Wizard page to get a file selection and an options selection.
 */
public class ImportReportProjectWizardPage extends
		AbstractReportmanagerWizardPage implements ModifyListener {

	/**
	 * Key under which the last chosen archive path is kept in this page's dialog settings.
	 */
	private final static String LAST_TARGET_FILE = "ImportReportProjectWizardPage.LAST_TARGET_FILE";

	private FileFieldEditor fileEditor;
	protected CheckboxTableViewer viewer;
	private Button loadPreferencesButton, loadReportViewsButton;

	/**
	 * Names of the importable project folders in the current archive. updateContents replaces this
	 * list with a new one rather than clearing it, so readers must go through the field, as the
	 * content provider does.
	 */
	protected List<String> projects = new ArrayList<String>();

	public ImportReportProjectWizardPage(String pageName) {
		super(pageName);
		setDescription("Import ReportProjects and settings from the local file system.");
		setTitle(pageName);
		setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"icons/wizban/importproj_wiz.png"));
		// Stays incomplete until updatePageCompletion finds a checked project or option.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(data);
		composite.setFont(parent.getFont());

		fileEditor = new FileFieldEditor("fileEditor", "Source: ", composite);
		fileEditor.setFileExtensions(new String[] { "*.zip" });
		fileEditor.setEmptyStringAllowed(false);
		// Every edit of the path, typed or chosen through the browse dialog, runs modifyText and
		// re-reads the archive.
		fileEditor.getTextControl(composite).addModifyListener(this);

		Label projectsLabel = new Label(composite, SWT.NONE);
		projectsLabel.setText("Projects: ");
		projectsLabel.setToolTipText("Select the Report Projects to import");
		projectsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false,
				false));

		viewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER
				| SWT.FULL_SELECTION | SWT.V_SCROLL);
		viewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {
				// nothing to do
			}

			@Override
			public void inputChanged(Viewer view, Object oldInput, Object newInput) {
				// nothing to do
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input is ignored. Reading the field on each call means viewer.refresh shows
				// whichever list updateContents last assigned.
				return projects.toArray();
			}
		});

		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		viewerColumn.getColumn().setWidth(300);
		viewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Image getImage(Object element) {
				return Activator.getDefault().getImage(
						"icons/obj16/reportproject.gif");
			}

			@Override
			public String getText(Object element) {
				// Elements are the plain project name strings taken from the archive entries.
				return (String) element;
			}
		});

		Table viewTable = viewer.getTable();
		data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		viewTable.setLayoutData(data);

		// The page is passed only so the viewer has a non-null input; the content provider never
		// uses it.
		viewer.setInput(this);

		viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				updatePageCompletion();
			}
		});

		final Button selectAllButton = new Button(composite, SWT.NONE);
		selectAllButton.setText("Select all");
		selectAllButton.setToolTipText("Selects all available report projects");
		selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
				false));
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				viewer.setCheckedElements(projects.toArray());
			}
		});

		// spacer
		new Label(composite, SWT.NONE);

		Button deselectAllButton = new Button(composite, SWT.NONE);
		deselectAllButton.setText("Deselect all");
		deselectAllButton
				.setToolTipText("Deselects all available report projects");
		deselectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
				false));
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final Object[] elements = {};
				viewer.setCheckedElements(elements);
			}
		});

		final Group group = new Group(composite, SWT.NONE);
		group.setText("Settings");
		group.setToolTipText("Select additional settings to export");
		group.setLayout(new GridLayout());
		data = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		group.setLayoutData(data);

		loadPreferencesButton = new Button(group, SWT.CHECK | SWT.LEFT);
		loadPreferencesButton.setText("Import preferences");
		// Both option boxes stay disabled until updateContents finds a matching entry in the
		// archive.
		loadPreferencesButton.setEnabled(false);
		loadPreferencesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePageCompletion();
			}
		});

		loadReportViewsButton = new Button(group, SWT.CHECK | SWT.LEFT);
		loadReportViewsButton.setText("Import Report Views");
		loadReportViewsButton.setEnabled(false);
		loadReportViewsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePageCompletion();
			}
		});

		setControl(composite);
		
		// This must run after both option buttons exist. Setting the stored path fires modifyText,
		// which makes updateContents enable and select those buttons.
		restoreWidgetValues();
	}

	protected void restoreWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String targetFile = settings.get(LAST_TARGET_FILE);
			if (targetFile != null) {
				fileEditor.setStringValue( targetFile );
			}
		}
	}

	protected void saveWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// Stores the raw text as it stands, so the next run of the wizard starts with the same
			// archive.
			settings.put(LAST_TARGET_FILE, this.fileEditor.getStringValue());
		}
	}

	public void finish() {
		saveWidgetValues();
	}

	@Override
	public void modifyText(ModifyEvent e) {
		updateContents();
	}

	private void updateContents() {
		// Clears any message from an earlier path before the new one is checked.
		setErrorMessage(null);
		projects = new ArrayList<String>();

		// reset buttons
		loadPreferencesButton.setEnabled(false);
		loadReportViewsButton.setEnabled(false);

		loadPreferencesButton.setSelection(false);
		loadReportViewsButton.setSelection(false);

		String zipfilepath = fileEditor.getStringValue();
		final File zipfile = new File(zipfilepath);

		// A missing path leaves the new project list empty and both option boxes cleared and
		// disabled.
		if (!zipfile.exists()) {
			setErrorMessage("Please select a valid zip-file.");
			return;
		}

		for (ZipEntry entry : ZipTools.listEntries(zipfilepath)) {
			final String name = entry.getName();

			if (name.endsWith(".project")) {
				// Only the part before the first slash names the project. For "ProjA/.project",
				// slash is 5, giving "ProjA". For "a/b/.project" it gives "a". A top-level
				// ".project" has no slash and is skipped.
				final int slash = name.indexOf("/");
				if (slash < 0) {
					continue;
				}
				final String project = name.substring(0, slash);
				// Names the workspace rejects as project names are left out, so creating the
				// project cannot fail on the name.
				if (!ResourcesPlugin.getWorkspace()
						.validateName(project, IResource.PROJECT).isOK()) {
					continue;
				}
				if (ProjectHelper.getProjectNamed(project) != null) {
					// projects already present in the workspace are skipped
					continue;
				}
				projects.add(project);

			} else if (name.endsWith("preferences.epf")) {
				// A matching name at any depth enables the option and checks it by default.
				loadPreferencesButton.setEnabled(true);
				loadPreferencesButton.setSelection(true);

			} else if (name.endsWith("reportviews")) {
				loadReportViewsButton.setEnabled(true);
				loadReportViewsButton.setSelection(true);

			} else if (name.endsWith("dialog_settings.xml")) {
				// dialog settings are not offered for import
			}
		}

		// refresh the view
		viewer.refresh(true);
		// Every listed project starts out checked. updatePageCompletion is then called directly to
		// set the page state for the new list.
		viewer.setCheckedElements(projects.toArray());

		updatePageCompletion();
	}

	protected void updatePageCompletion() {
		// The non-short-circuit | evaluates all three terms but gives the same result as ||. For
		// example, no projects checked and preferences checked yields true.
		setPageComplete((viewer.getCheckedElements().length != 0)
				| loadPreferencesButton.getSelection()
				| loadReportViewsButton.getSelection());
	}

	public static class ImportOptions {

		public boolean loadPreferences;
		public boolean loadDialogSettings;
		public boolean loadReportViews;
	}

	public ImportOptions getOptions() {
		ImportOptions options = new ImportOptions();
		// The wizard's dialog-settings step depends on this flag, which this page always sets to
		// false, so dialog settings are never imported.
		options.loadDialogSettings = false;
		options.loadPreferences = loadPreferencesButton.getSelection();
		options.loadReportViews = loadReportViewsButton.getSelection();

		return options;
	}

	public List<String> getProjects() {
		// Builds a new list on each call, holding only the checked names in the viewer's order.
		// The wizard uses its size to plan the progress work.
		List<String> rval = new ArrayList<String>();

		for (Object o : viewer.getCheckedElements()) {
			rval.add((String) o);
		}
		return rval;
	}

	public String getTargetFile() {
		// Returns the text exactly as entered. It can be empty or name a file that does not exist;
		// performFinish checks that the file exists before unzipping.
		return fileEditor.getStringValue();
	}
}
