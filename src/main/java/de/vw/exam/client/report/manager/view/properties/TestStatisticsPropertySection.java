/*
 * Shows a Test's start time and execution duration as two read-only fields on a tabbed property
 * page. createControls builds a form with one section holding a two-column grid of label and text
 * pairs. synchModelToWidgets fills the texts from the selected Test. synchWidgetsToModel writes
 * nothing back, since neither field can be edited.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Property section for a test.
 * 
 */
public class TestStatisticsPropertySection extends AbstractBasePropertySection {
	/**
	 * Built in createControls; synchModelToWidgets sets its image, so controls must exist before
	 * any sync.
	 */
	private Form form;
	private Section section = null;
	private Text startTimeText;
	private Text durationText;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {

		super.createControls(parent, aTabbedPropertySheetPage);

		TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage
				.getWidgetFactory();

		form = factory.createForm(parent);
		form.setText("Statistics");

		GridLayout layout = new GridLayout();
		form.getBody().setLayout(layout);
		addHelpActionToToolBarManager(form, getClass());
		form.updateToolBar();

		section = factory.createSection(form.getBody(),
				Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Test Statistics");
		section.setDescription("Show Statistics for this Test");
		GridData twd = new GridData(SWT.FILL,
				SWT.FILL, true, true);
		section.setLayoutData(twd);

		Composite clientArea = factory.createComposite(section);
		clientArea.setLayout(new GridLayout());
		section.setClient(clientArea);
		clientArea.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));

		// Two columns give one label and its text per row. This layout replaces the one set just
		// above.
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		clientArea.setLayout(gl);
		factory.paintBordersFor(clientArea);

		final Label startTimeLabel = factory.createLabel(clientArea,
				"Starttime:", SWT.NONE);
		startTimeLabel.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		// The text grabs all remaining horizontal space in its row; the label keeps its natural
		// width.
		startTimeText = factory.createText(clientArea, null, SWT.NONE);
		startTimeText.setEditable(false);
		final GridData gdStartTimeText = new GridData(SWT.FILL, SWT.CENTER,
				true, false);
		startTimeText.setLayoutData(gdStartTimeText);

		final Label durationLabel = factory.createLabel(clientArea, "Duration:",
				SWT.NONE);
		durationLabel.setForeground(factory.getColors().getColor(
				IFormColors.TITLE));

		durationText = factory.createText(clientArea, null, SWT.NONE);
		durationText.setEditable(false);
		final GridData gdDurationText = new GridData(SWT.FILL, SWT.CENTER,
				true, false);
		durationText.setLayoutData(gdDurationText);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setInput(IWorkbenchPart part, ISelection selection) {
		// Only delegates to the base class; no adapter is needed, because only the Test's own
		// fields are read.
		super.setInput(part, selection);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void synchModelToWidgets() {

		// A non-Test entity keeps the previous texts, but the form image is updated for any
		// entity.
		if (getEntity() instanceof Test) {
			Test test = (Test) getEntity();

			// The start time is formatted by TimeCalculator from getTime. The duration goes
			// through nullCheck.
			startTimeText.setText(TimeCalculator.getTimeString(test.getTime()));
			durationText.setText(nullCheck(test.getExecutionTime()));
		}
		form.setImage(getImage(getEntity()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void synchWidgetsToModel(final TypedEvent e) {
	}

}
