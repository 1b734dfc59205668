/*
 * Supplies the label, valuation icon, attachments and parent Test of a Subtest for workbench
 * trees. getChildren opens a fresh session on each call and lists only attachments. getParent
 * reuses the subtest's session when it is valid and otherwise opens one, committing only a
 * transaction it began.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Subtest;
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

public class SubtestWorkbenchAdapter implements IWorkbenchAdapter {
	@Override
	public Object[] getChildren(final Object o) {
		Subtest subTest = (Subtest)o;
		final Collection<Object> children = new ArrayList<Object>();
		final DbConnection connection = subTest.getDbConnection();
		
		if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
			final DbSession session = connection.createSession();
			session.setAutoFlushAtCommit(false);
			try {
				session.beginTransaction();
				subTest = subTest.reload(session);
				children.addAll(subTest.getAttachments());
				return children.toArray();
			}
			finally {
				// Commits even when the reload or the attachment read throws, so the fresh
				// session's transaction never stays open.
				session.commitTransaction();
			}
		}
		return new Object[0];
	}
	
	/**
	 * Valuations other than PASS, OPEN, FAIL and ERROR keep the info icon; for example, PASS
	 * selects subtest_pass.gif.
	 */
	public String getImageKey(final Object o) {
		final Subtest test = (Subtest)o;
		String imageKey = "icons/obj16/subtest_info.gif";

		switch (test.getValuation()) {
			case PASS :
				imageKey = "icons/obj16/subtest_pass.gif";
				break;

			case OPEN :
				imageKey = "icons/obj16/subtest_open.gif";
				break;

			case FAIL :
				imageKey = "icons/obj16/subtest_fail.gif";
				break;

			case ERROR :
				imageKey = "icons/obj16/subtest_error.gif";
				break;

			default :
				break;
		}
		return imageKey;
	}

	@Override
	public ImageDescriptor getImageDescriptor(final Object object) {
		return Activator.getDefault().getImageDescriptor(getImageKey(object));
	}

	@Override
	public String getLabel(final Object o) {
		final Subtest subTest = (Subtest)o;
		return subTest.getName();
	}
	
	@Override
	public Object getParent(final Object o) {
		Subtest subTest = (Subtest)o;
		boolean newSession = false;
		DbSession session = subTest.getDbSession();

		try {
			if (session == null || !session.isSessionValid()) {
				final DbConnection connection = subTest.getDbConnection();
				if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
					newSession = true;
					session = connection.createSession();
					session.setAutoFlushAtCommit(false);
					session.beginTransaction();
					subTest = subTest.reload(session);
				} else {
					// Returned when no valid session exists and the connection is missing or its
					// status severity is ERROR or worse.
					return new Object[0];
				}
			}

			if (!session.isInsideTransaction()) {
				newSession = true;
				session.beginTransaction();
			}

			final Test parent = subTest.getTest();
			// Loads the lazy Test while the transaction is open, so it remains usable after a
			// transaction begun here is committed.
			Hibernate.initialize(parent);
			return parent;
		}
		finally {
			if (newSession) {
				session.commitTransaction();
			}
		}
	}
}
