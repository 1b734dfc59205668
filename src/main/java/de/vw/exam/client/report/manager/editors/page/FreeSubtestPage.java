/*
 * Edits one subtest, of the class given to the constructor, inside a master/details form, on top
 * of the valuation fields of its rateable base page. createContents adds an editable label and a
 * key/value table. refresh copies the held subtest into all fields and resets the pending choices.
 * commit writes the label, valuation and comment back, drops the cached statistics and makes the
 * master page show the change. selectionChanged decides which subtest is held: a structured
 * selection replaces it only with an instance of that class.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.SubtestItem;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.util.ReportStatisticsCache;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;

/**
 * Details page of a subtest made of free key/value items (FreeSubtest, TableSubtest): the label
 * can be edited, the items are listed read-only, valuation and comment are set as on the other
 * rateable pages.
 */
public class FreeSubtestPage extends AbstractRateableSubtestPage {

    private static final String PAGE_DESCRIPTION = "Details for the selected SubTest.";

    private final Class<? extends Subtest> subtestClass;

    protected Text label;

    protected Table items;

    /**
     * @param subtestClass the subtest class this page shows (selections of other classes keep the
     *            current subtest)
     */
    public FreeSubtestPage(final Class<? extends Subtest> subtestClass) {
        this.subtestClass = subtestClass;
    }

    @Override
    public void createContents(final Composite parent) {
        super.createContents(parent);
        // e.g. "FreeSubTest Details"
        setSectionInformation(subtestClass.getSimpleName().replace("Subtest", "SubTest") + " Details", PAGE_DESCRIPTION);

        final Label labelLabel = toolkit.createLabel(composite, "Label: ", SWT.NONE);
        labelLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
        label = toolkit.createText(composite, null, SWT.MULTI | SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        label.addModifyListener(event -> {
            // refresh sets the model value, which must not mark the page dirty
            if (subtest != null && !equal(label.getText(), subtest.getName() != null ? subtest.getName() : "")) {
                setDirty();
            }
        });
        label.addFocusListener(new MultilineTextFocusListener());

        final Label itemsLabel = toolkit.createLabel(composite, "Items: ", SWT.NONE);
        itemsLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
        itemsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        items = toolkit.createTable(composite, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        items.setHeaderVisible(true);
        items.setLinesVisible(true);
        final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        // Gives the table a preferred height of 80 pixels while still letting it grow with the
        // page.
        gd.heightHint = 80;
        items.setLayoutData(gd);
        new TableColumn(items, SWT.LEFT).setText("Key");
        new TableColumn(items, SWT.LEFT).setText("Value");
        for (final TableColumn column : items.getColumns()) {
            column.setWidth(150);
        }
    }

    @Override
    public void commit(final boolean onSave) {
        super.commit(onSave);
        if (subtest == null) {
            return;
        }
        final Test test = subtest.getTest();
        // The comment goes to the owning test only while this flag is set, and refresh clears the
        // flag.
        if (setNewCommentToTest) {
            test.setValuationComment(valuationComment.getText());
        }
        // Dropped on every commit of this page, whether or not the valuation changed.
        ReportStatisticsCache.getInstance().dropStatisticsCache();
        // a valuation picked on the page wins over the one shown
        subtest.setValuation(ValuationEnum.valueOfIgnoreCase(newVal != null ? newVal.name() : finalValuation.getText()));
        // The comment and label are taken from the fields as typed, so an emptied field stores an
        // empty string, not null.
        subtest.setValuationComment(valuationComment.getText());
        subtest.setName(label.getText());
        ((SubtestMasterDetailsPage) mform.getContainer()).refresh(subtest);
    }

    @Override
    public void refresh() {
        if (subtest == null) {
            return;
        }
        // Setting the label text fires the modify listener, which finds it equal to the model and
        // leaves the page clean.
        label.setText(subtest.getName() != null ? subtest.getName() : "");
        valuationComment.setText(subtest.getValuationComment() != null ? subtest.getValuationComment() : "");
        // Resetting these drops a valuation or comment target chosen for the previously shown
        // subtest, so commit uses the shown valuation unless a new one is picked.
        setNewCommentToTest = false;
        newVal = null;
        finalValuation.setText(subtest.getValuation() != null ? subtest.getValuation().name() : "");
        valuation.setText(subtest.getInitialValuation() != null ? subtest.getInitialValuation().name() : "");
        timestamp.setText(subtest.getTime() != null ? TimeCalculator.getTimeString(subtest.getTime()) : "");
        // The table is rebuilt from scratch each time, with one row per item in the subtest's
        // order and a null key or value shown as empty.
        items.removeAll();
        for (final SubtestItem item : subtest.getSubTestItems()) {
            final TableItem row = new TableItem(items, SWT.NONE);
            row.setText(new String[] { item.getKey() != null ? item.getKey() : "", item.getValue() != null ? item.getValue() : "" });
        }
    }

    @Override
    public void selectionChanged(final IFormPart part, final ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            final Object first = ((IStructuredSelection) selection).getFirstElement();
            // A selection of another kind of element keeps the current subtest. A non-structured
            // selection clears it, and refresh then returns without touching the fields.
            if (subtestClass.isInstance(first)) {
                subtest = (Subtest) first;
            }
        } else {
            subtest = null;
        }
        refresh();
    }
}
