/*
 * Builds the shared details-page layout for subtests that can be rated: a titled section with a
 * read-only creation time, valuation, final valuation and valuation comment, plus one button that
 * opens the valuation wizard. initialize must run before createContents, because every create step
 * uses the toolkit captured in initialize. Pressing the button runs the wizard for the current
 * subtest and copies its answers into protected fields. It then calls refresh and marks the page
 * and its editor dirty. Subclasses supply the subtest, fill the text fields in refresh and set the
 * section text through setSectionInformation.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.wizard.SetSubTestValuationWizard;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 *
 * base class for rateable SubtestPages implements SelectionListener for button set Valuation
 *
 */
public abstract class AbstractRateableSubtestPage extends BasicSubtestPage implements SelectionListener {

	private static final String	VALUATION_LABEL			= "Valuation: ";
	private static final String	FINAL_VALUATION_LABEL	= "Final Valuation: ";
	private static final String	VALUATION_COMMENT_LABEL	= "Valuation Comment: ";
	private static final String	SET_VALUATION_BUTTON_LABEL	= "Set Valuation/Comment";
	/**
	 * Null until a subclass assigns it; while it is null the valuation button does nothing.
	 */
	protected Subtest			subtest;
	protected Text				valuation;
	protected Text				finalValuation;
	protected Text				valuationComment;
	protected Text				timestamp;
	protected Button			setValuation;
	/**
	 * newVal, setNewCommentToTest and newComment hold the last confirmed wizard answers; this
	 * class only writes them and never applies them to subtest itself.
	 */
	protected ValuationEnum		newVal;
	protected boolean			setNewCommentToTest;
	protected String			newComment;
	protected Composite			composite;
	protected FormToolkit		toolkit;
	private Section				descSection;

	@Override
	public void initialize(final IManagedForm managedForm) {
		super.initialize(managedForm);
		// Kept so that the private create methods, which run later from createContents, can build
		// widgets without the managed form.
		toolkit = managedForm.getToolkit();
	}

	@Override
	public void createContents(final Composite parent) {
		// The order of these calls fixes where widgets land in the three-column grid. Creation
		// time and valuation each fill a whole row: a label plus a text spanning two columns.
		// Final valuation takes only two cells, so the button created next lands in the third cell
		// of that row. The comment label and text then span two rows below. Reordering these calls
		// moves widgets into different cells.
		setUpSubtestPage(parent);
		createCreationTime();
		createValuation();
		createFinalValuation();
		createSetValautionButton();
		createValuationComment();
		// Borders are painted only after all children exist, so each text field gets the toolkit
		// border.
		toolkit.paintBordersFor(composite);
		descSection.setClient(composite);
	}

	private void setUpSubtestPage(final Composite comp) {
		final GridLayout glDescSecLayout = new GridLayout();
		comp.setLayout(glDescSecLayout);
		final GridData gdDescSecLayout = new GridData(GridData.FILL_BOTH);
		gdDescSecLayout.grabExcessVerticalSpace = true;
		gdDescSecLayout.grabExcessHorizontalSpace = true;
		comp.setLayoutData(gdDescSecLayout);
		// The section is created here, but its client composite is attached only at the end of
		// createContents, once the composite is filled.
		descSection = toolkit.createSection(comp, Section.TITLE_BAR | Section.DESCRIPTION);
		descSection.marginWidth = 10;
		final GridLayout gridLayoutSection = new GridLayout();
		descSection.setLayoutData(gridLayoutSection);
		final GridData gridDataSection = new GridData(GridData.FILL_BOTH);
		gridDataSection.grabExcessHorizontalSpace = true;
		gridDataSection.grabExcessVerticalSpace = true;
		descSection.setLayoutData(gridDataSection);
		composite = toolkit.createComposite(descSection);
		// Three columns of unequal width, so labels keep their natural size while text fields span
		// the remaining columns.
		final GridLayout gridLayoutComposite = new GridLayout(3, false);
		composite.setLayout(gridLayoutComposite);
		final GridData gridDataComposite = new GridData(GridData.FILL_BOTH);
		gridDataComposite.grabExcessHorizontalSpace = true;
		gridDataComposite.grabExcessVerticalSpace = true;
		composite.setLayoutData(gridDataComposite);
	}

