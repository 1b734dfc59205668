/*
 * Shows a report's overview in an embedded SWT Browser, loading the URL that XMLReportFactory
 * produces for the editor's report. createFormContent builds the heading, toolbar and browser,
 * then calls refresh to load the page. A location listener intercepts navigation: when a link's
 * last path segment is a numeric id other than the report's own, the page loads that Test in a
 * fresh session and opens it in a test case editor instead of navigating. If creating the browser
 * throws an SWTError, the error is shown and logged, the browser field stays null, and refresh
 * then does nothing.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.factory.XMLReportFactory;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Report Overview Page that shows a brief summary of the report.
 */
public class ReportOverviewPage extends AbstractEditorPage {

    /**
     * The name of the overview tab.
     */
    public static final String OVERVIEW_TAB = "Overview";
    private FormToolkit toolkit;
    private ScrolledForm form;

    /**
     * Stays null when browser creation fails; refresh checks this before using it.
     */
    private Browser overviewBrowser = null;

    /**
     * Default Constructor.
     * 
     * @param editor
     *            The Editor that manages this Page.
     */
    public ReportOverviewPage(final FormEditor editor) {
        // The tab constant serves as both page id and page title, which lets handleLocationEvent
        // activate this page by that name on a newly opened editor.
        super(editor, OVERVIEW_TAB, OVERVIEW_TAB);
    }

    @Override
    protected void createFormContent(final IManagedForm managedForm) {
        form = managedForm.getForm();
        form.setLayout(new GridLayout());
        form.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
                true));
        toolkit = managedForm.getToolkit();
        form.setText(OVERVIEW_TAB);
        this.toolkit.decorateFormHeading(form.getForm());
        this.addHelpActionToToolBarManager(form, this.getClass());
        this.form.updateToolBar();
        Composite topclient = form.getBody();
        topclient.setLayout(new GridLayout());
        topclient.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
                true, true));

        toolkit.paintBordersFor(topclient);
        try {
            this.overviewBrowser = new Browser(topclient, SWT.NONE);
            this.overviewBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                    true, true));
            this.overviewBrowser.addLocationListener(new LocationListener() {

                public void changing(final LocationEvent event) {
                    // Setting doit to false cancels the browser's navigation, so the listener's
                    // result decides whether the link is followed.
                    event.doit = ReportOverviewPage.this
                            .handleLocationEvent(event.location);
                }

                public void changed(final LocationEvent event) {
                }
            });

            // Runs inside the try, so an SWTError raised while loading the page goes to the same
            // error dialog.
            this.refresh();
        } catch (SWTError err) {
            String msg = "Unable to open report overview editor page: "
                    + err.getMessage()
                    + ". "
                    + "Please close some other editors and try again.";
            MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
                    .getActiveShell(), "Open Page", msg);
            Log.logger(this).error(msg, err);
        }
        form.pack();
        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(),
                form, this);
    }

    /**
     * Returns true to let the browser navigate and false after handling the link itself. For
     * example, a location ending in "/42" gives target "42" and id 42; if the report's id is not
     * 42, Test 42 is loaded and opened and false is returned. A location ending in "report.xml"
     * fails Long.valueOf and is left to the browser.
     */
    protected boolean handleLocationEvent(final String location) {
        String target;
        try {
            // Without a slash, lastIndexOf gives -1, so the whole location becomes the target.
            target = location.substring(location.lastIndexOf("/") + 1);
        } catch (IndexOutOfBoundsException e) {
            // allow default handling
            return true;
        }
        Long id;
        try {
            id = Long.valueOf(target);
        } catch (NumberFormatException e) {
            // allow default handling
            return true;
        }

        Report report = (Report) ((IReportManagerEditorInput) this
                .getEditorInput()).getData();
        // A link to the report's own id navigates normally instead of opening an editor.
        if (report.getId().equals(id)) {
            // allow default handling
            return true;
        }

        // A separate session is created so the lookup does not run in the report's own session;
        // auto-flush at commit is turned off before the transaction starts.
        DbSession session = report.getDbConnection().createSession();
        session.setAutoFlushAtCommit(false);
        Test test;

        try {
            session.beginTransaction();
            test = (Test) session.get(Test.class, id);
        } finally {
            // Committing in finally ends the transaction even when the lookup throws.
            session.commitTransaction();
        }

        try {
            TestCaseEditorInput input = new TestCaseEditorInput(test);
            // The editor id is passed as a string; the result may be null, and that case is
            // skipped below.
            FormEditor editor = (FormEditor) RCPTools.openEditor(getEditorSite()
                    .getWorkbenchWindow(), input,
                    "editor.report.testCase.nonRestricted");
            if (editor != null) {
                editor.setActivePage(OVERVIEW_TAB);
                // The new editor is registered against the report with ReportExplorerManager.
                ReportExplorerManager.getInstance().addEditorReference(report,
                        editor);
            }
        } catch (PartInitException e) {
            Log.logger(this).error(
                    "Unable to open editor for testcase " + test.getName()
                            + ". " + e.getMessage(), e);
        }

        // The navigation is cancelled even when the editor failed to open, so the browser keeps
        // showing the overview.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        if (this.overviewBrowser == null) {
            return;
        }

        Report report = (Report) ((IReportManagerEditorInput) this
                .getEditorInput()).getData();
        try {
            // The report XML is produced inside the report session's transaction; any failure is
            // only printed, and the browser keeps its previous content.
            report.getDbSession().beginTransaction();
            overviewBrowser.setUrl(XMLReportFactory.getReportXML(report));
            report.getDbSession().commitTransaction();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
