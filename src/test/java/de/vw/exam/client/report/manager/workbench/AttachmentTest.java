/*
 * Attaches a file to a test in the report explorer through the "Attach file..." wizard. It then
 * opens and saves the stored attachment through workbench commands. The attach helper drives the
 * wizard twice if the first Finish is refused, and returns the error messages that were shown.
 * attachmentOf refreshes the explorer and selects the new attachment, which is the element the
 * open and save commands act on. The second test gives the attachment a name starting with "../"
 * and checks that opening it writes nothing into the temp folder's parent.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Attach a file to a test (explorer action and wizard), open the attachment and save it. */
class AttachmentTest {

    @Test
    void attachedFileIsStoredAndOpensAndSavesWithItsContent() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("attach"));
        ReportExplorerView explorer = ResultUi.explorer(report);
        Path dir = Files.createTempDirectory("attach");
        // The content holds a line break, so the later comparisons show that it comes back
        // unchanged.
        Path file = Files.writeString(dir.resolve("notes.txt"), "bench notes\nline 2");
        String name = ResultUi.unique("notes") + ".txt";

        // The missing file is tried first, so its refusal is recorded before the real file is
        // attached.
        List<String> refusals = attach(explorer, "OpenWindow", dir.resolve("missing.txt").toString(), file.toString(),
                name);
        assertEquals(List.of("Please select a file to attach."), refusals, "a missing file is refused");
        Attachment attachment = attachmentOf(explorer, name);
        // The description is the text typed into the wizard's third field.
        assertEquals("bench notes as seen", ResultUi.read(s -> ((Attachment) s.reload(attachment)).getDescription()));
        Workbench.screenshot("attachment");

        // open: the attachment is written uncompressed to the plug-in's temp folder (and handed to the system)
        File opened = new File(Activator.getTempPath() + name);
        // The file is deleted first, so the read below proves that this run's open command wrote
        // it.
        opened.delete();
        ManagerUi.execute("command.report.openAttachment.nonRestricted");
        Workbench.dispatch(500);
        assertEquals("bench notes\nline 2", Files.readString(opened.toPath()));

        File saved = dir.resolve("saved.txt").toFile();
        // The save dialog's answer is arranged before the command runs, because the command waits
        // on that dialog.
        ReportUi.answerSaveDialog(saved.getAbsolutePath());
        ManagerUi.execute("command.report.saveAttachment.nonRestricted");
        Workbench.dispatch(500);
        assertEquals("bench notes\nline 2", Files.readString(saved.toPath()));
    }

    @Test
    void attachmentNamedOutsideTheTempFolderIsNotWrittenThere() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("attach-name"));
        ReportExplorerView explorer = ResultUi.explorer(report);
        Path file = Files.writeString(Files.createTempDirectory("attach").resolve("x.txt"), "x");
        String escaped = "wbb-" + System.nanoTime() + ".txt";
        // The same file serves as both paths, so the wizard finishes on its first try.
        attach(explorer, "LockAllDoors", file.toString(), file.toString(), "../" + escaped);
        // Besides finding the attachment, this selects it, which the open command needs.
        attachmentOf(explorer, "../" + escaped);
        ManagerUi.execute("command.report.openAttachment.nonRestricted");
        Workbench.dispatch(500);
        // The name is appended directly to the temp path, so a file that escaped the folder would
        // sit in the parent under the bare name.
        assertFalse(new File(new File(Activator.getTempPath()).getParentFile(), escaped).exists());
    }

    /**
     * Runs Attach file... on the test: the wizard first gets the first path (Finish refused messages are returned),
     * then the second.
     */
    private static List<String> attach(ReportExplorerView explorer, String test, String firstPath, String path,
            String name) {
        // The wizard acts on the selected test, which is found in the explorer by its name.
        ReportUi.select(explorer, ReportUi.item(explorer, d -> d instanceof de.vw.exam.client.report.datamodel.Test
                && test.equals(((de.vw.exam.client.report.datamodel.Test) d).getName())).getData());
        List<String> refusals = new java.util.ArrayList<>();
        ManagerUi.onShell("Attach file wizard", wizard -> {
            // The fields are used by position: 0 is the file path, 1 the attachment name, 2 the
            // description.
            List<Text> fields = ManagerUi.widgets(wizard, Text.class);
            fields.get(0).setText(firstPath);
            fields.get(1).setText(name);
            fields.get(2).setText("bench notes as seen");
            ManagerUi.press(wizard, "Finish");
            // A wizard that is still open after Finish has refused the first path. Its error is
            // recorded, and Finish is tried again with the second path. If the first Finish
            // succeeds, the second path is never used and no refusal is recorded.
            if (!wizard.isDisposed()) {
                refusals.addAll(messages(wizard));
                fields.get(0).setText(path);
                ManagerUi.press(wizard, "Finish");
            }
        });
        ResultUi.popup(explorer.getTreeViewer().getControl(), "Attach file...");
        Workbench.dispatch(500);
        return refusals;
    }

    /** The error message the wizard's page shows. */
    private static List<String> messages(Shell wizard) {
        // A JFace dialog keeps itself as its shell's data, which is how the current page and its
        // error are reached.
        String message = ((WizardDialog) wizard.getData()).getCurrentPage().getErrorMessage();
        return message == null ? List.of() : List.of(message);
    }

    /** Selects the attachment in the (refreshed) explorer and returns it. */
    private static Attachment attachmentOf(ReportExplorerView explorer, String name) {
        // The refresh shows an attachment stored after the tree was built.
        explorer.getTreeViewer().refresh();
        Workbench.dispatch(200);
        Attachment attachment = (Attachment) ReportUi.item(explorer, d -> d instanceof Attachment
                && name.equals(((Attachment) d).getName())).getData();
        ReportUi.select(explorer, attachment);
        assertTrue(explorer.getTreeViewer().getSelection().isEmpty() == false);
        return attachment;
    }
}