	private void createCreationTime() {
		final Label timeStampLabel = toolkit.createLabel(composite, BasicSubtestPage.CREATION_TIME_LABEL, SWT.NONE);
		timeStampLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		timestamp = toolkit.createText(composite, null);
		timestamp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		timestamp.setEditable(false);
	}

	private void createValuation() {
		final Label either = toolkit.createLabel(composite, AbstractRateableSubtestPage.VALUATION_LABEL, SWT.NONE);
		either.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		valuation = toolkit.createText(composite, null);
		GridData gdValuationText = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdValuationText.verticalAlignment = SWT.CENTER;
		gdValuationText.horizontalIndent = 0;
		gdValuationText.horizontalSpan = 2;
		gdValuationText.grabExcessHorizontalSpace = false;
		valuation.setLayoutData(gdValuationText);
		valuation.setEditable(false);

	}

	private void createFinalValuation() {
		final Label finalValuationLabel = toolkit.createLabel(composite, AbstractRateableSubtestPage.FINAL_VALUATION_LABEL, SWT.NONE);
		finalValuationLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		finalValuation = toolkit.createText(composite, null);
		// Spans only one column, which leaves the third cell of this row for the valuation button.
		finalValuation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		finalValuation.setEditable(false);

	}

	private void createValuationComment() {
		final Label commentLabel = toolkit.createLabel(composite, AbstractRateableSubtestPage.VALUATION_COMMENT_LABEL, SWT.BEGINNING);
		commentLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		// A vertical span of 2 keeps the label beside the comment text, which also spans two rows.
		commentLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 2));
		valuationComment = toolkit.createText(composite, null, SWT.READ_ONLY | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		valuationComment.setEditable(false);
		GridData gData = new GridData(GridData.FILL_BOTH);
		gData.grabExcessVerticalSpace = false;
		// A 40 pixel height hint with no vertical grab keeps the scrolling comment box small.
		gData.heightHint = 40;
		gData.horizontalSpan = 2;
		gData.verticalSpan = 2;
		valuationComment.setLayoutData(gData);

	}

	private void createSetValautionButton() {
		setValuation = toolkit.createButton(composite, AbstractRateableSubtestPage.SET_VALUATION_BUTTON_LABEL, SWT.PUSH);
		setValuation.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));
		setValuation.setToolTipText("enables Comment/Valuation modification.");
		// The page itself is the listener, so widgetSelected handles the push.
		setValuation.addSelectionListener(this);

	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		// Without a current subtest, no wizard opens.
		if(subtest != null) {
			// The managed form's container is cast to SubtestMasterDetailsPage to reach the editor
			// input, so this page works only inside that page type; any other container causes a
			// ClassCastException.
			final SetSubTestValuationWizard subTestWizard = new SetSubTestValuationWizard(subtest,
					(IReportManagerEditorInput) ((SubtestMasterDetailsPage) super.mform.getContainer()).getEditorInput());

			final WizardDialog dialog = new WizardDialog(composite.getShell(), subTestWizard);
			dialog.create();
			// Only OK copies the answers; cancelling leaves the fields and the dirty state as they
			// were.
			if(dialog.open() == Dialog.OK) {
				setNewCommentToTest = subTestWizard.getSetNewCommentToTest();
				newComment = subTestWizard.getNewComment();
				newVal = subTestWizard.getNewValuation();
				refresh();
				// refresh runs before setDirty, so the fields already show the new answers when
				// the editor is flagged dirty.
				setDirty();
			}
		}
	}

	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {}

	/**
	 *
	 * sets descSection information
	 *
	 * @param title
	 *            section title
	 * @param description
	 *            section description
	 */
	protected void setSectionInformation(final String title, final String description) {
		// Before createContents the section does not exist, so title and description are skipped,
		// but refresh still runs.
		if(descSection != null) {
			descSection.setText(title);
			descSection.setDescription(description);
		}
		refresh();
	}

}
