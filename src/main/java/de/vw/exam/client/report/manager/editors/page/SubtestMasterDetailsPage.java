package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.manager.editors.ISelectableEditorPage;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * A Master-Details Page for viewing and editing Subtests.
 * <p>
 * Methods to set and get Property-Values are specified in the ISelectableEditorPage Interface.
 * <p>
 * 
 * @see ISelectableEditorPage
 */
@SuppressWarnings("javadoc")
public class SubtestMasterDetailsPage extends AbstractEditorPage implements
        ISelectableEditorPage {
    /**
     * The block is created with this page before any form exists. Its widgets appear only when
     * createContent runs in createFormContent.
     */
    private final SubtestBlock block = new SubtestBlock(this);
    /**
     * Serves as the page id, the tab label and the form heading.
     */
    public final static String SUBTESTS_TAB = "SubTests";

    public SubtestMasterDetailsPage(FormEditor editor) {
        super(editor, SUBTESTS_TAB, SUBTESTS_TAB);
    }

    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();
        form.setText(SUBTESTS_TAB);
        managedForm.getToolkit().decorateFormHeading(form.getForm());
        // The heading is decorated first, so the block builds its master and details parts inside
        // the finished form.
        this.block.createContent(managedForm);
        
        addHelpActionToToolBarManager(form, getClass());
        form.updateToolBar();
        
        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), form, this);
    }
    
    /**
     * Refresh the current selection with all the changed values.
     */
    public void refresh(final Subtest s) {
        // Only the given subtest is refreshed. The argument-less refresh does nothing.
        this.block.refresh(s);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Refresh the Master Details Page. Every element has to be refreshed seperately.
     * <p>
     * @see #refresh(Subtest)
     */
    public void refresh() {
        // do nothing
    }
    
    public void selectObject(Object object) {
        // Selection is handed to the block, which owns the viewer.
        this.block.select(object);
    }

}
