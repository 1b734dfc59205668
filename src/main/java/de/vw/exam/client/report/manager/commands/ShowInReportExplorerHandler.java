/*
 * Handles the "show in report explorer" command for the current selection. When the first selected
 * element is a report-model entity, it switches to the non-restricted report manager perspective
 * and opens a session. It walks from the entity up to its owning report, opens that report, and
 * for groups, tests, subtests and test-level children selects the matching node in that report's
 * explorer tree. All entity lookups, including those in showAndSelectTest, run inside one
 * transaction that is committed in the finally block. Any other selection leaves the workbench
 * unchanged.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.action.OpenReportAction;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens a new ReportExplorer perspective on an opened report
 *
 */
public class ShowInReportExplorerHandler extends AbstractHandler
{
    /*
     * (non-Javadoc)
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    public Object execute (ExecutionEvent event) throws ExecutionException
    {
        ISelection selection = HandlerUtil.getCurrentSelectionChecked (event);
        // getCurrentSelectionChecked throws an ExecutionException when there is no selection. An
        // empty structured selection yields null here, and null fails the instanceof test below,
        // so nothing happens.
        Object obj = ((IStructuredSelection)selection).getFirstElement ();
        
        if (obj instanceof ReportModelEntity)
        {
            RCPTools.showPerspective ("perspective.reportmanager.nonRestricted");

            // The session comes from the selected entity's own database connection, so each lookup
            // below stays on the database the entity was loaded from.
            DbSession s = ((ReportModelEntity)obj).getDbConnection ().createSession ();
            // Auto-flush at commit is switched off before the transaction begins, the same order
            // every session in these files uses.
            s.setAutoFlushAtCommit (false);
            s.beginTransaction ();
    
            try
            {
                if (obj instanceof Report)
                {
                    Report report = (Report)obj;
                    // Each branch first swaps the selected instance for the one returned by reload
                    // on session s. Later navigation to parents is then done on that reloaded
                    // instance.
                    report = report.reload (s);
                    
                    new OpenReportAction (report).run ();
                }
                else if (obj instanceof Grp)
                {
                    Grp grp = (Grp)obj;
                    grp = grp.reload (s);
                    
                    Report report = grp.getReport ().reload (s);
                    new OpenReportAction (report).run ();
                    // The explorer view is looked up only after OpenReportAction has run, because
                    // it may not exist before the report is opened. A null result just skips the
                    // tree selection.
                    ReportExplorerView rev = ReportExplorerManager.getInstance ().getReportExplorer (report);
                    
                    if (rev != null)
                    {
                        TreeViewer tv = rev.getTreeViewer ();
                        // With the second argument set to true, the viewer reveals the element,
                        // expanding and scrolling to it.
                        tv.setSelection (new StructuredSelection (new Object[] {obj}), true);
                    }
                }
                else if (obj instanceof Test)
                {
                    Test test = (Test)obj;
                    test = test.reload (s);
                    
                    showAndSelectTest (test);
                }
                else if (obj instanceof Subtest)
                {
                    Subtest subtest = (Subtest)obj;
                    subtest = subtest.reload (s);
                    
                    Test test = subtest.getTest ().reload (s);
                    Grp grp = test.getGrp (); // not reloaded
                    Report report = grp.getReport ().reload (s);
                    new OpenReportAction (report).run ();
                    ReportExplorerView rev = ReportExplorerManager.getInstance ().getReportExplorer (report);
                    
                    if (rev != null)
                    {
                        TreeViewer tv = rev.getTreeViewer ();
                        // The test is selected and expanded one level first so that its subtests
                        // exist as tree items before the subtest itself is selected.
                        tv.setSelection (new StructuredSelection (new Object[] {test}), true);
                        tv.expandToLevel (test, 1);
                        tv.setSelection (new StructuredSelection (new Object[] {subtest}), true);
                    }
                }
                else if (obj instanceof Modelmessage)
                {
                    Modelmessage modelmessage = (Modelmessage)obj;
                    modelmessage = modelmessage.reload (s);
                    
                    // Model messages only open their report; no tree node is selected for them.
                    Report report = modelmessage.getReport ().reload (s);
                    new OpenReportAction (report).run ();
                }
                else if (obj instanceof de.vw.exam.client.report.datamodel.Error)
                {
                    // The fully qualified name keeps this datamodel class apart from
                    // java.lang.Error, which is imported implicitly.
                    de.vw.exam.client.report.datamodel.Error error = (de.vw.exam.client.report.datamodel.Error)obj;
                    error = error.reload (s);
                    
                    // Errors, test run items and test-owned metadata all resolve to their test and
                    // share showAndSelectTest.
                    Test test = error.getTest ().reload (s);
                    showAndSelectTest (test);
                }
                else if (obj instanceof Testrunitem)
                {
                    Testrunitem testrunitem = (Testrunitem)obj;
                    testrunitem = testrunitem.reload (s);
                    
                    Test test = testrunitem.getTest ().reload (s);
                    showAndSelectTest (test);
                }
                else if (obj instanceof Metadataitem)
                {
                    Metadataitem metadataitem = (Metadataitem)obj;
                    metadataitem = metadataitem.reload (s);
                    
                    // metadata item can be a test or a report
                    Metadata metadata = metadataitem.getMetadata ();
                    // Climbs parent metadata nodes until one is owned by a test or a report. For
                    // example, item -> metadata without owner -> parent metadata owned by test T
                    // ends at T, and T is shown.
                    while (metadata.getTest () == null && metadata.getReport () == null)
                        metadata = metadata.getParent ();
                    
                    if (metadata.getTest () != null)
                    {
                        Test test = metadata.getTest ().reload (s);
                        showAndSelectTest (test);
                    }
                    else if (metadata.getReport () != null)
                    {
                        Report report = metadata.getReport ().reload (s);
                        new OpenReportAction (report).run ();
                    }
                }
                else if (obj instanceof Statisticdataitem)
                {
                    Statisticdataitem statisticdataitem = (Statisticdataitem)obj;
                    statisticdataitem = statisticdataitem.reload (s);
                    
                    Report report = statisticdataitem.getReport ().reload (s);
                    
                    new OpenReportAction (report).run ();
                }
            }
            finally
            {
                // Committing in finally ends the transaction even if a branch throws. The
                // exception then still propagates to the caller.
                s.commitTransaction ();
            }
        }

        // AbstractHandler.execute expects null as the result for this kind of command.
        return null;
    }

    /**
     * Navigates test -> group -> report without reloading. Every caller here invokes it while
     * execute's transaction is still open. It opens the report and selects only the test node, not
     * its group.
     */
    private void showAndSelectTest (Test test)
    {
        Grp grp = test.getGrp ();
        Report report = grp.getReport ();
        
        new OpenReportAction (report).run ();
        ReportExplorerView rev = ReportExplorerManager.getInstance ().getReportExplorer (report);
        
        if (rev != null)
        {
            TreeViewer tv = rev.getTreeViewer ();
            tv.setSelection (new StructuredSelection (new Object[] {test}), true);
        }
    }
}
