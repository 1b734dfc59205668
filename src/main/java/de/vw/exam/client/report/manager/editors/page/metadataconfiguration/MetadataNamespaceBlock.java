/*
 * Builds a master-details form block: a table of metadata namespaces on the left and, on the
 * right, a details page for the selected one. The table rows come from the editor input. The New,
 * Duplicate, Rename and Delete buttons, and a double-click for rename, open a dialog. After the
 * user confirms, the change goes to the editor input and the viewer is refreshed. Table selections
 * are passed to the managed form, which shows the details page registered for MetadataNamespace.
 * The dialogs that take a name share one validator, and refresh() works only after createContent()
 * has run.
 */
package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.common.ui.viewer.NotGrowingTableColumnLayout;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditorInput;
import de.vw.exam.shared.common.util.StringUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.TableColumnLayout;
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
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

// CSOFF: MagicNumber(The magic numbers are used for percentage)
public class MetadataNamespaceBlock extends MasterDetailsBlock {

  /**
   * Table used for listing all Metadata Namespaces.
   */
  protected TableViewer metadataNamespaceViewer;

  /**
   * The owning page; its editor supplies the shell for dialogs and the input that the table shows
   * and that every change is sent to.
   */
  protected final FormPage page;

  /**
   * Details Part for Metadata Namespace.
   */
  private MetadataConfigurationDetailsPage detailsPage;

  /**
   * Validator for checking whether entered new metadataNamespace name is a valid name.
   * 
   */
  private final class MetadataNamespaceNameValidator implements IInputValidator {

    /**
     * Null when a new namespace is created, so only the empty and uniqueness checks can fail.
     */
    private String oldName;

    /**
     * Creates a new validator.
     */
    public MetadataNamespaceNameValidator() {
      // Passing null means no earlier name to compare against.
      this(null);
    }

    /**
     * Creates a new validator.
     * 
     * @param oldName
     *          the old name of an existing metadataNamespace.
     */
    public MetadataNamespaceNameValidator(String oldName) {
      super();
      this.oldName = oldName;
    }

    /**
     * Returns null for an acceptable name, or else the message to show. The checks run in order:
     * empty, same as the old name, taken by a row in the table. For example, with rows "A" and "B"
     * and a rename of "A", typing "A" gives the new-name message, "B" gives the uniqueness
     * message, and "C" returns null.
     */
    public String isValid(String metadataNamespaceName) {
      String errorMessage = null;
      if (StringUtil.isEmpty(metadataNamespaceName)) {
        errorMessage = "Name of a MetadataNamespaces must not be empty.";
      }
      else if (metadataNamespaceName.equals(oldName)) {
        errorMessage = "Please specify a new name for the MetadataNamespace";
      }
      else {
        // Uniqueness is checked against the rows currently in the table, not the editor input
        // directly, and the comparison is case-sensitive. The row being renamed cannot match here,
        // because its own name was rejected above.
        for (int i = 0; i < metadataNamespaceViewer.getTable().getItemCount(); i++) {
          MetadataNamespace element = (MetadataNamespace) metadataNamespaceViewer.getElementAt(i);
          if (metadataNamespaceName.equals(element.getName())) {
            errorMessage = "Name must be unique among all MetadataNamespaces.";
            break;
          }
        }
      }
      return errorMessage;
    }
  }

  /**
   * Creates the master details block for the given page.
   * 
   * @param page
   *          the page containing this block.
   */
  public MetadataNamespaceBlock(FormPage page) {
    this.page = page;
  }

  @Override
  public void createContent(IManagedForm managedForm, Composite parent) {
    // The superclass creates the sash form and both parts. Only then can the first row be
    // selected, so the details side is not empty, and the weights be set, giving one third to the
    // list and two thirds to the details.
    super.createContent(managedForm, parent);
    selectFirstMetadataNamespace();
    getSashForm().setWeights(new int[] { 33, 66 });
  }

