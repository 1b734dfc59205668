/*
 * Lets the user build a list of reports and projects to export, then pick the destination and the
 * subclass's options. The reports list is the viewer's input, so Add and Remove change the list,
 * refresh the viewer and re-run validation. Subclasses decide in addResults what goes into the
 * list, and validateSourceGroup makes an empty list block completion. createControl builds the
 * groups before restoring the saved destination, because the restore needs the combo.
 */
package de.vw.exam.client.report.manager.export;

import de.vw.exam.client.report.common.labelprovider.ValuationWorkbenchLabelProvider;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingContentProvider;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Base of the pages that export reports (and projects) to files: the list of elements to export
 * with Add/Remove, the destination directory and the options of the subclass.
 */
public abstract class AbstractReportExportWizardPage extends AbstractExportWizardPage {

    /** The selection the wizard was started with (may be null). */
    protected final IStructuredSelection selection;

    /** The elements to export; the subclasses decide which kinds they take. */
    @SuppressWarnings("rawtypes")
    protected final List reports = new ArrayList();

    /**
     * Shows the reports list itself through ArrayContentProvider, so it reflects changes only
     * after a refresh.
     */
    private TableViewer reportViewer;

    /**
     * @param pageName name of the page
     * @param selection the selection the wizard was started with
     */
    protected AbstractReportExportWizardPage(final String pageName, final IStructuredSelection selection) {
        super(pageName);
        this.selection = selection;
    }

    /**
     * Adds the elements chosen in the Add dialog to {@link #reports}.
     */
    protected abstract void addResults(Object[] result);

    /**
     * @return the message of the Add dialog
     */
    protected abstract String getDialogMessage();

    /**
     * @return the title of the Add dialog
     */
    protected abstract String getDialogTitle();

    /**
     * @return the elements to export
     */
    @SuppressWarnings("rawtypes")
    public List getReports() {
        return reports;
    }

    @Override
    public void createControl(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NULL);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setFont(parent.getFont());

        // The groups stack from top to bottom in this order: elements, destination, options.
        createReportGroup(composite);
        createDestinationGroup(composite);
        createOptionsGroup(composite);

        // Runs after the groups exist because it fills the destination combo, and completion is
        // checked afterwards so a restored directory counts.
        restoreWidgetValues();
        updatePageCompletion();
        // the page opens without an error message, though it may be incomplete
        setErrorMessage(null);
        setControl(composite);
    }

    private void createReportGroup(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NULL);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        reportViewer = new TableViewer(composite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        reportViewer.setContentProvider(ArrayContentProvider.getInstance());
        reportViewer.setLabelProvider(createLabelProvider());
        // The list itself is the input, so ArrayContentProvider rereads it on each refresh.
        reportViewer.setInput(reports);
        final GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 150;
        reportViewer.getTable().setLayoutData(data);

        final Composite buttons = new Composite(composite, SWT.NULL);
        buttons.setLayout(new GridLayout());
        buttons.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
        final Button add = new Button(buttons, SWT.PUSH);
        add.setText("Add...");
        add.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        add.addListener(SWT.Selection, event -> clickOnAdd());
        final Button remove = new Button(buttons, SWT.PUSH);
        remove.setText("Remove");
        remove.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        remove.addListener(SWT.Selection, event -> {
            // removeAll drops every selected element, including any duplicates of it in the list,
            // and an empty selection removes nothing.
            reports.removeAll(((IStructuredSelection) reportViewer.getSelection()).toList());
            reportViewer.refresh();
            // Removing the last element makes validateSourceGroup fail, so the page becomes
            // incomplete at once.
            updatePageCompletion();
        });
    }

    private static DecoratingLabelProvider createLabelProvider() {
        // Plain labels come from ValuationWorkbenchLabelProvider, decorated by the workbench's
        // label decorator, and a new instance is made for each viewer or dialog.
        return new DecoratingLabelProvider(new ValuationWorkbenchLabelProvider(), Activator.getDefault().getWorkbench()
                .getDecoratorManager().getLabelDecorator());
    }

    /**
     * Lets the user pick reports and projects of the open report projects.
     */
    private void clickOnAdd() {
        final ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), createLabelProvider(),
                new LazyLoadingContentProvider());
        // The dialog tree starts at the report project root and loads its children through
        // LazyLoadingContentProvider.
        dialog.setInput(ReportProjectRootHelper.getInstance().getRoot());
        dialog.setTitle(getDialogTitle());
        dialog.setMessage(getDialogMessage());
        dialog.addFilter(new ViewerFilter() {
            @Override
            public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
                // Closed report projects are hidden. Open ones, projects and reports are shown,
                // and any other element is filtered out together with what lies below it.
                if (element instanceof IReportProject) {
                    return ProjectHelper.isOpen(((IReportProject) element).convert());
                }
                return element instanceof Project || element instanceof Report;
            }
        });
        // Cancel or an empty result leaves the list unchanged, and the refresh and validation
        // below run either way.
        if (dialog.open() == Window.OK && dialog.getResult() != null) {
            addResults(dialog.getResult());
        }
        reportViewer.refresh();
        updatePageCompletion();
    }

    /**
     * Without an element to export the page is incomplete.
     */
    @Override
    protected boolean validateSourceGroup() {
        // With an empty list the page shows this message and cannot finish, even when the
        // destination is valid.
        if (reports.isEmpty()) {
            setErrorMessage("Please select the elements to export.");
            return false;
        }
        return true;
    }
}
