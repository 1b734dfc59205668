/*
 * Lets the user view and change which metadata namespaces are in scope for one selected project,
 * shown as a list next to Add and Remove buttons. Each read goes through
 * getSingleSelectionProject, which loads the project fresh in a short transaction that only reads.
 * A selected ReportProject is replaced by the root project of its database. Add and Remove each
 * write in their own transaction on freshly reloaded objects, then call setInput again so the list
 * shows the committed state.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.editors.page.metadataconfiguration.MetadataNamespaceLabelProvider;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Property section for the MetadataNamespaces in the scope of a project.
 * 
 */
public class MetadataNamespaceSection extends AbstractBasePropertySection {
    private Form form;
    private Section section = null;

    /** JFace viewer for display the list of selected metadata namespaces. */
    private ListViewer metadataNamespaceListViewer;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        
        TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage.getWidgetFactory();
        form = factory.createForm(parent);
        form.setText("MetadataNamespaces");
        // FillLayout makes the single section take the whole form body.
        form.getBody().setLayout(new FillLayout());
        form.setImage(Activator.getDefault().getImage("icons/obj16/hierarchical_layout.gif"));
        this.addHelpActionToToolBarManager(form, this.getClass());
        form.updateToolBar();

        section = factory.createSection(form.getBody(), ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
        section.setText("Scoping MetadataNamespaces");

        Composite clientArea = factory.createComposite(section);
        section.setClient(clientArea);
        // Two columns: the list goes in the first column and spans two rows, and the Add and
        // Remove buttons stack in the second.
        clientArea.setLayout(new GridLayout(2, false));
        factory.paintBordersFor(clientArea);

        metadataNamespaceListViewer = new ListViewer(factory.createList(clientArea, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL));
        metadataNamespaceListViewer.getList().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 2));
        metadataNamespaceListViewer.setLabelProvider(new MetadataNamespaceLabelProvider());
        metadataNamespaceListViewer.setContentProvider(new ProjectMetadataNamespaceContentProvider());

        Button addMetadataNamespaceButton = factory.createButton(clientArea, "Add...", SWT.PUSH);
        addMetadataNamespaceButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
        addMetadataNamespaceButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addMetadataNamespace();
            }
        });
        addWidget(addMetadataNamespaceButton);

        Button removeMetadataNamespaceButton = factory.createButton(clientArea, "Remove", SWT.PUSH);
        removeMetadataNamespaceButton.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));
        removeMetadataNamespaceButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeMetadataNamespace();
            }
        });
        addWidget(removeMetadataNamespaceButton);

    }

    //=========================== Section Implementation =============================

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);
        // With no usable project (nothing selected, several elements, or a ReportProject without a
        // connection), the list keeps its previous input.
        final Project project = getSingleSelectionProject();
        if (project != null) {
        	metadataNamespaceListViewer.setInput(project);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void synchModelToWidgets() {
        // Nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void synchWidgetsToModel(TypedEvent e) {
        // Nothing to do here
    }
    
    /**
     * Gets the project for the current selection, but only if exactly one
     * element is selected. For a ReportProject its root project is returned.
     * 
     * @return the project or null if none or more than one were selected
     */
    protected Project getSingleSelectionProject() {
        IStructuredSelection strucSel = (IStructuredSelection)getSelection();
        // Any selection other than exactly one element yields null.
        if (strucSel != null && strucSel.size() == 1) {
            if (strucSel.getFirstElement() instanceof ReportProject) {
                DbConnection dbConnection = LazyLoadingReportProjectHelper.getDbConnection(((ReportProject)strucSel.getFirstElement()).convert());
                // Without a connection the root project cannot be loaded, so the result is null.
                if (dbConnection == null) {
                    return null;
                }
                DbSession sessionRO = dbConnection.createSession();
                sessionRO.setAutoFlushAtCommit(false);
                sessionRO.beginTransaction();
                try {
                    // The root project of the report project's database is returned, not the
                    // selected element.
                    Project rootProject = ProjectHome.getRootProject(sessionRO);
                    // Reading each name loads the namespaces while the session is still open, so
                    // callers can use them after the transaction has ended.
                    for (MetadataNamespace metadataNamespace : rootProject.getMetadataNamespaces()) {
                        // Initializing proxies
                        metadataNamespace.getName();
                    }
                    sessionRO.commitTransaction();
                    return rootProject;
                }
                finally {
                    // A transaction is still open here only if something before the commit threw;
                    // rolling it back ends it before the exception propagates.
                    if (sessionRO.isInsideTransaction()) {
                        sessionRO.rollbackTransaction();
                    }
                }
            }
            else if (strucSel.getFirstElement() instanceof Project) { // return the selected Project
                Project project = (Project) strucSel.getFirstElement();
                DbConnection dbConnection = project.getDbConnection();
                DbSession sessionRO = dbConnection.createSession();
                sessionRO.setAutoFlushAtCommit(false);
                sessionRO.beginTransaction();
                try {
                    // Reloading the project into this session gives a current copy of its
                    // namespace collection instead of the possibly stale selected object.
                    project = project.reload(sessionRO);
                    for (MetadataNamespace metadataNamespace : project.getMetadataNamespaces()) {
                        // Initializing proxies
                        metadataNamespace.getName();
                    }
                    sessionRO.commitTransaction();
                    return project;
                }
                finally {
                    if (sessionRO.isInsideTransaction()) {
                        sessionRO.rollbackTransaction();
                    }
                }
            }
        }
        return null;
    }
    
    protected void addMetadataNamespace() {
        // Loaded fresh, so the dialog message and initial selection use current data.
        final Project project = getSingleSelectionProject();
        if (project != null) {
            final ElementListSelectionDialog dlg = new ElementListSelectionDialog(Display.getDefault().getActiveShell(), new MetadataNamespaceLabelProvider());
            dlg.setBlockOnOpen(true);
            dlg.setTitle("Select MetadataNamespace");
            dlg.setMessage("MetadataNamespaces to add to scope for project \"" + project.getName() + "\":");
            dlg.setMultipleSelection(true);
            dlg.setEmptyListMessage("No MetadataNamespaces available in current ReportProject.");
            dlg.setEmptySelectionMessage("Please select one or more MetadataNamespaces!");
            dlg.setStatusLineAboveButtons(true);
            DbConnection dbConnection = project.getDbConnection(); // Not yet reloaded ... used for getting the whole list of MetadataNamespaces.
            // All namespaces reachable through the connection are candidates; the ones the list
            // viewer shows now are then removed. Removal relies on MetadataNamespace equality.
            // Example: the connection has A, B and C and the list shows B, so the dialog offers A
            // and C.
            List<MetadataNamespace> metadataNamespaces = ProjectHome.getMetadataNamespaces(dbConnection);
            Object[] elements = ((IStructuredContentProvider) metadataNamespaceListViewer.getContentProvider()).getElements(metadataNamespaceListViewer.getInput());
            metadataNamespaces.removeAll(Arrays.asList(Arrays.asList(elements).toArray(new MetadataNamespace[elements.length])));
            dlg.setElements(metadataNamespaces.toArray());
            List<?> initialSelection = new ArrayList<MetadataNamespace>(project.getMetadataNamespaces());
            dlg.setInitialElementSelections(initialSelection);

            // setBlockOnOpen(true) makes open wait until the dialog is closed and return its exit
            // code.
            int exitCode = dlg.open();
            if (exitCode == Dialog.OK) {
                Object[] dlgResult = dlg.getResult();
                // OK with an empty result only beeps and stores nothing; the refresh below still
                // runs.
                if (dlgResult.length == 0) {
                    Display.getDefault().beep();
                }
                else {
                    // The chosen elements are copied into a typed array so they can be passed as a
                    // MetadataNamespace collection.
                    List<MetadataNamespace> metadataNamespacesToAdd = Arrays.asList(Arrays.asList(dlgResult).toArray(new MetadataNamespace[dlgResult.length]));
                    addToScopePersistent(project, metadataNamespacesToAdd);
                }
                // setInput calls getSingleSelectionProject again, which reloads the project from
                // the database, so the list reflects what was just committed.
                setInput(getPart(), getSelection()); // force refresh
            }
        }
    }

    protected void removeMetadataNamespace() {
        // This is the selection inside the namespace list, not the workbench selection held by the
        // section.
        ISelection selection = metadataNamespaceListViewer.getSelection();
        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
            Project project = getSingleSelectionProject();
            if (project != null) {
                IStructuredSelection stucSel = (IStructuredSelection) selection;
                // The selected namespaces come from an earlier load; removeFromScopePersistent
                // reloads each one into its own session before changing the project.
                removeFromScopePersistent(project, stucSel.toList());
            }
        }
        // The refresh runs even when nothing was removed, so the list is reloaded on every click.
        setInput(getPart(), getSelection()); // force refresh
    }

    /**
     * Opens a new session and reloads the project and each namespace into it, so the association
     * change is made on objects that session manages. It then commits and returns the reloaded
     * project. If anything throws before the commit, the finally block rolls the transaction back.
     */
    private static Project addToScopePersistent(Project project, Collection<MetadataNamespace> metadataNamespaces) {
        DbSession sessionRW = project.getDbConnection().createSession();
        sessionRW.beginTransaction();
        try {
            Project projectReloaded = project.reload(sessionRW);
            Collection<MetadataNamespace> metadataNamespacesReloaded = new ArrayList<MetadataNamespace>(metadataNamespaces.size());
            for (MetadataNamespace metadataNamespace : metadataNamespaces) {
                metadataNamespacesReloaded.add(metadataNamespace.reload(sessionRW));
            }
            projectReloaded.addMetadataNamespaces(metadataNamespacesReloaded);
            sessionRW.commitTransaction();
            return projectReloaded;
        }
        finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }
    }
    
    /**
     * Same steps as addToScopePersistent: reload the project and namespaces into a new session and
     * remove the namespaces from the project's scope. It commits on success and rolls back if
     * anything throws before the commit.
     */
    private static Project removeFromScopePersistent(Project project, Collection<MetadataNamespace> metadataNamespaces) {
        DbSession sessionRW = project.getDbConnection().createSession();
        sessionRW.beginTransaction();
        try {
            Project projectReloaded = project.reload(sessionRW);
            Collection<MetadataNamespace> metadataNamespacesReloaded = new ArrayList<MetadataNamespace>(metadataNamespaces.size());
            for (MetadataNamespace metadataNamespace : metadataNamespaces) {
                metadataNamespacesReloaded.add(metadataNamespace.reload(sessionRW));
            }
            projectReloaded.removeMetadataNamespaces(metadataNamespacesReloaded);
            sessionRW.commitTransaction();
            return projectReloaded;
        }
        finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }
    }

}
