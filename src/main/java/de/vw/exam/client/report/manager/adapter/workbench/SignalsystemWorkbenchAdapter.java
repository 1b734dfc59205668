/*
 * Supplies the label, fixed axis icon, child signal views and parent measure view of a
 * Signalsystem for workbench trees. getChildren and getParent share one session pattern. They
 * reuse the entity's session if it is still valid; otherwise they open a session on a connection
 * whose status is below ERROR, begin a transaction and reload the entity. A transaction begun here
 * is committed in finally.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.hibernate.Hibernate;

public class SignalsystemWorkbenchAdapter implements IWorkbenchAdapter {
	@Override
	public Object[] getChildren(final Object o) {
		Signalsystem signalsystem = (Signalsystem)o;

		// When the existing session is valid, no transaction is begun here and newSession stays
		// false, so the signal views are read through that session and nothing is committed.
		boolean newSession = false;
		DbSession session = signalsystem.getDbSession();

		try {
			if (session == null || !session.isSessionValid()) {
				final DbConnection connection = signalsystem.getDbConnection();
				if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
					newSession = true;
					session = connection.createSession();
					session.setAutoFlushAtCommit(false);
					session.beginTransaction();
					signalsystem = signalsystem.reload(session);
				} else {
					return new Object[0];
				}
			}

			return signalsystem.getSignalviews().toArray();
		}
		finally {
			if (newSession) {
				session.commitTransaction();
			}
		}
	}
	
	public String getImageKey(final Object o) {
		return "icons/obj16/y_axis.gif";
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(final Object object) {
		return Activator.getDefault().getImageDescriptor(getImageKey(object));
	}

	@Override
	public String getLabel(final Object o) {
		final Signalsystem signalsystem = (Signalsystem)o;
		return signalsystem.getSystem();
	}

	@Override
	public Object getParent(final Object o) {
		Signalsystem signalsystem = (Signalsystem)o;
		// Unlike getChildren, a valid session without an open transaction gets one begun below,
		// and newSession then makes finally commit it.
		boolean newSession = false;
		DbSession session = signalsystem.getDbSession();

		try {
			if (session == null || !session.isSessionValid()) {
				final DbConnection connection = signalsystem.getDbConnection();
				if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
					newSession = true;
					session = connection.createSession();
					session.setAutoFlushAtCommit(false);
					session.beginTransaction();
					signalsystem = signalsystem.reload(session);
				} else {
					return new Object[0];
				}
			}

			if (!session.isInsideTransaction()) {
				newSession = true;
				session.beginTransaction();
			}

			final Measureview measureview = signalsystem.getMeasureview();
			// Forces the lazily loaded measure view to load while the transaction is open, so it
			// stays usable after a transaction begun here is committed.
			Hibernate.initialize(measureview);
			return measureview;
		}
		finally {
			if (newSession) {
				session.commitTransaction();
			}
		}
	}
}
