/*
 * Shows and edits one Measureview in a tabbed property sheet. createControls builds a details
 * section (editable name, show-in-report checkbox, read-only counts of signal systems and signals)
 * and a trace-cursor section of six read-only fields. It then registers the section with Activator
 * for property changes until dispose removes it. setInput looks up an IReportManagerAdapter for
 * the selected entity, which the sync methods need for the label and image key.
 * synchModelToWidgets fills the fields from the model, synchWidgetsToModel writes back the
 * checkbox and a checked rename, and "tracecursor" events refresh only the cursor fields between
 * full syncs.
 */
package de.vw.exam.client.report.manager.measure.view;

import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Tracecursor;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.util.IReportManagerMeasureConstants;
import de.vw.exam.client.report.manager.measure.util.Utilities;
import de.vw.exam.client.report.manager.view.properties.AbstractBasePropertySection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * 
 * <code>MeasureviewPropertySection</code> controls the representation and
 * editing of a <code>Measureview</code>.
 * 
 */
public class MeasureviewPropertySection extends AbstractBasePropertySection implements IPropertyChangeListener {

	/**
	 * The outer form; its image is replaced from the adapter's image key on every model sync.
	 */
	private Form form;
	private Section detailsSection = null;
	private Text nameText;
	private Button showInReport;
	private Text signalSystemsText;
	private Text signalsText;
	private Section traceSection = null;
	/**
	 * x0/y0 show the main cursor, x1/y1 the trace cursor and dx/dy their absolute differences; all
	 * are read-only and start as "0.0".
	 */
	private Text x0 = null;
	private Text y0 = null;
	private Text x1 = null;
	private Text y1 = null;
	private Text dx = null;
	private Text dy = null;
	/**
	 * Resolved in setInput and used by both sync methods for the label and image. It stays null
	 * until setInput sees a non-null entity, and a null entity leaves the previous adapter in
	 * place.
	 */
	private IReportManagerAdapter adapter;

	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage
				.getWidgetFactory();

		form = factory.createForm(parent);
		form.setText("Details"); //$NON-NLS-1$
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		form.getBody().setLayout(layout);

		addHelpActionToToolBarManager(form, getClass());

		form.updateToolBar(); // contribute actions to toolbar

		detailsSection = factory.createSection(form.getBody(),
				Section.EXPANDED | Section.TITLE_BAR);
		detailsSection.setText("Measureview Details"); //$NON-NLS-1$
		detailsSection.setDescription("Show Details about this Measureview"); //$NON-NLS-1$
		GridData sectionData = new GridData(SWT.FILL, SWT.FILL, true, true);
		detailsSection.setLayoutData(sectionData);
		Composite clientArea = factory.createComposite(detailsSection);
		clientArea.setLayout(new GridLayout());
		detailsSection.setClient(clientArea);
		clientArea.setLayoutData(new GridData(SWT.FILL));

		GridLayout clientLayout = new GridLayout();
		clientLayout.numColumns = 2;
		clientArea.setLayout(clientLayout);
		factory.paintBordersFor(clientArea);

		Label label = factory.createLabel(clientArea, "Name:"); //$NON-NLS-1$
		label.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		nameText = factory.createText(clientArea, null, SWT.NONE);
		nameText.setEditable(true);
		GridData gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
		nameText.setLayoutData(gridData);

		// Only the name field and the checkbox are passed to addWidget; the count and cursor
		// fields are display-only and are never read back.
		addWidget(nameText);

