/*
 * Details page for a SimpleSubtest in a master-details block, adding multiline label and
 * actual-value fields to the valuation controls inherited from the rateable subtest page. Modify
 * listeners mark the page dirty only when a field's text differs from the model. selectionChanged
 * takes the selected subtest, and refresh copies its values into the widgets and resets pending
 * valuation state. commit writes the widgets back to the subtest and its test, drops the report
 * statistics cache, and asks the container page to refresh the subtest in the master part. refresh
 * and commit use the widgets, so createContents must have run first.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.SimpleSubtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.util.ReportStatisticsCache;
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
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A page for editing a {@link SimpleSubtest} with text fields for its label and
 * its actual value.
 */
public class SimpleSubtestPage extends AbstractRateableSubtestPage {

    private final static String PAGE_TITLE = "SimpleSubTest Details";
    private final static String PAGE_DESCRIPTION = "Details for the selected SubTest.";

    private final static String LABEL_LABEL = "Label: ";
    private final static String ACTUAL_VALUE_LABEL = "Actual-Value: ";

    protected Text label;
    protected Text actualValue;
    /**
     * A single focus listener instance is shared by both multiline fields.
     */
    private final FocusListener fl = new MultilineTextFocusListener();

    @Override
    public void createContents(final Composite parent) {
        // The superclass call runs first so the inherited section composite and valuation widgets
        // exist before fields are added to them.
        super.createContents(parent);

        FormToolkit toolkit = mform.getToolkit();

        setSectionInformation(PAGE_TITLE, PAGE_DESCRIPTION);

        Label labelLabel = toolkit.createLabel(this.composite, LABEL_LABEL, SWT.NONE);
        labelLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
        label = toolkit.createText(this.composite, null, SWT.MULTI | SWT.WRAP);
        // Each field spans two columns and grows horizontally only.
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        label.addModifyListener(new ModifyListener() {

            public void modifyText(final ModifyEvent event) {
                // Comparing with the model keeps refresh from marking the page dirty: its setText
                // calls fire this listener with text equal to the model value.
                if (!equal(label.getText(), subtest.getName())) {
                    setDirty();
                }
            }
        });
        label.addFocusListener(fl);

        Label actValueLabel = toolkit.createLabel(this.composite, ACTUAL_VALUE_LABEL, SWT.NONE);
        actValueLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
        actualValue = toolkit.createText(this.composite, null, SWT.MULTI | SWT.WRAP);
        actualValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        actualValue.addModifyListener(new ModifyListener() {

            public void modifyText(final ModifyEvent event) {
                // The cast relies on subtest having been set from a SimpleSubtest selection.
                if (!equal(actualValue.getText(), ((SimpleSubtest) subtest).getActualValue())) {
                    setDirty();
                }
            }
        });
        actualValue.addFocusListener(fl);

    }

    @Override
    public void commit(final boolean onSave) {
        super.commit(onSave);

        Test parent = subtest.getTest();
        // The flag is cleared by refresh, so the comment goes to the parent test only when it was
        // requested after the last refresh.
        if (setNewCommentToTest) {
            parent.setValuationComment(valuationComment.getText());
        }

        // The statistics cache is dropped before the valuation changes, so later statistics are
        // computed again from the new values.
        ReportStatisticsCache.getInstance().dropStatisticsCache();

        // A pending valuation chosen on the page takes precedence; otherwise the final-valuation
        // text, which refresh fills with an enum name, is parsed again ignoring case.
        subtest.setValuation(ValuationEnum.valueOfIgnoreCase(newVal != null ? newVal.name()
                : finalValuation.getText()));

        subtest.setValuationComment(valuationComment.getText());
        subtest.setName(label.getText());
        ((SimpleSubtest) subtest).setActualValue(actualValue.getText());

        ((SubtestMasterDetailsPage) this.mform.getContainer()).refresh(this.subtest);
    }

    @Override
    public void refresh() {
        if (subtest != null) {
            label.setText(subtest.getName());
            actualValue.setText(((SimpleSubtest) subtest).getActualValue());
            valuationComment.setText(subtest.getValuationComment() != null
                    ? subtest.getValuationComment() : "");
            // Resets pending state so a later commit does not apply choices made for a previously
            // shown subtest.
            setNewCommentToTest = false;
            newVal = null;
            finalValuation.setText(subtest.getValuation().name());
            valuation.setText(subtest.getInitialValuation().name());
            try {
                // A missing time surfaces as a NullPointerException and leaves the timestamp field
                // empty.
                timestamp.setText(TimeCalculator.getTimeString(subtest.getTime()));
            } catch (NullPointerException e) {
                timestamp.setText("");

            }
        }
    }

    @Override
    public void selectionChanged(final IFormPart part, final ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection s = (IStructuredSelection) selection;

            // A structured selection whose first element is not a SimpleSubtest keeps the previous
            // subtest, while a non-structured selection clears it; with no subtest, refresh does
            // nothing.
            if (s.getFirstElement() instanceof SimpleSubtest) {
                this.subtest = (SimpleSubtest) s.getFirstElement();
            }
        } else {
            this.subtest = null;
        }
        this.refresh();

    }

}
