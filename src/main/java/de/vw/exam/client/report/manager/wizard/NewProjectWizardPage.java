/*
 * Collects a name and an optional description for a new project, and lets the user pick its parent
 * in a tree. The tree shows report projects whose workspace project is open, plus Project
 * elements. The page is complete only while the name field holds text. The selection field starts
 * with the constructor's selection and is replaced by each tree selection change, and the wizard
 * reads the results through the getters, which need createControl to have run first.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingContentProvider;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.project.ProjectHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A wizard page to create a new project below a selected parent object.
 * 
 */
public class NewProjectWizardPage extends AbstractReportmanagerWizardPage implements ModifyListener {

    private Text name;

    private Text description;

    protected IStructuredSelection selection;

    protected TreeViewer viewer;

    public NewProjectWizardPage(String pageName, IStructuredSelection selection) {
        super(pageName);
        this.selection = selection;
        setTitle("Project");
        setDescription("Create a new Project.");
        // Finish stays disabled until modifyText sees a non-empty name.
        setPageComplete(false);
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/newproject_wiz.png"));

    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        container.setLayout(layout);

        Label label = new Label(container, SWT.NONE);
        label.setText("Name:");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        name = new Text(container, SWT.BORDER);
        name.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Both text fields use this listener, but only the name decides completeness, so edits to
        // the description just repeat the same check.
        name.addModifyListener(this);

        Label label2 = new Label(container, SWT.NONE);
        label2.setText("Description:");
        label2.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        description = new Text(container, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        description.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        description.addModifyListener(this);

        Label parentLabel = new Label(container, SWT.NONE);
        parentLabel.setText("Parent Object:");
        parentLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        createParentSelector(container);

        setControl(container);
        // This runs after setControl, because getControl returns the container only from then on.
        RCPTools.setExamHelp(getControl(), getHelp());
    }

    private void createParentSelector(Composite container) {
        viewer = new TreeViewer(container, SWT.SINGLE | SWT.BORDER);
        viewer.setContentProvider(new LazyLoadingContentProvider());
        viewer.setLabelProvider(new WorkbenchLabelProvider());
        viewer.addFilter(new ViewerFilter() {

            @Override
            public boolean select(Viewer view, Object parentElement, Object element) {
                if (element instanceof IReportProject) {
                    IProject project = ((IReportProject) element).convert();
                    return ProjectHelper.isOpen(project);
                }
                if (element instanceof Project) {
                    return true;
                }
                return false;
            }
        });
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // This overwrites the selection passed to the constructor, so getSelection returns
                // the latest tree choice, even an empty one.
                NewProjectWizardPage.this.selection = (IStructuredSelection) viewer.getSelection();

            }
        });
        // The input must be set before setSelection, because the viewer can only find and reveal
        // elements that already belong to its content; the true flag scrolls to them.
        viewer.setInput(ReportProjectRootHelper.getInstance().getRoot());
        viewer.setSelection(selection, true);
        viewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    @Override
    public void modifyText(ModifyEvent event) {
        // The text is not trimmed: "" leaves the page incomplete, while a single space completes
        // it.
        String text = name.getText();
        if (text != null && !text.isEmpty()) {
            setPageComplete(true);
        } else {
            setPageComplete(false);
        }
    }

    /**
     * Before createControl the field is null, so calling this too early throws a
     * NullPointerException.
     */
    public String getProjectName() {
        return name.getText();
    }

    public String getProjectDescription() {
        return description.getText();
    }

    /**
     * Returns the constructor's selection until the user changes the tree selection.
     */
    public IStructuredSelection getSelection() {
        return selection;
    }
}
