/*
 * Copy action for the report model browser. run puts the view's current structured selection into
 * the application clipboard, sets the clipboard action to DROP_NONE and updates the view.
 * Enablement is recomputed on every structured selection change. It allows copying only in the
 * model browser, when the first element is a project or report and every selected project or
 * report grants read rights.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class CopyToClipboardAction extends BaseReportModelBrowserAction 
{
	  private ReportModelBrowserView view;
	  private IWorkbenchPart part;

	  /**
	   * The plugins constructor
	   */
	  public CopyToClipboardAction(ReportModelBrowserView view, IWorkbenchWindow window)
	  {
	    super(window);
	    
	    setText("Copy");
	    this.view = view;
	    setActionDefinitionId("org.eclipse.ui.edit.copy"); // Standard copy shortcut
	    setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/etool16/copy.gif"));
	    setDisabledImageDescriptor(Activator.getDefault().getImageDescriptor("icons/dtool16/copy.gif"));
	  }

	  /** inherited JavaDoc */
	  @Override
	  public void run()
	  {
	    // run reads the selection from the view itself, not the selection field used for
	    // enablement.
	    if (this.view.getSelection() instanceof IStructuredSelection)
	    {
	      IStructuredSelection sel = (IStructuredSelection)this.view.getSelection();

	      List<Object> list = sel.toList();
	      Clipboard.getClipboard().setContent(list);
	      Clipboard.getClipboard().setAction(DND.DROP_NONE);
		  this.view.updateView();
	    }
	  }
	  
	@Override
	protected void setEnableState() 
	{
		// The action starts disabled and each failed check returns early, so only the full path
		// through every check enables it.
		setEnabled(false);
		
		if (selection == null || selection.isEmpty())
		{
			return;
		}
		
	    Object target = selection.getFirstElement();
	    
	    // only projects and reports of the model browser can be copied
	    if (this.part instanceof ReportModelBrowserView 
	        && ((target instanceof Project) || target instanceof Report))
	    {
	      // Elements that are neither projects nor reports are not checked; a single project or
	      // report without READ rights keeps the action disabled.
	      for (Object element : selection.toList())
	      {
	        if ((element instanceof Project || element instanceof Report)
	            && !((ReportModelEntity) element).hasRightsTo(AuthorizationKind.READ))
	        {
	          return;
	        }
	      }
	      
	      setEnabled(true);
	    }	    
	}
	
	@Override
	public void selectionChanged(IWorkbenchPart workbenchPart, ISelection incoming) 
	{
		// The part is stored before setEnableState runs, because enablement requires it to be the
		// model browser view; a non-structured selection leaves the selection and the enabled
		// state as they were.
		this.part = workbenchPart;
		if (incoming instanceof IStructuredSelection)
		{
			this.selection = (IStructuredSelection) incoming;
    	setEnableState();
		}
	}
}
