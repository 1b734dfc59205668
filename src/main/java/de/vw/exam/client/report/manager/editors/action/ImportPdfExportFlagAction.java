package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Action to import the pdf export flags of the metadata from a properties file.
 *
 */
public class ImportPdfExportFlagAction extends BaseEditorAction {

    private static final String ID = "de.vw.exam.client.report.manager.importPdfExportFlagAction"; //$NON-NLS-1$

    /**
     * Create a new object.
     *
     * @param window the IWorkbenchWindow for the action
     * @param page the AbstractEditorPage of the action
     */
    public ImportPdfExportFlagAction(IWorkbenchWindow window, AbstractEditorPage page) {
        super(window, page);

        setId(ID);
        setText("Apply export flag from file..."); //$NON-NLS-1$
        setToolTipText("Import PDF Export Flag"); //$NON-NLS-1$

        setEnableState();
    }

    // ~ methods ===============================================================

    @Override
	public void run() {
        FileDialog fileDialog = new FileDialog(page.getSite().getShell());
        fileDialog.setFilterExtensions(new String[] {"*.properties"});
        // open() returns null when the dialog is cancelled, and then nothing is changed.
        String path = fileDialog.open();
        if (path != null) {
            Properties props = new Properties();
            // Any failure to open or parse the file is shown in a dialog and logged, and the
            // method returns before any flag is touched.
            try (FileReader reader = new FileReader(new File(path));) {
                props.load(reader);
            } catch (Exception e) {
                String msg = "Unable to open file: " + e.getMessage() + "."; //$NON-NLS-1$ //$NON-NLS-2$
                MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Open File", msg); //$NON-NLS-1$
                Log.logger(this).error(msg, e);
                return;
            }
            Report report = ((ReportEditorInput) page.getEditorInput()).getReport();
            Metadata[] metaDatas = ((ReportEditorInput) page.getEditorInput()).getMetaData();
            // All flags are written in one transaction, which is committed only after the whole
            // tree has been walked.
            report.getDbSession().beginTransaction();
            for (Metadata metadata : metaDatas) {
                // A top-level entry uses its own category as its path, with no leading slash.
                setExportFlag(metadata, props, metadata.getCategory());
            }
            report.getDbSession().commitTransaction();

            ((BasicEditor) page.getEditor()).setDirty();
            page.refresh();
        }
    }

    /**
     * Recursive method to set the export flag.
     * @param metadata the metadata to set the export flag.
     * @param props the properties with the entries for the export.
     * @param metadataPath the path of the metdata to check.
     */
    private void setExportFlag(Metadata metadata, Properties props, String metadataPath) {
        // Only the presence of the key counts; its value is ignored. Every entry whose path is
        // missing is switched off, so an empty file clears every flag.
        if (props.containsKey(metadataPath)) {
            metadata.setExport(true);
        } else {
            metadata.setExport(false);
        }
        for (Metadata child : metadata.getMetadatas()) {
            // Paths are slash-joined categories from the top level down; for example, category C
            // under B under A is looked up as "A/B/C".
            setExportFlag(child, props, metadataPath + "/" + child.getCategory());
        }
    }

    /**
     * Set enable state.
     */
    @Override
	protected void setEnableState() {
        // Allow import only if editor can modify all items
        setEnabled(canModify());
    }
}
