package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.manager.editors.BasicEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Basic Action implementation for the multipage editors
 * 
 */
public abstract class BaseEditorAction extends Action implements ActionFactory.IWorkbenchAction, ISelectionListener
{
	protected IWorkbenchWindow	window;
	protected AbstractEditorPage			page;
	protected IStructuredSelection	selection							= null;

	/**
	 * Constructor
	 * 
	 * @param comp the workbench window
	 * @param p the editor page
	 */
	public BaseEditorAction(IWorkbenchWindow comp, AbstractEditorPage p)
	{
		super ();
		window = comp;
		page = p;
		// Stays disabled until the first structured selection arrives.
		setEnabled (false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.actions.ActionFactory.IWorkbenchAction#dispose()
	 */
	public void dispose()
	{
	}

	/*
	* (non-Javadoc)
	* 
	* @see
	* org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart
	* , org.eclipse.jface.viewers.ISelection)
	*/
	public void selectionChanged(IWorkbenchPart workbenchpart, ISelection incoming)
	{
  	if (incoming instanceof IStructuredSelection)
  	{
  		selection = (IStructuredSelection) incoming;
  		setEnableState();
  	}
	}

	/**
	 * Inputs that are not BasicEditorInput always count as modifiable.
	 */
	protected boolean canModify()
	{
		if (page.getEditorInput () instanceof BasicEditorInput && !((BasicEditorInput) page.getEditorInput ()).canModify ())
		{
			return false;
		}
		return true;
	}

	/**
	 * Set the correct enable state for the Action
	 * <p>
	 * Override this method where necessary. Calls setEnabled(true) when the editor isn't
	 * read-only and the selection is not empty, otherwise calls setEnabled(false)
	 */
	protected void setEnableState()
	{
		// Read-only wins over the selection; otherwise any non-empty selection enables the action.
		if (!canModify ())
		{
			setEnabled (false);
		}
		else
			if (selection != null && !selection.isEmpty ())
			{
				setEnabled (true);
			}
			else
			{
				setEnabled (false);
			}
	}
}
