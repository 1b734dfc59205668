package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingContentProvider;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizardPage;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.color.ColorHelper;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * ImportXMLReportWizardPage displays the import tree differentiated to destination and
 * source directories.
 * 
 * The first directory is the source tree in the file system which could be initiated via a File Browser
 * and the second tree is a likewise virtual representation 
 * of a database tree containing projects and sub-projects.
 * 
 * 
 */
public class ImportXMLReportWizardPage extends AbstractReportmanagerWizardPage {

    /** Session property key under which the root project is cached. */
    private static final QualifiedName ROOT_NAME = new QualifiedName("RootPkg", "RootPkg");

    protected Text path;

    protected Object project = null;

    protected String dirName;

    private TreeViewer destViewer;
    
    private ContainerCheckedTreeViewer originViewer;

    private List<XMLReportImportTreeNode> roots;
    
    private int treeSize;

    /**
     * Create a new ImportXMLReportWizardPage.
     */
    public ImportXMLReportWizardPage(String pageName, IStructuredSelection s) {
        super(pageName);
        setDescription("Import an EXAM XML report from the local file system.");
        setTitle("Import XML Report");        
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/importxml_wiz.png"));
        if (s != null) {
            // The first Project or IReportProject in the selection becomes the preselected
            // destination; every later element is ignored.
            for (final Object object : s.toList()) {
                if (object instanceof Project || object instanceof IReportProject) {
                    this.project = object;
                    break;
                }
            }
        }
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/importxml_wiz.png"));
    }

    /**
     * Create the required controls.
     * 
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
     */
    @Override
    public void createControl(Composite parent) {
    	((WizardDialog) getWizard().getContainer()).setMinimumPageSize(600, 500);
        // Assumes the wizard runs inside a WizardDialog; any other container would throw a
        // ClassCastException.
        final SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);

        final Composite compLeft = new Composite(sashForm, SWT.NONE);
        compLeft.setLayout(new GridLayout());
        final Composite compRight = new Composite(sashForm, SWT.NONE);
        compRight.setLayout(new GridLayout(2, false));
        createLeftSide(compLeft);
        createRightSide(compRight);
        
