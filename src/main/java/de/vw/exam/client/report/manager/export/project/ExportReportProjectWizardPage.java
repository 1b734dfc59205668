/*
 * Builds the export page where the user picks a destination zip file, checks report projects in a
 * lazily loaded list and sets two export options. createControl lays out the widgets, then
 * restores the last destination and both option checkboxes from the dialog settings. Page
 * completion follows the destination text through modifyText. A wizard reads the result through
 * getProjects, getTargetFilename and getOptions, and finish stores the current values so
 * restoreWidgetValues can load them next time.
 */
package de.vw.exam.client.report.manager.export.project;

import de.vw.exam.client.common.ui.controls.SaveFileFieldEditor;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingContentProvider;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizardPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * This is the wizard page for exporting projects.
 * 
 */

public class ExportReportProjectWizardPage extends AbstractReportmanagerWizardPage implements ModifyListener {
	
	/**
	 * Dialog settings keys shared by restoreWidgetValues and saveWidgetValues; renaming one loses
	 * the value saved by earlier runs.
	 */
	private static final String LAST_TARGET_FILE = "ExportReportProjectWizardPage.LAST_TARGET_FILE"; 
	private static final String SAVE_PREFERENCES = "ExportReportProjectWizardPage.SAVE_PREFERENCES"; 
	private static final String SAVE_REPORT_VIEWS = "ExportReportProjectWizardPage.SAVE_REPORT_VIEWS";
	
	/**
	 * Selection given at construction and used only to pre-check projects in the list; it may be
	 * null or empty.
	 */
	private final IStructuredSelection selection;
	private SaveFileFieldEditor fileEditor;
	protected CheckboxTableViewer viewer;
	private Button savePreferencesButton;
	private Button saveReportViewsButton;
	
	
	
