/*
 * Opens a SetTestValuationWizard for the current selection of tests, groups or reports and
 * refreshes the given view when the wizard ends with OK. Enablement requires a non-empty selection
 * made only of these types, plus write rights on its first element.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.manager.view.IRefreshableView;
import de.vw.exam.client.report.manager.wizard.SetTestValuationWizard;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Set the valuation of the selected tests, groups or reports.
 */
public class SetTestValuationAction extends BaseReportModelBrowserAction {

    /**
     * View refreshed after the wizard completes; a cancelled wizard leaves it untouched.
     */
    private final IRefreshableView view;
    private static final String CONTEXT_MENU_LITERAL = "Set Valuation/Comment";

    /**
     * Constructor.
     * @param view the view
     * @param window the workbench
     */
    public SetTestValuationAction(final IWorkbenchWindow window, final IRefreshableView view) {
        super(window);
        this.view = view;
        setText(CONTEXT_MENU_LITERAL);
    }

    /**
     * The wizard dialog is modal, so open returns only after the user finishes or cancels.
     */
    @Override
    public void run() {
        final SetTestValuationWizard wizard = new SetTestValuationWizard(this.selection);
        final WizardDialog dialog = new WizardDialog(this.window.getShell(), wizard);
        dialog.create();
        if (dialog.open() == Window.OK) {
            this.view.refresh();
        }
    }

    @Override
    protected void setEnableState() {
        setEnabled(false);

        // An empty or missing selection keeps the action disabled.
        if ((this.selection == null) || this.selection.isEmpty()) {
            return;
        }

        // be sure that the comment is only defined for test, report or grp
        if (this.selection.size() > 1) {
            // One element of another type disables the action for the whole multi-selection;
            // otherwise it is enabled here, but the rights check below overrides that result.
            for (final Object obj : this.selection.toArray()) {
                if (obj instanceof Test || obj instanceof Grp || obj instanceof Report) {
                    continue;
                } else {
                    setEnabled(false);
                    return;
                }
            }
            setEnabled(true);
        }

        // determine if we can set the valuation for a node (readwrite privileges)
        if (this.selection.getFirstElement() instanceof Test) {
            final Test test = (Test) this.selection.getFirstElement();
            setEnabled(test.hasRightsTo(AuthorizationKind.READ_WRITE));
        } else if (this.selection.getFirstElement() instanceof Grp) {
            final Grp grp = (Grp) this.selection.getFirstElement();
            setEnabled(grp.hasRightsTo(AuthorizationKind.READ_WRITE));
        } else if (this.selection.getFirstElement() instanceof Report) {
            final Report report = (Report) this.selection.getFirstElement();
            setEnabled(report.hasRightsTo(AuthorizationKind.READ_WRITE));
        }
    }
}
