/*
 * Deletes one metadata entry through the editor input, marks the editor dirty and refreshes the
 * page. Enabling requires a modifiable editor and a first selected element that is a Metadata or
 * Metadataitem outside a ModelConfig category.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.util.ModelConfigUtil;
import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.ui.IWorkbenchWindow;

public class DeleteMetaDataAction extends BaseEditorAction
{
	private static final String	ID	= "de.vw.exam.client.report.manager.DeleteMetaDataAction";

	public DeleteMetaDataAction(IWorkbenchWindow comp, AbstractEditorPage p)
	{
		super (comp, p);
		setId (ID);
		setText ("Delete");
		setImageDescriptor (Activator.getDefault ()
			.getImageDescriptor ("icons/etool16/delete.gif"));
		setToolTipText ("Delete the MetaData.");
	}

	@Override
	public void run()
	{
		// The enabled state ensures the first element is a Metadata or Metadataitem, so any
		// non-Metadata element goes to deleteMetaDataItem; only the first element of a
		// multi-selection is deleted.
		if (isEnabled ())
		{
			Object item = selection.getFirstElement ();
			if (item instanceof Metadata)
			{
				((IReportManagerEditorInput) page.getEditorInput ()).deleteMetaData ((Metadata) item);
			}
			else
			{
				((IReportManagerEditorInput) page.getEditorInput ()).deleteMetaDataItem ((Metadataitem) item);
			}
			((BasicEditor) page.getEditor ()).setDirty ();
			// The editor is marked dirty and the page refreshed so the removed entry disappears
			// from the view.
			page.refresh ();
		}
	}

	/**
	 * A read-only editor disables. An empty selection has no first element and so disables too.
	 */
	@Override
	protected void setEnableState()
	{
		// disable deletion of ModelConfig metadata
		Object item = selection.getFirstElement ();
		if (!canModify ())
		{
			setEnabled (false);
		}
		else if (item instanceof Metadata)
		{
			Metadata md = (Metadata) item;
			boolean enabled = !ModelConfigUtil.isModelConfigCategory (md);
			setEnabled (enabled);
		}
		else if (item instanceof Metadataitem)
		{
			Metadataitem mdi = (Metadataitem) item;
			// An item is judged by the category of the Metadata it belongs to.
			boolean enabled = !ModelConfigUtil.isModelConfigCategory (mdi.getMetadata ());
			setEnabled (enabled);
		}
		else
		{
			setEnabled (false);
		}
	}

}
