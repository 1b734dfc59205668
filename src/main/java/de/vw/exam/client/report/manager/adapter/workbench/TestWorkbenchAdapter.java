/*
 * Supplies the label, fixed test-case icon, children and parent group of a Test for workbench
 * trees. Children come from a fresh session on each call in a fixed order: attachments, measure
 * data, measurements, then subtests. The parent group is loaded in the test's session if it is
 * valid, otherwise in a new one, and is forced to load before any transaction begun here is
 * committed.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.hibernate.Hibernate;

public class TestWorkbenchAdapter implements IWorkbenchAdapter {
	@Override
	public Object[] getChildren(final Object o) {
		Test test = (Test)o;
		final Collection<Object> children = new ArrayList<Object>();
		final DbConnection connection = test.getDbConnection();
		
		if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
			final DbSession session = connection.createSession();
			session.setAutoFlushAtCommit(false);
			try {
				session.beginTransaction();
				test = test.reload(session);
				children.addAll(test.getAttachments());
				children.addAll(test.getMeasuredatas());
				children.addAll(test.getMeasurements());
				children.addAll(test.getSubtests());
				return children.toArray();
			}
			finally {
				session.commitTransaction();
			}
		}
		return new Object[0];
	}
	
	public String getImageKey(final Object o) {
		return "icons/obj16/testcase.gif";
	}

	@Override
	public ImageDescriptor getImageDescriptor(final Object object) {
		return Activator.getDefault().getImageDescriptor(getImageKey(object));
	}

	@Override
	public String getLabel(final Object o) {
		final Test test = (Test)o;
		return test.getName();
	}
	
	@Override
	public Object getParent(final Object o) {
		Test test = (Test)o;
		boolean newSession = false;
		DbSession session = test.getDbSession();

		try {
			if (session == null || !session.isSessionValid()) {
				final DbConnection connection = test.getDbConnection();
				if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
					newSession = true;
					session = connection.createSession();
					session.setAutoFlushAtCommit(false);
					session.beginTransaction();
					test = test.reload(session);
				} else {
					return new Object[0];
				}
			}

			// A valid session without an open transaction gets one here, and newSession makes
			// finally commit it.
			if (!session.isInsideTransaction()) {
				newSession = true;
				session.beginTransaction();
			}

			// A reload that returns no test leaves the parent null instead of failing.
			Grp parent = null;
			if (test != null) {
				parent = test.getGrp();
				Hibernate.initialize(parent);
			}
			return parent;
		}
		finally {
			if (newSession) {
				session.commitTransaction();
			}
		}
	}
}