		Group optionsGroup = new Group(clientArea, SWT.FILL);
		optionsGroup.setText("Options"); //$NON-NLS-1$
		optionsGroup.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));
		optionsGroup.setLayout(new GridLayout());
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true,
				false, 2, 1));

		this.showInReport = factory.createButton(optionsGroup,
				"Show image in report", SWT.CHECK); //$NON-NLS-1$
		showInReport.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true,
				false, 2, 1));
		addWidget(showInReport);

		Group statisticsGroup = new Group(clientArea, SWT.FILL);
		statisticsGroup.setText("Statistics"); //$NON-NLS-1$
		statisticsGroup.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));
		GridLayout statisticsLayout = new GridLayout();
		statisticsLayout.numColumns = 2;
		statisticsGroup.setLayout(statisticsLayout);
		statisticsGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true,
				false, 2, 1));

		label = factory.createLabel(statisticsGroup, "#Signalsystems:"); //$NON-NLS-1$
		label.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		signalSystemsText = factory.createText(statisticsGroup, null);
		signalSystemsText.setEditable(false);
		signalSystemsText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true,
				false));

		label = factory.createLabel(statisticsGroup, "#Signals (active):"); //$NON-NLS-1$
		label.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		signalsText = factory.createText(statisticsGroup, null);
		signalsText.setEditable(false);
		signalsText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true,
				false));

		// TraceCursor
		traceSection = factory.createSection(form.getBody(),
				Section.EXPANDED | Section.TITLE_BAR);
		traceSection.setText("Trace Cursor"); //$NON-NLS-1$
		traceSection.setDescription("Shows Cursor Positions when in Trace Cursor Mode"); //$NON-NLS-1$
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		traceSection.setLayoutData(gridData);
		clientArea = factory.createComposite(traceSection);
		clientArea.setLayout(new GridLayout());
		traceSection.setClient(clientArea);
		clientArea.setLayoutData(new GridData(SWT.FILL));

		clientLayout = new GridLayout();
		// Four columns put two label/field pairs on each row, giving the rows x0 y0, x1 y1 and dx
		// dy.
		clientLayout.numColumns = 4;
		clientArea.setLayout(clientLayout);
		factory.paintBordersFor(clientArea);

		label = factory.createLabel(clientArea, "x0:"); //$NON-NLS-1$
		label.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		x0 = factory.createText(clientArea, null, SWT.NONE);
		x0.setEditable(false);
		gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
		x0.setLayoutData(gridData);

		label = factory.createLabel(clientArea, "y0:"); //$NON-NLS-1$
		label.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		y0 = factory.createText(clientArea, null, SWT.NONE);
		y0.setEditable(false);
		gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
		y0.setLayoutData(gridData);

		label = factory.createLabel(clientArea, "x1:"); //$NON-NLS-1$
		label.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		x1 = factory.createText(clientArea, null, SWT.NONE);
		x1.setEditable(false);
		gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
		x1.setLayoutData(gridData);

		label = factory.createLabel(clientArea, "y1:"); //$NON-NLS-1$
		label.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		y1 = factory.createText(clientArea, null, SWT.NONE);
		y1.setEditable(false);
		gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
		y1.setLayoutData(gridData);

		label = factory.createLabel(clientArea, "dx:"); //$NON-NLS-1$
		label.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		dx = factory.createText(clientArea, null, SWT.NONE);
		dx.setEditable(false);
		gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
		dx.setLayoutData(gridData);

		label = factory.createLabel(clientArea, "dy:"); //$NON-NLS-1$
		label.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		dy = factory.createText(clientArea, null, SWT.NONE);
		dy.setEditable(false);
		gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
		dy.setLayoutData(gridData);
		
		// Gives the cursor fields defined text before any Measureview has been synced.
		setDefault();
		
		// Paired with the removal in dispose; from here on, propertyChange may update the cursor
		// fields at any time.
		Activator.addPropertyChangeListener(this);
	} // createControls()

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		if (getEntity() != null) {
			adapter = Platform.getAdapterManager().getAdapter(getEntity(),
					IReportManagerAdapter.class);
		}
	}

	@Override
	public void refresh() {
		// A ChartEditor part with an entity gets the base class's refresh(false); every other case
		// falls through to the plain refresh.
		if (getPart() instanceof ChartEditor) {
			if (getEntity() != null) {
				super.refresh(false);
				return;
			}
		}
		super.refresh();
	}

	/**
	 * Sets all the information of the current selected Measureview to the
	 * corresponding widgets.
	 */
	@Override
	public void synchModelToWidgets() {
		// Fields change only for a Measureview, and the adapter from setInput must already be set,
		// because it supplies the name text.
		if (getEntity() instanceof Measureview) {
			final Measureview measureview = (Measureview) getEntity();

			nameText.setText(adapter.getLabel(measureview));
			showInReport.setSelection(measureview.getShowInReport());

			int active = 0;
			int total = 0;

			int systems = 0;

			for (Signalsystem s : measureview.getSignalsystems()) {
				// Systems named "xAxis" count neither as systems nor as signals. Example: systems
				// xAxis, A (3 signals, 2 enabled) and B (1 signal, disabled) show 2 systems and "4
				// (2)".
				if (!s.getSystem().equals("xAxis")) {
					for (Signalview signalview : s.getSignalviews()) {
						total++;
						if (signalview.getEnable()) {
							active++;
						}
					}
					systems++;
				}
			}

			signalSystemsText.setText(String.valueOf(systems));
			signalsText.setText(String.valueOf(total) + " (" + String.valueOf(active) + ")");

			// The cursor fields come from the stored trace cursor; a null cursor resets them to
			// "0.0".
			traceCursor(measureview.getTracecursor());
		}

		// This runs outside the type check, so the form image comes from the adapter for whatever
		// entity is selected.
		form.setImage(Activator.getDefault().getImage(adapter.getImageKey(getEntity())));
	} // synchModelToWidgets()

	/**
	 * Reads all the Information from the corresponding widgets and
	 * sets it into the current selected Measureview.
	 */
	@Override
	public void synchWidgetsToModel(TypedEvent e) {
		if (getEntity() instanceof Measureview) {
			Measureview measureview = (Measureview) getEntity();

			// The checkbox is written unconditionally; the name is written only if it passes
			// synchNameToModel's checks.
			measureview.setShowInReport(showInReport.getSelection());

			synchNameToModel(measureview);
		}
	} // synchWidgetsToModel()

	/**
	 * Renames only when the typed text differs from the adapter's label, is not blank and is not
	 * used by another sibling view.
	 */
	private void synchNameToModel(Measureview measureview) {
		if (adapter.getLabel(measureview).equals(nameText.getText())) {
			return; // no change
		}
		String newName = nameText.getText();
		// Blank input such as "   " trims to an empty string, so the model keeps its old name
		// while the field still shows the blank text.
		if (newName.trim().equals("")) {
			return;
		}
		// A separate session reloads the view so that the duplicate check reads the stored sibling
		// names. Auto-flush at commit is switched off before the transaction starts, and this code
		// only reads through the session.
		DbSession session = measureview.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		try {
			session.beginTransaction();
			Measureview dbMeasureview = measureview.reload(session);

			Set<Measureview> dbMeasureViews;
			// Siblings come from the measure data when the reloaded view has one, and otherwise
			// from its measurement.
			if (dbMeasureview.getMeasuredata() != null) {
				dbMeasureViews = dbMeasureview.getMeasuredata().getMeasureviews();
			} else {
				dbMeasureViews = dbMeasureview.getMeasurement().getMeasureviews();
			}
			for (Measureview v: dbMeasureViews) {
				String viewName = v.getName();
				// Views carrying the reloaded view's own name, itself included, are skipped, so
				// the view cannot clash with itself.
				if (viewName.equals(dbMeasureview.getName())) {
					continue;
				}
				// A clash logs a warning and returns before setName, so the field keeps the
				// rejected text and the model keeps its name.
				if (viewName.equals(newName)) {
					Log.logger(this).warn("Unable to rename Measureview. An object with the same name already exists.", null);
					return;
				}
			}
		} finally {
			// Commits both on the normal path and on the early return for a duplicate.
			session.commitTransaction();
		}
		// The name is set on the caller's instance, not on the reloaded copy.
		measureview.setName(nameText.getText());
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only "tracecursor" events are handled; the new value is cast directly, so it must be a
		// Tracecursor or null.
		if (event.getProperty().equals("tracecursor")) {
			traceCursor((Tracecursor) event.getNewValue());
		}
	}

	/**
	 * Updates the x,y,dx,dy values accordingly to the two cursors available
	 * 
	 * @param tracecursor
	 *            The tracecursor of the Measureview
	 */
	private void traceCursor(Tracecursor tracecursor) {
		if (tracecursor == null) {
			setDefault();
			return;
		}
		// All six values are rounded to this many places (15) through Utilities.roundValue before
		// display.
		int numDecimalPlaces = IReportManagerMeasureConstants.NUM_DECIMAL_PLACES;
		boolean mainEnabled = tracecursor.getMainCursorState();
		boolean traceEnabled = tracecursor.getTraceCursorState();
		double[] firstXYValue = null;
		double[] secondXYValue = null;
		double[] deltaXYValue = null;

		// A cursor's position is shown only when its state flag is on and both coordinates are
		// non-null; otherwise it shows as (0, 0).
		if (traceEnabled && tracecursor.getTraceCursorX() != null && tracecursor.getTraceCursorY() != null) {
			secondXYValue = new double[2];
			secondXYValue[0] = tracecursor.getTraceCursorX();
			secondXYValue[1] = tracecursor.getTraceCursorY();
		} else {
			secondXYValue = new double[] { 0, 0 };
		}
		if (mainEnabled && tracecursor.getMainCursorX() != null && tracecursor.getMainCursorY() != null) {
			firstXYValue = new double[2];
			firstXYValue[0] = tracecursor.getMainCursorX();
			firstXYValue[1] = tracecursor.getMainCursorY();
		} else {
			firstXYValue = new double[] { 0, 0 };
		}

		// Deltas are filled only when both cursors are on. Example: main (2.5, 1.0) and trace
		// (1.0, 3.0) give dx 1.5 and dy 2.0. A cursor that is on but has a null coordinate enters
		// the delta as (0, 0).
		if (mainEnabled && traceEnabled) {
			double deltaX;
			double deltaY;
			deltaX = Math.abs(firstXYValue[0] - secondXYValue[0]);
			deltaY = Math.abs(firstXYValue[1] - secondXYValue[1]);
			deltaXYValue = new double[] { deltaX, deltaY };
		} else {
			deltaXYValue = new double[] { 0, 0 };
		}
		// Rounding double wanted
		secondXYValue[0] = Utilities.roundValue(secondXYValue[0], numDecimalPlaces);
		secondXYValue[1] = Utilities.roundValue(secondXYValue[1], numDecimalPlaces);
		firstXYValue[0] = Utilities.roundValue(firstXYValue[0], numDecimalPlaces);
		firstXYValue[1] = Utilities.roundValue(firstXYValue[1], numDecimalPlaces);
		deltaXYValue[0] = Utilities.roundValue(deltaXYValue[0], numDecimalPlaces);
		deltaXYValue[1] = Utilities.roundValue(deltaXYValue[1], numDecimalPlaces);

		try {
			// Double.toString produces the shown text, so zero appears as "0.0", and very large or
			// very small values appear in exponent form.
			x0.setText(Double.toString(firstXYValue[0]));
			y0.setText(Double.toString(firstXYValue[1]));
			x1.setText(Double.toString(secondXYValue[0]));
			y1.setText(Double.toString(secondXYValue[1]));
			dx.setText(Double.toString(deltaXYValue[0]));
			dy.setText(Double.toString(deltaXYValue[1]));
		} catch (SWTException e) {
			// field has been disposed already
		}
		if ((!traceEnabled) && (!mainEnabled)) {
			setDefault();
		}
	}

	/**
	 * Writes "0.0" into all six cursor fields. It is used at creation, for a null cursor and when
	 * both cursors are off.
	 */
	private void setDefault() {
		try {
			x0.setText("0.0");
			y0.setText("0.0");
			x1.setText("0.0");
			y1.setText("0.0");
			dx.setText("0.0");
			dy.setText("0.0");
		} catch (SWTException e) {
			// field has been disposed already
		}
	}

	@Override
	public void dispose() {
		// Unregisters from Activator before the base class disposes, undoing the registration made
		// in createControls.
		Activator.removePropertyChangeListener(this);
		super.dispose();
	}

} // MeasureviewPropertySection
