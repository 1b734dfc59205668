/*
 * Base for tabbed property sections that edit one selected ReportModelEntity. setInput picks the
 * entity. refresh reloads it in a short database session, makes registered widgets editable or
 * locked by write permission, and calls the subclass's synchModelToWidgets. Registered widgets
 * share listeners: a button selection or focus leaving another control goes to
 * handlePropertyChanged, which reloads the entity, runs synchWidgetsToModel in a transaction when
 * writable, notifies the part and refreshes again, while ESC only refreshes. The nested toolbar
 * actions drop the statistics cache and refresh; one of them also toggles whether administrative
 * cases are included and stores that choice in the plug-in preferences.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.common.ui.commands.DisplayHelpAction;
import de.vw.exam.client.report.common.labelprovider.ValuationImageDecorator;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.util.ReportStatisticsCache;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.hibernate.HibernateException;

public abstract class AbstractBasePropertySection extends
		AbstractPropertySection {

	/**
	 * Widgets registered through addWidget. refresh and the attach and detach loops walk this
	 * list, and any entry that is not a Button is cast to Control, so every entry must be a
	 * Control.
	 */
	private final Collection widgets = new ArrayList();

	/**
	 * Entity being edited. It is null when the selection is empty, has several elements or is not
	 * a ReportModelEntity, and then handlePropertyChanged and refresh do nothing. Both methods
	 * replace it with the copy reloaded in their session.
	 */
	private ReportModelEntity entity;

	/**
	 * Check-box action whose checked state means administrative cases are excluded: checked shows
	 * the crossed icon and sets the section's includeAdminCases to false.
	 */
	public static class ToggleAdminCasesConsiderationAction extends Action {

		private final AbstractBasePropertySection section;
		private final ImageDescriptor adminTestImage =
				Activator.getDefault().getImageDescriptor(
						"icons/obj16/administrativecase.gif");
		private final ImageDescriptor adminTestImageCrossed =
				Activator.getDefault().getImageDescriptor(
						"icons/obj16/administrativecase_crossed.gif");
		private final String preferenceStoreKey;

		public ToggleAdminCasesConsiderationAction(
				final AbstractBasePropertySection section,
				final boolean toggleStatus, final String preferenceStoreKey) {
			super("AdminCasesConsideration", IAction.AS_CHECK_BOX);
			this.section = section;
			// The constructor pushes the initial state into the section at once, so toggleStatus
			// true leaves includeAdminCases false before any run or refresh.
			this.section.setIncludeAdminCases(!toggleStatus);
			this.setImageDescriptor(
					toggleStatus
							? adminTestImageCrossed
									: adminTestImage);
			this.setChecked(toggleStatus);
			this.preferenceStoreKey = preferenceStoreKey;
		}

		/**
		 * When run is called the check state has already flipped. The icon, the section flag and
		 * the stored preference follow it, and the statistics cache is dropped before the section
		 * refreshes.
		 */
		public void run() {
			this.setImageDescriptor(isChecked()
					? adminTestImageCrossed
							: adminTestImage);
			section.setIncludeAdminCases(!isChecked());
			// Stores the include flag, not the checked state, so the preference is true when admin
			// cases are included.
			Activator.getDefault().getPreferenceStore().setValue(
					preferenceStoreKey, section.getIncludeAdminCases());
			ReportStatisticsCache.getInstance().dropStatisticsCache();
			section.refresh();
		}
	}

    public void createControls(Composite parent,TabbedPropertySheetPage aTabbedPropertySheetPage) {
          super.createControls(parent,aTabbedPropertySheetPage);
          RCPTools.setExamHelp(parent, this);
    }

	private boolean includeAdminCases;

	static public class RefreshPropertiesAction extends Action {

		private final AbstractBasePropertySection section;

		public RefreshPropertiesAction(
				final AbstractBasePropertySection section) {
			super("Refresh", Activator.getDefault().getImageDescriptor(
					"icons/elcl16/nav_refresh.gif"));
			this.section = section;
		}

		public void run() {
			// Drops cached statistics before refreshing, in the same order the admin toggle uses.
			ReportStatisticsCache.getInstance().dropStatisticsCache();
			section.refresh();
		}

	}

	public boolean getIncludeAdminCases() {
		return includeAdminCases;
	}

	public void setIncludeAdminCases(boolean includeAdminCases) {
		this.includeAdminCases = includeAdminCases;
	}

	/**
	 * This adds the admin filter action to the given toolbar of the given form
	 */
	public static IAction addAdminCasesConsiderationToToolBarManager(
			final AbstractBasePropertySection abstractBasePropertySection,
			final Form form, final String preferenceStoreKey) {
		// The preference holds the include flag, and its negation becomes the initial checked
		// state. For example, a stored true gives an unchecked action with the plain icon and
		// includeAdminCases true.
		final boolean considerationIncludeAdminCases =
				Activator.getDefault().getPreferenceStore().getBoolean(
						preferenceStoreKey);
		final IAction toggleAdminAction =
				new AbstractBasePropertySection.ToggleAdminCasesConsiderationAction(
						abstractBasePropertySection,
						!considerationIncludeAdminCases, preferenceStoreKey);
		form.getToolBarManager().add(
				toggleAdminAction);
		return toggleAdminAction;
	}

    /**
     * Re-reads the preference and brings an existing toggle action and this section into line with
     * it, using the same mapping as the action's constructor. A stored false gives checked, the
     * crossed icon and includeAdminCases false.
     */
    public void refreshToogleActionStatus(final IAction toggleAdminAction,final String preferenceStoreKey) {
		ImageDescriptor adminTestImage =
			Activator.getDefault().getImageDescriptor(
					"icons/obj16/administrativecase.gif");
		ImageDescriptor adminTestImageCrossed =
			Activator.getDefault().getImageDescriptor(
					"icons/obj16/administrativecase_crossed.gif");
		boolean considerationIncludeAdminCases =
			Activator.getDefault().getPreferenceStore().getBoolean(
				preferenceStoreKey);
		toggleAdminAction.setImageDescriptor(
		               considerationIncludeAdminCases
		               ? adminTestImage
					   : adminTestImageCrossed);
		toggleAdminAction.setChecked(!considerationIncludeAdminCases);
		setIncludeAdminCases(considerationIncludeAdminCases);
	}

	public static void addHelpActionToToolBarManager(final Form form, final Class<?> helpContext) {
	    // The help id is the fixed prefix plus the simple class name, so a class named Foo gives
	    // de.vw.exam.client.assistance.help.Foo.
	    final String helpContextId = helpContext.getSimpleName();
		final IAction action = new DisplayHelpAction("de.vw.exam.client.assistance.help." + helpContextId);
		form.getToolBarManager().add(action);
	}

	/**
	 * Registering attaches no listener. That happens in the next refresh that reaches
	 * refreshWidgets.
	 */
	public void addWidget(Widget w) {
		widgets.add(w);
	}

	/**
	 * Removes the widget from the list and detaches the shared listeners right away, using the
	 * same Button-or-Control split as the attach loop.
	 */
	public void removeWidget(Widget w) {
		widgets.remove(w);
		if (w instanceof Button) {
			((Button) w).removeSelectionListener(selListener);
		} else {
			((Control) w).removeFocusListener(focListener);
			((Control) w).removeKeyListener(keyListener);
		}
	}

	public boolean shouldUseExtraSpace() {
		return true;
	}

	public void removeAllWidgetsFromListener() {
		for (Iterator iter = widgets.iterator(); iter.hasNext();) {
			Widget w = (Widget) iter.next();

			if (w instanceof Button) {
				((Button) w).removeSelectionListener(selListener);
			} else {
				((Control) w).removeFocusListener(focListener);
				((Control) w).removeKeyListener(keyListener);
			}
		}
	}

	/**
	 * Buttons save on selection. Other controls save on focus loss and get a key listener for ESC.
	 * Each call adds the listeners again, so refreshWidgets pairs it with
	 * removeAllWidgetsFromListener to keep one registration per widget.
	 */
	public void addAllWidgetsToListener() {
		for (Iterator iter = widgets.iterator(); iter.hasNext();) {
			Widget w = (Widget) iter.next();

			if (w instanceof Button) {
				((Button) w).addSelectionListener(selListener);
			} else {
				((Control) w).addFocusListener(focListener);
				((Control) w).addKeyListener(keyListener);
			}
		}
	}

	/**
	 * Shared listener instances. Detaching works only because the same objects are passed to both
	 * add and remove.
	 */
	private final WidgetSelectionListener selListener = new WidgetSelectionListener();
	private final WidgetFocusListener focListener = new WidgetFocusListener();
	private final WidgetKeyListener keyListener = new WidgetKeyListener();

	/**
	 * Subclass copies widget values into the entity. It is called inside an open transaction, only
	 * with write permission, and e is the event that triggered the save.
	 */
	public abstract void synchWidgetsToModel(TypedEvent e);

	/**
	 * Subclass copies entity values into the widgets; it is called while the listeners are
	 * detached.
	 */
	public abstract void synchModelToWidgets();

	protected void handlePropertyChanged(TypedEvent e) {
		if(entity == null){
			return;
		}

		// Each change gets a fresh session. Auto flush and auto close at commit are off, so
		// flushing is explicit and the finally block closes the session.
		DbSession session = entity.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		session.setAutoCloseAtCommit(false);

		try {
			session.beginTransaction();

			// Works on a copy reloaded into this session rather than on the instance taken from
			// the selection.
			entity = entity.reload(session);
			if (entity.hasRightsTo(AuthorizationKind.READ_WRITE)) {
				synchWidgetsToModel(e);
				// The flush runs only after a writable sync, so without write permission the
				// transaction commits with nothing written.
				session.flush();
			}
			session.commitTransaction();

			// The owning part is told with property id 0 when it listens for property changes.
			if (getPart() instanceof IPropertyListener){
				IPropertyListener l = (IPropertyListener) getPart();
				l.propertyChanged(entity, 0);
			}
			// refresh opens its own session and reloads again, so the widgets show what was
			// stored.
			refresh();
		} catch (final HibernateException ex) {
			Log.logger(this).error(ex.getMessage(), ex);
		} finally {
			session.close();
		}
	}

	public ReportModelEntity getEntity() {
		return entity;
	}

	public void setEntity(ReportModelEntity entity) {
		this.entity = entity;
	}

	class WidgetSelectionListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		/**
		 * A radio button fires for both the button losing and the button gaining selection, and
		 * only the selected one triggers a save, so one change writes once. Other buttons save on
		 * every selection.
		 */
		public void widgetSelected(SelectionEvent e) {
			if (e.widget instanceof Button) {
				Button b = (Button) e.widget;
				if ((b.getStyle() & SWT.RADIO) != 0) {
					if (b.getSelection()) {
						handlePropertyChanged(e);
					}
				} else {
					handlePropertyChanged(e);
				}
			}
		}
	}

	class WidgetFocusListener implements FocusListener {

		public void focusGained(FocusEvent e) {
			if(e.widget instanceof Button){
				handlePropertyChanged(e);
			}
		}

		/**
		 * Text fields and other non-button controls save when focus leaves them.
		 */
		public void focusLost(FocusEvent e) {
			if(!(e.widget instanceof Button)){
				handlePropertyChanged(e);
			}
		}
	}

	class WidgetKeyListener implements KeyListener {

		public void keyPressed(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
			if (e.character == SWT.ESC) {
				// ESC discards unsaved edits by reloading the widgets
				refresh();
			}
		}
	}

	/**
	 * Uses a single selected ReportModelEntity as the entity of this section.
	 */
	public void setInput(final IWorkbenchPart part, final ISelection selection) {
		// Only structured selections are accepted; anything else fails this assertion.
		Assert.isTrue(selection instanceof IStructuredSelection);
		final IStructuredSelection structuredSelection =
				(IStructuredSelection) selection;
		// Exactly one element is needed; zero, or two and more, clear both the section input and
		// the entity.
		if (structuredSelection.isEmpty()
				|| !(structuredSelection.size() <= 1)) {
			super.setInput(part, null);
			setEntity(null);
		} else {
			super.setInput(part, selection);
			Object input = structuredSelection.getFirstElement();
			if (input instanceof ReportModelEntity) {
				setEntity((ReportModelEntity) input);
			} else {
				setEntity(null);
			}
		}
	}

	public void refresh() {
		refresh(true);
	}

	/**
	 * With includeReload false the current entity instance is kept, and only permissions and
	 * widget values are applied again.
	 */
	protected void refresh(boolean includeReload) {
		if(entity == null){
			return;
		}

		DbConnection connection = entity.getDbConnection();
		if(connection == null){
			return;
		}
		// A connection already marked as error is not used, so after one failure later refreshes
		// return here while that status stays.
		if(connection.getStatus().getSeverity() >= IStatus.ERROR){
			return;
		}

		DbSession session = connection.createSession();
		session.setAutoCloseAtCommit(false);
		session.setAutoFlushAtCommit(false);
		try {
			session.beginTransaction();

			if (includeReload) {
				entity = entity.reload(session);
			}
			// If the reload yields null, returning still closes the session in finally but commits
			// nothing.
			if(entity == null){
				return;
			}

			// Without write permission, Text widgets become read-only and buttons are disabled;
			// other widget types keep their state.
			boolean writeAccess = entity.hasRightsTo(AuthorizationKind.READ_WRITE);

			for (final Iterator iter = widgets.iterator(); iter.hasNext();) {
				Widget w = (Widget) iter.next();
				if (w instanceof Text) {
					((Text) w).setEditable(writeAccess);
				} else if (w instanceof Button) {
					((Button) w).setEnabled(writeAccess);
				}
			}

			refreshWidgets();
			session.commitTransaction();
		} catch (HibernateException ex) {
			// A Hibernate failure marks the connection status as error, which the severity check
			// above then uses to stop further refreshes.
			IStatus status = new Status(IStatus.ERROR, "de.vw.exam.client.report.datamodel",
					11,
					"Database connection lost",
					null);
			connection.setStatus(status);
			Log.logger(this).error("Database connection lost for Report Project '" + connection.getProject().getName() +
					"'. Please make sure the database server is reachable and accepts connections.", ex);
		} finally {
			session.close();
		}
	}

	protected void refreshWidgets() {
		// Listeners are detached while synchModelToWidgets writes values and attached again
		// afterwards.
		removeAllWidgetsFromListener();
		synchModelToWidgets();
		addAllWidgetsToListener();
	}

	protected Object getSelectionFirstElement() {
		// Assumes the current selection is structured, which setInput asserts.
		return ((IStructuredSelection) getSelection()).getFirstElement();
	}

	public Image getImage(final Object object) {
		return ValuationImageDecorator.getDecoratedImage(object);
	}

	/**
	 * Maps null to an empty string for widget setters, because SWT Text.setText rejects null.
	 */
	protected String nullCheck(final String s) {
		if (s == null) {
			return "";
		}
		return s;
	}
}
