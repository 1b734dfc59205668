/*
 * Copy action for metadata pages: run puts the whole current selection on the shared Clipboard,
 * and enabling depends only on the first selected element being a Metadata or Metadataitem that
 * grants READ rights. Unlike BaseEditorAction, it does not consult canModify, so it stays
 * available in read-only editors.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.Clipboard;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * @Description Copies the metadata entries
 */
public class CopyMetadataAction extends BaseEditorAction
{
	public static final String	ID	= "de.vw.exam.client.report.manager.CopyMetadataAction";

	public CopyMetadataAction(IWorkbenchWindow comp, AbstractEditorPage page)
	{
		super (comp, page);
		setId (ID);
		setText ("Copy");
		// Binding to the standard copy command lets the usual copy key trigger this action.
		setActionDefinitionId ("org.eclipse.ui.edit.copy");
		setImageDescriptor (Activator.getDefault ()
			.getImageDescriptor ("icons/etool16/copy.gif"));
		setDisabledImageDescriptor (Activator.getDefault ()
			.getImageDescriptor ("icons/dtool16/copy.gif"));
	}

	/**
	 * Copies the Metadata which where selected (input are Metadata or MetadataItem
	 * elements)
	 */
	@Override
	public void run()
	{
		// The entire selection list is stored, including elements of other types, since only the
		// first element was checked when enabling.
		if (selection != null && !selection.isEmpty ())
		{
			// The selection leads to a list of selected Metadata or MetadataItems
			List<Object> newSelection = selection.toList ();
			// Set clipboard
			Clipboard.getClipboard ()
				.setContent (newSelection);
			Clipboard.getClipboard ()
				.setAction (0);
		}
	}

	@Override
	public void selectionChanged(IWorkbenchPart workbenchPart, ISelection incoming)
	{
		if (incoming instanceof IStructuredSelection)
		{
			selection = (IStructuredSelection) incoming;
			setEnableState ();
		}
	}

	@Override
	protected void setEnableState()
	{
		// Starts disabled so that every path not reaching the rights check below, such as a null
		// or empty selection or another element type, ends disabled.
		setEnabled (false);
		if (selection != null && !selection.isEmpty ())
		{
			// Only the first selected element decides the enable state
			Object target = selection.getFirstElement ();
			if (target instanceof Metadata || target instanceof Metadataitem)
			{
				// Both types are treated as ReportModelEntity here to ask for READ rights.
				ReportModelEntity entity = (ReportModelEntity) target;
				setEnabled (entity.hasRightsTo (AuthorizationKind.READ));
			}
		}
	}
}
