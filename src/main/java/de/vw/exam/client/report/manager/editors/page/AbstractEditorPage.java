package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.common.ui.commands.DisplayHelpAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 *
 * abstract superclass for pages used in the TestCaseEditor. holds helper for actions add.
 *
 */
public abstract class AbstractEditorPage extends FormPage {

	public AbstractEditorPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	/**
	 *
	 * adds help action to additional actions toolbar
	 *
	 * @param form
	 * @param helpContext
	 *            help context class
	 */
	public static void addHelpActionToToolBarManager(Form form, Class<?> helpContext) {
		// The help id is the fixed prefix plus the simple class name. For ErrorMasterDetailsPage
		// it becomes "de.vw.exam.client.assistance.help.ErrorMasterDetailsPage", so renaming a
		// page class changes its help id.
		String helpContextId = helpContext.getSimpleName();
		IAction action = new DisplayHelpAction("de.vw.exam.client.assistance.help." + helpContextId);
		form.getToolBarManager().add(action);
	}

	/**
	 *
	 * adds help action to additional actions toolbar
	 *
	 * @param form
	 * @param helpContext
	 *            help context class
	 */
	public static void addHelpActionToToolBarManager(ScrolledForm form, Class<?> helpContext) {
		// Same id rule as the Form overload. The action is only added to the manager, so callers
		// still call form.updateToolBar(), as ErrorMasterDetailsPage does.
		String helpContextId = helpContext.getSimpleName();
		IAction action = new DisplayHelpAction("de.vw.exam.client.assistance.help." + helpContextId);
		form.getToolBarManager().add(action);
	}

	/**
	 *
	 * refresh page
	 *
	 */
	public abstract void refresh();

}
