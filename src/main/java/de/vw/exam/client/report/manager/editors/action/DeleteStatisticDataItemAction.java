/*
 * Deletes the first selected statistic data item through the editor input, marks the editor dirty
 * and refreshes the page. It keeps BaseEditorAction's enabling, so any non-empty selection in a
 * modifiable editor enables it, and run casts the first element to Statisticdataitem.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.ui.IWorkbenchWindow;

public class DeleteStatisticDataItemAction extends BaseEditorAction
{
	public static final String	ID	= "de.vw.exam.client.report.manager.DeleteStatisticDataAction";

	public DeleteStatisticDataItemAction(IWorkbenchWindow win, AbstractEditorPage page)
	{
		super (win, page);
		setId (ID);
		setImageDescriptor (Activator.getDefault ()
			.getImageDescriptor ("icons/etool16/delete.gif"));
		setText ("Delete");
		setToolTipText ("Delete this Statistic Data Item");
	}

	@Override
	public void run()
	{
		if (isEnabled ())
		{
			Object item = selection.getFirstElement ();
			((IReportManagerEditorInput) page.getEditorInput ()).deleteStatisticDataItem ((Statisticdataitem) item);
			((BasicEditor) page.getEditor ()).setDirty ();
			page.refresh ();
		}
	}

}
