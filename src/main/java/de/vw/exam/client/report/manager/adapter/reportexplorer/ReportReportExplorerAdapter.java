/*
 * Explorer operations for reports. delete hands the report to ReportDeleter, rename sets the name
 * on a copy reloaded in a new session and commits, and canRename rejects only null or empty names.
 */
package de.vw.exam.client.report.manager.adapter.reportexplorer;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.util.ReportDeleter;
import de.vw.exam.client.report.manager.adapter.reportmanager.ReportReportManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;

/**
 * 
 * Report adapter for iReport explorer.
 * 
 */
public class ReportReportExplorerAdapter
        extends ReportReportManagerAdapter
        implements IReportExplorerAdapter {

    /*
     * (non-Javadoc)
     * 
     * @see de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter#delete(java.lang.Object)
     */
    @Override
    public void 
    delete( final Object obj
    	  ) {
    	// The cast throws ClassCastException for a non-Report object, and no session is opened in
    	// this method.
    	ReportDeleter.delete((Report)obj);
    } // delete(Object)
    
    /*
     * (non-Javadoc)
     * 
     * @see de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter#rename(java.lang.Object, java.lang.String)
     */
    @Override
    public void 
    rename( final Object obj    
    	  , final String newName
    	  ) {
    	final Report report = (Report)obj;
        final DbSession session = report.getDbConnection().createSession();
        session.setAutoCloseAtCommit(false);
        try {
            session.beginTransaction();
            final Report reloaded = report.reload(session);
            // No explicit update call follows. The name change relies on the commit of the session
            // that holds the reloaded report, and the finally block then closes that session.
            reloaded.setName(newName);
            session.commitTransaction();
        } // try
        finally {
        	session.close();
        } // finally
        
    } // rename(Object, String)
    
    /*
     * (non-Javadoc)
     * 
     * @see de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter#canRename(java.lang.Object, java.lang.String)
     */
    @Override
    public boolean 
    canRename( final Object obj       
    		 , final String newName
    		 ) {
        // No trimming is done, so a name made only of spaces passes, unlike in the attachment
        // check.
        if (newName == null || newName.isEmpty()) {
            return false;
        } // if
        return true;
    } // canRename(Object, String)
    
} // class ReportReportExplorerAdapter
