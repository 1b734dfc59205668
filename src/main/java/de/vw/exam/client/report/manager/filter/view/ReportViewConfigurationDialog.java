/*
 * Shows the user's report views, loaded from file when the dialog is constructed, in a sortable
 * two-column table with New, Remove and Configure buttons. All edits change the in-memory list,
 * which is the table's input. Only OK writes the list back, fires a "viewconfiguration" property
 * change and makes the selected row the active view. A selection listener copies the table
 * selection into a field that drives button enablement and the actions. Hovering a row opens a
 * small tooltip shell with its description.
 */
package de.vw.exam.client.report.manager.filter.view;

import de.vw.exam.client.common.ui.viewer.TableColumnSorter;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.filter.FilterHelper;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.provider.ReportViewTableContentProvider;
import de.vw.exam.client.report.manager.provider.ReportViewTableLabelProvider;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.TextUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Dialog box for the report view management.
 */
public class ReportViewConfigurationDialog extends TrayDialog {
	
	protected Report report;
	/**
	 * Null until the first selection-change event; setButtonState and configureViewAction check
	 * for this.
	 */
	protected IStructuredSelection selection = null;
	private Composite viewComposite = null;
	protected TableViewer tableViewer;
	private Button newViewButton = null;
	private Button removeViewButton = null;
	private Button configureViewButton = null;
	/**
	 * May be null; the actions then update only the stored selected view.
	 */
	private final ReportExplorerView reportExplorer;
	/**
	 * The same list object is the viewer input, so adding or removing from it followed by refresh
	 * updates the table.
	 */
	protected final List<ReportView> views;
	
