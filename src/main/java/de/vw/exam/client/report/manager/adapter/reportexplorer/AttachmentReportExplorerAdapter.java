/*
 * Explorer operations for attachments. delete and rename each open a fresh database session from
 * the attachment's connection, reload the attachment in it, change the database, commit, and close
 * the session in a finally block. canRename only checks that the name has visible characters and
 * does not look at other attachments.
 */
package de.vw.exam.client.report.manager.adapter.reportexplorer;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.manager.adapter.reportmanager.AttachmentReportManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import org.hibernate.HibernateException;

/**
 * 
 * Report adapter for iReport explorer.
 * 
 */
public class AttachmentReportExplorerAdapter
        extends AttachmentReportManagerAdapter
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
    	final Attachment attachment = (Attachment)obj;
        // A null object is ignored, and an object of another type fails at the cast above with
        // ClassCastException.
        if (attachment != null) {
            final DbSession session = attachment.getDbConnection().createSession();    
            // Auto close at commit is turned off, and the finally block closes the session once on
            // every path, including after a failed reload or delete.
            session.setAutoCloseAtCommit(false);
            try {
                session.beginTransaction();
                // The passed attachment is reloaded through the new session, and the reloaded copy
                // is what gets deleted, so the delete works on an object of this session.
                final Attachment tmpAttachment = attachment.reload(session);
                session.delete(tmpAttachment);
                session.commitTransaction();
            } finally {
                session.close();
            }
        }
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
        // Whitespace is trimmed before the empty test, so "  " is rejected just like null or "".
        // Duplicate names are not checked.
        if (newName == null || newName.trim().equals("")) {
            return false;
        } // if
        return true;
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
    	  ) {
        Attachment attachment = (Attachment)obj;
        final DbSession session = attachment.getDbConnection().createSession();
        session.setAutoCloseAtCommit(false);
        try {
            session.beginTransaction();
            attachment = attachment.reload(session);
            attachment.setName(newName);
            session.update(attachment);
            session.commitTransaction();
        } // try
        catch(final HibernateException e) {
            // A transaction that is still open is rolled back. The exception is logged and
            // rethrown, so the caller can tell that the rename failed.
            if(session.isInsideTransaction()) {
                session.rollbackTransaction();
            } // if
            // Once reload has succeeded, the logged name is that of the reloaded attachment.
            Log.logger(this).error("Unable to rename attachment " + attachment.getName() + ". " + e.getMessage(), e);
            throw e;
        } // catch
        finally {
            session.close();
        } // finally
    } // rename(Object, String)
    
} // class AttachmentReportExplorerAdapter