        setControl(sashForm);
        RCPTools.setExamHelp(getControl(), getHelp());
    }


	/**
     * Left side is the destination viewer where to insert the XML-report to.
     * 
     * Create the left side with the destination viewer.
     * 
     * @param compLeft
     *            the composite to add the left side.
     */
    private void createLeftSide(final Composite compLeft) {
        // ////////////////////////////////////////////////////////////////////////////////////////
        // just a label for the destination Project
        Label label = new Label(compLeft, SWT.NONE);
        label.setText("Destination project:");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        label.setLayoutData(data);

        // ////////////////////////////////////////////////////////////////////////////////////////
        // the tree to find a destination project
        this.destViewer = new TreeViewer(compLeft, SWT.SINGLE
                | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        this.destViewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true, 2, 3));
        this.destViewer.setContentProvider(new LazyLoadingContentProvider());

        this.destViewer.setLabelProvider(new WorkbenchLabelProvider());
        this.destViewer.setInput(ReportProjectRootHelper.getInstance()
                .getRoot());
        this.destViewer.getTree().setData("name",
                "destinationTree");

        // add destination target selection listener
        this.destViewer
                .addSelectionChangedListener(new ISelectionChangedListener() {
                    // Selecting any other kind of element leaves the previous destination
                    // unchanged.
                    public void selectionChanged(SelectionChangedEvent event) {
                        final IStructuredSelection selection = (IStructuredSelection) event
                                .getSelection();
                        final Object sel = selection.getFirstElement();
                        if ((sel instanceof Project)
                                || (sel instanceof IReportProject)) {
                            ImportXMLReportWizardPage.this.project = sel;
                            validatePage();
                        }
                    }
                });

        // add filter Project and IReportProject only
        this.destViewer.addFilter(new ViewerFilter() {
            // The filter also applies to children, so the tree shows nothing but projects.
            @Override
            public boolean select(Viewer v, Object parentElement, Object element) {
                if (element instanceof IReportProject) {
                    return true;
                } else if (element instanceof Project) {
                    return true;
                }
                return false;
            }
        });

        // preselect the tree
        if (this.project != null) {
            // Passing true reveals the preselected project and expands its ancestors.
            this.destViewer.setSelection(new StructuredSelection(
                    new Object[] { this.project }), true);
        }
    }

    /**
     * Create the right side with the import directory viewer.
     * 
     * @param compRight
     *            the composite to add the right side.
     */
    private void createRightSide(final Composite compRight) {
        // just a label for the filename and directory browsing
        Label label = new Label(compRight, SWT.NONE);
        label.setText("The report directory to import:");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        GridData data = new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1);
        label.setLayoutData(data);

        // the text field field for source directory selection
        this.path = new Text(compRight, SWT.BORDER | SWT.READ_ONLY);
        // The field is read-only, so the Browse button is the only way to fill it.
        this.path.setText("");
        this.path.setBackground(ColorHelper.get("white"));
        this.path.setFocus();
        data = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        this.path.setLayoutData(data);

        // the browse button for filename and directory browsing
        final Button browseDir = new Button(compRight, SWT.NONE);
        browseDir.setText("Browse...");
        browseDir
                .setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
        browseDir.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The path is cleared first. If the dialog is cancelled it stays empty, and
                // validatePage then rejects the page even though the old tree remains visible.
                ImportXMLReportWizardPage.this.path.setText("");
                DirectoryDialog dirDialog = new DirectoryDialog(getShell(),
                        SWT.OPEN);
                ImportXMLReportWizardPage.this.dirName = dirDialog.open();
                if (ImportXMLReportWizardPage.this.dirName != null) {
                    ImportXMLReportWizardPage.this.path
                            .setText(ImportXMLReportWizardPage.this.dirName);
                    loadOriginTree();
                }
            }
        });

        // the tree of the directory to import
        this.originViewer = new ContainerCheckedTreeViewer(compRight, SWT.SINGLE
                | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        this.originViewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        this.originViewer.getTree().setData("name",
                "originTree");

        // the ContentProvider lists the import directory structure
        this.originViewer
                .setContentProvider(new ImportDirContentProvider());

        // the LabelProvider contains report icons
        this.originViewer
                .setLabelProvider(new ImportDirLabelProvider());
        
        // enable check listeners
        this.originViewer.addCheckStateListener(new ICheckStateListener() {
        	public void checkStateChanged(CheckStateChangedEvent event) {
        		// Checking or unchecking an item can change whether the page is complete.
        		validatePage();
        	}
        });
    }

    /**
     * Method invoked by the {@link ImportXMLReportWizard#performFinish()}. It retrieves
     * the destination project to expand the selected tree and for Reports to
     * place them as children of the item.
     * 
     * @return the finishings status (okay if finished correctly.)
     */
    public boolean finish() {
        if (this.project == null) {
            // Without a destination there is nothing to import into, and the wizard stays open.
            return false;
        }

        // revalidate the wizard page
        validatePage();

        // check if everything is fine
        if (!isPageComplete()) {
            return false;
        }

        IWorkbenchPage page = RCPTools.getActivePage();
        if (page != null) {
            // Passing true asks the user before open editors are saved.
            page.saveAllEditors(true);
        }
        Project targetProject = null;
        if (this.project instanceof IReportProject) {
            // This may return null when the project is closed or its database cannot be reached.
            // In that case no job is scheduled, false is returned and the wizard stays open.
            targetProject = establishConnection();
        } else {
            targetProject = (Project) this.project;
        }
        
        // Reset here and incremented once for every root and child node collected, so the job
        // receives the total node count.
        this.treeSize = 0;
        
        if (targetProject != null) {
            // create a list of Reports to import each XML-file as a child-project
            // or as top level Report
            this.roots = new ArrayList<XMLReportImportTreeNode>();
            
            for (final TreeItem item : this.originViewer.getTree().getItems()) {
                final XMLReportImportTreeNode rootNode = collectItems4Import(item);
                if (rootNode != null) {
                    roots.add(rootNode);
                    this.treeSize++;
                }
            }
            ImportXMLReportJob job = new ImportXMLReportJob(targetProject,
                    this.roots, this.treeSize);
            // Marks the job as user-initiated, so its progress is shown to the user.
            job.setUser(true);
            job.schedule();
            return true;
        }
        setErrorMessage("Error opening Database");
        return false;
    }

    /**
     * Database-connect to the given (selected) {@link IReportProject}
     *
     * @return the connection to the database.
     */
    private Project establishConnection() {
        Project tProject = null;
        try {
            final IProject p = ((IReportProject) this.project).convert();
            // Only open projects are connected; for any other project the result stays null.
            if (ProjectHelper.isOpen(p)) {
                final DbConnection connection = LazyLoadingReportProjectHelper
                        .getDbConnection(p);
                if ((connection != null) && !connection.isInError()) {
                    final DbSession session = connection.createSession();
                    // Auto-flush is disabled because the transaction is only used to load the root
                    // project.
                    session.setAutoFlushAtCommit(false);
                    session.beginTransaction();
                    try {
                        tProject = getRootProject(p, session);
                    } finally {
                        // The commit runs in finally, so the transaction is ended even when
                        // getRootProject throws.
                        session.commitTransaction();
                    }
                }
            }
        } catch (final Throwable e) {
            // Errors are only logged; the caller then receives null.
            Log.logger(this).error("Error opening Database", e);
        }
        return tProject;
    }

    /**
     * private recursive method to collect the checked items of each branch of
     * the import tree. Only checked items will be listed.
     * 
     * @param item
     *            the current item to check
     * @return a XMLReportImportTreeNode to import or null, if nothing could or
     *         should be imported.
     */
    private XMLReportImportTreeNode collectItems4Import(final TreeItem item) {
        // In a ContainerCheckedTreeViewer a partially checked folder is shown grayed but still
        // counts as checked, so its subtree is still walked. An unchecked item skips its whole
        // subtree.
        if (item.getChecked()) {
            final XMLReportImportTreeNode node = new XMLReportImportTreeNode();
            final Object data = item.getData();
            final File object4Import = (File) data;

            FileFilter filter = new FileFilter() {
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    if (pathname.isFile() && name.endsWith(".xml")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };

            //find a possible XML file inside the directory
            final File[] fileList = object4Import.listFiles(filter);
            final int length = fileList.length;
            
            // is a directory without any subitems but with XML files?
            if ((item.getItemCount() == 0) && (length != 0)) {
                String reportFile = null;
                for (final File element : fileList) {
                    if (element.getPath().endsWith(object4Import.getName() + ".xml")) {
                        reportFile = element.getPath();
                        break;
                    }
                }
                // If no file matches, the node carries the folder's name, which the job refuses
                // as no XML-Report file.
                node.setName(object4Import.getName());
                if (reportFile != null) {
                    node.setReportDir(true);
                    node.setName(reportFile);   
                }
                return node;
            } else {
                // is a directory containing subitems
                node.setReportDir(false);
                node.setName(object4Import.getName());
                for (final TreeItem childItem : item.getItems()) {
                    final XMLReportImportTreeNode child = collectItems4Import(childItem);
                    if (child != null) {
                        node.addChild(child);
                        // Children are counted here; the root itself is counted by finish.
                        this.treeSize++;
                    }
                }
                return node;
            }
        }
        return null;
    }

    protected void validatePage() {
        // The checks run in a fixed order: path first, then destination, then checked items. Only
        // the first failing check's message is shown.
        if ((this.path == null) || (this.path.getText() == null)
                || !(new File(this.path.getText()).exists())) {
            setErrorMessage("Enter a XML report file or report directory.");
            setPageComplete(false);
        } else if (!(this.project instanceof Project)
                && !(this.project instanceof IReportProject)) {
            setErrorMessage("Select a destination project.");
            setPageComplete(false);
        } else {
            //check for checked items
            boolean itemChecked = hasCheckedItems(this.originViewer.getTree());
            if (!itemChecked) {
                setErrorMessage("Select a report.");
                setPageComplete(false);
            } else {
                setErrorMessage(null);
                setPageComplete(true);
            }
        }
    }

    /**
     * Method to quickly validate if a tree has any checked item. No deep
     * searching necessary here!
     * 
     * @param tree
     *            the tree to check.
     * @return <code>true</code> if the tree has at least one checked item.
     */
    private static boolean hasCheckedItems(final Tree tree) {
        // Only top-level items are inspected. A checked descendant marks its top-level ancestor as
        // checked or grayed in the container viewer.
        for (final TreeItem item : tree.getItems()) {
            if (item.getChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the root project of the given project, cached as session
     * property and reloaded into the given session.
     */
    protected Project getRootProject(IProject proj, DbSession session)
            throws CoreException {
        // The root project is cached per IProject for the workspace session. On later calls the
        // cached object is reloaded into the session passed in, rather than queried again.
        Project root = (Project) proj.getSessionProperty(ROOT_NAME);
        if (root == null) {
            root = ProjectHome.getRootProject(session);
            proj.setSessionProperty(ROOT_NAME, root);
        } else {
            root = root.reload(session);
        }
        return root;
    }

    /**
     * Load the selected original archive into the bottom tree.
     * 
     */
    public void loadOriginTree() {
        if ((this.path == null) || (this.path.getText() == null)
                || !(new File(this.path.getText()).exists())) {
            // nothing to do here
        } else {
            // The tree is fully expanded before checking because collectItems4Import walks the
            // TreeItems, and child items exist only after their parents have been expanded.
            this.originViewer.setInput(this.path);
            this.originViewer.expandAll();
            //set the whole tree content to be checked by default
            final TreeItem[] items = this.originViewer.getTree().getItems();
            final File[] treeContent = new File[items.length];
            int index = 0;
            for (final TreeItem item : items) {
                treeContent[index] = (File) item.getData();
                // Everything is checked by default, so after browsing the whole directory is
                // selected for import.
                this.originViewer.setSubtreeChecked(item.getData(), true);
                index++;
            }
        }
        // Runs in both branches so the page state follows the current path.
        validatePage();
    }
}
