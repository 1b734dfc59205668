/*
 * Explorer operations for signalsystems, whose name is the system field. delete does nothing,
 * canRename checks the new name against the other signalsystems of the same measureview, and
 * rename stores it through a new session.
 */
package de.vw.exam.client.report.manager.adapter.reportexplorer;

import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.manager.adapter.reportmanager.SignalsystemReportManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;

/**
 * 
 * Report adapter for iReport explorer.
 * 
 */
public class SignalsystemReportExplorerAdapter
        extends SignalsystemReportManagerAdapter
        implements IReportExplorerAdapter {

    /*
     * (non-Javadoc)
     * 
     * @see de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter#delete(java.lang.Object)
     */
    @Override
    public void 
    delete( final Object obj
    	  ) 
    {
        // Signalsystems are not deleted.
    } // delete(Object)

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
        // Only the exact empty string is rejected, so a blank name such as " " goes on to the
        // duplicate check.
        if ("".equals(newName)) {
            return false;
        } // if
        
        final Signalsystem signalsystem = (Signalsystem)obj;
        
        final DbSession session = signalsystem.getDbConnection().createSession();
        // The check only reads, so auto flush at commit is turned off, and the finally block
        // commits on every return path.
        session.setAutoFlushAtCommit(false);
        session.beginTransaction();
        try {
            Signalsystem reloadedSignalsystem = signalsystem.reload(session);
            for (Signalsystem s : reloadedSignalsystem.getMeasureview().getSignalsystems()) {
                // The reloaded signalsystem itself is skipped by reference comparison. Example: a
                // measureview holds systems "A" and "B". Renaming B to "A" finds A and returns
                // false. Renaming B to "B" meets only B itself and returns true.
                if (s.getSystem().compareTo(newName) == 0 && s != reloadedSignalsystem) {
                    return false;
                } // if
            } // for
            return true;
        } // try
        finally {
            session.commitTransaction();
        } // finally
    } // canRename(Object, String)

    /*
     * (non-Javadoc)
     * 
     * @see de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter#rename(java.lang.Object, java.lang.String)
     */
    @Override
    public void 
    rename( final Object obj    
    	  , final String newName
    	  ) 
    {
        final Signalsystem signalsystem = (Signalsystem)obj;
        final DbSession session = signalsystem.getDbConnection().createSession();    
        session.setAutoCloseAtCommit(false);
        try {
            session.beginTransaction();
            final Signalsystem reloadedSignalsystem = signalsystem.reload(session);
            // The new name goes into the system field of the reloaded copy and is persisted by the
            // commit that follows.
            reloadedSignalsystem.setSystem(newName);
            session.commitTransaction();
        } // try
        finally {
            session.close();
        } // finally
    } // rename(Object, String)
    
} // class SignalsystemReportExplorerAdapter
