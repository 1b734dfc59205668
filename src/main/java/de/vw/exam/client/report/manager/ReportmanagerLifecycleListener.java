/*
 * Runs at workbench shutdown to delete the Report Manager temp directory and hide any open report
 * explorer views. Before hiding the views, it switches a window to the Report Manager perspective
 * if another one is active, and switches back afterwards so the user's perspective is kept.
 */
package de.vw.exam.client.report.manager;

import de.vw.exam.client.report.manager.api.IReportManagerGlobalKeys;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.io.File;
import java.util.List;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Listener to clean up at the end of EXAM Report Manager.
 */
public class ReportmanagerLifecycleListener implements IWorkbenchListener {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postShutdown(IWorkbench workbench) {
	}

	/**
	 * Deletes temp files and closes the report explorer views before shutdown.
	 */
	@Override
	public boolean preShutdown(IWorkbench workbench, final boolean forced) 
	{
		File tempdir = FileTools.getSystemTempEntry( IReportManagerGlobalKeys.TEMP_DIR_NAME );
		
		if ( tempdir != null ) 
		{
			FileTools.deleteDirectory(tempdir);
		}
		
		for ( IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows() ) 
		{
			// The loop ends at the first window without the Report Manager perspective, so later
			// windows are not visited. Either way, shutdown is never vetoed.
			if ( !RCPTools.isPerspectiveOpen(window, "perspective.reportmanager.nonRestricted") ) 
			{
				return true;
			}
			closeReportExplorerViews(window);
		}
		
		return true;
	}
	
	
	private static void closeReportExplorerViews(IWorkbenchWindow window) 
	{
		// The active perspective id is read first so that it can be restored at the end.
		String perspectiveId = window.getActivePage().getPerspective().getId();		
		if ( !"perspective.reportmanager.nonRestricted".equals(perspectiveId) )
		{
			RCPTools.showPerspective( "perspective.reportmanager.nonRestricted" );
		}
		
		List<IViewReference> allViewReferences = RCPTools.getAllViewReferences();
		for ( IViewReference ref : allViewReferences ) 
		{
			if ( ref.getId().equals( "view.report.manager.reportExplorer.nonRestricted" ) ) 
			{
				// getView(false) does not restore a view that was never created, so only explorers
				// that are already instantiated get hidden.
				IViewPart rev = ref.getView( false );
				if( rev != null )
				{
					rev.getViewSite().getPage().hideView( rev );
				}
			}
		}
		if ( !"perspective.reportmanager.nonRestricted".equals(perspectiveId) )
		{
			RCPTools.showPerspective(perspectiveId);
		}
	}
}
