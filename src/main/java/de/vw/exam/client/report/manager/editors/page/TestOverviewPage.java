/*
 * Shows an HTML overview of the editor's Test in an embedded browser on a form page.
 * createFormContent builds the heading, help toolbar and body, creates the Browser and fills it
 * through refresh. refresh has the subtest XML generated for the Test and points the browser at
 * the file's URI. setActive calls refresh again when the page becomes active while the editor is
 * dirty. If the browser cannot be created, an error dialog is shown and overviewBrowser stays
 * null, which turns every later refresh into a no-op.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.factory.XMLSubTestFactory;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * An Editor Page for viewing a Overview.
 * <p>
 * @see IReportManagerEditorInput
 */
public class TestOverviewPage extends AbstractEditorPage {
    public final static String OVERVIEW_TAB = "Overview";
    
    /**
     * Both form fields are set only in createFormContent and are null before the form content
     * exists.
     */
    private FormToolkit toolkit;
    private ScrolledForm form;
    /**
     * Stays null until the Browser is created, and stays null for good if that creation throws an
     * SWTError.
     */
    private Browser overviewBrowser = null;
    
    /**
     * Create a new TestOverviewPage.
     */
    public TestOverviewPage(FormEditor editor) {
        super(editor, OVERVIEW_TAB, OVERVIEW_TAB);
    }

    /**
     * {@inheritDoc}
     */
    protected void createFormContent(IManagedForm managedForm) {
        form = managedForm.getForm();
        form.setLayout(new GridLayout());
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        toolkit = managedForm.getToolkit();
        
        form.setText(OVERVIEW_TAB);
        toolkit.decorateFormHeading(form.getForm());
        
        addHelpActionToToolBarManager(form, getClass());
        form.updateToolBar();
        
        Composite topclient = form.getBody();
        topclient.setLayout(new GridLayout());
        topclient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        toolkit.paintBordersFor(topclient);
        
        try {
	        overviewBrowser = new Browser(topclient, 8388608);
	        overviewBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	        // The first load happens here, right after the browser gets its layout data.
	        refresh();
        } catch (SWTError err) {
        	// A failed Browser creation does not abort the page; the rest of the form is still
        	// built and packed.
        	String msg = "Unable to open testcase overview editor page: "+err.getMessage()+". Please close some other editors and try again.";
        	MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Open Page", msg);
        	Log.logger(this).error(msg,err);
        }
        form.pack();
        
        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), form, this);
    }

    /** {@inheritDoc} */
    @Override
    public void setActive(final boolean active) {
    	super.setActive(active);
    	// Reloading only when the editor is dirty skips regenerating the XML on tab switches
    	// without unsaved changes.
    	if(active && getEditor().isDirty()){
    		refresh();
    	}
    }

    /**
     * Generates and sets the overview-HTML 
     * for contained subtests as {@link Browser}.
     * 
     */
    public void refresh() {
    	// Returns early if the form content has not been created or the browser could not be
    	// created.
    	if (overviewBrowser == null) {
    		return;
    	}
    	// Expects the editor input to be an IReportManagerEditorInput whose data is a Test; any
    	// other input fails the cast with a ClassCastException.
    	Test test = (Test)((IReportManagerEditorInput)getEditorInput()).getData();
        try {
        	// The XML is generated inside a transaction on the test's own session. It is committed
        	// afterwards, also when the generation fails, so the transaction does not stay open.
        	test.getDbSession().beginTransaction();
			// The factory's result is turned into a URI string, so the browser loads a file URL
			// rather than inline HTML.
			overviewBrowser.setUrl(XMLSubTestFactory.getSubTestXML(test).toURI().toString());
		} catch (IOException e) {
			// On an IOException only the stack trace is printed, and the browser keeps whatever it
			// showed before.
			e.printStackTrace();
		} finally {
			test.getDbSession().commitTransaction();
		}
    }
}
