package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;

/**
 * Base class for all wizards within the report manager plugin.
 */
public abstract class AbstractReportmanagerWizard extends Wizard {

    protected String helpID;

    /**
     * Getter of the "helpID" property.
     *
     * @return Returns the helpID.
     */
    protected String getHelpID() {
        return helpID;
    }

    /**
     * Setter of the "helpID" property.
     *
     * @param helpID
     *            The helpID to set.
     */
    protected void setHelpID(final String helpID) {
        this.helpID = helpID;
        // The container is null until the wizard is placed in a dialog. In that case the help id
        // is only stored, and subclasses apply it to the shell later, for example in
        // createPageControls.
        final IWizardContainer container = getContainer();
        if (container != null) {
            RCPTools.setExamHelp(container.getShell(), helpID);
        }
    }

    /**
     * Get the current selection from the Workbench instance if possible.
     * @return current selection of the Workbench if possible or null to indicate that there is no current selection.
     */
    public IStructuredSelection getWindowSelection() {
        final ISelection sel = RCPTools.getActiveWindow().getSelectionService().getSelection();
        // Any selection that is not structured, such as a text selection, is reported as null.
        if (sel instanceof IStructuredSelection) {
            return (IStructuredSelection) sel;
        }
        return null;
    }
}
