package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.Date;

import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * A lightweight decorator that marks model entities which are not editable by
 * the current user as read only.
 */
public class UserRightsDecorator extends LabelProvider implements ILightweightLabelDecorator {
	
	// --------------------------------------------------------------------------
	private Long id = null;
	/**
	 * These fields are shared across calls and cache the last rights result and when it was taken.
	 */
	private boolean rights = false;
	private long time = 0;
	
	/**
	 * {@inheritDoc}
	 */
	public void decorate(final Object element, final IDecoration decoration) {
		// Reports needs special care
		try {
			// For a report, the cached rights are reused while the project id matches the previous
			// call and fewer than 30000 ms have passed. For example, with time 100000, a call at
			// 125000 reuses the cached value and a call at 130000 recomputes it.
			if (element instanceof Report) {
				final Project parent = ((Report)element).getProject();
				// do we have the same or a new parent?
				if (!parent.getId().equals(id) || (((new Date()).getTime() - time) >= 30000)) {
					// this is a new parent or the 30s timeout was reached
					// so set new values and proceed...
					id = parent.getId();
					time = (new Date()).getTime();
				} else {
					// from here on, id equals parent id & within 30s
					// so use last values in order to avoid down hit of DB
					decorate(decoration);
					return;
				}
			}
		} catch (final RuntimeException e) {
			// On failure the cache is cleared, so the next report is evaluated afresh.
			id = null; rights = false; time = 0;
		}
		// Handle everything else (and also Projects of reports again)
		try {
			if (element instanceof ReportModelEntity) {
				final ReportModelEntity entity = (ReportModelEntity)element;
				// This result also becomes the cached value for later reports of the same project.
				rights = entity.hasRightsTo(AuthorizationKind.READ_WRITE);
				decorate(decoration);
			}
		} catch (final RuntimeException ignore) {
			// ignore
		}
	}
	
	/**
	 * internal decoration method
	 * @param decoration IDecoration to be decorated.
	 */
	private void decorate(final IDecoration decoration) {
		if (!rights) {
			decoration.addSuffix(" (Read Only)");
		}
	}
	
	// --------------------------------------------------------------------------
}