	/**
	 * Constructor.
	 * 
	 * @param parentShell The parent shell of this dialog
	 * @param report The report which the user wishes to configure report view for
	 * @param view Instance of {@link ReportExplorerView}
	 */
	public ReportViewConfigurationDialog(Shell parentShell, Report report, ReportExplorerView view) {
		super(parentShell);
		
		this.reportExplorer = view;
		this.report = report;
		
		// Read once here; later changes reach the file only through okPressed.
		this.views = FilterHelper.deserializeFromFile();
		
		//It gives the shell a maximize button and makes it resizable
		//SWT.MAX: the window has a maximum button
		//SWT.RESIZE: the window can be resized
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.MAX | SWT.RESIZE);
	}
	
	/**
	 * Configuration of the shell
	 * 
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		newShell.setText("Configure Views");
		newShell.setImage(Activator.getDefault().getImage("icons/elcl16/report_view.gif"));
	}
	
	protected Control createDialogArea(Composite parent) {
		// Set up the main composite that all the things go into
		viewComposite = new Composite(parent, SWT.NULL);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		viewComposite.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.minimumWidth = 200;
		gd.minimumHeight = 300;
		viewComposite.setLayoutData(gd);
		
		Label filterLabel = new Label(viewComposite, SWT.NULL);
		filterLabel.setText("User Views:");
		gd = new GridData();
		gd.horizontalSpan = 2;
		filterLabel.setLayoutData(gd);
		
		tableViewer = new TableViewer(viewComposite, SWT.FULL_SELECTION | SWT.BORDER);
		final Table table = tableViewer.getTable();
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The table takes the first column across four rows, so the three buttons stack beside it
		// in the second column.
		gd.verticalSpan = 4;
		gd.heightHint = 175;
		gd.widthHint = 350;
		table.setLayoutData(gd);
		table.setHeaderVisible(true);
		
		final TableColumn nameCol = new TableColumn(table, SWT.LEFT);
		nameCol.setText("Name");
		nameCol.setWidth(150);
		TableColumnSorter sorter1 =
			new TableColumnSorter(tableViewer, nameCol) {
				protected int doCompare(Viewer v, Object e1, Object e2) {
					if ((e1 instanceof ReportView) && (e2 instanceof ReportView)) {
						// Names compare without regard to case; pairs that are not both views
						// count as equal.
						return ((ReportView)e1).getName().compareToIgnoreCase(((ReportView)e2).getName());
					} else {
						return 0;
					}
				}
			};
			sorter1.activate(1);
			
			final TableColumn descrCol = new TableColumn(table, SWT.LEFT);
			descrCol.setText("Description");
			descrCol.setWidth(200);
			TableColumnSorter sorter2 =
				new TableColumnSorter(tableViewer, descrCol) {
					protected int doCompare(Viewer v, Object e1, Object e2) {
						if ((e1 instanceof ReportView) && (e2 instanceof ReportView)) {
							// Descriptions are non-null for views built by ReportView's
							// constructors, so this comparison can run on them.
							return ((ReportView)e1).getDescription().compareToIgnoreCase(((ReportView)e2).getDescription());
						} else {
							return 0;
						}
					}
				};
				
				tableViewer.setContentProvider(new ReportViewTableContentProvider());
				tableViewer.setLabelProvider(new ReportViewTableLabelProvider());
				tableViewer.setInput(views);
				
				// add dynamic updates for the 'selection' field
				tableViewer.addSelectionChangedListener(new ISelectionChangedListener(){
					@Override
					public void selectionChanged(SelectionChangedEvent e) {
						// Kept in a field so the button handlers can use the current selection
						// without asking the viewer.
						selection = (IStructuredSelection)tableViewer.getSelection();
						setButtonState();
					}
				});
				
				tableViewer.addDoubleClickListener(new IDoubleClickListener() {
					@Override
					public void doubleClick(DoubleClickEvent event) {
						// Double-click and F2 both open the configure wizard for the selected row.
						configureViewAction();
					}
				});
				
				tableViewer.getTable().addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (e.keyCode == SWT.F2) {
							configureViewAction();
						}
					}
				});
				
				table.setToolTipText("");
				// A click on the tooltip selects the row beneath it and notifies the table's
				// Selection listeners with that item, so the viewer's selection updates; it then
				// closes the tip and returns focus to the table. Leaving the tip with the mouse
				// only closes it.
				final Listener labelListener = new Listener() {
					public void handleEvent (Event event) {
						Label label = (Label)event.widget;
						Shell shell = label.getShell();
						switch (event.type) {
						case SWT.MouseDown:
							Event e = new Event();
							// Reads back the row stored under "_TABLEITEM" when the tip was
							// created.
							e.item = (TableItem) label.getData ("_TABLEITEM");
							table.setSelection(new TableItem[] {(TableItem) e.item});
							table.notifyListeners(SWT.Selection, e);
							shell.dispose();
							table.setFocus();
							break;
						case SWT.MouseExit:
							shell.dispose();
							break;
						}
					}
				};
				
				Listener tableListener = new Listener() {
					// Holds at most one open tip at a time; both fields are cleared when it
					// closes.
					private Shell tip = null;
					
					private Label label = null;
					
					public void handleEvent(Event event) {
						switch (event.type){
						case SWT.Dispose:
						case SWT.KeyDown:
						// Any key press, mouse movement or disposal of the table closes an open
						// tip.
						case SWT.MouseMove:{
							if (tip == null)
								break;
							tip.dispose();
							tip = null;
							label = null;
							break;
						}
						case SWT.MouseHover: {
							// Maps the hover point to a row; hovering empty space gives null and
							// shows no tip.
							TableItem item = table.getItem(new Point(event.x, event.y));
							if (item != null) {
								if (tip != null && !tip.isDisposed())
									tip.dispose();
								// Opens a tool shell on top that takes no focus, so the table
								// keeps keyboard input while the tip is visible.
								tip = new Shell(getShell(), SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
								tip.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
								FillLayout layout = new FillLayout();
								layout.marginWidth = 2;
								tip.setLayout(layout);
								label = new Label(tip, SWT.NONE);
								label.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
								label.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
								
								label.setData("_TABLEITEM", item);
								// Column 1 is the description column.
								String text = item.getText(1);
								// Descriptions longer than 150 characters are passed to
								// TextUtil.breakLines with 100; for example, a 120-character
								// description stays as it is.
								if (text.length() > 150) {
									text = (TextUtil.breakLines(text, 100)).toString();
								}
								label.setText(text);
								label.addListener(SWT.MouseExit, labelListener);
								label.addListener(SWT.MouseDown, labelListener);
								// Sizes the tip to its label and places it at the top-left corner
								// of the row's first cell, in display coordinates.
								Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
								Rectangle rect = item.getBounds(0);
								Point pt = table.toDisplay(rect.x, rect.y);
								tip.setBounds(pt.x, pt.y, size.x, size.y);
								tip.setVisible(true);
							}
						}
						}
					}
				};
				table.addListener(SWT.Dispose, tableListener);
				table.addListener(SWT.KeyDown, tableListener);
				table.addListener(SWT.MouseMove, tableListener);
				table.addListener(SWT.MouseHover, tableListener);
				
				
				newViewButton = new Button(viewComposite, SWT.NONE);
				newViewButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
				newViewButton.setText("New");
				newViewButton.setToolTipText("Create a new Report View");
				newViewButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						newViewAction();
					}
				});
				
				removeViewButton = new Button(viewComposite, SWT.NONE);
				removeViewButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
				removeViewButton.setText("Remove");
				removeViewButton.setToolTipText("Delete the selected Report View");
				removeViewButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						removeViewAction();
					}
				});
				
				configureViewButton = new Button(viewComposite, SWT.NONE);
				configureViewButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
				configureViewButton.setText("Configure");
				configureViewButton.setToolTipText("Configure the selected Report View");
				configureViewButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						configureViewAction();
					}
				});
				
				RCPTools.setExamHelp(viewComposite, this);
				// Nothing is selected yet, so Remove and Configure start disabled.
				setButtonState();
				
				return viewComposite;
	}
	
	protected void newViewAction() {
		IInputValidator validator = new IInputValidator() {
			@Override
			public String isValid(String newText) {
				// Rejects empty text and exact, case-sensitive matches with existing names; for
				// example, with "Daily" present, "daily" is accepted.
				if (newText.length() == 0) {
					return "Name must not be empty";
				}
				
				for (ReportView view : views) {
					if (newText.equals(view.getName())) {
						return "Name must be unique";
					}
				}
				
				return null;
			}
		};
		
		// A null view puts the wizard in create mode, so the new view comes from getReportView
		// after Finish.
		ConfigureReportViewWizard wizard = new ConfigureReportViewWizard(report, null, validator);
		WizardDialog dialog = new WizardDialog(getShell(), wizard);
		dialog.create();
		if (dialog.open() == WizardDialog.OK) {
			ReportView added = wizard.getReportView();
			views.add(added);
			
			tableViewer.refresh();
			// Selecting and revealing the new row fires the selection listener, which updates the
			// selection field and the buttons.
			tableViewer.setSelection(new StructuredSelection(new Object[] {added}), true);
			
			setButtonState();
		}
	}
	
	protected void removeViewAction() {
		// Remove is enabled only while the selection is non-empty, so the selection field is set
		// when this runs.
		final ReportView selected = (ReportView) selection.getFirstElement();
		
		if (selected != null) {
			// If the removed view is the active one, matched by name, the default view is saved
			// and applied at once, even if the dialog is later cancelled.
			if (selected.getName().equals(FilterHelper.getSelectedView().getName())) {
				FilterHelper.saveSelectedView(FilterHelper.getDefaultView());
				
				if (reportExplorer != null) {
					reportExplorer.setView(FilterHelper.getDefaultView());
				}
			}
			
			// Removal uses ReportView.equals, so the view with the same name is removed.
			views.remove(selected);
			tableViewer.refresh();
			
			setButtonState();
		}
	}
	
	protected void configureViewAction() {
		// F2 may be pressed before anything was selected
		if (selection == null) {
			return;
		}
		final ReportView selected = (ReportView) selection.getFirstElement();
		
		if (selected != null) {
			IInputValidator validator = new IInputValidator() {
				@Override
				public String isValid(String newText) {
					if (newText.length() == 0) {
						return "Name must not be empty";
					}
					
					for (ReportView view : views) {
						// Skips the view being edited, so keeping its current name is allowed; for
						// example, editing "A" among "A" and "B" accepts "A" and rejects "B".
						if (view.equals(selected)) {
							continue;
						}
						
						if (newText.equals(view.getName())) {
							return "Name must be unique";
						}
					}
					
					return null;
				}
			};
			
			// In edit mode the wizard changes the selected view in place, so refreshing the table
			// is enough to show the new values.
			ConfigureReportViewWizard wizard = new ConfigureReportViewWizard(report, selected, validator);
			WizardDialog dialog = new WizardDialog(getShell(), wizard);
			dialog.create();
			if (dialog.open() == WizardDialog.OK) {
				tableViewer.refresh();
				
				setButtonState();
			}
		}
	}
	
	protected void setButtonState() {
		// Remove and Configure are enabled only when at least one row is selected; New is always
		// enabled.
		boolean active = false;
		
		if ((selection != null) && (!selection.isEmpty())) {
			active = true;
		}
		
		removeViewButton.setEnabled(active);
		configureViewButton.setEnabled(active);
	}
	
	@Override
	protected void okPressed() {
		// Persists the whole list first, then notifies listeners with no old or new value, and
		// finally makes the selected row the active view.
		FilterHelper.serializeToFile(views);
		Activator.firePropertyChangeEvent(this, "viewconfiguration", null, null);
		
		if ((selection != null) && (!selection.isEmpty())) {
			final ReportView selected = (ReportView) selection.getFirstElement();
			
			if (selected != null) {
				FilterHelper.saveSelectedView(selected);
				
				if (reportExplorer != null) {
					reportExplorer.setView(selected);
				}
			}
		}
		
		super.okPressed();
	}

}
