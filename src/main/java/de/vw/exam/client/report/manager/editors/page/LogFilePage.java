/*
 * Shows a report's log file as HTML text in an embedded SWT browser on a form editor page, and
 * hands each link clicked in it to the LinkLocator instead of navigating there. When the page
 * content is built, openLogfile compares the log's uncompressed size with the MaxLogfileSize
 * preference, which is given in megabytes. A log within the limit is read through the editor input
 * and shown directly. For a larger log the user is asked whether to write it to disk and open it
 * with the system default program or a configured custom executable, and the browser then shows
 * only a status or error message. The editor input must implement IEditorWithLogfile, because
 * every loading path casts it to that type.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.IEditorWithLogfile;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.links.LinkLocator;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.HtmlUtil;
import de.vw.exam.client.utilities.util.util.ProcessStreamReader;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/*************************************************************************************

 Page die Logfile in einem Browser-Widget darstellt

 *************************************************************************************/

public class LogFilePage extends AbstractEditorPage
{

    //Name und ID des Tabs
    public static final String LOGFILE_TAB = "LogFile";

    /**
     * Cache from link strings to Test objects, created empty with each page instance and reachable
     * by subclasses.
     */
    protected final Map<String, Test> linkCache = new HashMap<String, Test>();

    /**************************************************
     * Konstruktor
     **************************************************/
    public LogFilePage(FormEditor editor)
    {
        // The tab name serves as both page id and title, so setActivePage(LOGFILE_TAB) can select
        // this page by that string.
        super(editor, LOGFILE_TAB, LOGFILE_TAB);
    }

