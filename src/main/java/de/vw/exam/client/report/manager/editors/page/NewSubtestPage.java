/*
 * Detail form page for a NewSubtest that adds five text fields (label, actual value, rated value,
 * dimension, comment) below the inherited rating controls. Each field's modify listener marks the
 * page dirty only when its text differs from the model value. selectionChanged picks the selected
 * subtest and calls refresh, which copies model values into all widgets and resets the pending
 * valuation state. commit writes the widget contents back into the subtest and its test, then has
 * the master-details container refresh the tree entry. createContents must run before refresh or
 * commit, because both use the Text fields it creates.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.NewSubtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;

/**
 * Builds the detail page of a subtest.
 */
public class NewSubtestPage extends AbstractRateableSubtestPage {

    // i18n
    private static final String PAGE_TITLE = "NewSubTest Details"; //$NON-NLS-1$

    private static final String PAGE_DESCRIPTION = "Details for the selected SubTest."; //$NON-NLS-1$

    private static final String LABEL_LABEL = "Label: "; //$NON-NLS-1$

    private static final String ACTUAL_VALUE_LABEL = "Actual-Value: "; //$NON-NLS-1$

    private static final String RATED_VALUE_LABEL = "Rated-Value: "; //$NON-NLS-1$

    private static final String DIMENSION_LABEL = "Dimension: "; //$NON-NLS-1$

    private static final String COMMENT_LABEL = "Comment: "; //$NON-NLS-1$

    // controls
    protected Text label, actualValue, ratedValue, dimension, comment;

    /**
     * One listener instance is shared by all five text fields.
     */
    private FocusListener fl = new MultilineTextFocusListener();

    /**
     * {@inheritDoc}
     * 
     * @see de.vw.exam.client.report.manager.editors.page.AbstractRateableSubtestPage#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createContents(Composite parent) {
        // Runs first so the inherited controls exist before this page appends its own; the fields
        // below go into the same composite through the same toolkit.
        super.createContents(parent);

        setSectionInformation(PAGE_TITLE, PAGE_DESCRIPTION);

        Label labelLabel = toolkit.createLabel(composite, LABEL_LABEL, SWT.NONE);
        labelLabel.setForeground(toolkit.getColors().getColor(
                IFormColors.TITLE));
        label = toolkit.createText(composite, null, SWT.MULTI | SWT.WRAP);
        // Spans two grid columns and fills horizontally, but does not take extra vertical space.
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        label.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent event) {
                // Checking against the model means refresh's setText, which also fires this
                // listener, does not mark the page dirty when it writes the model's own value. The
                // cast assumes the current subtest is a NewSubtest.
                if (!equal(label.getText(), ((NewSubtest)subtest).getLabel()))
                    setDirty();
            }

        });
        label.addFocusListener(fl);

        Label actValueLabel = toolkit.createLabel(composite, ACTUAL_VALUE_LABEL);
        actValueLabel.setForeground(toolkit.getColors().getColor(
                IFormColors.TITLE));
        actualValue = toolkit.createText(composite, null, SWT.MULTI | SWT.WRAP);
        actualValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        actualValue.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent event) {
                if (!equal(actualValue.getText(), ((NewSubtest)subtest).getActualValue()))
                    setDirty();
            }

        });
        actualValue.addFocusListener(fl);

        Label ratedValueLabel = toolkit.createLabel(composite, RATED_VALUE_LABEL);
        ratedValueLabel.setForeground(toolkit.getColors().getColor(
                IFormColors.TITLE));
        ratedValue = toolkit.createText(composite, null, SWT.MULTI | SWT.WRAP);
        ratedValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        ratedValue.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent event) {
                if (!equal(ratedValue.getText(), ((NewSubtest)subtest).getRatedValue()))
                    setDirty();
            }

        });
        ratedValue.addFocusListener(fl);

        Label dimensionLabel = toolkit.createLabel(composite, DIMENSION_LABEL);
        dimensionLabel.setForeground(toolkit.getColors().getColor(
                IFormColors.TITLE));
        dimension = toolkit.createText(composite, null, SWT.MULTI | SWT.WRAP);
        dimension.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        dimension.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent event) {
                if (!equal(dimension.getText(), ((NewSubtest)subtest).getDimension()))
                    setDirty();
            }

        });
        dimension.addFocusListener(fl);

        Label commentLabel = toolkit.createLabel(composite, COMMENT_LABEL, SWT.BEGINNING);
        // The label spans one column and two rows and is top-aligned, so it lines up with the
        // first line of the taller comment box next to it.
        commentLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 2));
        commentLabel.setForeground(toolkit.getColors().getColor(
                IFormColors.TITLE));
        comment = toolkit.createText(composite, null, 
                SWT.MULTI | SWT.V_SCROLL);
        // The comment box spans two columns and two rows and grows both ways. The 50-pixel hints
        // keep its preferred size small, so long text does not widen the layout and the box takes
        // the leftover space instead.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
        gd.widthHint = 50;
        gd.heightHint = 50;
        comment.setLayoutData(gd);   
        
        comment.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                if (!equal(comment.getText(), ((NewSubtest)subtest).getComment()))
                    setDirty();
            }
        });

        comment.addFocusListener(fl);
    }

    /**
     * Commits new values to model.
     * 
     * @param onSave
     *            <code>true</code> if commit is called while saving.
     */
    @Override
    public void commit(boolean onSave) {
        // The superclass commit runs before this page's own values are written.
        super.commit(onSave);

        Test test = subtest.getTest();

        // The valuation comment is copied to the parent test only when setNewCommentToTest is set;
        // refresh clears that flag.
        if (setNewCommentToTest)
            test.setValuationComment(valuationComment.getText());

        // A pending newVal takes precedence. Otherwise the name shown in finalValuation, which
        // refresh fills from getValuation().name(), is parsed back case-insensitively.
        subtest.setValuation(ValuationEnum.valueOfIgnoreCase((newVal != null) ? newVal.name() : finalValuation.getText()));

        ((NewSubtest) subtest).setLabel(label.getText());
        ((NewSubtest) subtest).setActualValue(actualValue.getText());
        ((NewSubtest) subtest).setRatedValue(ratedValue.getText());
        ((NewSubtest) subtest).setComment(comment.getText());
        ((NewSubtest) subtest).setDimension(dimension.getText());

        // Unlike the test, the subtest always receives the valuation comment.
        subtest.setValuationComment(valuationComment.getText());

        // refresh tree
        ((SubtestMasterDetailsPage) mform.getContainer()).refresh(subtest);
    }

