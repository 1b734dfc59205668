/*
 * Lets the report model browser tree accept three kinds of drops: tree elements dragged inside the
 * workbench (local selection), XML report files from the file system, and plugin transfers. While
 * a drag hovers, dragOver decides the allowed operation for the item under the cursor. It checks
 * the project's database connection, then either the database manager adapter (local selections)
 * or the project's read/write rights (files and plugin data), and caches the answer in three
 * fields until the item or operation changes. On drop, a local selection becomes a copy or move
 * CopyJob after a confirmation, each file becomes an ImportXMLReportJob, and anything else goes to
 * PluginDropAdapter.
 */
package de.vw.exam.client.report.manager.view;

import de.vw.exam.client.report.datamodel.EnhancedReportDataModelPlugin;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.imp.xml.ImportXMLReportJob;
import de.vw.exam.client.report.manager.job.CopyJob;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.shared.common.types.BooleanByRef;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PluginDropAdapter;
import org.eclipse.ui.part.PluginTransfer;

/**
 * 
 * Implementation of a plugin drop adapter. Implemented to handle XML report file drops as well
 * as local selection drops.
 *
 */
public class ReportModelBrowserDropTarget extends PluginDropAdapter 
{
    /** the last drag operation */
    private int lastOperation = DND.DROP_NONE;
    
    /** the last drag over target */
    private Object lastTarget = null;
    
    /** the detail decided by the last evaluated drag over */
    private int lastDetail = DND.DROP_NONE;
    
    /**
     * Constructor
     * @param viewer {@link StructuredViewer}
     */
    public ReportModelBrowserDropTarget(StructuredViewer viewer)
    {
        super(viewer);

	    // Registers a DropTarget of its own on the viewer's control, limited to copy and move, for
	    // local selection, file and plugin transfers. The addDropListener call is what routes the
	    // SWT drag events to the overrides below.
	    DropTarget dropTarget = new DropTarget(viewer.getControl(), 
	        DND.DROP_COPY | DND.DROP_MOVE);
	    Transfer[] types =
	        new Transfer[] {LocalSelectionTransfer.getTransfer(), FileTransfer.getInstance(),
	            PluginTransfer.getInstance()};
	    dropTarget.setTransfer(types);
	    dropTarget.addDropListener(this);
    }
    