    /************************************************** 
     * Erzeugt den Inhalt der Seite
     **************************************************/
    @Override
    protected void createFormContent(final IManagedForm managedForm)
    {
        ScrolledForm form = managedForm.getForm();
        form.setText(LOGFILE_TAB);
        // Gives the form the toolkit's heading look before the body is laid out.
        managedForm.getToolkit().decorateFormHeading(form.getForm());
        form.getBody().setLayout(new GridLayout());
        // Fill alignment with grab in both directions lets the browser below take the whole editor
        // area.
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                true, true));

        try
        {
            // Creating a native browser can throw SWTError when no browser can be instantiated,
            // which the catch below reports instead of failing the whole editor.
            final Browser logFileBrowser =
                    new Browser(form.getBody(), SWT.NONE);
            logFileBrowser.setData("name", "logFileBrowser");
            logFileBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                    true, true));
            String logText = "";
            // This may open a modal question dialog and, after user consent, start an external
            // program before the browser gets any text.
            logText = openLogfile();

            // Content set with setText is loaded as about:blank, which is the one location the
            // listener below lets through.
            logFileBrowser.setText(logText);

            // Every navigation but the loading of the log text itself (about:blank) is cancelled
            // and routed to the LinkLocator, so the browser never leaves the log content.
            logFileBrowser.addLocationListener(new LocationAdapter()
                    {
                        @Override
                        public void changing(LocationEvent event)
                        {
                            // Without this early return the log text itself would be cancelled and
                            // the page would stay empty.
                            if ("about:blank".equals(event.location))
                            {
                                return;
                            }
                            // Setting doit to false stops the navigation, so the browser keeps
                            // showing the log.
                            event.doit = false;

                            String link = event.location;

                            /************************************************** 
                             * Die Methode wird aufgerufen wenn versucht wird
                             * die aktuelle Seite zu wechseln. Es wird "Link"
                             * nicht geladen, sondern statdessen wird das Link
                             * Ziel opfergenommen und behandelt.
                             * 
                             * Dem Link wird online eine Pr?fix to "about:blank"
                             * Zeitweise f?ngt der Pfad dann zusatzlich mit
                             * einen "file" an, in diesem fall muss das file
                             * entfernt werden und um einen Pr?fix "about	:"
                             * reduziert weden. Dann wird das Link ?ber den
                             * LinkLocator behandelt
                             **************************************************/
                            if (link.startsWith("file://about:"))
                            {
                                link = link.substring(13);
                            } else if (link.startsWith("about:blank"))
                            {
                                // This branch is checked before the shorter "about:" prefix so
                                // that "about:blank" is removed whole; "about:blanktarget" becomes
                                // "target".
                                link = link.substring(11);
                            } else if (link.startsWith("about:"))
                            {
                                // Removes the 6 characters of "about:", so "about:target" becomes
                                // "target".
                                link = link.substring(6);
                            }

                            // das &nbsp; wird im Browser dekodiert, daf?r muessen wir
                            // umsonst ein replace machen
                            link = link.replace("\u00A0", " ");
                            // The cleaned link string is the only thing passed on; resolving it is
                            // left entirely to the LinkLocator singleton.
                            LinkLocator.getInstance().linkActivated(link);
                        }
                    });

        } catch (SWTError err)
        {
            String msg =
                    "Unable to open logfile editor page: " + err.getMessage()
                            + ". Please close some other editors and try again.";
            // The error dialog is parented to the currently active shell of the workbench display.
            MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
                    .getActiveShell(), "Open Page", msg);
            // The SWTError is logged with its stack trace in addition to the dialog.
            Log.logger(this).error(msg, err);
        }
        // Runs after the try block, so the toolbar help action and context help are set up even
        // when the browser could not be created.
        addHelpActionToToolBarManager(form, this
                .getClass());
        form.updateToolBar();
        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(),
                form, this);
    }

    /*************************************************************************************
     *
     * Logfile wird geladen. Falls es groesser ist als der definierte Grenzwert, kommt ein
     * Dialog, der Benutzer muss auswaehlen ob das Logfile extern angezeigt
     * werden soll.
     *
     ************************************************************************************/
    private String openLogfile()
    {
        // The size is compared below with a byte count, so it is treated as bytes of the
        // uncompressed log.
        long size =
                ((IEditorWithLogfile) this.getEditorInput())
                        .getUncompressedLogfileSize();

        // PreferenceStore
        IPreferenceStore preferenceStore =
                Activator.getDefault().getPreferenceStore();
        // IPreferenceStore.getInt returns 0 when the key has neither a value nor a default, in
        // which case any log larger than zero bytes takes the large-file path.
        long maxSizeInMB =
                (long) preferenceStore.getInt("MaxLogfileSize");
        // maxSizeInMB is already a long, so the multiplication cannot overflow int; 3000 MB gives
        // 3,145,728,000 bytes, above the int range.
        long maxSize = maxSizeInMB * 1024 * 1024;

        String logText = "";

        // A log exactly at the limit still opens internally, because only a strictly greater size
        // triggers the dialog.
        if (size > maxSize)
        {
            //Textmeldung erzeugen
            float displaySize = size;
            // Converts bytes to megabytes for the message; 5,242,880 bytes gives 5.0, shown as
            // "5.0 MB" by the %.1f format.
            displaySize = size / 1024f / 1024f;
            String msg =
                    String
                            .format(
                                    "The log file is too big to open it in the internal viewer (%.1f MB).\n"
                                            + "Do you want to open it in an external editor?",
                                    displaySize);

            //Dialog wird geladen um nachzuschauen was der Benutzer reinclicked hat
            boolean openLogfile =
                    MessageDialog.openQuestion(PlatformUI.getWorkbench()
                            .getDisplay().getActiveShell(),
                            "Open log file in external editor", msg);

            //Keine Logfileanzeige
            if (!openLogfile)
            {
                // When the user declines, nothing is written to disk and only this notice appears
                // in the browser.
                logText = "Logfile is too big to be shown in the internal viewer.";
            }
            //Logfile extern anzeigen
            else
            {
                try
                {
                    // IOException and SQLException from writing the log to disk are logged, and
                    // their messages are shown in the browser instead of the log.
                    logText = openLogWithExternalEditor(preferenceStore);
                } catch (IOException e)
                {
                    Log.logger(this).error("Error retrieving logfile contents",
                            e);
                    logText =
                            "Error retrieving logfile contents: "
                                    + e.getMessage();
                } catch (SQLException e)
                {
                    Log.logger(this).error("Error retrieving logfile contents",
                            e);
                    logText =
                            "Error retrieving logfile contents: "
                                    + e.getMessage();
                }
            }
        }
        //Alles OK, Standardeditor
        else
        {
            // Logs within the limit are returned as the full text supplied by the editor input.
            logText = openLogWithInternalEditor();
        }

        return logText;
    }

    private String openLogWithInternalEditor()
    {
        String logText =
                ((IEditorWithLogfile) this.getEditorInput())
                    .getLogText();

        return logText;
    }

    private String openLogWithExternalEditor(IPreferenceStore preferenceStore)
            throws IOException, SQLException
    {
        // saveLogfileToDisk yields the written file name, or null when there is no log to write.
        String filename =
                ((IEditorWithLogfile) this.getEditorInput())
                    .saveLogfileToDisk();
        String logText;

        if (filename == null)
        {
            return "No logfile available";
        }

        //System-Standard Editor
        if (preferenceStore
                .getBoolean("ReportLogfileUseSystemEditor"))
        {
            // The boolean preference alone decides between the system association and the custom
            // executable.
            logText = openLogWithSystemEditor(filename);
        }
        //Benutzerdefinierter Editor
        else
        {
            logText = openLogWithCustomEditor(preferenceStore, filename);
        }
        return logText;
    }

    /*************************************************************************************
     *
     * Startet den benutzerdefinierten Editor in den Einstellungen & ?bergibt das zu
     * ?ffnende Logfile.
     *
     ************************************************************************************/
    private static String openLogWithCustomEditor(
            IPreferenceStore preferenceStore, String filename)
    {
        // The default notice is returned unless the custom editor prints something, fails to
        // start, or is not configured.
        String logText;

        //Standardausgabe
        logText =
                "Logfile is too large to be shown in internal viewer. It will be opened with the"
                        + " configured custom editor. "
                        + "You can configure the maximum size to be shown in the internal viewer "
                        + "on the Reportmanager preference page.";
        // This preference holds the executable path, which becomes the first element of the
        // command array.
        String editorAbsPath =
                preferenceStore
                        .getString("ReportLogfileCustomEditorPath");
        String editorArgsString =
                preferenceStore
                        .getString("ReportLogfileCustomEditorArgs");

        // Hat der benutzer einen M&ouml;glichen dateipfad angegeben?
        if (!editorAbsPath.isEmpty())
        {
            //Commando & Argumente ?bergeben 
            String[] editorArgs = editorArgsString.split(" ");
            // The capacity is the argument count plus one for the executable path at the front.
            List<String> args = new ArrayList<String>(editorArgs.length + 1);
            args.add(editorAbsPath);
            for (String arg : editorArgs)
            {
                if (arg.equals("[logfilename]"))
                {
                    args.add(filename);
                } else
                {
                    args.add(arg);
                }
            }

            try
            {
                // Passing an array to exec gives each element to the process as a separate
                // argument, so spaces inside the executable path or the file name are not split
                // again.
                Process process = Runtime.getRuntime().exec(
                        args.toArray(new String[args.size()]));

                // Any output the editor printed at startup is collected so that it can be appended
                // to the notice.
                String feedback = handleProcessFeedback(process);
                if (feedback.length() > 0)
                {
                    // Escapes the output for HTML first, then turns each line break form (CRLF,
                    // LFCR, CR, LF) into <br> so it displays as separate lines.
                    String html = HtmlUtil.stringToHTMLString(feedback);
                    html = html.replaceAll("(\r\n|\n\r|\r|\n)", "<br>"); //NOI18N
                    logText =
                            logText
                                    + "<br><br>The configured custom editor printed the following message:<br>"
                                    + html;
                }
            } catch (Exception e)
            {
                // Any exception from starting the process or reading its output replaces the whole
                // notice with this error text and the exception message.
                Log.logger(LogFilePage.class).error(
                        "An error ocurred while trying to start the custom"
                                + " editor", e);

                logText =
                        "An error ocurred while trying to start the custom"
                                + " editor:"
                                + "<br>" + e.getMessage();
            }

        } else
        // show an error if no file path is present
        {
            // An empty editor path preference means no process is started; only this hint is
            // shown.
            logText =
                    "A custom editor has not been configured. Please configure the custom "
                            + "editor in the ReportManager preference page.";
        }

        return logText;
    }

    /*************************************************************************************
     *
     * ?ffnet das Logfile in der vom System eingestellten Standardanwendung.
     *
     ************************************************************************************/
    private static String openLogWithSystemEditor(String filename)
    {
        String logText =
                "Logfile is too large to be shown in internal viewer. It will be opened in the"
                        + " system default HTML viewer. You can configure the "
                        + "maximum size to be shown in the internal viewer on the Reportmanager preference page.";
        // Program.launch opens the file with the program associated with its type by the operating
        // system.
        Program.launch(filename);

        return logText;
    }

    /**
     * Reads the messages printed by the editor executable, if any.
     * 
     * @param process The started executable
     * @return an empty string if the editor printed nothing or the first
     *         message.
     * @throws IOException
     */
    private static String handleProcessFeedback(Process process) throws IOException
    {
        // flushStreams reads what the process has printed so far; if that is empty, the method
        // waits one second and reads exactly once more.
        String result = ProcessStreamReader.flushStreams(process);
        if(result.isEmpty())
        {
            try
            {
                //the editor has probably not printed a message yet, give it 1 Second
                Thread.sleep(1000);
            } catch (InterruptedException e1)
            {
                // we don't really care if it is interrupted
            }
            // The result of the second read is returned as is, even if it is still empty.
            result = ProcessStreamReader.flushStreams(process);
        }
        return result;
    }

    /**
     * Opens a test case editor for the given Test, switches it to its log tab, and registers it
     * with the ReportExplorerManager under this page's report so refreshes are forwarded to it.
     */
    protected void openTestcaseEditor(Test test)
    {
        try
        {
            TestCaseEditorInput input = new TestCaseEditorInput(test);
            // The cast assumes the editor registered under this id is a FormEditor.
            FormEditor editor =
                    (FormEditor) RCPTools.openEditor(getEditorSite()
                            .getWorkbenchWindow(), input,
                            "editor.report.testCase.nonRestricted"); //NOI18N

            // openEditor may return null, in which case neither page switching nor registration
            // takes place.
            if (editor != null)
            {
                editor.setActivePage(LogFilePage.LOGFILE_TAB);

                // forward Refreshs from the testcase editor to this formEditor
                ReportExplorerManager.getInstance().addEditorReference(
                        ((ReportEditorInput) this.getEditorInput()).getReport(),
                        editor);
            }
        } catch (PartInitException e)
        {
            // A PartInitException is only logged with the test name; the user sees no dialog.
            Log.logger(this).error(
                    new StringBuilder("Unable to open editor for testcase ")
                            .append(test.getName()).append(". ").append(
                                    e.getMessage()).toString(), e);
        }
    }

    /**
     * Refresh has no effect, as the log text is loaded once when the page content is created.
     */
    public void refresh()
    {
    }
}