    /**
     * Refreshes the viewer.
     */
    @Override
    public void refresh() {

        // With no subtest selected nothing is written, so the widgets keep whatever they showed
        // before.
        if (subtest != null) {

            // A null valuation comment is shown as an empty field.
            valuationComment.setText((subtest.getValuationComment() != null) ? subtest.getValuationComment() : ""); //$NON-NLS-1$
            // The pending flags are reset so that a following commit applies only edits made after
            // this refresh.
            setNewCommentToTest = false;

            newVal = null;
            // finalValuation shows the current valuation, and valuation shows the initial one.
            finalValuation.setText(subtest.getValuation().name());
            valuation.setText(subtest.getInitialValuation().name());

            // Each setText fires the field's modify listener, but the text now equals the model
            // value, so the page stays clean.
            comment.setText(((NewSubtest) subtest).getComment());
            label.setText(((NewSubtest) subtest).getLabel());
            actualValue.setText(((NewSubtest) subtest).getActualValue());
            ratedValue.setText(((NewSubtest) subtest).getRatedValue());
            dimension.setText(((NewSubtest) subtest).getDimension());

            // Any NullPointerException raised while formatting the subtest time leaves the
            // timestamp field empty.
            try {
                timestamp.setText(TimeCalculator.getTimeString(subtest.getTime()));
            } catch (NullPointerException e) {
                timestamp.setText(""); //$NON-NLS-1$
            }
        }
    }

    /**
     * Checks the current selection and updates the page.
     */
    @Override
    public void selectionChanged(IFormPart part, ISelection selection) {

        // A structured selection whose first element is not a NewSubtest keeps the previous
        // subtest. Any non-structured selection clears it, and refresh then does nothing.
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection s = (IStructuredSelection) selection;
            if (s.getFirstElement() instanceof NewSubtest)
                subtest = (NewSubtest) s.getFirstElement();
        } else {
            subtest = null;
        }
        refresh();
    }
}
