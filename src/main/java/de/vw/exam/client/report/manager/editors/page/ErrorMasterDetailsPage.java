/*
 * Editor page whose tab id and title are both "Errors"; it hosts an ErrorBlock and forwards
 * refresh and selection requests to it.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.manager.editors.ISelectableEditorPage;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class ErrorMasterDetailsPage extends AbstractEditorPage implements ISelectableEditorPage {

	/**
	 * The block only stores the page here and reads its editor input later, in createMasterPart.
	 */
	private final ErrorBlock	block	= new ErrorBlock(this);
	public static final String	ERROR_TAB	= "Errors";

	public ErrorMasterDetailsPage(final FormEditor editor) {
		super(editor, ErrorMasterDetailsPage.ERROR_TAB, ErrorMasterDetailsPage.ERROR_TAB);
	}

	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();
		form.setText(ErrorMasterDetailsPage.ERROR_TAB);
		managedForm.getToolkit().decorateFormHeading(form.getForm());
		block.createContent(managedForm);
		// The help context id comes from the class's simple name, here
		// "de.vw.exam.client.assistance.help.ErrorMasterDetailsPage".
		AbstractEditorPage.addHelpActionToToolBarManager(form, this.getClass());
		// Updates the toolbar so that the help action, added after the block's content, appears.
		form.updateToolBar();
		RCPTools.setExamHelp(this.getSite().getWorkbenchWindow().getWorkbench(), form, this);
	}

	public void refresh(final de.vw.exam.client.report.datamodel.Error error) {
		block.refresh(error);
	}

	/**
	 * The no-argument refresh does nothing; refreshing goes through refresh with an Error.
	 */
	@Override
	public void refresh() {}

	@Override
	public void selectObject(final Object object) {
		block.select(object);
	}
}
