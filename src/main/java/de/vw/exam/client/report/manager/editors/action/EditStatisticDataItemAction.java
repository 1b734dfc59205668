/*
 * Opens an EditStatisticDataItemWizard on the current selection. When the dialog ends with OK and
 * the wizard reports changed values, the action marks the editor dirty and refreshes the page.
 * Enabling is BaseEditorAction's: a modifiable editor and a non-empty selection.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.editors.wizard.AbstractEditWizard;
import de.vw.exam.client.report.manager.editors.wizard.EditStatisticDataItemWizard;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchWindow;

public class EditStatisticDataItemAction extends BaseEditorAction
{

	private static final String	ID	= "de.vw.exam.client.report.manager.EditStatisticDataAction";

	public EditStatisticDataItemAction(IWorkbenchWindow comp, AbstractEditorPage p)
	{
		super (comp, p);
		setId (ID);
		setText ("Edit...");
		setToolTipText ("Edit the Statistic Data Item.");
	}

	@Override
	public void run()
	{
		if (isEnabled ())
		{
			INewWizard wizard = null;
			wizard = new EditStatisticDataItemWizard();
			wizard.init (null, selection);
			WizardDialog dialog = new WizardDialog(window.getShell (), wizard);
			dialog.setHelpAvailable (false);
			dialog.setPageSize (0, 0);
			dialog.create ();
			if (dialog.open () == Window.OK)
			{
				// The cast requires the wizard to be an AbstractEditWizard; a cancelled dialog or
				// unchanged values leave the editor clean.
				if (((AbstractEditWizard) wizard).valuesChanged ())
				{
					((BasicEditor) page.getEditor ()).setDirty ();
					page.refresh ();
				}
			}
		}
	}

}
