package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * This page contains the functionality to create, duplicate, rename and delete
 * Metadata Namespaces.
 * 
 */
public class MetadataNamespacePage extends AbstractEditorPage {

  /** the width for all buttons in this page. */
  public static final int BUTTON_WIDTH_HINT = 70;

  /**
   * the Action to refresh the page content.
   */
  private final class RefreshAction extends Action {
    /**
     * The icon is loaded through the plug-in's activator.
     */
    public RefreshAction() {
      super("Refresh", Activator.getDefault().getImageDescriptor("icons/elcl16/nav_refresh.gif"));
    }

    @Override
    public void run() {
      // Reloads the namespace list and the details page from the editor input.
      refresh();
    }

  }

  /**
   * Created with the page, but its widgets are built only in createFormContent.
   */
  private MetadataNamespaceBlock block;

  /** The page ID. */
  public static final String METADATA_NAMESPACE_TAB = "MetadataNamespace";

  /**
   * Creates a new MetadataNamespace Page for the given editor.
   * 
   * @param editor
   *          the MetadataConfiguration Editor
   */
  public MetadataNamespacePage(FormEditor editor) {
    // The same constant serves as page id and tab title.
    super(editor, METADATA_NAMESPACE_TAB, METADATA_NAMESPACE_TAB);
    block = new MetadataNamespaceBlock(this);
  }

  /**
   * Refreshes the Metadata Namespace Tab.
   */
  @Override
  public void refresh() {
    block.refresh();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void createFormContent(IManagedForm managedForm) {
    ScrolledForm scrolledForm = managedForm.getForm();
    FormToolkit toolkit = managedForm.getToolkit();
    // The heading names the editor input being configured.
    scrolledForm.setText("MetadataNamespaces in " + getEditorInput().getName());
    toolkit.decorateFormHeading(scrolledForm.getForm());

    // Builds the sash with the namespace list and details under the form body.
    block.createContent(managedForm);

    IAction action = new RefreshAction();
    scrolledForm.getToolBarManager().add(action);

    addHelpActionToToolBarManager(scrolledForm, getClass());
    // Actions added to the toolbar manager appear only after this update.
    scrolledForm.updateToolBar();

    RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), scrolledForm, this);
  }

}
