/*
 * Shows a generated HTML file of the differences between two tests in an embedded SWT browser that
 * fills the editor area. init keeps the CompareTestInput, and createPartControl loads its file by
 * file URI. If the browser widget cannot be created, the user sees an error dialog and the error
 * is logged. The editor is never dirty and has no save.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Editor for opening a generated HTML File with differences between two tests
 *
 */
public class CompareTestEditor extends AbstractListeningEditorPart {
    private Browser overviewBrowser;
    /**
     * Stays null when init gets any other input type; the browser then stays empty.
     */
    private CompareTestInput input;

    /**
     * Public editor id for opening this editor.
     */
    public static final String ID = "editor.report.compareTest.nonRestricted";

    @Override
    public void doSave (final IProgressMonitor monitor) {
        // Not implemented
    }

    @Override
    public void doSaveAs () {
        // Not implemented
    }

    @Override
    public void init (final IEditorSite site, final IEditorInput editorInput)
            throws PartInitException {
        super.init (site, editorInput);
        if (editorInput instanceof CompareTestInput) {
            this.input = (CompareTestInput)editorInput;
        }
    }

    @Override
    public boolean isDirty () {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed () {
        return false;
    }

    /**
     * This is a callback that will allow us
     * to create the viewer and initialize it.
     */
    @Override
    public void createPartControl (final Composite parent) {
        // A single-cell grid with fill data lets the browser take all the space.
        parent.setLayout (new GridLayout ());

        final GridData maxSize = new GridData (SWT.FILL, SWT.FILL, true, true);
        parent.setLayoutData (maxSize);

        try {
            // use internal browser
            this.overviewBrowser = new Browser (parent, 8388608);

            // initialize internal browser view
            this.overviewBrowser.setLayoutData (new GridData (SWT.FILL, SWT.FILL, true, true));
            if (this.input != null) {
                // toURI yields a file: URL the browser can load directly from the local disk.
                this.overviewBrowser.setUrl (this.input.getFile ().toURI ().toString ());
            }
        } catch (final SWTError err) {
            final String msg = "Unable to open compare test editor: " + err.getMessage ()
                    + ". Please close some other editors and try again.";
            MessageDialog.openError (
                    PlatformUI.getWorkbench ().getDisplay ().getActiveShell (),
                    "Open Editor", msg);
            Log.logger (this).error (msg, err);
        }

        parent.pack ();
        
        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), this.overviewBrowser, this);
    }

    @Override
    public void setFocus () {
        // The browser is null when its creation failed in createPartControl.
        if (this.overviewBrowser != null) {
            this.overviewBrowser.setFocus ();
        }
    }

}
