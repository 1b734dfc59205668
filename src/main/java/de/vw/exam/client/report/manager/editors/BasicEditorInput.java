package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.ui.IPersistableElement;
import org.hibernate.HibernateException;

/**
 * Basic implementation of the editor input class
 *
 */
public abstract class BasicEditorInput implements IReportManagerEditorInput {

	/**
	 * The session instance for this editor.
	 */
	protected DbSession session;

	/**
	 * Called from BasicEditor.dispose().
	 */
	public void close() {
		session.close();
	}

	/**
	 * Removes the item from its Metadata's collection before deleting it, so the parent keeps no
	 * deleted entry. The change is committed immediately, independent of save().
	 */
	public void deleteMetaDataItem(final Metadataitem metadataitem) {
		session.beginTransaction();
		metadataitem.getMetadata().removeMetadataitem(metadataitem);
		session.delete(metadataitem);
		session.commitTransaction();
	}

	public void deleteStatisticDataItem(final Statisticdataitem item) {
		session.beginTransaction();
		item.getReport().removeStatisticdataitem(item);
		session.delete(item);
		session.commitTransaction();		
	}

	public abstract void reInitialize();
	
	/**
	 * Writes pending session changes. A HibernateException rolls back and is rethrown, so the
	 * caller sees the failure.
	 */
	public void save() {
		session.beginTransaction();
		try {
			session.flush();
			session.commitTransaction();
		} catch (HibernateException e) {
			session.rollbackTransaction();
			throw e;
		}
	}

	

	public boolean exists() {
		return false;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return null;
	}

	public Object getAdapter(final Class adapter) {
		return null;
	}

	public boolean canModify() {
		return true;
	}
	
	/**
	 * A read-only input named "Report A" gives "Report A (Read Only)".
	 */
	public String getTitle() {
	    String rval = this.getName();
	    
	    if (!canModify()) {
	    	rval = rval + " (Read Only)";
	    }  
	    return rval;
	}
	
}
