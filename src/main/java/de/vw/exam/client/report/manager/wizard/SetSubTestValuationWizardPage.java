package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Selects the new Valuation for the SubTest and adds a comment. Optionally if
 * the Test should be flagged.
 */
public class SetSubTestValuationWizardPage
        extends AbstractSetValuationWizardPage implements ModifyListener,
        SelectionListener {

    private Subtest subTest;
    private Button setTestComment;
    private ValuationEnum oldVal;
    /**
     * Holds the user's checkbox choice while the box is forced on and disabled.
     */
    private boolean buttonStateBeforeDisable;
    private boolean buttonInitState;

    /**
     * Constructor for this Wizard Page.
     * 
     * @param pageName
     *            Name of this page.
     * @param subtest
     *            SubTest that should get a new Valuation.
     * @param checkboxSelected
     *            If the Checkbox for commenting on the Test should be
     *            preselected.
     */
    public SetSubTestValuationWizardPage(String pageName, Subtest subtest,
            boolean checkboxSelected) {
        super(pageName);
        subTest = subtest;
        // Captured once at construction. It is used as the combo preselection and as the old value
        // in the history.
        oldVal = subTest.getValuation();
        buttonInitState = checkboxSelected;
        setTitle("Set Valuation");
        setDescription("Changes the Valuation and/or Comment of the selected SubTest");
        // Stays incomplete until a valid comment is entered, so finishing always needs a comment.
        setPageComplete(false);
        setImageDescriptor(Activator.getDefault().getImageDescriptor(
                "icons/wizban/settestvaluation_wiz.png"));
    }

    @Override
    public void modifyText(ModifyEvent e) {
        checkCommentUponPageModification();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        checkCommentUponPageModification();
        updateCheckboxState();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        checkCommentUponPageModification();
    }

    /**
     * Checks if a Comment has been set when something is changed in the page.
     * 
     */
    private void checkCommentUponPageModification() {
        // Rejects comments that are empty, only hyphens or only whitespace. Example: "---" and "
        // " fail, "- x" passes.
        if (getValuationComment() == null || comment.getText().equals("")
                || comment.getText().matches("-*")
                || comment.getText().matches("\\s*")) {
            setErrorMessage("Comment must be specified");
            setPageComplete(false);
        } else {
            setErrorMessage(null);
            setPageComplete(true);
        }
    }

    /**
     * If the Test is affected by the change of the Subtest, the Checkbox is
     * selected and disabled. Also it is restored if the change wasent
     * affiliated anymore.
     */
    private void updateCheckboxState() {
        if (selectionAffectsTestValuation()) {
            // The user's choice is saved only when the box is first forced; further affecting
            // selections leave it untouched.
            if (setTestComment.getEnabled()) {
                buttonStateBeforeDisable = setTestComment.getSelection();
                setTestComment.setEnabled(false);
                setTestComment.setSelection(true);
            }
        } else if (!setTestComment.getEnabled()) {
            // When the change no longer affects the Test, the saved choice is restored.
            setTestComment.setSelection(buttonStateBeforeDisable);
            setTestComment.setEnabled(true);
        }
    }

    /**
     * Checks if the changeing of the SubTest will also affect the Test.
     * 
     * @return true if Test will be changed.
     */
    private boolean selectionAffectsTestValuation() {
        // The Test's valuation is taken as the highest ordinal among its subtests, counting this
        // one with the new value and skipping null valuations. Example: other subtests at 1 and 3
        // and new value 2 give 3; if the Test already has 3, it is unaffected. -1 means no other
        // subtest has a valuation.
        int maxSubTestPrio = -1;
        for (Subtest st : subTest.getTest().getSubtests()) {
            if (st != subTest && st.getValuation() != null) {
                maxSubTestPrio = Math.max(st.getValuation().ordinal(),
                        maxSubTestPrio);
            }
        }
        int newTestPrio = Math.max(maxSubTestPrio, getNewValuation().ordinal());
        // The Test's valuation must be non-null here.
        if (newTestPrio != subTest.getTest().getValuation().ordinal()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void createControl(Composite parent) {
        /* some initialization */
        final Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        /* valuation selection */
        final Label valuationLabel = new Label(container, SWT.NONE);
        valuationLabel.setText("Final Valuation:");
        valuationLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
                false));
        newValuation = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        newValuation.setItems(ValuationEnum.getNames());
        // The ordinal serves as the combo index, so getNames must follow enum order and oldVal
        // must not be null.
        newValuation.select(oldVal.ordinal());
        newValuation.addSelectionListener(this);

        /* annotation */
        final Label commentLabel = new Label(container, SWT.NONE);
        commentLabel.setText("Comment:");
        commentLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        comment = new Text(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL
                | SWT.H_SCROLL);
        comment.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        comment.addModifyListener(this);

        /* Test Comment */
        final Label buttonLabel = new Label(container, SWT.NONE);
        buttonLabel.setText("Test:");
        buttonLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        setTestComment = new Button(container, SWT.CHECK);
        setTestComment.setText("Apply comment to the parent Test");
        setTestComment.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false,
                false));
        // The saved initial state is set first, so updateCheckboxState can record it before
        // possibly forcing the box. This must run after the valuation combo exists, because that
        // method reads the new valuation.
        setTestComment.setSelection(buttonInitState);
        updateCheckboxState();

        setControl(container);
    }

    /**
     * Get the linked SubTest.
     * 
     * @return SubTest.
     */
    public Subtest getSubtest() {
        return subTest;
    }

    /**
     * Checks if the Test was flagged.
     * 
     * @return true if Test is flagged.
     */
    public boolean getSetTestComment() {
        // Actual checked state, including a forced check; this decides whether the comment goes to
        // the Test.
        return setTestComment.getSelection();
    }

    /**
     * Gets the state of the commenting Checkbox on the page.
     * 
     * @return true if the check mark was selected.
     */
    public boolean getLastSelectionState() {
        // While the box is disabled, the user's saved choice is reported instead of the forced
        // check.
        if (!setTestComment.isEnabled()) {
            return buttonStateBeforeDisable;
        } else {
            return setTestComment.getSelection();
        }
    }

    /**
     * Gets the Valuation for the SubTest before any change occured.
     * 
     * @return Old Valuation.
     */
    public ValuationEnum getOldValuation() {
        return oldVal;
    }

}