	public ExportReportProjectWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName);
		this.selection=selection;
		setDescription("Export ReportProjects and settings to the local file system.");
		setTitle(pageName);
		setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/exportproj_wiz.png"));
	}

	
	@Override
	public void createControl(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setFont(parent.getFont());

		this.fileEditor = new SaveFileFieldEditor("fileEditor", "Destination: ", composite);
		this.fileEditor.setFilterExtensions(new String[]{"*.zip"});
		this.fileEditor.setEmptyStringAllowed(false);
		// Listening on the text control makes every edit of the destination re-run modifyText,
		// which updates the error message and the page's completion.
		this.fileEditor.getTextControl(composite).addModifyListener(this);

		final Label projectsLabel = new Label(composite, SWT.NONE);
		projectsLabel.setText("ReportProjects: ");
		projectsLabel.setToolTipText("Select the Report Projects to export");
		projectsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

		this.viewer = CheckboxTableViewer.newCheckList(composite, SWT.FULL_SELECTION | SWT.V_SCROLL |SWT.BORDER);
		this.viewer.setContentProvider(new LazyLoadingContentProvider());
		
		TableViewerColumn column = new TableViewerColumn(this.viewer, SWT.NONE);
		column.getColumn().setWidth(300);
		column.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public Image getImage(Object element) {
				// The icon comes from the element's IReportManagerAdapter image key; an element
				// without that adapter shows no image.
				IReportManagerAdapter adapter = Platform.getAdapterManager().getAdapter(element, IReportManagerAdapter.class);
				if (adapter != null) {
					return Activator.getDefault().getImage(adapter.getImageKey(element));
				}
				return null;
			}

			@Override
			public String getText(Object element) {
				// Falls back to toString when no IWorkbenchAdapter is registered for the element.
				IWorkbenchAdapter adapter = Platform.getAdapterManager().getAdapter(element, IWorkbenchAdapter.class);
				if (adapter != null) {
					return adapter.getLabel(element);
				}
				return element.toString();
			}
		});
		
		this.viewer.setFilters(new ViewerFilter[]{new ViewerFilter(){
			@Override
			public boolean select(Viewer viewer,Object parentElement,Object element){
				// Only IReportProject elements pass, which is what lets getProjects cast each
				// checked element without a type check.
				if(element instanceof IReportProject){
					return true;
				}else{
					return false;
				}
			}
		}});
		
		this.viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,1,2));
		this.viewer.setInput(ReportProjectRootHelper.getInstance().getRoot());
		
		//preselection
		if(selection!=null && !selection.isEmpty()){			
			// Runs after setInput so the table already holds the elements that the selection
			// names.
			this.viewer.setCheckedElements(selection.toArray());
		}

		// Buttons Select all
		final Button selectAll = new Button(composite, SWT.NONE);
		selectAll.setText("Select all");
		selectAll.setToolTipText("Selects all available report projects");
		// Checks whatever ProjectHelper.getProjects returns, not the rows the table currently
		// shows.
		selectAll.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> viewer.setCheckedElements(ProjectHelper.getProjects())));
		selectAll.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		// Spacer
		new Label(composite, SWT.NONE);

		// Button deselect All
		final Button deselectAll = new Button(composite, SWT.NONE);
		deselectAll.setText("Deselect all");
		deselectAll.setToolTipText("Deselects all available report projects");
		deselectAll.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		// An empty array clears every check mark.
		deselectAll.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> viewer.setCheckedElements(new Object[0])));
		

		// Group Other
		Group optionsGroup = new Group(composite,SWT.NONE);
		optionsGroup.setText("Settings");
		optionsGroup.setToolTipText("Select additional settings to export");
		optionsGroup.setLayout(new GridLayout());
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,3,1));
		
		savePreferencesButton = new Button(optionsGroup,SWT.CHECK | SWT.LEFT);
		savePreferencesButton.setText("Export preferences");
		
		saveReportViewsButton = new Button(optionsGroup,SWT.CHECK | SWT.LEFT);
		saveReportViewsButton.setText("Export Report Views");
		
		
		setControl(composite);
		 // Must run after the file editor and both option buttons exist, because it writes into
		 // them.
		 restoreWidgetValues();
		// A restored non-blank path leaves the page complete. Otherwise the page starts
		// incomplete, with no error message until the user edits the destination.
		if (!isTargetValid()) {
			setPageComplete(false);
		}
	}

	@Override
	public void modifyText(ModifyEvent e) {
		if (!isTargetValid()) {
			setErrorMessage("Please specify a valid destination file.");
			setPageComplete(false);
		} else {
			setErrorMessage(null);
			setPageComplete(true);
		}
	}
	
	private boolean isTargetValid(){
		String targetFile = this.fileEditor.getStringValue();
		// Null, empty or whitespace-only text is invalid; for example "  " trims to "" and fails.
		// Nothing checks that the path exists or ends in .zip.
		if (targetFile == null || targetFile.trim().equals("")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only persists the current widget values; call it when the export is confirmed so the next
	 * run starts from them.
	 */
	public void finish(){
		saveWidgetValues();
	}
	
	public List<IProject> getProjects(){
		List<IProject> projects = new ArrayList<>();
		Object[] selected = this.viewer.getCheckedElements();
		for(Object element : selected) {
			// The cast relies on the viewer filter; the list keeps the order of
			// getCheckedElements, and no checks gives an empty list.
			projects.add(((IReportProject) element).convert());
		}
		return projects;
	}
	
	public String getTargetFilename(){
		return this.fileEditor.getStringValue();		
	}
	
	public ExportReportProjectOptions getOptions(){
		// Only the first and third flags come from this page; the second is passed as false.
		return new ExportReportProjectOptions(savePreferencesButton.getSelection(),false,saveReportViewsButton.getSelection());
	}


	/**
	 * Restores widget values to the values that they held last time this wizard
	 * was used to completion.
	 */
	protected void restoreWidgetValues() {
		final IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// With no saved path the editor stays empty; getBoolean gives false for a missing key,
			// so both checkboxes then start unchecked.
			final String targetFile = settings.get(LAST_TARGET_FILE);
			if (targetFile != null) {
				this.fileEditor.setStringValue(targetFile);
			}
			savePreferencesButton.setSelection(settings.getBoolean(SAVE_PREFERENCES));
			saveReportViewsButton.setSelection(settings.getBoolean(SAVE_REPORT_VIEWS));
		}
	}

	/**
	 * Since Finish was pressed, write widget values to the dialog store so that
	 * they will persist into the next invocation of this wizard page
	 */
	protected void saveWidgetValues() {
		final IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// Stores the raw text, even if blank, and overwrites the previous values.
			settings.put(LAST_TARGET_FILE, this.fileEditor.getStringValue());
			settings.put(SAVE_PREFERENCES, this.savePreferencesButton.getSelection());
			settings.put(SAVE_REPORT_VIEWS, this.saveReportViewsButton.getSelection());
		}
	}
	
}
