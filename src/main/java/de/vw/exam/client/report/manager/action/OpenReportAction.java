/*
 * Opens a report in a report explorer under the Report Manager perspective. The report comes
 * either from a Report object held directly or from a report history entry that is reloaded from
 * the project's database. run wraps the work in a busy cursor and prefers the direct report when
 * both are set. Both paths check READ rights first, and every failure is logged instead of thrown.
 */
package de.vw.exam.client.report.manager.action;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.manager.api.util.ReportHistory;
import de.vw.exam.client.report.manager.api.util.ReportHistoryItem;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.project.ProjectHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.PlatformUI;

public class OpenReportAction extends Action 
{
	public static final String ID = "de.vw.exam.client.report.manager.openReportAction";

	protected ReportHistoryItem reportItem = null;
	protected Report report = null;

	public OpenReportAction() {
		super();
		setId(ID);
		// The ampersand marks O as the menu mnemonic.
		setText("&Open Report...");
		setToolTipText("Open a Report in the ReportExplorer.");
	}

	public OpenReportAction(ReportHistoryItem reportItem) 
	{
		this();
		// History entries show the report name as their menu label instead of the generic text.
		setText( reportItem.getReportName() );
		this.reportItem = reportItem;
	}

	public OpenReportAction( Report report) 
	{
		this();
		this.report = report;
	}

	@Override
	public void run() 
	{
		Runnable operation = new Runnable() 
		{
			@Override
			public void run() 
			{
				Report myReport = report;
				if (myReport != null) 
				{
					openReport(myReport);
					return;
				}
				ReportHistoryItem myReportItem = reportItem;
				if (myReportItem != null) 
				{
					openHistoryItem(myReportItem);
					return;
				}
			}
		};
		// showWhile runs the operation synchronously on the calling thread while showing a busy
		// cursor on the workbench display.
		BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), operation);
	}

	protected void openReport(Report rep) 
	{		
		Logger log = Log.logger(this);
		
		if( rep.hasRightsTo( AuthorizationKind.READ ) )		
		{		
			// Throwable is caught so that a failure during the perspective switch or the opening
			// is only logged and never reaches the UI.
			try 
			{
				RCPTools.showPerspective( "perspective.reportmanager.nonRestricted" );				
				ReportExplorerManager.getInstance().openReport(rep);
			} 
			catch (Throwable e) 
			{		
				log.error("Failed to open Report " + rep.getName(), e);
			}
		}
		else
		{
			String msg = "Insufficent permissions to open report \"";
			log.error( msg + rep.getName() + "\"" );
		}
	}

	protected void openHistoryItem(ReportHistoryItem item) 
	{		
		Logger log = Log.logger(this);
		
		// The entry is removed before any check, so it leaves the history even if opening fails
		// below.
		ReportHistory.getInstance().remove(item);
		
		String reportName = item.getReportName();
		try 
		{
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(item.getProject());
			String projectName = project.getName();
			
			if (!ProjectHelper.isOpen(project)) 
			{
				String msg = "Failed to open Report " + reportName + ". Report Project \"" + projectName + "\" is closed.";
				log.error(msg);
				return;
			}
			DbConnection connection = LazyLoadingReportProjectHelper.getDbConnection(project);
			if( connection == null ) 	
			{
				String msg = "Failed to open Report " + reportName + ". Connection to database \"" + projectName + "\" could not be created.";
				log.error(msg);
				return;
			}
			
			// A connection already in error ends the attempt without a log entry.
			if ( connection.isInError() ) 
			{
				return;
			}
			// loaded anew on every run: the report of an earlier run may stem from a disposed connection
			Report report;
			DbSession session = connection.createSession();
			session.setAutoFlushAtCommit( false );
			try 
			{
				session.beginTransaction();
				
				// A null result is treated as a report that has been deleted.
				report = (Report) session.get( Report.class, item.getReportId() );
				if (report == null) 
				{
					String msg = "Report '" + item.getReportName() + "' has been deleted and cannot be opened any more.";
					log.error(msg);
					return;					
				}
				
				if( !report.hasRightsTo( AuthorizationKind.READ ) )			
				{
					String msg = "Insufficent permissions to open report \"";
					log.error( msg + report.getName() + "\"" );
					return;
				}				
			} 
			finally 
			{
				// Because the commit is in finally, it also runs on the early returns for a
				// deleted report or missing rights, so the transaction is ended on every path.
				session.commitTransaction();
			}
			// The explorer is opened only after the transaction has been committed.
			RCPTools.showPerspective( "perspective.reportmanager.nonRestricted" );					
			ReportExplorerManager.getInstance().openReport(report);
		} 
		catch (Throwable e) 	
		{			
			log.error("Failed to open Report " + reportName, e);
		}
	}
}