  @Override
  protected void createMasterPart(IManagedForm managedForm, Composite parent) {

    // metadataNamespace list: table with all metadataNamespaces
    // button panel
    sashForm.setOrientation(SWT.HORIZONTAL);

    FormToolkit toolkit = managedForm.getToolkit();

    Section section = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
    section.setText("All MetadataNamespaces");

    section.marginWidth = 10;
    section.marginHeight = 5;

    section.setLayout(new GridLayout());

    // create section client
    Composite client = toolkit.createComposite(section, SWT.WRAP);
    client.setLayoutData(new GridData(GridData.FILL_BOTH));
    // Four columns hold the four buttons in one row below the table.
    GridLayout gridLayout = new GridLayout(4, false);
    gridLayout.marginWidth = 2;
    gridLayout.marginHeight = 2;
    client.setLayout(gridLayout);

    // metadataNamespace table with a column for the name
    Composite tableComposite = new Composite(client, SWT.NONE);
    // The table spans all four columns and takes all extra space.
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
    tableComposite.setLayoutData(gd);
    // The cast below needs this layout to be a TableColumnLayout, or it throws ClassCastException.
    tableComposite.setLayout(new NotGrowingTableColumnLayout());

    // create table with 1 column and its header text
    metadataNamespaceViewer = new TableViewer(tableComposite);
    Table metadataNamespaceTable = metadataNamespaceViewer.getTable();
    metadataNamespaceTable.setHeaderVisible(true);

    TableViewerColumn nameColumn = new TableViewerColumn(metadataNamespaceViewer, SWT.NONE);
    ((TableColumnLayout) tableComposite.getLayout()).setColumnData(nameColumn.getColumn(), new ColumnWeightData(60, true));
    nameColumn.getColumn().setText("Name");

    // create buttons panel
    Button newButton = new Button(client, SWT.NONE);
    // Only New and Delete grab extra width. New is aligned right and Delete left, so the spare
    // width goes to the outer columns and the four buttons stay grouped together in the middle.
    newButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false, 1, 1));
    ((GridData) newButton.getLayoutData()).widthHint = MetadataNamespacePage.BUTTON_WIDTH_HINT;
    newButton.setText("New");
    newButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        newMetadataNamespace();
      }
    });

    Button duplicateButton = new Button(client, SWT.NONE);
    duplicateButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
    ((GridData) duplicateButton.getLayoutData()).widthHint = MetadataNamespacePage.BUTTON_WIDTH_HINT;
    duplicateButton.setText("Duplicate");
    duplicateButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        duplicateMetadataNamespace();
      }
    });

    Button renameButton = new Button(client, SWT.NONE);
    renameButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
    ((GridData) renameButton.getLayoutData()).widthHint = MetadataNamespacePage.BUTTON_WIDTH_HINT;
    renameButton.setText("Rename");
    renameButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        renameMetadataNamespace();
      }
    });

    Button deleteButton = new Button(client, SWT.NONE);
    deleteButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
    ((GridData) deleteButton.getLayoutData()).widthHint = MetadataNamespacePage.BUTTON_WIDTH_HINT;
    deleteButton.setText("Delete");
    deleteButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        deleteMetadataNamespace();
      }
    });

    section.setClient(client);

    // Registering the section as a form part lets selection events name it as their source.
    final SectionPart sectionPart = new SectionPart(section);
    managedForm.addPart(sectionPart);
    metadataNamespaceViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        // Forwarding the selection is what makes the details part show the page for the selected
        // element's class.
        managedForm.fireSelectionChanged(sectionPart, event.getSelection());
      }
    });

    metadataNamespaceViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        renameMetadataNamespace();
      }
    });

    // The content and label providers are set before the input, so the first fill of the table
    // already uses them.
    metadataNamespaceViewer.setContentProvider(new MetadataNamespaceContentProvider());
    metadataNamespaceViewer.setLabelProvider(new MetadataNamespaceLabelProvider());
    metadataNamespaceViewer.setInput(page.getEditor().getEditorInput());
  }

  @Override
  protected void registerPages(DetailsPart theDetailsPart) {
    // The page is kept in a field so refresh() can update it as well.
    detailsPage = new MetadataConfigurationDetailsPage(this);
    // Keyed by class: any selected MetadataNamespace shows this page.
    theDetailsPart.registerPage(MetadataNamespace.class, detailsPage);
  }

  /**
   * Left empty: the block adds no toolbar actions of its own.
   */
  @Override
  protected void createToolBarActions(IManagedForm managedForm) {
    // create nothing
  }

  protected SashForm getSashForm() {
    return sashForm;
  }

  /**
   * select the first Metadata Namespace of the viewer.
   */
  protected void selectFirstMetadataNamespace() {
    // Returns null when the table is empty; nothing is selected in that case.
    Object firstElement = metadataNamespaceViewer.getElementAt(0);
    if (firstElement != null) {
      // Passing true also scrolls the row into view.
      metadataNamespaceViewer.setSelection(new StructuredSelection(firstElement), true);
    }
  }

  /**
   * creates a new metadataNamespace with a given name. The name will be entered by the user via an Input Dialog.
   */
  protected void newMetadataNamespace() {

    // The validator has no old name, so the suggested default is accepted unless a row already has
    // that name.
    InputDialog inputDlg = new InputDialog(page.getEditor().getSite().getShell(), "New MetadataNamespace",
        "Please enter the name for the new MetadataNamespace", "New MetadataNamespace", new MetadataNamespaceNameValidator());
    inputDlg.setBlockOnOpen(true);
    // The dialog blocks, and OK is enabled only while the validator returns null, so the value
    // here has passed all checks.
    if (inputDlg.open() == InputDialog.OK) {
      String metadataNamespaceName = inputDlg.getValue();

      ((MetadataConfigurationEditorInput) page.getEditorInput()).createMetadataNamespace(metadataNamespaceName);

      metadataNamespaceViewer.refresh();
    }
  }

  /**
   * Works only when exactly one MetadataNamespace is selected; otherwise it does nothing.
   */
  protected void duplicateMetadataNamespace() {
    ISelection selection = metadataNamespaceViewer.getSelection();
    if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
      IStructuredSelection structuredSelection = (IStructuredSelection) selection;
      if (structuredSelection.size() == 1 && structuredSelection.getFirstElement() instanceof MetadataNamespace) {
        MetadataNamespace selectedMetadataNamespace = (MetadataNamespace) structuredSelection.getFirstElement();
        // The current name is offered as the starting text but fails validation as the old name,
        // so the user must change it before OK is enabled.
        InputDialog inputDlg = new InputDialog(page.getEditor().getSite().getShell(), "Duplicate MetadataNamespace",
            "Please enter the name for the copy of the MetadataNamespace", selectedMetadataNamespace.getName(),
            new MetadataNamespaceNameValidator(selectedMetadataNamespace.getName()));
        inputDlg.setBlockOnOpen(true);

        if (inputDlg.open() == InputDialog.OK) {
          String newMetadataNamespaceName = inputDlg.getValue();

          ((MetadataConfigurationEditorInput) page.getEditorInput()).duplicateMetadataNamespace(selectedMetadataNamespace, newMetadataNamespaceName);

          metadataNamespaceViewer.refresh();
        }
      }
    }
  }

  /**
   * Uses the same single-selection guard as duplicate. It is also reached by a double-click on a
   * row.
   */
  protected void renameMetadataNamespace() {
    ISelection selection = metadataNamespaceViewer.getSelection();
    if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
      IStructuredSelection structuredSelection = (IStructuredSelection) selection;
      if (structuredSelection.size() == 1 && structuredSelection.getFirstElement() instanceof MetadataNamespace) {
        MetadataNamespace selectedMetadataNamespace = (MetadataNamespace) structuredSelection.getFirstElement();
        InputDialog inputDlg = new InputDialog(page.getEditor().getSite().getShell(), "Rename MetadataNamespace",
            "Please enter the new name for the new MetadataNamespace", selectedMetadataNamespace.getName(),
            new MetadataNamespaceNameValidator(selectedMetadataNamespace.getName()));
        inputDlg.setBlockOnOpen(true);

        if (inputDlg.open() == InputDialog.OK) {
          String newMetadataNamespaceName = inputDlg.getValue();

          // The object is renamed in place before the editor input is told. The refresh then
          // redraws its label with the new name.
          selectedMetadataNamespace.setName(newMetadataNamespaceName);
          ((MetadataConfigurationEditorInput) page.getEditorInput()).updateMetadataNamespace(selectedMetadataNamespace);

          metadataNamespaceViewer.refresh();
        }
      }
    }
  }

  /**
   * post delete messages for the selected metadataNamespace. If confirmed with 'OK', delete selected metadataNamespace.
   */
  @SuppressWarnings("unchecked")
  protected void deleteMetadataNamespace() {
    // Asks for confirmation before looking at the selection, so the question also appears when
    // nothing is selected.
    MessageBox msgBox = new MessageBox(page.getEditor().getSite().getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
    msgBox.setText("Delete MetadataNamespace");
    msgBox.setMessage("Do you really want to delete the selected MetadataNamespaces?");
    if (msgBox.open() == SWT.OK) {
      ISelection selection = metadataNamespaceViewer.getSelection();
      if (selection instanceof IStructuredSelection) {
        // An unchecked cast of the selection list. An empty selection passes an empty list.
        List<MetadataNamespace> selectedItems = ((IStructuredSelection) selection).toList();
        ((MetadataConfigurationEditorInput) page.getEditorInput()).deleteMetadataNamespace(selectedItems);

        metadataNamespaceViewer.refresh();
        // Selects a remaining row again, so the details part shows a namespace that still exists.
        selectFirstMetadataNamespace();
      }
    }
  }

  /**
   * Returns the Metadata Configuration Editor Input of the associated Editor.
   * 
   * @return IEditorInput
   */
  public IEditorInput getEditorInput() {
    return page.getEditorInput();
  }

  /**
   * Refreshes the Metadata Namespace Master and Details Blocks.
   */
  public void refresh() {
    metadataNamespaceViewer.refresh();
    // detailsPage is set only in registerPages, so this needs createContent to have run first.
    detailsPage.refresh();
  }
}
// CSON: MagicNumber
