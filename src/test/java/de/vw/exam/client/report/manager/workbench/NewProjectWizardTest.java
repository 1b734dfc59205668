/*
 * Opens the registered new-project wizard on a given selection and drives its widgets to create
 * sub-projects. One test creates a child of the root project from the browser's selected report
 * project and waits for it to show in the tree. The other checks that Finish is refused without a
 * parent and that a child is created under a selected sub-project. open closes any earlier dialog
 * before showing a non-blocking one, finish clicks the enabled Finish button, and childNamed reads
 * the created project back from the report database.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Create a sub-project through the registered NewProjectWizard. */
class NewProjectWizardTest {

    private WizardDialog dialog;

    @AfterEach
    void closeDialog() {
        if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            dialog.close();
        }
    }

    @Test
    void wizardCreatesSubProjectBelowTheSelectedReportProject() throws Exception {
        // The time suffix makes the name unique, so childNamed finds exactly one match.
        String name = "folder-" + System.currentTimeMillis();
        ReportModelBrowserView browser = ManagerUi.browser();
        ReportProject node = ManagerUi.fixture();
        ManagerUi.selectInTree(browser, node);
        // The browser's current selection becomes the wizard's initial selection, which makes the
        // selected report project the parent.
        open((IStructuredSelection) browser.getSelection());
        List<Text> texts = ManagerUi.widgets(dialog.getShell(), Text.class);
        // The first Text is the project name and the second its description.
        texts.get(0).setText(name);
        texts.get(1).setText("made by the wizard");
        finish();
        // A disposed or missing shell shows that Finish succeeded and closed the wizard.
        assertTrue(dialog.getShell() == null || dialog.getShell().isDisposed());

        // A null parent means the root project, which is where a project created under the
        // report-project node is expected.
        Project created = childNamed(null, name);
        assertEquals("made by the wizard", created.getDescription());
        ManagerUi.waitUntil("new project in the tree", () -> {
            // Expanding on every poll is needed because a new child gets a tree item only while
            // its parent node is expanded.
            browser.getTreeViewer().expandToLevel(node, 1);
            return browser.getTreeViewer().testFindItem(created) != null;
        });
        ManagerUi.selectInTree(browser, created);
        Workbench.screenshot("sub-project");
    }

    @Test
    void wizardNeedsNameAndParent() throws Exception {
        Project parent = ManagerUi.subProject("wizard-parent", null);
        String name = "inner-" + System.currentTimeMillis();
        open(new StructuredSelection(parent));
        // Without a name the page is incomplete, so Finish must be disabled.
        assertFalse(((WizardPage) dialog.getCurrentPage()).isPageComplete(), "no name yet");
        assertFalse(finishButton().isEnabled());
        ManagerUi.widgets(dialog.getShell(), Text.class).get(0).setText(name);
        Tree parents = ManagerUi.widgets(dialog.getShell(), Tree.class).get(0);
        // deselectAll sends no event, so Selection is fired by hand to let the page notice that no
        // parent is left.
        parents.deselectAll();
        parents.notifyListeners(SWT.Selection, new Event());
        // Finish is still enabled here; pressing it leaves the dialog open and shows the parent
        // error.
        finish();
        assertEquals("Please select a parent element for the new Project.",
                ((WizardPage) dialog.getCurrentPage()).getErrorMessage());

        // open closes the failed dialog first, and the fresh wizard gets the parent preselected
        // again.
        open(new StructuredSelection(parent));
        ManagerUi.widgets(dialog.getShell(), Text.class).get(0).setText(name);
        finish();
        assertEquals(name, childNamed(parent, name).getName(), "created below the selected project");
    }

    private void open(IStructuredSelection selection) {
        // Closing any earlier dialog ensures only one wizard is open and the dialog field points
        // at the new one.
        closeDialog();
        INewWizard wizard;
        try {
            wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
                    .findWizard("newWizard.report.project.nonRestricted").createWizard();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        wizard.init(PlatformUI.getWorkbench(), selection);
        dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        // Not blocking on open lets the test thread keep driving the dialog.
        dialog.setBlockOnOpen(false);
        dialog.open();
        Workbench.dispatch(200);
    }

    private Button finishButton() {
        for (Button button : ManagerUi.widgets(dialog.getShell(), Button.class)) {
            // The Finish button is identified by the FINISH_ID stored as its widget data; boxing
            // the constant allows an equals check against getData's Object.
            if (Integer.valueOf(IDialogConstants.FINISH_ID).equals(button.getData())) {
                return button;
            }
        }
        throw new AssertionError("no finish button");
    }

    private void finish() {
        // Asserting the button is enabled first makes a disabled Finish fail the test instead of
        // receiving an event anyway.
        assertTrue(finishButton().isEnabled());
        finishButton().notifyListeners(SWT.Selection, new Event());
        Workbench.dispatch(300);
    }

    /** The child project of that name below the parent (null: the root project). */
    private static Project childNamed(Project parent, String name) throws Exception {
        // The lookup runs inside ManagerUi.read on the fixture's report project, and only the list
        // it returns is used afterwards.
        List<Project> found = ManagerUi.read(Workbench.reportProject(), s -> {
            // The parent from the test is reloaded into this read's session before its children
            // are read.
            Project p = parent == null ? ProjectHome.getRootProject(s) : (Project) s.reload(parent);
            List<Project> matches = new ArrayList<>();
            for (Project child : p.getChildren()) {
                if (name.equals(child.getName())) {
                    // The description is read inside the read, so it is already loaded when the
                    // caller checks it afterwards.
                    child.getDescription();
                    matches.add(child);
                }
            }
            return matches;
        });
        // Zero or several children with the name both fail, so the name must be unique under the
        // parent.
        assertEquals(1, found.size(), "one project " + name);
        return found.get(0);
    }
}
