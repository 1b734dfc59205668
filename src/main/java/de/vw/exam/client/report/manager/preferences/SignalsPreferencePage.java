/*
 * Edits the default table that pairs signal labels with chart colors, shown as a single-selection
 * SWT table with buttons to add, recolor, remove and reorder rows. createContents builds the
 * widgets, then initialize fills the rows from ChartPreferences. The table items hold the labels
 * and their order, while the mapping field holds each label's color. The table and every button
 * report to widgetSelected, which acts on the event source and then sets button enablement by
 * whether a row is selected. performOk writes the rows in table order to the preference store and
 * has ChartPreferences reload them.
 */
package de.vw.exam.client.report.manager.preferences;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.preferences.ChartPreferences;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.color.ColorHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

/**
 * Basically used to set the default Signal-Color-Look-Up-Table
 * 
 */
public class SignalsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, SelectionListener {

	/**
	 * Kept so addSignal can parent its selection dialog to the page's shell.
	 */
	private Composite parentComposite;
	/**
	 * Row order is the saved order; each item's text and data both hold the signal label, which is
	 * the key into mapping.
	 */
	private Table signalsTable;
	private Button addSignalButton;
	private Button removeSignalButton;
	private Button upButton;
	private Button downButton;
	private Button colorButton;

	private final IPreferenceStore preferenceStore;

	/**
	 * Set by init before createContents passes it to RCPTools.setExamHelp.
	 */
	private IWorkbench workbench;

