package de.vw.exam.client.report.manager.adapter.reportexplorer;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.manager.adapter.reportmanager.ProjectReportManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

/**
 * 
 * Report adapter for iReport explorer.
 * 
 */
public class ProjectReportExplorerAdapter
        extends ProjectReportManagerAdapter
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
        Project project = (Project)obj;
        
        try {
            // This throws before any session is opened if the user lacks read/write rights on the
            // project or on any descendant.
            this.checkDelete(project);
            
            final DbSession session = project.getDbConnection().createSession();
            session.setAutoCloseAtCommit(false);
            session.beginTransaction();
            try {
                // The entity loaded in this session is deleted, not the caller's instance.
                project = project.reload(session);
                session.delete(project);
                session.commitTransaction();
            } finally {
                session.close();
            }
        } catch (Exception e) {
            final String message = "Could not delete project \"" + project.getName() + "\". ";
        	Log.logger(this).error(message + e.getMessage(), e);
        }

    } // delete(Object)
    
    /**
     * Checks if the user can delete the parent project. This is the case if the 
     * user has read/write rights to the project and every subproject.
     * @param project The parent project.
     * @throws Exception if the rights to a project are insufficient.
     */
    protected void 
    checkDelete( final Project project
    		   ) throws Exception {
        this.checkOperation( project
        				   , AuthorizationKind.READ_WRITE
        				   );
    } // checkDelete(Project):void
    
    /**
     * checks the operation on project.
     * @param project The project.
     * @param kind the kind of authorization (READ, READ_WRITE,...).
     * @throws Exception if the rights to a project are insufficient.
     */
    protected void 
    checkOperation( final Project project
    			  , final AuthorizationKind kind
    			  ) throws Exception {
        
        final DbSession session = project.getDbConnection().createSession();
        // The check only reads, so flushing at commit is switched off.
        session.setAutoFlushAtCommit(false);
        session.beginTransaction();
        try {
            Project p = project.reload(session);
            deepCheck( p
            		 , kind
            		 );
        } // try
        finally {
            session.commitTransaction();
        } // finally
    } //checkOperation 
    
    /**
     * Checks specifed project and all subproject
     * @param project The project
     * @param kind The kind of authorization 
     * @throws Exception if the rights to a project are insufficient.
     */
    protected void 
    deepCheck( final Project project
    		 , final AuthorizationKind kind
    		 ) throws Exception {
        // The project itself is checked first, then its children depth-first. The first project
        // without rights stops the walk, and the message names it. The children must not form a
        // cycle.
        if (!project.hasRightsTo(kind)) {
            throw new Exception("Insufficent rights to subproject \"" + project.getName() + "\".");
        } // if
        for (final Project p : project.getChildren()) {
            deepCheck(p, kind);
        }
    } // deepCheck(Project, AuthorizationKind)
    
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
        final Project project = (Project)obj;
        final DbSession session = project.getDbConnection().createSession();
        try {
            session.beginTransaction();
            final Project p = project.reload(session);
            // There is no update call. The change to the entity loaded in this session is written
            // when the transaction commits.
            p.setName(newName);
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
        // Only null and empty names are refused. Whitespace-only names pass, unlike for
        // attachments and measureviews, and uniqueness is not checked.
        if (newName == null || newName.isEmpty()) {
            return false;
        } // if
        return true;
    } // canRename(Object, String)
    
} // class ProjectReportExplorerAdapter
