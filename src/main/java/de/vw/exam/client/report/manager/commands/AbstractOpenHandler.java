/*
 * Base for handlers that open a workbench editor. openEditor switches to the report manager
 * perspective, opens the editor for the given input and editor id, and links the new editor to the
 * report explorer view when that view started the command. Subclasses pass the returned editor to
 * selectElement to show one page and select an object on it, so opening must come before
 * selecting.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.manager.editors.ISelectableEditorPage;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Help class to open a editor
 * 
 */
public abstract class AbstractOpenHandler extends AbstractHandler {


    protected IEditorPart openEditor(ExecutionEvent event, IEditorInput input, String editorId) throws ExecutionException {
        // Read before the perspective switch so that the explorer check below refers to the part
        // the command came from. The checked variant throws ExecutionException when no part is
        // active.
        IWorkbenchPart active = HandlerUtil.getActivePartChecked(event);
        RCPTools.showPerspective("perspective.reportmanager.nonRestricted");

        try {
            IEditorPart editor = RCPTools.openEditor(HandlerUtil.getActiveWorkbenchWindowChecked(event), input, editorId);
            // Only editors opened from the explorer view are registered with the manager; from any
            // other part the editor opens without that link.
            if (active instanceof ReportExplorerView) {
                ReportExplorerManager.getInstance().addEditorReference((ReportExplorerView) active, editor);
            }
            return editor;
        } catch (PartInitException e) {
            Log.logger(this).error("Could not open Editor. " + e.getMessage(), e);
            // The same message is logged and then rethrown, so the caller's execute fails with the
            // original cause attached.
            throw new ExecutionException("Could not open Editor. " + e.getMessage(), e);
        }
    }

    /**
     * Select the source element in the editor.
     * 
     * @param editor The editor.
     * @param pageID The editor page ID.
     * @param element The element to select.
     */
    protected void selectElement(FormEditor editor, String pageID, Object element) {
        // Returns null when the editor has no page with that id, and the instanceof test then
        // skips the selection.
        IFormPage page = editor.setActivePage(pageID);
        if (page instanceof ISelectableEditorPage) {
            ((ISelectableEditorPage) page).selectObject(element);
        }
    }

}
