package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.util.DataModelFactory;
import de.vw.exam.client.report.datamodel.util.ReportStatisticsCache;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

/**
 * The Wizard for Subtests.
 */
public class SetSubTestValuationWizard extends AbstractReportmanagerWizard {

    /**
     * Plugin dialog-settings section and key, so the checkbox choice persists across wizard runs.
     */
    private static final String DS_SECTION = "SetSubTestWizard";
    private static final String CHECKBOX_KEY = "SetTestCommentKey";
    private boolean setNewComment = false;
    private SetSubTestValuationWizardPage page;
    private Subtest subTest;
    private String newComment = "";
    private ValuationEnum newValuation;
    private ValuationEnum oldValuation;
    private IReportManagerEditorInput editorInput;

    /**
     * Constructor for this Wizard.
     *
     * @param subtest
     *            The SubTest to be valuated.
     * @param editorInput
     *            The editor input.
     */
    public SetSubTestValuationWizard(Subtest subtest,
            IReportManagerEditorInput editorInput) {
        this.editorInput = editorInput;
        subTest = subtest;
        setWindowTitle("SubTest Valuation");
        // Must run before addPages, which reads CHECKBOX_KEY from this section. A missing key
        // reads as false.
        loadDialogSettings();
    }

    @Override
    public void addPages() {
        page = new SetSubTestValuationWizardPage("Set SubTest Valuation",
                subTest, getDialogSettings().getBoolean(CHECKBOX_KEY));
        addPage(page);
    }

    @Override
    public void createPageControls(Composite pageContainer) {
        super.createPageControls(pageContainer);

        // setting help context sensitive
        RCPTools.setExamHelp(getShell(), this);
    }

    @Override
    public boolean performFinish() {
        // Page values are copied into fields so the getters still answer after the page is gone.
        newComment = page.getValuationComment();
        setNewComment = page.getSetTestComment();
        newValuation = page.getNewValuation();
        oldValuation = page.getOldValuation();
        if (!saveSubTestValuation()) {
            // The save rolled back, so the wizard stays open.
            return false;
        }
        saveDialogSettings();
        // Returns true once the save has committed, so the wizard closes.
        return true;
    }

    /**
     * Save all the changes to the SubTestValuation.
     *
     * @return false if the save failed and was rolled back.
     */
    private boolean saveSubTestValuation() {
        // Uses the editor input's session, or a fresh one from the subtest's connection if that
        // session is no longer valid.
        boolean saved = true;
        DbSession session = ((IEntity) editorInput.getData()).getDbSession();
        if (!session.isSessionValid()) {
            session = subTest.getDbConnection().createSession();
        }
        try {
            session.beginTransaction();
            subTest.setValuation(newValuation);
            ValuationHistory valHis = DataModelFactory
                    .createValuationHistory(subTest.getTest(), subTest,
                            oldValuation, newValuation, session.getUserName(),
                            newComment, null);
            // The parent Test's comment is overwritten only when the checkbox was checked,
            // including when it was forced on.
            if (setNewComment) {
                subTest.getTest().setValuationComment(newComment);
                session.update(subTest.getTest());
            }
            subTest.setValuationComment(newComment);
            subTest.addHistoryItem(valHis);
            session.save(valHis);
            session.commitTransaction();
        } catch (Exception e) {
            session.rollbackTransaction();
            subTest.setValuation(oldValuation);
            saved = false;
            MessageDialog.openError(getShell(), "SubTest Valuation",
                    "The SubTest valuation could not be saved: " + e.getMessage());
        }
        // Runs after commit or rollback alike, so cached statistics are recomputed next time.
        ReportStatisticsCache.getInstance().dropStatisticsCache();
        return saved;
    }

    /**
     * Checks if a change is needed for the test comment.
     *
     * @return true if a comment change is needed.
     */
    public boolean getSetNewCommentToTest() {
        return setNewComment;
    }

    /**
     * Get the new Comment for the SubTest.
     *
     * @return the Comment.
     */
    public String getNewComment() {
        return newComment;
    }

    /**
     * Get the new Valuation for the SubTest.
     *
     * @return the new SubTest Valuation.
     */
    public ValuationEnum getNewValuation() {
        return newValuation;
    }

    /**
     * Get the Valuation for the SubTest before the change.
     *
     * @return the old Valuation
     */
    public ValuationEnum getOldValuation() {
        return oldValuation;
    }

    /**
     * Loads the dialog settings section of this wizard.
     */
    private void loadDialogSettings() {
        // first we take settings of the plugin
        IDialogSettings workbenchSettings = Activator.getDefault()
                .getDialogSettings();

        // from our global settings we try to retrieve the wizard section
        IDialogSettings section = workbenchSettings.getSection(DS_SECTION);

        // create the section if there is none yet
        if (section == null) {
            section = workbenchSettings.addNewSection(DS_SECTION);
        }

        // assign the section to our instance
        setDialogSettings(section);
    }

    /**
     * Stores the state of the test comment checkbox.
     */
    private void saveDialogSettings() {
        // Stores the user's own choice rather than a forced check, so a forced state is not
        // remembered.
        getDialogSettings().put(CHECKBOX_KEY, page.getLastSelectionState());
    }
}
