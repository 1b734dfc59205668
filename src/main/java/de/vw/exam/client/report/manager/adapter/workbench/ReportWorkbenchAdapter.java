/*
 * Supplies the tree label, icon, children and parent of a Report for Eclipse workbench views.
 * getChildren always opens its own database session. getParent reuses the report's session when it
 * is still valid and opens one otherwise, committing only a transaction it began. The icon depends
 * on whether the report is a collection and whether it is currently cut to the clipboard. The
 * parent is the owning Project, or a ReportProject wrapper when that project is top level.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ReportWorkbenchAdapter implements IWorkbenchAdapter {
	
	/**
	 * Returns attachments, measure data, measurements and then the children of each top-level
	 * group named root, in that order; the root group itself is not listed. A missing connection,
	 * a connection whose status severity is ERROR or worse, or a report that reloads as null all
	 * give an empty array.
	 */
	@Override
	public Object[] getChildren(final Object o) {
		Report report = (Report)o;
		
		final Collection<Object> children = new ArrayList<Object>();
		final DbConnection connection = report.getDbConnection();
		if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
			final DbSession session = connection.createSession();
			session.setAutoFlushAtCommit(false);
			try {
				session.beginTransaction();
				report = report.reload(session);
				if (report != null) {
					children.addAll(report.getAttachments());
					children.addAll(report.getMeasuredatas());
					children.addAll(report.getMeasurements());
					for (final Grp g: report.getGrps()) {
						if (g.getName().equals("root") && g.getParent() == null) {
							children.addAll(g.getChildren());
						}
					}
				}
				return children.toArray();
			}
			finally {
				// Runs on normal return and on exceptions, so the transaction opened here is
				// always ended.
				session.commitTransaction();
			}
		}
		return new Object[0];
	}
	
	/**
	 * Clipboard entries are matched by entity id, not by identity, so a reloaded copy of the cut
	 * report still gets the cut icon.
	 */
	public String getImageKey(final Object object) {
		// action 1 marks entries that were cut to the clipboard
		if (!Clipboard.getClipboard().isEmpty() && Clipboard.getClipboard().getAction() == 1) {
			for (final Object o: Clipboard.getClipboard().getContent()) {
				if ((o instanceof ReportModelEntity) && (object instanceof ReportModelEntity)
					&& ((ReportModelEntity)o).getId().equals(((ReportModelEntity) object).getId())) {
					if (((Report)object).isCollection()) {
						return "icons/obj16/report_collection_cut.gif";
					}
					return "icons/obj16/dbReport_cut.gif";
				}
			}
		}
		if (((Report)object).isCollection()) {
			return "icons/obj16/report_collection.gif";
		}
		return "icons/obj16/dbReport.gif";
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(final Object object) {
		return Activator.getDefault().getImageDescriptor(getImageKey(object));
	}
	
	@Override
	public String getLabel(final Object o) {
		final Report report = (Report)o;
		return report.getName();
	}

	/**
	 * Uses the report's own session if it is valid; otherwise it opens one and reloads the report
	 * into it. newSession records whether this call began a transaction, so finally commits only
	 * that transaction.
	 */
	@Override
	public Object getParent(final Object o) {
		Report report = (Report)o;
		boolean newSession = false;
		DbSession session = report.getDbSession();

		try {
			if (session == null || !session.isSessionValid()) {
				final DbConnection connection = report.getDbConnection();
				if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
					newSession = true;
					session = connection.createSession();
					session.setAutoFlushAtCommit(false);
					session.beginTransaction();
					report = report.reload(session);
				} else {
					return new Object[0];
				}
			}

			if (!session.isInsideTransaction()) {
				newSession = true;
				session.beginTransaction();
			}

			// The argument's static type Report selects the private static overload below, not
			// this method, so there is no recursion.
			return getParent(report);
		}
		finally {
			if (newSession) {
				session.commitTransaction();
			}
		}		
	}
	
	/**
	 * A project without a parent is top level; it is shown as a ReportProject built from the
	 * connection's project, and a new one is created on every call.
	 */
	private static Object getParent(final Report report) {
		if (report == null) {
			return null;
		}

		final Project parent = report.getProject();
		if (parent == null) {
			return null;
		}

		if (parent.getParent() == null) {
			final IReportProject reportProject = new ReportProject(parent.getDbConnection().getProject());
			return reportProject;
		}

		return parent;
	}

}
