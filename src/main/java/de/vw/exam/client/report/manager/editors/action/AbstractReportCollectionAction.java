/*
 * Base for actions contributed both to editors and to object context menus. The workbench calls
 * setActiveEditor or setActivePart and selectionChanged to keep the editor and selection fields
 * current, and run(IAction) hands over to the subclass's run(). getEditor gives subclasses the
 * editor only when it is a ReportCollectionEditor.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.manager.editors.ReportCollectionEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractReportCollectionAction extends Action implements IEditorActionDelegate, IObjectActionDelegate
{

	protected IStructuredSelection	selection;
	protected IEditorPart editor;

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action
	 * .IAction, org.eclipse.ui.IEditorPart)
	 */
	@Override
	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		editor = targetEditor;
	}

	/**
	 * @param action
	 * @param targetPart
	 * 
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface
	 *      .action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		// Non-editor parts are ignored, so the previously stored editor stays in place.
		if (targetPart instanceof IEditorPart)
		{
			editor = (IEditorPart) targetPart;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IEditorActionDelegate#selectionChanged(org.eclipse.jface.action
	 * .IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection newSelection)
	{
		// Other selection kinds leave the last structured selection unchanged, so selection stays
		// null until a structured one arrives.
		if (newSelection instanceof IStructuredSelection)
		{
			selection = (IStructuredSelection) newSelection;
		}
	}

	/*
	 * Delegates to run()
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action)
	{
		run ();
	}

	/**
	 * @return The active editor if it is a ReportCollectionEditor, otherwise null
	 */
	public ReportCollectionEditor getEditor()
	{
		// Returns null for any other editor kind, so callers must check the result before use.
		if (editor != null && editor instanceof ReportCollectionEditor)
		{
			return (ReportCollectionEditor) editor;
		}
		return null;
	}

}
