package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingContentProvider;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.compare.ReportProjectComparator;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Wizardpage for the ImportTestDurationFromReportWizard.
 *
 *
 */
public class ImportTestDurationFromReportWizardPage extends AbstractReportmanagerWizardPage {

    private final IStructuredSelection initialeSelection;
    private ContainerCheckedTreeViewer viewer = null;

    public ImportTestDurationFromReportWizardPage(final String pageName, final String title, final ImageDescriptor titleImage,
            final IStructuredSelection initialeSelection) {
        super(pageName, title, titleImage);
        this.initialeSelection = initialeSelection;
        setDescription("Select the Tests you want to import");
    }

    @Override
    public void createControl(final Composite parent) {
        final Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        viewer = new ContainerCheckedTreeViewer(container, SWT.SINGLE);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setContentProvider(new LazyLoadingContentProvider());
        viewer.setLabelProvider(new WorkbenchLabelProvider());
        // Only open report projects and Project, Report, Grp and Test elements are shown.
        viewer.addFilter(new TestFilter());
        viewer.setComparator(new ReportProjectComparator());
        viewer.setInput(ReportProjectRootHelper.getInstance().getRoot());
        // initialeSelection must not be null. Its elements start out both selected and checked.
        viewer.setSelection(initialeSelection, true);
        viewer.setCheckedElements(initialeSelection.toArray());
        viewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(final CheckStateChangedEvent event) {
                // Completeness is only re-evaluated on check changes. Until the first change the
                // page keeps its default completeness.
                updatePageState(event);
            }
        });
        setControl(container);
    }

    /**
     * Updates the wizard page state depending on the current page selection.
     * @param event The selection event indicating the selection change.
     */
    protected void updatePageState(final CheckStateChangedEvent event) {
        if (isChecked(event)) {
            setErrorMessage(null);
            setPageComplete(true);
        } else {
            setErrorMessage("Please select the Tests you want to import.");
            setPageComplete(false);
        }
    }

    /**
     * Returns True if one element is selected.
     * @param event A selection event.
     * @return True, if the current selection event indicates at least one selected element.
     */
    private boolean isChecked(final CheckStateChangedEvent event) {
        // When the event unchecks an element, the page still counts as complete if any report
        // project is checked or grayed. A grayed project means some element below it is still
        // checked.
        boolean isChecked = event.getChecked();
        if (isChecked == false) {
            for (final IReportProject project : ReportProjectRootHelper.getInstance().getRoot().getProjects()) {
                if (viewer.getGrayed(project) || viewer.getChecked(project)) {
                    isChecked = true;
                    break;
                }
            }
        }
        return isChecked;
    }

    /**
     * Get the selected Test from the gui.
     * @return List of test that where selected in the wizard.
     */
    public List<Test> getSelectedTests() {
        final Object[] checkedElements = viewer.getCheckedElements();
        // One session per database connection, opened when the first test of that connection is
        // reloaded, so checked tests of several databases each load from their own.
        final Map<DbConnection, DbSession> dbSessions = new LinkedHashMap<DbConnection, DbSession>();
        try {
            return getSelectedTestSorted(checkedElements, dbSessions);
        } finally {
            // The transactions are read-only, so committing here only ends them before the sessions
            // are closed.
            for (final DbSession dbSession : dbSessions.values()) {
                dbSession.commitTransaction();
                dbSession.close();
            }
        }
    }

    /**
     * Sort the given Tests by their date if the execution.
     * @param checkedElements Test to sorted.
     * @param dbSessions Sessions by database connection to use for loading the dates.
     * @return Sorted list of the given test. 
     */
    private static List<Test> getSelectedTestSorted(final Object[] checkedElements,
            final Map<DbConnection, DbSession> dbSessions) {
        // The TreeMap orders tests by report time, oldest first. Tests with equal times keep their
        // checked order. Example: tests from reports at 10:00, 09:00 and 10:00 come out as the
        // 09:00 test, then both 10:00 tests in checked order.
        final SortedMap<Date, List<Test>> selectedTests = new TreeMap<Date, List<Test>>();
        for (final Object checkedElement : checkedElements) {
            // Only Test elements are collected. Checked projects, reports and groups are skipped.
            if (checkedElement instanceof Test) {
                final DbConnection dbConnection = ((Test) checkedElement).getDbConnection();
                DbSession dbSession = dbSessions.get(dbConnection);
                if (dbSession == null) {
                    dbSession = dbConnection.createSession();
                    dbSession.setReadOnly();
                    dbSession.beginTransaction();
                    dbSessions.put(dbConnection, dbSession);
                }
                final Test t = ((Test) checkedElement).reload(dbSession);
                final Date dateOfExecution = t.getGrp().getReport().getTime();
                List<Test> list = selectedTests.get(dateOfExecution);
                if (list == null) {
                    list = new ArrayList<Test>();
                    selectedTests.put(dateOfExecution, list);
                }
                list.add(t);
            }
        }
        final List<Test> sortedTests = new ArrayList<Test>();
        for (final List<Test> tests : selectedTests.values()) {
            sortedTests.addAll(tests);
        }
        return sortedTests;
    }

    private final class TestFilter extends ViewerFilter {

        public TestFilter() {
        }

        @Override
        public boolean select(final Viewer view, final Object parentElement, final Object element) {
            // Report projects whose workspace project is closed are hidden, together with their
            // contents.
            if (element instanceof IReportProject) {
                final IProject p = ((IReportProject) element).convert();
                return ProjectHelper.isOpen(p);
            }
            if (element instanceof Project || element instanceof Report || element instanceof Grp || element instanceof Test) {
                return true;
            }
            // Elements of any other type are hidden.
            return false;
        }
    }
}
