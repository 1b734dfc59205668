/*
 * Action whose run opens the workbench help for the help context id given at construction.
 */
package de.vw.exam.client.common.ui.commands;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.ui.PlatformUI;

/**
 * Tool bar action with the help icon that shows the help of one help context.
 */
public class DisplayHelpAction extends Action {

    private final String helpContextId;

    /**
     * @param helpContextId the id of the help context to show, e.g.
     *            "de.vw.exam.client.assistance.help.ReportOverviewPage"
     */
    public DisplayHelpAction(String helpContextId) {
        super("Help");
        this.helpContextId = helpContextId;
        setToolTipText("Help");
        // Uses the standard help icon of JFace dialogs from the shared image registry, so no image
        // is created or disposed here.
        setImageDescriptor(JFaceResources.getImageRegistry().getDescriptor(Dialog.DLG_IMG_HELP));
    }

    @Override
    public void run() {
        // The id isn't checked here; the help system resolves it when the action runs.
        PlatformUI.getWorkbench().getHelpSystem().displayHelp(helpContextId);
    }
}
