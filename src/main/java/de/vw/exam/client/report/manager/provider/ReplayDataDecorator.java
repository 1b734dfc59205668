/*
 * Adds a replay-data overlay to Report nodes whose reloaded instance has teach data. Each call
 * opens a DbSession with flushing at commit off, starts a transaction, reloads the report and
 * commits in a finally block. Other element types, and any RuntimeException, leave the decoration
 * unchanged.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * A lightweight decorator for {@link Report}s that have teach data.
 */
public class ReplayDataDecorator extends LabelProvider implements ILightweightLabelDecorator {

	// --------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public void decorate(final Object element, final IDecoration decoration) {
		try {
			if (element instanceof Report) {
				Report report = (Report) element;
				final DbSession session = report.getDbConnection().createSession();
				session.setAutoFlushAtCommit(false);
				// The transaction begins before the try, so a failure here skips the commit and is
				// swallowed by the outer catch.
				session.beginTransaction();
				try {
					report = report.reload(session);
					// The null check covers a null result from reload as well as a report with no
					// teach data.
					if ((report != null) && (report.getTeachData() != null)) {
						final ImageDescriptor descr = Activator.getDefault().getImageDescriptor("icons/ovr16/replaydata_ovr.gif");
						decoration.addOverlay(descr);
					}
				} finally {
					session.commitTransaction();
				}
			}
		} catch (final RuntimeException ignore) {
			// ignore
		}
	}

	// --------------------------------------------------------------------------
}
