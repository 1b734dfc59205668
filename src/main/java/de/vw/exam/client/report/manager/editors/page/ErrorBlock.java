/*
 * Master-details block that lists all errors of the report in the editor input and shows the
 * details page registered for the selected error. The master part builds a table in a titled
 * section, registers that section as a form part and forwards table selections to the managed
 * form, which drives the details part. Rows come from a content provider that reloads the report
 * in its own database session. Double-clicking an error opens a test case editor for the error's
 * test. The split orientation is stored in the plugin's dialog settings, restored when the master
 * part is built and changed by two radio toolbar actions.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class ErrorBlock extends MasterDetailsBlock {

	private static final String					ERROR_EDITOR_PAGE_SECTION					= "de.vw.exam.client.report.manager.errorEditorPage.propertySection";
	private static final String					SASH_ORIENTATION							=
		"de.vw.exam.client.report.manager.errorEditorPage.sashOrientation";
	private final FormPage						page;
	private TableViewer								viewer;
	/**
	 * Dialog settings section for this page. It is set in createMasterPart and is null before
	 * that, which the toolbar actions check.
	 */
	private IDialogSettings							settings;

	protected static class ErrorContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(final Object inputElement) {
			// Any input other than a Report yields an empty table.
			if(inputElement instanceof Report) {
				Report report = (Report) inputElement;
				final DbSession session = report.getDbConnection().createSession();
				session.setAutoFlushAtCommit(false);
				try {
					session.beginTransaction();
					// The report is reloaded into the new session before its errors are read, so
					// the list comes from that session rather than from the input object.
					report = report.reload(session);

					final Object[] ret = report.getErrors().toArray();
					return ret;
				} finally {
					// The transaction is committed in finally, including when reading the errors
					// throws.
					session.commitTransaction();
				}
			} else {
				return new Object[0];
			}
		}

		@Override
		public void dispose() {}

		@Override
		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {}

	}

	protected static class ErrorLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public String getColumnText(final Object obj, final int index) {
			// Only Error objects get text, their name, in every column; any other object gets
			// null.
			if(obj instanceof de.vw.exam.client.report.datamodel.Error) {
				return ((de.vw.exam.client.report.datamodel.Error) obj).getName();

			}
			return null;
		}

		@Override
		public Image getColumnImage(final Object obj, final int index) {
			// Every row shows the same icon, whatever the column.
			return Activator.getDefault().getImage("icons/view16/error_log_view.gif");
		}

	}

	public ErrorBlock(final FormPage page) {
		super();
		this.page = page;
	}

	@Override
	protected void createMasterPart(final IManagedForm managedForm, final Composite parent) {
		final IDialogSettings workbenchSettings = Activator.getDefault().getDialogSettings();
		// Looks up this page's settings section and creates it on first use, so later reads and
		// writes always have a section.
		settings = workbenchSettings.getSection(ErrorBlock.ERROR_EDITOR_PAGE_SECTION);
		if(settings == null) {
			settings = workbenchSettings.addNewSection(ErrorBlock.ERROR_EDITOR_PAGE_SECTION);
		}

		final FormToolkit toolkit = managedForm.getToolkit();
		final Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
		section.setText("All Errors");
		section.setDescription("Shows all Errors for this Report.");
		section.marginWidth = 10;
		section.marginHeight = 5;
		final Composite client = toolkit.createComposite(section, SWT.WRAP);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		client.setLayout(layout);
		// The 100 by 20 size hints are small starting sizes; the grab flags let the table grow
		// with the section.
		final Table t = toolkit.createTable(client, SWT.NONE);
		final GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		gd.heightHint = 20;
		gd.widthHint = 100;
		t.setLayoutData(gd);
		toolkit.paintBordersFor(client);
		section.setClient(client);
		// Registering the section as a form part lets fireSelectionChanged name it as the source
		// of table selections.
		final SectionPart spart = new SectionPart(section);
		managedForm.addPart(spart);
		viewer = new TableViewer(t);
		// The forwarded selection reaches the details part, which shows the page registered for
		// the selected element's class.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// notify the managed form about the selection
				managedForm.fireSelectionChanged(spart, event.getSelection());
			}
		});
		// A double-click on an error opens a test case editor for that error's test.
		viewer.addDoubleClickListener(event -> {
			// only structured selections are handled
			if(!(event.getSelection() instanceof IStructuredSelection)) {
				return;
			}

			// check whether an error is selected
			final Object node = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if(!(node instanceof de.vw.exam.client.report.datamodel.Error)) {
				return;
			}

			de.vw.exam.client.report.datamodel.Error error = (de.vw.exam.client.report.datamodel.Error) node;
			// The error is reloaded in a fresh session so that its test and report can be read;
			// the session is closed in finally on every path.
			final DbSession session = error.getDbConnection().createSession();
			try {
				session.beginTransaction();
				error = error.reload(session);
				// An error without a test opens nothing, but the transaction is still committed.
				if(error.getTest() != null) {
					final TestCaseEditorInput input = new TestCaseEditorInput(error.getTest());
					final IEditorPart editor = RCPTools.openEditor(input, "editor.report.testCase.nonRestricted");
					// Records the new editor against the error's report in the report explorer
					// manager.
					ReportExplorerManager.getInstance().addEditorReference(error.getReport(), editor);
				}
				session.commitTransaction();
			} catch (final PartInitException e) {
				e.printStackTrace();
			} finally {
				session.close();
			}

		});
		viewer.setContentProvider(new ErrorContentProvider());
		viewer.setLabelProvider(new ErrorLabelProvider());
		// The editor input's data must be a Report; setInput makes the content provider load its
		// errors.
		final Report report = (Report) ((IReportManagerEditorInput) page.getEditorInput()).getData();
		viewer.setInput(report);

		// sashForm is the base block's split form, and reflow lays out the form again for the
		// restored orientation.
		sashForm.setOrientation(restoreSashOrientation());
		managedForm.getForm().reflow(true);
	}

	@Override
	protected void createToolBarActions(final IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();

		Action haction = new Action(null, Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				sashForm.setOrientation(SWT.HORIZONTAL);
				form.reflow(true);
				if(settings != null) {
					settings.put(ErrorBlock.SASH_ORIENTATION, SWT.HORIZONTAL);
				}
			}
		};
		// Each radio action starts checked when it matches the sash's current orientation. Running
		// an action also stores the new orientation, so it is restored the next time.
		haction.setChecked(sashForm.getOrientation() == SWT.HORIZONTAL);
		haction.setToolTipText("Horizontal orientation");
		haction.setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/th_horizontal.gif"));

		Action vaction = new Action(null, Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				sashForm.setOrientation(SWT.VERTICAL);
				form.reflow(true);
				if(settings != null) {
					settings.put(ErrorBlock.SASH_ORIENTATION, SWT.VERTICAL);
				}
			}
		};
		vaction.setChecked(sashForm.getOrientation() == SWT.VERTICAL);
		vaction.setToolTipText("Vertical orientation");
		vaction.setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/th_vertical.gif"));

		form.getToolBarManager().add(haction);
		form.getToolBarManager().add(vaction);
	}

	@Override
	protected void registerPages(final DetailsPart detailsPart) {

		// Any selected Error object is shown in an ErrorPage.
		detailsPart.registerPage(de.vw.exam.client.report.datamodel.Error.class, new ErrorPage());
	}

	public void refresh(final de.vw.exam.client.report.datamodel.Error error) {
		// Updates only the given error's row.
		viewer.refresh(error);
	}

	public void select(final Object object) {
		// With reveal set to true, the table scrolls to the row. Setting the selection also fires
		// the selection listener above, so the details part follows.
		viewer.setSelection(new StructuredSelection(object), true);
		viewer.getTable().setFocus();
	}

	private int restoreSashOrientation() {
		// Horizontal is the default when no settings section exists or no number is stored.
		int orientation = SWT.HORIZONTAL;
		if(settings != null) {
			try {
				// A missing or non-numeric entry makes getInt throw a NumberFormatException, which
				// keeps the default.
				orientation = settings.getInt(ErrorBlock.SASH_ORIENTATION);
			} catch (final NumberFormatException e) {

			}
		}
		return orientation;
	}
}
