/*
 * Form-editor page that holds the MetadataConfiguration editing block. The constructor registers
 * the page with the editor and creates a MetadataConfigurationBlock bound to this page.
 * createFormContent sets the heading, lets the block build its content, and adds refresh and help
 * actions to the form toolbar. Refreshing, whether from the toolbar or from outside, is delegated
 * to the block.
 */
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
 * Page to edit MetadataConfigurations.
 */
public class MetadataConfigurationPage extends AbstractEditorPage {

    /** Width hint for the page's buttons. */
    public static final int BUTTON_WIDTH_HINT = 70;
    /** Identifier for the MetadataConfiguration tab. */
    public static final String METADATA_CONFIGURATION_TAB = "MetadataConfiguration";

    /**
     * Created in the constructor, before any form content exists, and filled by createFormContent.
     */
    private MetadataConfigurationBlock block;

    /**
     * Refresh action.
     */
    private final class RefreshAction extends Action {
        /**
         * Creates the refresh action.
         */
        public RefreshAction() {
            // The icon is loaded through the plugin's Activator from a path relative to the
            // plugin.
            super("Refresh", Activator.getDefault().getImageDescriptor("icons/elcl16/nav_refresh.gif"));
        }

        @Override
        public void run() {
            // Calls the enclosing page's refresh, which delegates to the block.
            refresh();
        }
    }

    /**
     * Creates a new metadata configuration page.
     *
     * @param editor
     *            The editor that this page belongs to.
     */
    public MetadataConfigurationPage(final FormEditor editor) {
        // The tab identifier is passed as both of the first two constructor arguments.
        super(editor, METADATA_CONFIGURATION_TAB, METADATA_CONFIGURATION_TAB);
        this.block = new MetadataConfigurationBlock(this);
    }

    @Override
    public void refresh() {
        this.block.refresh();
    }

    @Override
    protected void createFormContent(final IManagedForm managedForm) {
        final ScrolledForm scrolledForm = managedForm.getForm();
        final FormToolkit toolkit = managedForm.getToolkit();
        // The heading includes the name of the editor input.
        scrolledForm.setText("MetadataConfigurations in " + getEditorInput().getName());
        toolkit.decorateFormHeading(scrolledForm.getForm());
        this.block.createContent(managedForm);

        // add actions
        final IAction action = new RefreshAction();
        scrolledForm.getToolBarManager().add(action);
        addHelpActionToToolBarManager(scrolledForm, this.getClass());
        // update toolbar
        scrolledForm.updateToolBar();

        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), scrolledForm, this);
    }

}
