/*
 * Lists a selected Test's valuation history entries in a ValuationHistoryControl on a tabbed
 * property page. synchModelToWidgets reloads the entity in its own DbSession and makes the
 * reloaded object the viewer input. The nested content provider turns that input into flat
 * top-level rows from the Test's history, and any other entity yields no rows.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.controls.ValuationHistoryControl;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.shared.common.constants.Empty;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ValuationHistoryPropertySection extends AbstractBasePropertySection {

	ValuationHistoryControl valHistory;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {

		super.createControls(parent, aTabbedPropertySheetPage);
		// The history control is created directly on the page's parent, with the nested content
		// provider supplying its rows.
		valHistory = new ValuationHistoryControl(parent, new ValuationHistoryContentProvider(), false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void synchWidgetsToModel(final TypedEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void synchModelToWidgets() {
		// The viewer input is the object returned by reload in the entity's own session, not the
		// selected instance.
		ReportModelEntity entity = getEntity();
		DbSession dbSession = entity.getDbSession();
		ReportModelEntity reloaded = (ReportModelEntity) dbSession.reload(entity);
		valHistory.getViewer().setInput(reloaded);
	}
	
	@Override
	public void refresh() {
		// The history control is refreshed before the base refresh runs.
		valHistory.refresh();
		super.refresh();
	}

	/**
	 * Content Provider which provides the valuation history
	 */
	protected static final class ValuationHistoryContentProvider implements ITreeContentProvider {
		/**
		 * {@inheritDoc}
		 */
		public Object[] getElements(Object inputElement) {
			// Rows are the Test's history entries in collection order; a non-Test input gives an
			// empty array.
			if (inputElement instanceof Test) {
				Test test = (Test) inputElement;
				return test.getHistory().toArray();
			}
			return Empty.NO_OBJECT;
		}

		/**
		 * {@inheritDoc}
		 */
		public void dispose() {
		}

		/**
		 * {@inheritDoc}
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * {@inheritDoc}
		 */
		public Object[] getChildren(Object parentElement) {
			// The tree is flat: no entry has children or a parent.
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getParent(Object element) {
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean hasChildren(Object element) {
			return false;
		}
	}
}
