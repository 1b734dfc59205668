/*
 * Builds the master/details form for editing metadata configurations: a master section with a
 * two-column table and New, Rename and Delete buttons, and a details page shown for the selected
 * configuration. Each button action changes the model through the editor's
 * MetadataConfigurationEditorInput and then refreshes the table. Selection changes in the table
 * are forwarded to the managed form, which shows the details page registered for the
 * MetadataConfiguration class. createContent must run first, because it creates the viewer, the
 * details page and the shell that the other methods rely on, and it selects the first row so that
 * a details page is visible from the start.
 */
package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.common.ui.viewer.NotGrowingTableColumnLayout;
import de.vw.exam.client.report.datamodel.MetadataConfiguration;
import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditorInput;
import de.vw.exam.client.report.manager.editors.NameNotUniqueException;
import de.vw.exam.shared.common.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class MetadataConfigurationBlock extends MasterDetailsBlock {

    /**
     * Lists the configurations of the editor input; it is created in createMasterPart and read by
     * every action and by refresh.
     */
    protected TableViewer      metadataConfigurationsViewer;

    protected final FormPage   page;
    /**
     * Set in registerPages, which the superclass runs during createContent; refresh throws a
     * NullPointerException if it is called before that.
     */
    private MetadataConfigurationLiteralsPage detailsPage;

    /**
     * Parent shell for the rename error dialog; it is stored only after the content is built,
     * whereas the other dialogs use the editor site's shell.
     */
    private Shell              activeShell;

    /**
     * Creates a block with a parent page reference for information interchange.
     * 
     * @param page
     *            the parent page
     */
    public MetadataConfigurationBlock(FormPage page) {
        super();
        this.page = page;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.forms.MasterDetailsBlock#createContent(org.eclipse.ui.forms.IManagedForm,
     * org.eclipse.swt.widgets.Composite)
     */
    public void createContent(IManagedForm managedForm, Composite parent) {
        // super.createContent builds the master part, registers the details pages and creates the
        // toolbar actions, and the viewer gets its input only there, so selecting the first row
        // has to come after it.
        super.createContent(managedForm, parent);
        selectFirstMetadataConfiguration();
        activeShell = parent.getShell();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.forms.MasterDetailsBlock#createMasterPart(org.eclipse.ui.forms.IManagedForm,
     * org.eclipse.swt.widgets.Composite)
     */
    protected void createMasterPart(final IManagedForm managedForm, Composite parent) {
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        parent.setLayout(new GridLayout());

        FormToolkit toolkit = managedForm.getToolkit();
        // sashForm is created by the superclass before this method runs; horizontal orientation
        // puts the table beside the details page.
        sashForm.setOrientation(SWT.HORIZONTAL);

        // A title-bar section that stays expanded; setClient further down makes the composite with
        // the table and buttons its content.
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setLayoutData(new GridData(GridData.FILL_BOTH));
        section.setText("All MetadataConfigurations");
        section.setLayout(new GridLayout());
        section.marginHeight = 5;
        section.marginWidth = 10;
        // create client
        Composite client = toolkit.createComposite(section, SWT.WRAP);
        client.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Three columns: the table spans all three in the first row, and the buttons take one cell
        // each in the row below. New grabs space and sits at the end of its cell, and Delete grabs
        // space and sits at the start of its cell, so the three buttons stay grouped together.
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        client.setLayout(layout);
        
        Composite tableComposite = new Composite(client, SWT.NONE);
        tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        // Table columns are sized by weight through this layout; the casts to TableColumnLayout
        // below depend on NotGrowingTableColumnLayout being one.
        tableComposite.setLayout(new NotGrowingTableColumnLayout());
        
        metadataConfigurationsViewer = new TableViewer(tableComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.FULL_SELECTION | SWT.BORDER);
        metadataConfigurationsViewer.setContentProvider(new MetadataConfigurationContentProvider());
        metadataConfigurationsViewer.getTable().setHeaderVisible(true);
        // A single label provider instance serves both columns.
        CellLabelProvider labelProvider = new MetadataConfigurationsCellLabelProvider();
        // Name takes weight 60 and can be resized; the ID column below takes weight 20 with a
        // minimum width of 60 pixels and cannot be resized.
        TableViewerColumn column0 = new TableViewerColumn(metadataConfigurationsViewer, SWT.NONE);
        ((TableColumnLayout)tableComposite.getLayout()).setColumnData(column0.getColumn(), new ColumnWeightData(60, true));
        column0.getColumn().setText("Name");
        column0.setLabelProvider(labelProvider);
        
        TableViewerColumn column1 = new TableViewerColumn(metadataConfigurationsViewer, SWT.NONE);
        ((TableColumnLayout)tableComposite.getLayout()).setColumnData(column1.getColumn(), new ColumnWeightData(20, 60, false));
        column1.getColumn().setText("ID");
        column1.setLabelProvider(labelProvider);

        Button newButton = new Button(client, SWT.NONE);
        newButton.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false, 1, 1));
        ((GridData)newButton.getLayoutData()).widthHint = 70;
        newButton.setText("New");
        newButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                newMetadataConfiguration();
            }
        });
        
        Button renameButton = new Button(client, SWT.NONE);
        renameButton.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false, 1, 1));
        ((GridData)renameButton.getLayoutData()).widthHint = 70;
        renameButton.setText("Rename");
        renameButton.addSelectionListener(new SelectionAdapter() {
            
            public void widgetSelected(SelectionEvent e) {
                renameMetadataConfiguration();
            }
        });
        
        Button deleteButton = new Button(client, SWT.NONE);
        deleteButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
        ((GridData)deleteButton.getLayoutData()).widthHint = 70;
        deleteButton.setText("Delete");
        deleteButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                deleteMetdataConfiguration();
            }
        });
        
        section.setClient(client);

        // Registering the section as a form part lets it be passed as the source of the selection
        // events, which the details part uses to show the page for the selected element.
        final SectionPart spart = new SectionPart(section);
        managedForm.addPart(spart);
        metadataConfigurationsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                managedForm.fireSelectionChanged(spart, event.getSelection());
            }
        });
        // Double-clicking a row opens the same rename dialog as the Rename button.
        metadataConfigurationsViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                renameMetadataConfiguration();
            }
        });

        // The input is the whole editor input; MetadataConfigurationContentProvider turns it into
        // the rows.
        metadataConfigurationsViewer.setInput(page.getEditor().getEditorInput());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.forms.MasterDetailsBlock#registerPages(org.eclipse.ui.forms.DetailsPart)
     */
    protected void registerPages(DetailsPart theDetailsPart) {
        detailsPage = new MetadataConfigurationLiteralsPage(this);
        // The details part picks a page by the class of the selected element, so this page appears
        // only for MetadataConfiguration objects.
        theDetailsPart.registerPage(MetadataConfiguration.class, detailsPage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.forms.MasterDetailsBlock#createToolBarActions(org.eclipse.ui.forms.IManagedForm)
     */
    protected void createToolBarActions(IManagedForm managedForm) {
        // nothing to do
    }

    /**
     * Selects the first metadata configuration so that its details page is shown.
     */
    protected void selectFirstMetadataConfiguration() {
        // getElementAt returns null on an empty table, and then nothing is selected and the
        // details part stays empty; passing true also scrolls the selected row into view.
        Object firstElement = metadataConfigurationsViewer.getElementAt(0);
        if (firstElement != null)
            metadataConfigurationsViewer.setSelection(new StructuredSelection(firstElement), true);
    }

    protected void newMetadataConfiguration() {
        // The text field starts with the default name "New MetadataConfiguration", and the
        // validator keeps OK disabled while StringUtil.isEmpty reports the name as empty.
        InputDialog inputDlg = new InputDialog(page.getEditor().getSite().getShell(), "New MetadataConfiguration",
                "Please enter the name for the new MetadataConfiguration", "New MetadataConfiguration",
                new IInputValidator() {
                    public String isValid(String newName) {
                        String returnValue;
                        if (StringUtil.isEmpty(newName)) {
                            returnValue = "Name of a MetadataConfiguration must not be empty.";
                        } else {
                            returnValue = null;
                        }
                        return returnValue;
                    }
                });
        inputDlg.setBlockOnOpen(true);
        // open blocks until the dialog closes; only OK creates the configuration and refreshes the
        // table, while Cancel leaves the model untouched.
        if (inputDlg.open() == InputDialog.OK) {
            String metadataConfigurationName = inputDlg.getValue();

            ((MetadataConfigurationEditorInput)page.getEditorInput()).createMetadataConfiguration(metadataConfigurationName);

            metadataConfigurationsViewer.refresh();
        }
    }

    /**
     * Renames the single selected metadata configuration after asking for the new name.
     */
    protected void renameMetadataConfiguration() {
        ISelection selection = metadataConfigurationsViewer.getSelection();
        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection)selection;
            // Acts only when exactly one MetadataConfiguration is selected; with several rows
            // selected, which SWT.MULTI allows, nothing happens.
            if (structuredSelection.size() == 1 && structuredSelection.getFirstElement() instanceof MetadataConfiguration) {
                final MetadataConfiguration selectedMetadataConfiguration = (MetadataConfiguration)structuredSelection
                        .getFirstElement();
                InputDialog inputDlg = new InputDialog(page.getEditor().getSite().getShell(),
                        "Rename MetadataConfiguration",
                        "Please enter the new name for the new MetadataConfiguration",
                        selectedMetadataConfiguration.getName(), new IInputValidator() {
                            public String isValid(String newName) {
                                String returnValue;
                                if (StringUtil.isEmpty(newName)) {
                                    returnValue = "Name of a MetadataConfiguration must not be empty.";
                                } else {
                                    returnValue = null;
                                }
                                return returnValue;
                            }
                        });
                inputDlg.setBlockOnOpen(true);
                if (inputDlg.open() == InputDialog.OK) {
                    String newMetadataConfigurationName = inputDlg.getValue();
                    String oldMetadataConfigurationName = selectedMetadataConfiguration.getName();
                    // updateMetadataConfiguration receives the object already renamed. On
                    // NameNotUniqueException the old name is put back, leaving the object as it
                    // was, and an error dialog shows the exception message.
                    selectedMetadataConfiguration.setName(newMetadataConfigurationName);
                    try {
                        ((MetadataConfigurationEditorInput)page.getEditorInput()).updateMetadataConfiguration(selectedMetadataConfiguration);
                    } catch (NameNotUniqueException e) {
                        selectedMetadataConfiguration.setName(oldMetadataConfigurationName);
                        MessageDialog.openError(activeShell,
                                                "Error renaming MetadataConfiguration",
                                                "Could not rename the MetadataConfiguration.\n" + e.getMessage());
                    }

                    // Refreshes in both outcomes, so the table shows either the new name or the
                    // restored old one.
                    metadataConfigurationsViewer.refresh();
                }
            }
        }
    }

    /**
     * Deletes the selected metadata configurations after confirmation, listing the namespaces still using them.
     */
    protected void deleteMetdataConfiguration() {
        ISelection selection = metadataConfigurationsViewer.getSelection();
        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection)selection;
            // On confirmation every selected row is deleted, including those still associated with
            // namespaces.
            List<MetadataConfiguration> selectedMetadataFields = structuredSelection.toList();

            MetadataConfigurationEditorInput editorInput = (MetadataConfigurationEditorInput)page.getEditor()
                    .getEditorInput();
            // The returned map pairs selected configurations with namespace names; when it is
            // empty, a plain warning is shown instead of the detailed one.
            Map<MetadataConfiguration, List<String>> associatedMetadataNamespaceNames = editorInput.getAssociatedMetadataNamespaceNames(selectedMetadataFields);
            // Plug-in id that serves only as the source of the status objects built below.
            final String pluginId = "de.vw.exam.client.report.manager";
            IStatus errorStatus;
            if (!associatedMetadataNamespaceNames.isEmpty()) {
                // Builds a two-level status tree: one child per map entry, whose text names the
                // configuration and its id, and one warning grandchild per namespace name. For
                // example, a configuration used by namespaces A and B becomes one child with two
                // grandchildren, listed under the dialog's Details button.
                IStatus[] childStatuus = new IStatus[associatedMetadataNamespaceNames.size()];
                int i = 0;
                for (Map.Entry<MetadataConfiguration, List<String>> entry : associatedMetadataNamespaceNames.entrySet()) {
                    StringBuilder b = new StringBuilder();
                    b.append('\n');
                    b.append("MetadataConfiguration ");
                    b.append(entry.getKey().getName());
                    b.append(" (Id = ");
                    b.append(entry.getKey().getId());
                    b.append(") is associated with the following Namespaces:\r\n");
                    IStatus[] grandChildren = new IStatus[entry.getValue().size()];
                    int j = 0;
                    for (String metadataNamespaceName : entry.getValue()) {
                        grandChildren[j++] = new Status(IStatus.WARNING, pluginId, metadataNamespaceName);
                    }
                    MultiStatus status = new MultiStatus(pluginId, IStatus.WARNING, grandChildren, b.toString(), null);
                    childStatuus[i++] = (status);
                }
                // MultiStatus takes its severity from its children, so the warning children raise
                // it above OK.
                errorStatus = new MultiStatus(pluginId, IStatus.OK, childStatuus, "Do you really want to delete the selected MetadataConfigurations?\nSome of them are still used by MetdataNamespaces (see details)!", null);
            } else {
                errorStatus = new Status(IStatus.WARNING, pluginId, "Do you really want to delete the selected MetadataConfigurations?", null);
            }
            // The display mask covers ERROR, WARNING and INFO so that the status is shown, and the
            // overridden button bar adds Cancel next to ErrorDialog's own OK, which turns the
            // dialog into a yes/no confirmation.
            ErrorDialog errorDialog = new ErrorDialog(page.getEditor().getSite().getShell(),
                    "Delete MetadataConfiguration", null, errorStatus, IStatus.ERROR | IStatus.WARNING | IStatus.INFO) {
                protected void createButtonsForButtonBar(Composite parent) {
                    super.createButtonsForButtonBar(parent);
                    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
                }
            };
            errorDialog.setBlockOnOpen(true);
            // InputDialog.OK is the inherited Window.OK, the code ErrorDialog returns for its OK
            // button; Cancel or closing the dialog deletes nothing.
            if (errorDialog.open() == InputDialog.OK) {
                ((MetadataConfigurationEditorInput)page.getEditorInput()).deleteMetadataConfigurations(selectedMetadataFields);

                metadataConfigurationsViewer.refresh();
                // The deleted rows may have held the selection, so the first remaining row is
                // selected to keep a details page showing.
                selectFirstMetadataConfiguration();
            }
        }
    }

    /**
     * @return the editor input of the parent page
     */
    public IEditorInput getEditorInput() {
        return page.getEditorInput();
    }

    /**
     * Refreshes the master viewer and the details page.
     */
    public void refresh() {
        // Both the table and the details page are refreshed, so this may be called only after
        // createContent has created both.
        metadataConfigurationsViewer.refresh();
        detailsPage.refresh();

    }
}
