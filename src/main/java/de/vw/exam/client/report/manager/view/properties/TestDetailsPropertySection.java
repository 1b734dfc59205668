/*
 * Shows a selected Test in a tabbed property page as a form with read-only fields for its name,
 * ID, link, model configuration and initial and final valuations, an editable test comment, and
 * buttons that open two copy dialogs and a valuation wizard. createControls builds the widgets
 * once, and setInput looks up the report-manager adapter that synchModelToWidgets later needs for
 * the name. synchModelToWidgets copies the Test's values into the widgets, and synchWidgetsToModel
 * writes the comments back to a reloaded Test. A valuation picked in the copy dialog is held in
 * valuationHistory until the next write-back, which applies it, saves it, updates the group
 * valuation and then clears it.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.util.ModelConfig;
import de.vw.exam.client.report.datamodel.util.ModelConfigUtil;
import de.vw.exam.client.report.datamodel.util.ValuationUpdater;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.wizard.SetTestValuationWizard;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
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
 */
public class TestDetailsPropertySection extends AbstractBasePropertySection {
    /**
     * Top-level form built in createControls; synchModelToWidgets sets its image, so
     * createControls must have run before any sync.
     */
    private Form form;

    private Section section   = null;

    private Text  nameText;

    private Text  idText;

    private Text  linkText;

    private Text  modelConfigText;

    /**
     * Final Valuation
     */
    private Text  finalVal;

    /**
     * Initial Valuation
     */
    private Text  val;

    /**
     * Comment on the Valuation Process
     */
    protected Text valuationCommentText;

    /**
     * Comment to describe the test
     */
    protected Text testCommentText;

    /**
     * Button to open the copy valuation dialog
     */
    private Button copyValuation;
    
    /**
     * Button to call up a wizard
     */
    private Button setValuation;

    /**
     * Opens CopyTestCommentDialog for the current Test, which is handed testCommentText itself.
     */
    private Button copyTestComment;

    /**
     * Adapter to model
     */
    private IReportManagerAdapter adapter;

    /**
     * Valuation change chosen in the copy-valuation dialog that has not yet been applied.
     * synchWidgetsToModel sets it as the Test's valuation, saves it, appends it to the history and
     * resets this field to null, so each chosen entry is applied once.
     */
    protected ValuationHistory valuationHistory;

    /**
     * Button labels for the three push buttons created by the part methods below.
     */
    protected final String setValuationBtnText = "Set Valuation...";

    protected final String copyValuationBtnText = "Copy Final Valuation...";
    
    protected final String copyTestCommentBtnText = "Copy Test Comment...";