    /**
     * @see org.eclipse.swt.dnd.DropTargetAdapter#drop(org.eclipse.swt.dnd.DropTargetEvent)
     */
    @Override
    public void drop(DropTargetEvent event) 
    {
        // Clearing the cached target makes the next drag evaluate dragOver from scratch instead of
        // reusing the answer for the item just dropped on.
        lastTarget = null;
	    if (LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)) 
        {
	        // Only the wording of the question depends on event.detail; any detail other than move
	        // is called copy here, although jobs below are scheduled only for move or copy.
	        final String action = (event.detail == DND.DROP_MOVE) ? "move" : "copy";
	        final BooleanByRef result = new BooleanByRef();
	        // The dialog opens synchronously on the display thread, and its answer leaves the
	        // lambda through a BooleanByRef, since a captured local variable cannot be assigned
	        // inside a lambda.
	        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                   
                   String message = new StringBuilder("Do you really want to ").append(action).append(" " +
                           "these elements?").toString(); //$NON-NLS-1$
                   result.set(MessageDialog.openQuestion(RCPTools.getActiveShell(),
                       "Confirm refactoring", message)); //$NON-NLS-1$
        });
	        
            // Answering No ends the drop without scheduling anything.
            if (!result.toBoolean()) 
            {
	            return;
	        }
            
		    try 
            {
		        // The item dropped on supplies the destination; the dragged elements come from the
		        // local selection transfer, not from event.data.
		        Object target = event.item.getData();
                Object source = LocalSelectionTransfer.getTransfer().getSelection();
                if (source instanceof IStructuredSelection) 
                {
                    IStructuredSelection sel = (IStructuredSelection) source;
                    List<Object> selection = Arrays.asList(sel.toArray());

                    // Move and copy differ only in the job name and the last flag passed to
                    // CopyJob; any other detail schedules no job but still refreshes the view.
                    if (event.detail == DND.DROP_MOVE) 
                    {
                        CopyJob copyJob = new CopyJob("Move", selection, target, true); //$NON-NLS-1$
                        // setUser(true) marks the job as started by the user, so the platform
                        // shows its progress.
                        copyJob.setUser(true);
                        copyJob.schedule();
                    }
                    else if (event.detail == DND.DROP_COPY) 
                    {
                        CopyJob copyJob = new CopyJob("Copy", selection, target, false); //$NON-NLS-1$
                        copyJob.setUser(true);
                        copyJob.schedule();
                    }
                    
                    RefreshReportModelBrowserView.clearAndRefresh();
                }
		    } 
            catch (RuntimeException e) 
            {
                // a failed drop is ignored
		    }

	    } 
        else if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) 
        {
            try
            {
                // For a file transfer, event.data holds the paths of the dropped files.
                String[] files = (String[])event.data;
                Object target = event.item.getData();
                Project targetProject = null;

                // A project node is resolved to its root Project in the database; a closed
                // project, or a connection that is missing or in error, returns without importing
                // anything.
                if (target instanceof IReportProject)
                {
                    try
                    {
                        IProject project = ((IReportProject)target).convert();
                        if (!ProjectHelper.isOpen(project))
                        {
                            return;
                        }
                        
                        DbConnection connection = null;
                        if ((connection = DbFactory.getDbConnection(project)) == null || connection.isInError())
                        {
                            return; 
                        }
                        
                        // The root project is read inside a transaction that is committed in the
                        // finally block even if the lookup throws.
                        DbSession session = connection.createSession();
                        session.beginTransaction();
                        try
                        {
                            targetProject = EnhancedReportDataModelPlugin.getDefault().getRootProject(project, session);
                        }
                        finally
                        {
                            session.commitTransaction();    
                        }
                    }
                    catch (Throwable e)
                    {
                        // Any Throwable here, Errors included, is logged rather than rethrown.
                        Log.logger(this).error("error opening Database",e); //$NON-NLS-1$
                    }
                }
                else
                {
                    // Any other target item is used as a Project directly; if it is not one, the
                    // cast throws a ClassCastException that the outer catch logs.
                    targetProject = (Project)event.item.getData();
                }
                
                // Each dropped file gets its own import job into the same target project,
                // scheduled independently of the others.
                for (String file : files)
                {
                    ImportXMLReportJob job = new ImportXMLReportJob(targetProject, file);
                    job.setUser(true);
                    job.schedule();
                }
            }
            catch (RuntimeException e)
            {
                Log.logger(this).error("Can't open Report File", e); //$NON-NLS-1$
            }
        }
        else
        {
            // Plugin transfers are handled by PluginDropAdapter.
            super.drop(event);
        }
    }

    /**
     * @see org.eclipse.swt.dnd.DropTargetAdapter#dragOver(org.eclipse.swt.dnd.DropTargetEvent)
     */
    @Override
    public void dragOver(DropTargetEvent event) 
    {
        // Selection highlight, node expansion and scrolling are requested on every hover, whatever
        // operation is decided below.
        event.feedback =  DND.FEEDBACK_SELECT | DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
        
        // dragOver fires repeatedly while the cursor moves. Over the same item with the same
        // requested operation, the last decided detail is reused so the database checks are not
        // repeated. Example: a move drag over a report is evaluated once, to MOVE or NONE.
        // Pressing the copy modifier changes event.detail to COPY, which no longer equals
        // lastOperation, so the item is evaluated again.
        if (event.item != null)
        {
            if (event.item.getData().equals(this.lastTarget))
            {
                if (event.detail == this.lastOperation) 
                {
                    event.detail = this.lastDetail;
                    return;
                }
            }
            else
            {
                // A new item becomes the cached target; nothing about it is cached yet, so it is
                // evaluated below.
                this.lastTarget = event.item.getData();
            }
        }
        
        // A NONE request falls back to the last real operation, so the checks still test copy or
        // move; a real request is remembered for the cache test above.
        int operation = event.detail;
        if (operation == DND.DROP_NONE) 
        {
            operation = this.lastOperation;
        }
        else
        {
            this.lastOperation = operation;
        }
        
        // The base class runs first to update its own drag state; whatever it leaves in
        // event.detail is discarded, and the detail is recomputed starting from NONE.
        super.dragOver(event);
        
        event.detail = DND.DROP_NONE;
        this.lastDetail = DND.DROP_NONE;
        if (event.item != null) 
        {
            Object target = event.item.getData();
            
            // A project node whose connection is missing, in error or fails to open returns with
            // NONE, which lastDetail already holds for the cache.
            if (target instanceof IReportProject)
            {
                try
                {
                    DbConnection connection = DbFactory.getDbConnection(((IReportProject)target).convert());
                    if (connection == null || connection.isInError()) 
                    {
                      return;
                    }
                }
                catch (Exception e)
                {
                    return; // can't use database 
                }
            }
            
            // Local selections may be copied or moved; file and plugin transfers can at most be
            // copied.
            if (LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)) 
            {
                this.dragOverLocalTransfer(event, operation, target);
            }
            else if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) 
            {
                dragOverExternalTransfer(event, target);
            }
            else if (PluginTransfer.getInstance().isSupportedType(event.currentDataType)) 
            {
                dragOverExternalTransfer(event, target);
            }
            // Stores the decided detail so the next event over the same item with the same
            // operation returns it at once.
            this.lastDetail = event.detail;
        }
    }

    /**
     * A file or plugin transfer is dragged over the report model browser; the drop is allowed
     * only if the target project can be resolved and grants read/write rights.
     * 
     * @param event
     * @param target
     */
    private void dragOverExternalTransfer(DropTargetEvent event, Object target)
    {
        // As in the file branch of drop, a project node is resolved to its root project, here read
        // through ProjectHome in a session with auto flush at commit turned off.
        Project targetProject = null;

        if (target instanceof IReportProject)
        {
            try
            {
                IProject project = ((IReportProject)target).convert();
                // A closed project or an unusable connection returns before the rights check,
                // leaving event.detail at the NONE set by dragOver.
                if (!ProjectHelper.isOpen(project))
                {
                    return;
                }
                
                DbConnection connection = null;
                if ((connection = DbFactory.getDbConnection(project)) == null || connection.isInError())
                {
                    return; 
                }
                
                DbSession session = connection.createSession();
                session.setAutoFlushAtCommit(false); // do not auto flush!
                try
                {
                    session.beginTransaction();
                    targetProject = ProjectHome.getRootProject(session);
                }
                finally
                {
                    session.commitTransaction();    
                }
            }
            catch (Throwable e)
            {
                // A failure is logged and leaves targetProject null, so the drop stays disallowed.
                Log.logger(this).error("error opening Database",e); //$NON-NLS-1$
            }
        }
        else if (target instanceof Project)
        {
            targetProject = (Project)target;
        }        
        
        // Only READ_WRITE rights allow the drop, and only as a copy; a target that is neither a
        // project node nor a Project leaves the detail at NONE.
        if (targetProject != null  && targetProject.hasRightsTo(AuthorizationKind.READ_WRITE))
        {
            event.detail = DND.DROP_COPY;
        }
    }
    
    /**
     * @param event
     * @param operation
     * @param target
     */
    private static void dragOverLocalTransfer(DropTargetEvent event, int operation, Object target) 
    {
        Object source = LocalSelectionTransfer.getTransfer().getSelection();
        if (source instanceof IStructuredSelection) 
        {
            IStructuredSelection sel = (IStructuredSelection) source;
            // The database manager adapter for the target item decides whether elements may be
            // placed there; with no adapter the detail stays NONE.
            IDatabaseManagerAdapter adapter = Platform
                .getAdapterManager().getAdapter(target, IDatabaseManagerAdapter.class);

            if (adapter == null) 
            {
                return;
            }
            
            // Every selected element must pass the adapter's check, and &= keeps calling the
            // adapter for each element even after one has failed. An empty selection leaves the
            // flag true and allows the operation. Operations other than copy and move leave NONE.
            if (operation == DND.DROP_COPY) 
            {
                boolean canCopy = true;
                for (Object item : sel.toArray()) {
                    canCopy &= adapter.canCopy(target, item);
                }
                if (canCopy) {
                    event.detail = operation;
                }
            } 
            else if (operation == DND.DROP_MOVE) 
            {
                boolean canMove = true;
                for (Object item : sel.toArray()) {
                    canMove &= adapter.canMove(target, item);
                }
                if (canMove) {
                    event.detail = operation;
                }
            }
        }
    }
    
    /**
     * @see org.eclipse.swt.dnd.DropTargetAdapter#validateDrop(java.lang.Object, int, org.eclipse.swt.dnd.TransferData)
     */
    @Override
	public boolean validateDrop(Object target, int operation,
			TransferData transferType) {
		// Local selection and file transfers are accepted here for any target, so the real
		// decision for them is made in dragOver; a null or any other transfer type is judged by
		// PluginDropAdapter.
		if (transferType != null) 
        {
			if (LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) 
            {
				return true;
			} 
            else if (FileTransfer.getInstance().isSupportedType(transferType)) 
            {
				return true;
			}
		}
		return super.validateDrop(target, operation, transferType);
	}
}