	/**
	 * Color for newly added signals; read from the display at construction, so the workbench must
	 * already be running.
	 */
	private final Color defaultColor = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_YELLOW);

	/**
	 * Keyed by label, so a label appearing twice shares one color; every path that creates a row
	 * also puts an entry here, which performOk relies on.
	 */
	private final Map<String, Color> mapping = new HashMap<String, Color>();

	public SignalsPreferencePage() {
		this.preferenceStore = Activator.getDefault().getPreferenceStore();
	}

	@Override
	public void init(final IWorkbench workbench) {
		this.workbench = workbench;
		// Hides Restore Defaults and Apply, so changes are stored only through performOk.
		noDefaultAndApplyButton();
	}

	@Override
	public Control createContents(final Composite parent) {
		this.parentComposite = parent;
		Composite pageComponent = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		pageComponent.setLayout(layout);

		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		pageComponent.setLayoutData(data);

		Label label = new Label(pageComponent, SWT.LEFT);
		label.setText("Default color/signal association:");

		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;

		label.setLayoutData(data);

		// SWT.SINGLE means getSelectionIndex in widgetSelected refers to exactly one row.
		this.signalsTable = new Table(pageComponent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		// Plain row selections also reach widgetSelected, where only the enablement refresh
		// applies.
		this.signalsTable.addSelectionListener(this);

		data = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		this.signalsTable.setLayoutData(data);

		Composite groupComponent = new Composite(pageComponent, SWT.NONE);

		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		groupComponent.setLayout(layout);

		data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		groupComponent.setLayoutData(data);

		this.addSignalButton = new Button(groupComponent, SWT.PUSH);
		this.addSignalButton.setText("Add...");
		this.addSignalButton.addSelectionListener(this);
		// setButtonLayoutData below replaces this layout data with a width suited to dialog
		// buttons.
		this.addSignalButton.setLayoutData(data);

		setButtonLayoutData(this.addSignalButton);

		this.colorButton = new Button(groupComponent, SWT.PUSH);
		this.colorButton.setText("Edit...");
		this.colorButton.setLayoutData(data);

		setButtonLayoutData(this.colorButton);

		this.colorButton.addSelectionListener(this);
		// Edit, Remove, Up and Down start disabled until widgetSelected sees a selected row.
		this.colorButton.setEnabled(false);

		this.removeSignalButton = new Button(groupComponent, SWT.PUSH);
		this.removeSignalButton.setText("Remove");
		this.removeSignalButton.addSelectionListener(this);
		this.removeSignalButton.setEnabled(false);

		setButtonLayoutData(this.removeSignalButton);

		this.upButton = new Button(groupComponent, SWT.PUSH);
		this.upButton.setText("Up");
		this.upButton.setEnabled(false);
		this.upButton.addSelectionListener(this);

		setButtonLayoutData(this.upButton);

		this.downButton = new Button(groupComponent, SWT.PUSH);
		this.downButton.setText("Down");
		this.downButton.addSelectionListener(this);
		this.downButton.setEnabled(false);

		setButtonLayoutData(this.downButton);

		RCPTools.setExamHelp(this.workbench, getControl(), this);
		// Must run after the table exists, since it appends items to signalsTable.
		initialize();
		return pageComponent;
	}

	/**
	 * Signal and color tables are matched by position. Empty signal names are skipped, and each
	 * kept row is appended in stored order.
	 */
	private void initialize() {
		String[] signalTable = ChartPreferences.getSignalTable();
		Color[] colorTable = ChartPreferences.getColorTable();
		// Colors are read by the same index, so colorTable needs at least as many entries as
		// signalTable; e.g. signals {"A","","B"} with colors {red, green, blue} give rows A red
		// and B blue.
		for (int i = 0; i < signalTable.length; i++) {
			if (!signalTable[i].isEmpty()) {
				mapping.put(signalTable[i], colorTable[i]);
				TableItem item = new TableItem(this.signalsTable, SWT.NONE);
				item.setText(signalTable[i]);
				// widgetSelected reads the data as the mapping key, while performOk reads the
				// text.
				item.setData(signalTable[i]);
				item.setImage(getImage(colorTable[i]));
			}
		}
	}

	@Override
	public void widgetSelected(final SelectionEvent event) {

		Table sigTab = this.signalsTable;
		if (event.widget == this.addSignalButton) {
			addSignal();
		} else if (event.widget == this.removeSignalButton) {
			int index = sigTab.getSelectionIndex();
			// The mapping entry is dropped by the row's label before the row itself is removed.
			this.mapping.remove(sigTab.getItem(index).getData());
			sigTab.remove(index);
			if (sigTab.getItemCount() > 0) {
				// The last row is selected rather than a neighbour, so the check below keeps the
				// row buttons enabled while rows remain.
				sigTab.select(sigTab.getItemCount() - 1);
			}
		} else if (event.widget == this.colorButton) {
			ColorDialog colorDialog = new ColorDialog(getShell());
			colorDialog.setText("Change Signal Color");
			int index = sigTab.getSelectionIndex();
			String signalname = (String) sigTab.getItem(index).getData();
			colorDialog.setRGB(this.mapping.get(signalname).getRGB());
			RGB rgb = colorDialog.open();
			// A null result means the dialog was cancelled, leaving color and icon unchanged.
			if (rgb != null) {
				// mapping keeps the color from ColorHelper.getOrCreate; this is the one performOk
				// saves, while a separate Color builds the icon.
				this.mapping.put(signalname, ColorHelper.getOrCreate(rgb));
				sigTab.getItem(index).setImage(getImage(new Color(null, rgb)));
			}
		} else if (event.widget == this.upButton) {
			// Up on the first row and Down on the last do nothing, keeping moveUp and moveDown
			// from reading a row outside the table.
			if (sigTab.getSelectionIndex() != 0) {
				moveUp(sigTab.getSelectionIndex());
			}
		} else if (event.widget == this.downButton) {
			if (sigTab.getSelectionIndex() < sigTab.getItemCount() - 1) {
				moveDown(sigTab.getSelectionIndex());
			}
		}

		// Runs after every event so the four row buttons track whether any row is selected.
		if (sigTab.getSelectionCount() > 0) {
			this.removeSignalButton.setEnabled(true);
			this.downButton.setEnabled(true);
			this.upButton.setEnabled(true);
			this.colorButton.setEnabled(true);

		} else {
			this.removeSignalButton.setEnabled(false);
			this.downButton.setEnabled(false);
			this.upButton.setEnabled(false);
			this.colorButton.setEnabled(false);
		}
	}

	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {
	}

	/**
	 * adds a Signal to signalsTable i.e. creates new Tableentries for the selected signals in preferencePage
	 */
	public void addSignal() {

		Shell shell = new Shell(this.parentComposite.getShell());

		ElementListSelectionDialog dlg = new ElementListSelectionDialog(shell, new LabelProvider() {
			@Override
			public String getText(final Object element) {
				if (element instanceof String) {
					return (String) element;
				}
				return null;
			}
		});

		// Each selected label becomes its own row.
		dlg.setMultipleSelection(true);
		dlg.setTitle("Select Signalname");
		dlg.setEmptySelectionMessage("No Signal selected");
		dlg.setHelpAvailable(false);
		dlg.setBlockOnOpen(true);
		// Candidates already exclude mapped labels, so existing rows are not offered again.
		dlg.setElements(getAllSignals().toArray());
		dlg.open();
		if (dlg.getReturnCode() == Window.OK) {
			for (Object element : dlg.getResult()) {
				if (element instanceof String) {
					String s = (String) element;
					TableItem item = new TableItem(this.signalsTable, SWT.NONE);
					item.setText(s);
					item.setData(s);
					item.setImage(getImage(this.defaultColor));
					this.mapping.put(s, this.defaultColor);
					// Reselecting after each add leaves the last added row selected, so
					// widgetSelected enables the row buttons afterward.
					this.signalsTable.setSelection(this.signalsTable.getItemCount() - 1);
				}
			}
		}
	}

	/**
	 * Swaps rows index-1 and index by copying text, data and image through a temporary item
	 * appended at the end; mapping is untouched because it is keyed by label. Example: rows
	 * [A,B,C], index 2: temp copies B, row 1 gets C, row 2 gets B, temp removed, giving [A,C,B]
	 * with row 1 selected. Needs index of at least 1.
	 */
	private void moveUp(final int index) {
		TableItem current = this.signalsTable.getItem(index);
		TableItem previous = this.signalsTable.getItem(index - 1);
		TableItem itemTemp = new TableItem(this.signalsTable, SWT.NONE);
		itemTemp.setText(previous.getText());
		itemTemp.setData(previous.getData());
		itemTemp.setImage(previous.getImage());
		this.signalsTable.getItem(index - 1).setText(current.getText());
		this.signalsTable.getItem(index - 1).setData(current.getData());
		this.signalsTable.getItem(index - 1).setImage(current.getImage());
		this.signalsTable.getItem(index).setText(itemTemp.getText());
		this.signalsTable.getItem(index).setData(itemTemp.getData());
		this.signalsTable.getItem(index).setImage(itemTemp.getImage());
		// The temporary item was appended, so it is the last one; removing it restores the row
		// count.
		this.signalsTable.remove(this.signalsTable.getItemCount() - 1);
		this.signalsTable.setSelection(index - 1);
	}

	/**
	 * Mirror of moveUp for rows index and index+1; needs index below the last row. Example: rows
	 * [A,B,C], index 0 gives [B,A,C] with row 1 selected.
	 */
	private void moveDown(final int index) {
		TableItem current = this.signalsTable.getItem(index);
		TableItem next = this.signalsTable.getItem(index + 1);
		TableItem itemTemp = new TableItem(this.signalsTable, SWT.NONE);
		itemTemp.setText(next.getText());
		itemTemp.setData(next.getData());
		itemTemp.setImage(next.getImage());
		this.signalsTable.getItem(index + 1).setText(current.getText());
		this.signalsTable.getItem(index + 1).setData(current.getData());
		this.signalsTable.getItem(index + 1).setImage(current.getImage());
		this.signalsTable.getItem(index).setText(itemTemp.getText());
		this.signalsTable.getItem(index).setData(itemTemp.getData());
		this.signalsTable.getItem(index).setImage(itemTemp.getImage());
		this.signalsTable.remove(this.signalsTable.getItemCount() - 1);
		this.signalsTable.setSelection(index + 1);
	}

	/**
	 * Gets the image to be displayed for the color list.
	 * 
	 * @param color
	 *            color
	 * @return image with colored icon
	 */
	private static Image getImage(final Color color) {
		return Activator.getDefault().getImage(color);
	}

	/**
	 * Gathers distinct Signal labels other than "xAxis" from each project with a usable
	 * connection, in project order. A label is skipped if already collected or already in mapping,
	 * so each appears once; projects without a connection, or whose status is ERROR or worse, add
	 * nothing.
	 */
	public List<String> getAllSignals() {

		IReportProject[] projects = ProjectHelper.getProjects();
		List<String> result = new LinkedList<String>();

		// init the db connections of all lazy loaded projects, see
		// LazyLoadingReportProjectHelper
		LazyLoadingReportProjectHelper.initializeDbConnections(projects);

		for (IReportProject prj : projects) {
			DbConnection connection = null;
			connection = DbFactory.getDbConnection(prj.convert());

			// Status severities OK, INFO and WARNING are below ERROR and pass; ERROR and CANCEL
			// are skipped.
			if ((connection != null) && (connection.getStatus().getSeverity() < Status.ERROR)) {

				DbSession session = connection.createSession();

				// Auto flush is off because the session only reads.
				session.setAutoFlushAtCommit(false);
				session.beginTransaction();
				try {
					Criteria crit = session.createCriteria(Signal.class);
					SimpleExpression expr = Restrictions.ne("label", "xAxis");

					crit.add(expr);
					// The projection makes each list entry a single distinct label string per
					// project; deduplication across projects happens below.
					crit.setProjection(Projections.distinct(Projections.property("label")));
					List<?> list = crit.list();
					for (String s : (List<String>) list) {
						if (!result.contains(s) && !this.mapping.containsKey(s)) {
							result.add(s);
						}
					}
				} finally {
					// Commit sits in finally so the transaction is ended even when the query
					// throws.
					session.commitTransaction();
				}
			}
		}
		return result;

	}

	/**
	 * Builds two strings in row order, each entry closed by ";". Example: rows A (255,0,0) and B
	 * (0,0,255) give signals "A;B;" and colors "255,0,0;0,0,255;". An empty table stores two empty
	 * strings. Returning true lets the preference dialog close.
	 */
	@Override
	public boolean performOk() {
		// Create Strings which can be saved in the Preferences
		String signals = "";
		String colors = "";
		for (TableItem item : this.signalsTable.getItems()) {
			signals = signals.concat(item.getText());
			// Looked up by the row text; each row was given a mapping entry when it was created.
			Color c = this.mapping.get(item.getText());
			colors = colors.concat((new StringBuilder(String.valueOf(c.getRed()))).append(",").append(c.getGreen()).append(",").append(c.getBlue()).toString());
			signals = (new StringBuilder(String.valueOf(signals))).append(";").toString();
			colors = (new StringBuilder(String.valueOf(colors))).append(";").toString();
		}
		// save signals and colors to preferenceStore
		this.preferenceStore.setValue("SignalNamesPreference", signals);
		this.preferenceStore.setValue("SignalColorsPreference", colors);

		// reload Color Lists in ChartPreference
		ChartPreferences.reloadColorTable();
		// Reloaded only after both values are stored, so ChartPreferences reads the new pair.
		ChartPreferences.reloadSignalTable();

		return true;
	}

}