    /**
     * {@inheritDoc}
     */
    public void createControls(Composite parent,
            final TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage
                .getWidgetFactory();
        // The form body gets a one-column grid, so the single section below fills it in both
        // directions.
        form = factory.createForm(parent);
        form.setText("Details");
        GridLayout layout = new GridLayout();
        form.getBody().setLayout(layout);
        addHelpActionToToolBarManager(form, getClass());
        form.updateToolBar();

        section = factory.createSection(form.getBody(), Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Test Details");
        section.setDescription("Show Details about this Test");
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        section.setLayoutData(gd);

        Composite clientArea = factory.createComposite(section);
        section.setClient(clientArea);

        // The client area uses a three-column grid. Each plain row is a label plus a text that
        // spans the other two columns. The comment and final-valuation rows instead put a
        // one-column field next to a button in the third column.
        clientArea.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        GridLayout gl = new GridLayout();
        gl.numColumns = 3;
        clientArea.setLayout(gl);
        factory.paintBordersFor(clientArea);

        // The label takes the first cell and the read-only text spans two cells, so each such pair
        // fills exactly one three-column row. The four pairs that follow are built the same way.
        Label l = factory.createLabel(clientArea, "Name:", SWT.NONE);
        l.setForeground(factory.getColors().getColor(IFormColors.TITLE));
        nameText = factory.createText(clientArea, null, SWT.NONE);
        nameText.setEditable(false);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        l = factory.createLabel(clientArea, "ID:", SWT.NONE);
        l.setForeground(factory.getColors().getColor(IFormColors.TITLE));
        idText = factory.createText(clientArea, null, SWT.NONE);
        idText.setEditable(false);
        idText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        l = factory.createLabel(clientArea, "Link:", SWT.NONE);
        l.setForeground(factory.getColors().getColor(IFormColors.TITLE));
        linkText = factory.createText(clientArea, null, SWT.NONE);
        linkText.setEditable(false);
        linkText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        l = factory.createLabel(clientArea, "ModelConfiguration:", SWT.NONE);
        l.setForeground(factory.getColors().getColor(IFormColors.TITLE));
        modelConfigText = factory.createText(clientArea, null, SWT.NONE);
        modelConfigText.setEditable(false);
        modelConfigText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        l = factory.createLabel(clientArea, "Valuation:", SWT.NONE);
        l.setForeground(factory.getColors().getColor(IFormColors.TITLE));
        val = factory.createText(clientArea, null, SWT.NONE);
        val.setEditable(false);
        val.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // The grid fills cells left to right, so these calls give the row order: test comment,
        // final valuation, valuation comment. The valuation-comment label and text each span two
        // rows. Its copy button therefore takes the third column of the first of those rows, and
        // the last cell stays empty.
        createTestCommentPart(clientArea, factory);
        createFinalValuationPart(clientArea, factory, aTabbedPropertySheetPage);
        createValuationCommentPart(clientArea, factory);
        // Resizes the client area to its computed preferred size once all rows exist.
        clientArea.pack();
    }

    /**
     * Adds one row: a top-aligned label, a multi-line wrapping comment text that grabs the extra
     * space, and a copy button in the third column.
     */
    private void createTestCommentPart(Composite clientArea,
            TabbedPropertySheetWidgetFactory factory) {

        Label l = factory.createLabel(clientArea, "Test Comment:", SWT.NONE);
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        l.setForeground(factory.getColors().getColor(IFormColors.TITLE));

        // Unlike the other fields this text stays editable; synchWidgetsToModel writes its content
        // to the Test.
        testCommentText = factory.createText(clientArea, null, SWT.V_SCROLL
                | SWT.WRAP | SWT.MULTI);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        // Width and height hints of 50 pixels set the preferred size the grid starts from before
        // it hands out extra space.
        gd.heightHint = 50;
        gd.widthHint = 50;
        testCommentText.setLayoutData(gd);

        copyTestComment = factory.createButton(clientArea, copyTestCommentBtnText, SWT.PUSH);
        copyTestComment
                .setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        copyTestComment.setToolTipText("Copy Test Comment from previous runs");
        
        copyTestComment.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Clicks do nothing unless the entity is a Test. The dialog receives the comment
                // text widget directly, and no result is read back here.
                if (getEntity() instanceof Test) {
                    Test test = (Test) getEntity();
                    CopyTestCommentDialog dialog = new CopyTestCommentDialog(clientArea
                            .getShell(), test, testCommentText);
                    dialog.create();
                    dialog.open();
                }
            }
        });
        // Both the button and the editable comment text are registered through the inherited
        // addWidget.
        addWidget(copyTestComment);
        addWidget(testCommentText);
        
    }

    /**
     * Adds the final-valuation row: label, a one-column read-only text, and the Set Valuation
     * button in the third column.
     */
    private void createFinalValuationPart(Composite clientArea,
            TabbedPropertySheetWidgetFactory factory,
            final TabbedPropertySheetPage aTabbedPropertySheetPage) {

        Label l = factory.createLabel(clientArea, "Final Valuation:", SWT.NONE);
        l.setForeground(factory.getColors().getColor(IFormColors.TITLE));
        finalVal = factory.createText(clientArea, null, SWT.NONE);
        finalVal.setEditable(false);
        finalVal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        setValuation = factory.createButton(clientArea, setValuationBtnText, SWT.PUSH);
        setValuation.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        setValuation.setToolTipText("Modify the FinalValuation");
        
        setValuation.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                if (getEntity() instanceof Test) {
                    Test test = (Test) getEntity();
                    // The wizard receives the Test wrapped in a one-element StructuredSelection.
                    // The whole tabbed page is refreshed only when the wizard ends with OK;
                    // cancelling skips the refresh.
                    SetTestValuationWizard tvW = new SetTestValuationWizard(
                            new StructuredSelection(test));
                    WizardDialog dialog = new WizardDialog(clientArea.getShell(),
                            tvW);
                    dialog.create();
                    if (dialog.open() == Window.OK) {
                        aTabbedPropertySheetPage.refresh();
                    }
                }

            }
        });
        addWidget(setValuation);
    }

    /**
     * Adds the valuation-comment rows. The label and text both span two rows, and the text is made
     * read-only both by style flag and by setEditable(false). It is filled by synchModelToWidgets
     * and handed to the copy dialog.
     */
    private void createValuationCommentPart(Composite clientArea,
            TabbedPropertySheetWidgetFactory factory) {
        Label l = factory.createLabel(clientArea, "Valuation Comment:", SWT.NONE);
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 2));
        l.setForeground(factory.getColors().getColor(IFormColors.TITLE));

        valuationCommentText = factory.createText(clientArea, null, SWT.V_SCROLL
                | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
        gd.heightHint = 50;
        gd.widthHint = 50;
        valuationCommentText.setLayoutData(gd);
        valuationCommentText.setEditable(false);

        copyValuation = factory.createButton(clientArea, copyValuationBtnText, SWT.PUSH);
        copyValuation
                .setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        copyValuation
                .setToolTipText("Copy FinalValuation and ValuationComment from previous runs");
        copyValuation.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (getEntity() instanceof Test) {
                    Test test = (Test) getEntity();
                    CopyValuationCommentDialog dialog = new CopyValuationCommentDialog(
                            clientArea.getShell(), test, valuationCommentText);
                    dialog.create();
                    // On OK the dialog's ValuationHistory is only stored; synchWidgetsToModel
                    // applies it later. A second OK before that replaces the first entry.
                    if (dialog.open() == Dialog.OK) {
                        TestDetailsPropertySection.this.valuationHistory = dialog
                                .getValuationHistroy();
                    }
                }
            }
        });
        addWidget(copyValuation);
    }

    /**
     * After the base class takes the new selection, an IReportManagerAdapter is looked up for the
     * entity through the Eclipse adapter manager. With no entity the previous adapter is kept.
     * synchModelToWidgets uses the adapter for the name field.
     */
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);

        if (getEntity() != null) {
            adapter = Platform.getAdapterManager().getAdapter(
                    getEntity(), IReportManagerAdapter.class);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void synchModelToWidgets() {
        // A non-Test entity leaves all fields unchanged; only the form image below is updated for
        // it.
        if (getEntity() instanceof Test) {
            Test test = (Test) getEntity();

            idText.setText(nullCheck(test.getTestCaseId()));
            valuationCommentText.setText(nullCheck(test.getValuationComment()));
            nameText.setText(nullCheck(adapter.getLabel(getEntity())));
            linkText.setText(LinkFactory.createLink(test));
            modelConfigText.setText(getConfig(test));
            // Valuations are shown through toString, or blank when null. val shows the initial
            // valuation and finalVal the current one.
            val.setText(test.getInitialValuation() != null ? test.getInitialValuation()
                    .toString() : "");
            finalVal.setText(test.getValuation() != null ? test.getValuation()
                    .toString() : "");
            testCommentText.setText(nullCheck(test.getTestComment()));
        }
        form.setImage(getImage(getEntity()));
    }

    /**
     * {@inheritDoc}
     */
    public void synchWidgetsToModel(final TypedEvent e) {
        if (getEntity() instanceof Test) {
            Test test = (Test) getEntity();
            // Changes go onto the object returned by reload in the entity's own session, not onto
            // the selected instance. The group update below uses that same session.
            DbSession session = test.getDbSession();
            test = test.reload(session);

            // Both comments are written on every call, even when unchanged.
            test.setValuationComment(valuationCommentText.getText());
            test.setTestComment(testCommentText.getText());

            // Non-null only after the copy-valuation dialog ended with OK and before this method
            // has applied it.
            if (valuationHistory != null) {

                // The entry's new valuation becomes the Test's valuation. The entry is then saved
                // and appended to the Test's history before the group update runs.
                test.setValuation(valuationHistory.getNewvaluation());

                //Handle history
                test.getDbSession().save(valuationHistory);
                test.getHistory().add(valuationHistory);

                //	due to a valuation change the valuation of the group has to be updated as well
                try {
                    // Recomputes the group's valuation by id and refreshes the explorer for the
                    // group's report. Any exception is printed and swallowed, so the steps above
                    // stand and valuationHistory is still cleared.
                    ValuationUpdater.instance.updateGroupValuation(test.getGrp()
                            .getId(), session);
                    ReportExplorerManager.getInstance().refreshReportExplorer(
                            test.getGrp().getReport());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                valuationHistory = null;
            }
        }
    }

    /**
     * Returns the name of the Test's model configuration, or an empty string when ModelConfigUtil
     * finds none, so the text widget never receives null.
     */
    private static String getConfig(final Test test) {
        ModelConfig cfg = ModelConfigUtil.getConfig(test);
        if (cfg != null) {
            return cfg.getName();
        }
        return "";
    }

}
