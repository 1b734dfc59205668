package de.vw.exam.client.report.manager.adapter.reportexplorer;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.manager.adapter.reportmanager.MeasureviewReportManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.report.manager.measure.editor.ChartEditorInput;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.Iterator;

import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.hibernate.HibernateException;

/**
 * 
 * Report adapter for iReport explorer.
 * 
 */
public class MeasureviewReportExplorerAdapter
        extends MeasureviewReportManagerAdapter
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
        final Measureview measureview = (Measureview)obj;
        // A null object is ignored.
        if (measureview != null) {
            final DbSession session = measureview.getDbConnection().createSession();    
            session.setAutoCloseAtCommit(false);
            try {
                session.beginTransaction();
                final Measureview tmpSignalview = measureview.reload(session);
                // If the row no longer exists, the method returns without deleting or committing.
                // The finally block still closes the session.
                if (tmpSignalview == null) {
                    return;
                } // if
                session.delete(tmpSignalview);
                // Editors are closed before the commit. If the commit then fails, they stay closed
                // although the view still exists.
                closeEditors(tmpSignalview.getId());
                session.commitTransaction();
            } finally {
                session.close();
            }
        }
    } // delete(Object)
    
    /**
     * Closes the open chart editors of this measureview.
     * 
     * @param measureviewId The measureview id.
     */
    private static void 
    closeEditors( final Long measureviewId
    			) {
    	
    	final IWorkbenchPage activePage = RCPTools.getActivePage();
    	// Without an active page, no editors are closed.
    	if( activePage == null ) {
    		return;
    	}
    	
    	for (final IEditorReference refEditor : RCPTools.getActiveEditorReferences()) {
    		try {
    			// getEditorInput may throw PartInitException. Only that editor is skipped, and the
    			// loop continues.
    			if (refEditor.getEditorInput() instanceof ChartEditorInput) {
    				final ChartEditorInput cei = (ChartEditorInput)refEditor.getEditorInput();
    				if (cei.getMeasureview().getId().equals(measureviewId)) {
    					// getEditor(false) does not restore an editor that was never opened. The
    					// second false closes it without saving.
    					activePage.closeEditor(refEditor.getEditor(false), false);
    				}
    			}
    		} catch (PartInitException e) {
    			e.printStackTrace();
    		}
    	}
    } // closeEditors(Long)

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
        // Blank or whitespace-only names are refused before any database access.
        if (newName == null || newName.trim().equals("")) {
            return false;
        } // if

        final Measureview measureview = (Measureview) obj;
        
        // The measuredata parent takes precedence over the measurement parent. A view with neither
        // parent cannot be renamed.
        final Measuredata measuredata = measureview.getMeasuredata();
        if (measuredata != null) {
            return canRename(measuredata, newName);
        } // if
        
        final Measurement measurement = measureview.getMeasurement();
        if (measurement != null) {
            return canRename(measurement, newName);
        } // if

        return false;
    }
    
    /**
     * Checks that no measureview of the measuredata already has the new name.
     * 
     * @param measuredata The measuredata.
     * @param newName The new name.
     * @return true if the name is not used yet.
     */
    private static boolean 
    canRename( final Measuredata measuredata
             , final String newName
    		 ) {
        final DbSession session = measuredata.getDbConnection().createSession();    
        // The session is only read here, and flushing at commit is switched off.
        session.setAutoFlushAtCommit(false);
        try {
            session.beginTransaction();
            Measuredata reloaded = measuredata.reload(session);
            Iterator<Measureview> iterator = reloaded.getMeasureviews().iterator();
            while (iterator.hasNext()) {
                Measureview v = iterator.next();
                // The match is exact and case-sensitive. The view being renamed is in the list
                // too, so renaming it to its current name returns false.
                if (v.getName().equals(newName)) {
                    return false;
                } // if
            } // while
            return true;
        } // try
        finally {
            // Committing in finally ends the transaction after either return and after an
            // exception.
            session.commitTransaction();
        } // finally
    } // canRename(Measuredata):boolean
    
    /**
     * Checks that no measureview of the measurement already has the new name.
     * 
     * @param measurement The measurement.
     * @param newName The new name.
     * @return true if the name is not used yet.
     */
    private static boolean 
    canRename( final Measurement measurement
             , final String newName
    		 ) {
        final DbSession session = measurement.getDbConnection().createSession();    
        session.setAutoFlushAtCommit(false);
        try {
            session.beginTransaction();
            Measurement reloaded = measurement.reload(session);
            Iterator<Measureview> iterator = reloaded.getMeasureviews().iterator();
            while (iterator.hasNext()) {
                Measureview v = iterator.next();
                if (v.getName().equals(newName)) {
                    return false;
                } // if
            } // while
            return true;
        } // try
        finally {
            session.commitTransaction();
        } // finally
    } // canRename(Measurement):boolean
    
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
    	Measureview measureview = (Measureview)obj;
        // The finally block closes the session whether the rename succeeds or fails.
        final DbSession session = measureview.getDbConnection().createSession();
        try {
            session.beginTransaction();
            measureview = measureview.reload(session);
            measureview.setName(newName);
            session.update(measureview);
            session.commitTransaction();
        } // try
        catch(final HibernateException e) {
            // The failure is logged and rethrown, so the caller can tell that the rename failed.
            // Once reload has succeeded, the name shown is that of the reloaded view.
            Log.logger(this).error("Unable to rename measureview " + measureview.getName() + ". " + e.getMessage(), e);
            throw e;
        } // catch
        finally {
            session.close();
        } // finally
    } // rename(Object, String)
    
} // class MeasureviewReportExplorerAdapter
