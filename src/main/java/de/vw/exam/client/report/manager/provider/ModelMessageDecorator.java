/*
 * Adds a fail overlay icon to Report and Test nodes when model messages with FAIL valuation exist
 * for them, but only while the MMFailInReportExplorerPreference flag is set. Each call opens its
 * own DbSession, reloads the element into it, asks ReportHome whether such messages exist, and
 * commits in a finally block. A Test is checked against a time window around its run, widened on
 * both sides by the ModelmessageTimeDelayPreference value. Any RuntimeException leaves the
 * decoration unchanged.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.image.ImageConstants;
import de.vw.exam.client.utilities.util.image.ImageHelper;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * A lightweight decorator for reports and tests that have model messages.
 */
public class ModelMessageDecorator extends LabelProvider implements ILightweightLabelDecorator {

	// --------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public void decorate(final Object element, final IDecoration decoration) {
		try {
			final IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();
			if (prefStore.getBoolean("MMFailInReportExplorerPreference")) {
				if (element instanceof Report) {
					Report report = (Report) element;
					// Flushing at commit is switched off for this session, and the commit in the
					// finally block ends the transaction even when reload or the query throws.
					final DbSession session = report.getDbConnection().createSession();
					session.setAutoFlushAtCommit(false);
					try {
						session.beginTransaction();
						report = report.reload(session);
						if (ReportHome.hasModelMessagesWithValuation(report, ValuationEnum.FAIL, session)) {
							decoration.addOverlay(ImageHelper.getImageDescriptor(ImageConstants.OVERLAY_FAIL));
						}
					} finally {
						session.commitTransaction();
					}
				} else if (element instanceof Test) {
					Test test = (Test) element;
					final DbSession session = test.getDbConnection().createSession();
					session.setAutoFlushAtCommit(false);
					try {
						session.beginTransaction();
						test = test.reload(session);
						// Window example: a test at time 10000 with a delay of 500 gives start
						// 9500, and end is the test's end time from TimeCalculator plus 500.
						final long timedelay = prefStore.getLong("ModelmessageTimeDelayPreference");
						final long start = test.getTimeLongValue() - timedelay;
						final long end = TimeCalculator.calculateTimeAndDuration(test.getTimeLongValue(),
								test.getExecutionTime()) + timedelay;

						// The query runs over the whole report that owns the test's group and
						// counts only messages inside the start to end window.
						if (ReportHome.hasModelMessagesForTest(test.getGrp().getReport(), start, end, ValuationEnum.FAIL, session)) {
							decoration.addOverlay(ImageHelper.getImageDescriptor(ImageConstants.OVERLAY_FAIL));
						}
					} finally {
						session.commitTransaction();
					}
				}
			}
		} catch (final RuntimeException ignore) {
			// ignore
		}
	}

	// --------------------------------------------------------------------------
}
