/*
 * Supplies the tree label, parent and icon of a Signalview, which always has no children. The
 * label and parent follow the session pattern of the other adapters: reuse a valid session,
 * otherwise open one on a usable connection and reload, committing in finally only a transaction
 * begun here. The icon is not a file but an image in the signal's color, taken from the color
 * provider of the active chart editor, so it changes with the editor in focus.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.display.SignalColorProvider;
import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.editor.ChartEditorInput;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.shared.common.util.StringUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.hibernate.Hibernate;

public class SignalviewWorkbenchAdapter implements IWorkbenchAdapter {
	@Override
	public Object[] getChildren(final Object o) {
		return new Object[0];
	}
	
	/**
	 * getImageDescriptor does not consult this key; it builds its icon from the chart color
	 * instead.
	 */
	public String getImageKey(final Object o) {
		return null;
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(final Object object) {
		// the icon shows the signal's color in the active chart editor
		final Signalview signalview = (Signalview) object;
		try {
			final IEditorPart part = RCPTools.getActiveEditor();
			// Outside a chart editor there is no signal color to show, so no icon is returned.
			if (!(part instanceof ChartEditor)) {
				return null;
			}
			
			final ChartEditor chartEditor = (ChartEditor) part;
			final ChartEditorInput input = chartEditor.getInput();
			final SignalColorProvider signalColorProvider = input.getSignalColorProvider();
			
			final Color color = signalColorProvider.getSignalColor(signalview.getSignal()
				.getLabel());
			final ImageDescriptor createFromImage = 
				ImageDescriptor.createFromImage(Activator.getDefault().getImage(color));
			return createFromImage;
		} catch (Throwable e) {
			Log.logger(this).error("Error creating the Signal Icon", e);
		}
		return null;
	}

	@Override
	public String getLabel(final Object o) {
		Signalview signalview = (Signalview)o;
		boolean newSession = false;
		DbSession session = signalview.getDbSession();

		try {
			if (session == null || !session.isSessionValid()) {
				final DbConnection connection = signalview.getDbConnection();
				if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
					newSession = true;
					session = connection.createSession();
					session.setAutoFlushAtCommit(false);
					session.beginTransaction();
					signalview = signalview.reload(session);
				} else {
					// An unusable connection gives an empty label rather than null.
					return "";
				}
			}			

			final String label = signalview.getSignal().getLabel();
			// The signal label is passed to StringUtil.reduceLength with 259, and the tree shows
			// that result rather than the raw label.
			return StringUtil.reduceLength(label, 259);
		} finally {
			if (newSession) {
				session.commitTransaction();
			}
		}
	}

	@Override
	public Object getParent(final Object o) {
		Signalview signalview = (Signalview)o;
		boolean newSession = false;
		DbSession session = signalview.getDbSession();

		try {
			if (session == null || !session.isSessionValid()) {
				final DbConnection connection = signalview.getDbConnection();
				if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
					newSession = true;
					session = connection.createSession();
					session.setAutoFlushAtCommit(false);
					session.beginTransaction();
					signalview = signalview.reload(session);
				} else {
					// Here an unusable connection yields null, meaning no parent.
					return null;
				}
			}

			if (!session.isInsideTransaction()) {
				newSession = true;
				session.beginTransaction();
			}

			final Signalsystem signalsystem = signalview.getSignalsystem();
			// Loads the lazy signal system while the transaction is open, so callers can use it
			// after a new session is committed.
			Hibernate.initialize(signalsystem);
			return signalsystem;
		}
		finally {
			if (newSession) {
				session.commitTransaction();
			}
		}
	}
}
