/*
 * Abstract dialog that lists tests supplied by CopyTestCommentInputProvider for a given test,
 * above a multi-line comment area. createDialogArea builds a three-column grid: a label plus the
 * sortable name and date table across two columns, then a label plus the comment text, each
 * followed by an empty hook where subclasses can add controls. Subclasses supply the title, the
 * comment label and the selection listener, and okPressed in a subclass reads the protected
 * selection field. The double-click handler fills selection itself and then acts as OK. The
 * caller's text widget is kept in text so subclasses can write into it.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.common.ui.viewer.TableColumnSorter;
import de.vw.exam.client.report.common.labelprovider.ValuationImageDecorator;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.provider.CopyTestCommentInputProvider;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import java.util.List;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public abstract class BaseCopyCommentDialog extends TrayDialog {

	/**
	 * Test whose related tests are listed; it is passed to the input provider.
	 */
	protected final Test test;
	/**
	 * Field in the calling view, handed in by the caller; this class only stores it.
	 */
	protected final Text text;
	protected Text commentText;

	protected static class CopyTestCommentLabelProvider extends LabelProvider
			implements ITableLabelProvider {
		/**
		 * Column 0 is the test name and column 1 its time formatted by TimeCalculator; any other
		 * index gives null.
		 */
		public String getColumnText(Object obj, int index) {
			switch (index) {
			case 0:
				return ((Test) obj).getName();
			case 1:
				return TimeCalculator.getTimeString(((Test) obj).getTime());
			}
			return null;
		}

		public Image getColumnImage(Object obj, int index) {
			// Only the name column gets the valuation-decorated icon.
			if (index == 0) {
				return ValuationImageDecorator.getDecoratedImage(obj);
			} else {
				return null;
			}
		}

	}

	/**
	 * Last selected row. It stays null until the selection listener or a double-click sets it, so
	 * okPressed overrides must allow for null.
	 */
	protected IStructuredSelection selection = null;
	protected TableViewer tableViewer;

	public BaseCopyCommentDialog(Shell shell, Test test, Text text) {
		super(shell);
		this.test = test;
		this.text = text;

		int shellStyle = getShellStyle();
		// Enable maximizing and resizing
		shellStyle |= SWT.MAX | SWT.RESIZE;
		setShellStyle(shellStyle);

	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(getTitle());
	}

	protected abstract String getTitle();

	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);

		// Three columns: each label takes one, the table and the comment text each span the other
		// two, and extension controls may span all three.
		GridLayout gridLayout = new GridLayout(3, false);
		container.setLayout(gridLayout);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		container.setLayoutData(gridData);

		createTable(container);
		createTableExtension(container);

		createText(container);
		createTextExtension(container);

		final IWorkbenchHelpSystem helpSystem = PlatformUI.getWorkbench()
				.getHelpSystem();

		// The help id is built from the runtime subclass name, so each concrete dialog has its own
		// help context.
		helpSystem.setHelp(container, "de.vw.exam.client.assistance.help."
				+ getClass().getSimpleName());

		return container;
	}

	protected void createTable(Composite parent) {
		Label l = new Label(parent, SWT.NONE);
		l.setText("Select Test:");
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		tableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
		Table table = tableViewer.getTable();
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		// Size hints give the table a starting size of 400 by 175 pixels; the grab flags let it
		// grow when the shell is resized.
		gd.heightHint = 175;
		gd.widthHint = 400;
		table.setLayoutData(gd);
		table.setHeaderVisible(true);

		TableColumn nameCol = new TableColumn(table, SWT.LEFT);
		nameCol.setText("Name");
		nameCol.setWidth(225);

		new TableColumnSorter(tableViewer, nameCol) {
			protected int doCompare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof Test && e2 instanceof Test) {
					return ((Test) e1).getName().compareTo(
							((Test) e2).getName());
				} else {
					return 0;
				}
			}
		};

		TableColumn dateCol = new TableColumn(table, SWT.LEFT);
		dateCol.setText("Date");
		dateCol.setWidth(175);

		TableColumnSorter dateSorter = new TableColumnSorter(tableViewer,
				dateCol) {
			protected int doCompare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof Test && e2 instanceof Test) {
					return ((Test) e1).getTime().compareTo(
							((Test) e2).getTime());
				} else {
					return 0;
				}
			}
		};
		// The date column is activated as the initial sort, with -1 passed as the argument.
		dateSorter.activate(-1);

		tableViewer.setLabelProvider(new CopyTestCommentLabelProvider());

		// ArrayContentProvider takes the List returned by getTests directly as input.
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());

		CopyTestCommentInputProvider et = new CopyTestCommentInputProvider();
		List tests = et.getTests(test);
		tableViewer.setInput(tests);

		// The subclass listener decides how a selection updates the dialog.
		tableViewer.addSelectionChangedListener(getSelectionListener());

		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Reads the selection directly, so okPressed works on the double-clicked row. It
				// stands for OK, so it does nothing while OK is disabled.
				selection = (IStructuredSelection) tableViewer.getSelection();
				if (getButton(OK).isEnabled()) {
					okPressed();
				}
			}
		});

	}

	protected void createText(Composite parent) {
		Label l = new Label(parent, SWT.NONE);
		l.setText(getCommentTextLabel());
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		commentText = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL
				| SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 175;
		commentText.setLayoutData(gd);
	}

	protected void createTableExtension(Composite parent) {
	}

	protected void createTextExtension(Composite parent) {
	}

	protected abstract String getCommentTextLabel();

	protected abstract ISelectionChangedListener getSelectionListener();

	/**
	 * Only closes the dialog with the OK code; subclasses apply the chosen comment before calling
	 * it.
	 */
	protected void okPressed() {
		super.okPressed();
	}
}
