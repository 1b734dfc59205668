package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.manager.editors.ISelectableEditorPage;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * A Master-Details Page for viewing and editing Testrunitems.
 * <p>
 * Methods to set and get Property-Values are specified in the ISelectableEditorPage Interface.
 * <p>
 * 
 * @see ISelectableEditorPage
 */
@SuppressWarnings("javadoc")
public class TestrunitemMasterDetailsPage extends AbstractEditorPage implements
        ISelectableEditorPage {
    /**
     * The block is created with this page before any form exists. Its widgets appear only when
     * createContent runs in createFormContent.
     */
    private final TestrunitemBlock block = new TestrunitemBlock(this);
    /**
     * Serves as the page id, the tab label and the form heading.
     */
    public final static String TESTRUNITEMS_TAB = "Testrunitems";

    public TestrunitemMasterDetailsPage(FormEditor editor) {
        super(editor, TESTRUNITEMS_TAB, TESTRUNITEMS_TAB);
    }

    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();
        form.setText(TESTRUNITEMS_TAB);
        managedForm.getToolkit().decorateFormHeading(form.getForm());
        // The heading is decorated first, so the block builds its master and details parts inside
        // the finished form.
        this.block.createContent(managedForm);
        
        addHelpActionToToolBarManager(form, getClass());
         form.updateToolBar();
         
		RCPTools.setExamHelp(getSite().getWorkbenchWindow()
				.getWorkbench(), form, this);
    }

    /**
     * Refresh the current selection with all the changed values.
     */
    public void refresh(final Testrunitem item) {
        // Only the given item is refreshed. The argument-less refresh does nothing.
        this.block.refresh(item);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Refresh the Master Details Page. Every element has to be refreshed seperately.
     * <p>
     * @see #refresh(Testrunitem)
     */
    public void refresh() {
        // do nothing
    }
    
    public void selectObject(Object object) {
        // Selection is handed to the block, which owns the tree viewer.
        this.block.select(object);
    }

}
