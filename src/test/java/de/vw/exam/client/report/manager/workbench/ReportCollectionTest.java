/*
 * Creates a report collection from a selected report through the registered new-collection wizard.
 * It checks the proposed name and that a blank name disables Finish, then runs the creation job
 * with the option to open the collection's editor. In that editor it adds a group through the
 * context menu and saves. groups() reads the stored groups from the database, so the checks before
 * and after saving compare stored state and not editor state.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.manager.editors.ReportCollectionEditor;
import de.vw.exam.client.report.manager.job.CreateNewReportCollectionJob;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A report collection made by the new-collection wizard from a report, then edited in its editor. */
class ReportCollectionTest {

    @AfterEach
    void closeEditors() {
        // Closes without saving, so a dirty editor left by a failed test neither prompts nor leaks
        // into the next test.
        ManagerUi.page().closeAllEditors(false);
    }

    @Test
    void wizardCopiesTheReportIntoACollectionAndTheEditorAddsAGroup() throws Exception {
        Report source = Workbench.importReport(ResultUi.unique("source"));
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTable(browser, ManagerUi.fixture(), source);
        INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
                .findWizard("newWizard.report.reportCollection.nonRestricted").createWizard();
        // The wizard is given the browser's selection, which is where the proposed collection name
        // comes from.
        wizard.init(PlatformUI.getWorkbench(), (StructuredSelection) browser.getTableViewer().getSelection());
        WizardDialog dialog = ResultUi.open(wizard);
        Text name = ManagerUi.widgets(dialog.getShell(), Text.class).get(0);
        assertEquals(source.getName() + "__Collection", name.getText(), "named after the selected report");
        // A name of only a space counts as no name, so Finish is disabled.
        name.setText(" ");
        assertFalse(finish(dialog).isEnabled(), "a name is required");
        String collectionName = ResultUi.unique("collection");
        name.setText(collectionName);
        // The checkbox is found by the start of its label; checking it makes Finish open the new
        // collection in an editor, which the test then takes as the active editor.
        Button open = ManagerUi.widgets(dialog.getShell(), Button.class).stream()
                .filter(b -> b.getText().startsWith("Open new ReportCollection")).findFirst().get();
        open.setSelection(true);
        // Finish starts a CreateNewReportCollectionJob, and runJob waits for that job before the
        // collection is looked up.
        ResultUi.runJob(CreateNewReportCollectionJob.class, () -> ManagerUi.press(dialog.getShell(), "Finish"));
        Workbench.dispatch(500);

        Report collection = ResultUi.find(ResultUi.root(), collectionName);
        assertEquals(Boolean.TRUE, ResultUi.read(s -> ((Report) s.reload(collection)).isCollection()));
        // The new collection starts with copies of the source report's groups.
        assertEquals(List.of("Central locking", "Window lift"), groups(collection));

        ReportCollectionEditor editor = (ReportCollectionEditor) ManagerUi.page().getActiveEditor();
        ManagerUi.page().activate(editor);
        Tree tree = editor.getViewer().getTree();
        // Selects the collection's root node so Add Group adds to the root group.
        ReportUi.click(tree, ReportUi.find(tree, collectionName));
        // The group dialog callback is set up before the popup action that opens the dialog.
        ManagerUi.onShell("Create a new group", group -> {
            ManagerUi.widgets(group, Text.class).get(0).setText("Mirrors");
            ManagerUi.press(group, "Finish");
        });
        ResultUi.popup(tree, "Add Group...");
        Workbench.dispatch(300);
        // The group only exists in the editor until doSave, which is why the stored list changes
        // only after saving.
        assertTrue(editor.isDirty());
        Workbench.screenshot("report-collection");
        editor.doSave(null);
        Workbench.dispatch(300);
        // "Mirrors" falls between the copied groups because groups() sorts the names.
        assertEquals(List.of("Central locking", "Mirrors", "Window lift"), groups(collection));
    }

    /** The names of the groups directly below the collection's root group, sorted. */
    private static List<String> groups(Report collection) throws Exception {
        return ResultUi.read(s -> {
            List<String> names = new ArrayList<>();
            for (Grp grp : ReportHome.getRootGroup((Report) s.reload(collection)).getChildren()) {
                names.add(grp.getName());
            }
            // A null comparator sorts by natural order, so the result does not depend on the order
            // the database returns.
            names.sort(null);
            return names;
        });
    }

    private static Button finish(WizardDialog dialog) {
        // Lets pending events run first, so the button's enabled state reflects the text just
        // typed.
        Workbench.dispatch(100);
        // The mnemonic ampersand is stripped, so a label of "&Finish" also matches.
        return ManagerUi.widgets(dialog.getShell(), Button.class).stream()
                .filter(b -> b.getText().replace("&", "").equals("Finish")).findFirst().get();
    }
}
