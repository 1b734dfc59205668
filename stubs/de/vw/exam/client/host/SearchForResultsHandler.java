// Stands in for the test modeller host's part of the search for results of a modeller element, which cannot be had here: the modeller opens
// SearchForResultsWizard for a model element selected in it.
package de.vw.exam.client.host;

import de.vw.exam.client.report.manager.search.modeller.SearchForResultsWizard;
import de.vw.exam.client.rpc.api.ExamServerRepo;
import de.vw.exam.client.rpc.api.exception.ExamException;
import de.vw.exam.shared.ws1.browser.TestCaseBrowserTO;

import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Asks for a test case ID, puts a test case element with that ID into the stand-in server's model
 * and opens SearchForResultsWizard with that element selected.
 */
public class SearchForResultsHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        InputDialog input = new InputDialog(shell, "Search for Results", "Test case ID:", "", null);
        if (input.open() != Window.OK || input.getValue().isBlank()) {
            return null;
        }
        String testCaseId = input.getValue().trim();
        TestCaseBrowserTO element = new TestCaseBrowserTO(UUID.randomUUID().toString(), testCaseId);
        try {
            ExamServerRepo.INSTANCE.srv().modeler().addElement(element, testCaseId);
        } catch (ExamException e) {
            throw new ExecutionException(e.getMessage(), e);
        }
        new WizardDialog(shell, new SearchForResultsWizard(new StructuredSelection(element))).open();
        return null;
    }
}
