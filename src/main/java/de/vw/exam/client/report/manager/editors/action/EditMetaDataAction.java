/*
 * Opens an edit wizard on the selected metadata: a category wizard for a Metadata, and otherwise
 * an item wizard with the editor input's validation. After the dialog closes with OK, the editor
 * is marked dirty and the page refreshed only if the wizard reports changed values. Enabling
 * requires a modifiable editor and a non-empty selection whose first element is not a nameless
 * category and not part of a ModelConfig category.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.util.ModelConfigUtil;
import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.editors.wizard.AbstractEditWizard;
import de.vw.exam.client.report.manager.editors.wizard.EditCategoryWizard;
import de.vw.exam.client.report.manager.editors.wizard.EditMetaDataItemWizard;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchWindow;

public class EditMetaDataAction extends BaseEditorAction
{

	private static final String	ID	= "de.vw.exam.client.report.manager.EditMetaDataAction";

	public EditMetaDataAction(IWorkbenchWindow comp, AbstractEditorPage p)
	{
		super (comp, p);
		setId (ID);
		setText ("Edit...");
		setToolTipText ("Edit the MetaData.");
	}

	@Override
	public void run()
	{
		if (isEnabled ())
		{
			INewWizard wizard = null;
			if (selection != null && selection.getFirstElement () instanceof Metadata)
			{
				wizard = new EditCategoryWizard();
			}
			else
			{
				// Any first element that is not a Metadata, including a Metadataitem, gets the
				// item wizard.
				wizard = new EditMetaDataItemWizard(((IReportManagerEditorInput) ((BasicEditor) page.getEditor ()).getEditorInput ()).getMetaDataValidation ());
			}
			// The wizard receives the whole selection, with no workbench passed.
			wizard.init (null, selection);
			WizardDialog dialog = new WizardDialog(window.getShell (), wizard);
			dialog.setHelpAvailable (false);
			dialog.setPageSize (0, 0);
			dialog.create ();
			if (dialog.open () == Window.OK)
			{
				// Cancelling, or OK with nothing changed, leaves the editor clean.
				if (((AbstractEditWizard) wizard).valuesChanged ())
				{
					((BasicEditor) page.getEditor ()).setDirty ();
					page.refresh ();
				}
			}
		}
	}

	@Override
	protected void setEnableState()
	{
		if (!canModify ())
		{
			setEnabled (false);
		}
		else
			if (selection != null && !selection.isEmpty ())
			{
				// Do not enable editing for categories without a name
				Object item = selection.getFirstElement ();
				if (item instanceof Metadata)
				{
					Metadata metaData = (Metadata) item;
					if (metaData.getCategory ()
						.equals (""))
					{
						setEnabled (false);
					}
					else
						// disable all ModelConfig MetaData
						if (ModelConfigUtil.isModelConfigCategory (metaData))
						{
							setEnabled (false);
						}
						else
						{
							setEnabled (true);
						}
				}
				else if (item instanceof Metadataitem)
				{
					Metadataitem mdi = (Metadataitem) item;
					boolean enabled = !ModelConfigUtil.isModelConfigCategory (mdi.getMetadata ());
					setEnabled (enabled);
				}
				else
				{
					// First elements of any other type enable the action.
					setEnabled (true);
				}
			}
			else
			{
				setEnabled (false);
			}
	}

}
