/*
 * Finds the owning Report for a selected report-model entity, then shows it in the report model
 * browser: the report's container is selected in the tree and the report itself in the table.
 * execute chains the two public static steps, getReport and showInReportModelBrowserView, so both
 * can also be called from elsewhere. getReport and getContainer each open their own session with
 * auto-flush at commit off and commit it in a finally block. getReport returns null for entity
 * types it does not handle, and in that case the view step returns without switching perspective.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens a new ReportModelBrowser perspective on an opened report
 *
 */
public class ShowInReportModelBrowserHandler extends AbstractHandler
{
    /*
     * (non-Javadoc)
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    public Object execute (ExecutionEvent event) throws ExecutionException
    {
        ISelection selection = HandlerUtil.getCurrentSelectionChecked (event);
        Object obj = ((IStructuredSelection)selection).getFirstElement ();
        
        if (obj instanceof ReportModelEntity)
        {                   
            // lookup parent report
            Report report = getReport ((ReportModelEntity)obj);
            
            // switch perspective and select report entries in trees
            showInReportModelBrowserView (report);
        }
        
        return null;
    }

    /**
     * Maps each supported entity type to its report by reloading the entity in a fresh session and
     * following its parent links. The last step always reloads the report too, so the returned
     * instance comes from reload on this session.
     */
    public static Report getReport (ReportModelEntity obj)
    {   
        Report report = null;

        // The session is created from the entity's own connection. It is committed before the
        // method returns, whether it returns normally or by exception.
        DbSession s = obj.getDbConnection ().createSession ();
        s.setAutoFlushAtCommit (false);
        s.beginTransaction ();
        
        try
        {       
            if (obj instanceof Report)
            {
                report = (Report)obj;
                report = report.reload (s);
            }
            else if (obj instanceof Grp)
            {
                Grp grp = (Grp)obj;
                grp = grp.reload (s);
    
                report = grp.getReport ();
                report = report.reload (s);
            }
            else if (obj instanceof Test)
            {
                Test test = (Test)obj;
                test = test.reload (s);
                
                report = test.getGrp ().getReport (); // not reloaded
                report = report.reload (s);
            }
            else if (obj instanceof Subtest)
            {
                Subtest subtest = (Subtest)obj;
                subtest = subtest.reload (s);
                
                report = subtest.getTest ().getGrp ().getReport (); // not reloaded
                report = report.reload (s);
            }
            else if (obj instanceof Modelmessage)
            {
                Modelmessage modelmessage = (Modelmessage)obj;
                modelmessage = modelmessage.reload (s);
                
                report = modelmessage.getReport ();
                report = report.reload (s);
            }
            else if (obj instanceof de.vw.exam.client.report.datamodel.Error)
            {
                de.vw.exam.client.report.datamodel.Error error = (de.vw.exam.client.report.datamodel.Error)obj;
                error = error.reload (s);
                
                // Unlike the explorer handler, errors are mapped straight through their own report
                // link rather than through their test.
                report = error.getReport ();
                report = report.reload (s);
            }
            else if (obj instanceof Testrunitem)
            {
                Testrunitem testrunitem = (Testrunitem)obj;
                testrunitem = testrunitem.reload (s);
                
                report = testrunitem.getTest ().getGrp ().getReport (); // not reloaded
                report = report.reload (s);
            }
            else if (obj instanceof Metadataitem)
            {
                Metadataitem metadataitem = (Metadataitem)obj;
                metadataitem = metadataitem.reload (s);
                
                // metadata item can be a test or a report
                Metadata metadata = metadataitem.getMetadata ();
                // Walks up the metadata parents until a node owned by a test or a report is
                // reached. A test owner leads to the report through its group.
                while (metadata.getTest () == null && metadata.getReport () == null)
                    metadata = metadata.getParent ();
                
                if (metadata.getTest () != null)
                {
                    report = metadata.getTest ().getGrp ().getReport (); // not reloaded
                }
                else if (metadata.getReport () != null)
                {
                    report = metadata.getReport ();
                }
                
                // Reloads only when an owner was found. Otherwise report stays null and the caller
                // does nothing.
                if (report != null)
                    report = report.reload (s);
            }
            else if (obj instanceof Statisticdataitem)
            {
                Statisticdataitem statisticdataitem = (Statisticdataitem)obj;
                statisticdataitem = statisticdataitem.reload (s);
                
                report = statisticdataitem.getReport ();
                report = report.reload (s);
            }            
            else if (obj instanceof Signalsystem)
            {
                Signalsystem signalsystem = (Signalsystem)obj;
                signalsystem = signalsystem.reload (s);
                
                // Signal systems reach their measure data through the measure view. Signal views,
                // below, reach it through their signal. Measure data owned by a test goes through
                // the group to the report. If it is owned by neither a test nor a report, report
                // stays null.
                Measuredata measuredata = signalsystem.getMeasureview ().getMeasuredata ();
                
                if (measuredata.getTest () != null)
                {
                    report = measuredata.getTest ().getGrp ().getReport (); // not reloaded
                }
                else if (measuredata.getReport () != null)
                {
                    report = measuredata.getReport ();                    
                }
                
                if (report != null)
                    report = report.reload (s);
            }
            else if (obj instanceof Signalview)
            {
                Signalview signalview = (Signalview)obj;
                signalview = signalview.reload (s);
                
                Measuredata measuredata = signalview.getSignal ().getMeasuredata ();
                
                if (measuredata.getTest () != null)
                {
                    report = measuredata.getTest ().getGrp ().getReport (); // not reloaded
                }
                else if (measuredata.getReport () != null)
                {
                    report = measuredata.getReport ();                    
                }
                
                if (report != null)
                    report = report.reload (s);
            }            
        }
        finally
        {
            s.commitTransaction ();
        }

        return report;
    }
    
    /**
     * Does nothing for a null report or a report without a resolvable container. Both checks
     * happen before any perspective or view is opened.
     */
    public static void showInReportModelBrowserView (Report report)
    {       
        if (report == null)
            return;
        
        // get the project containing the report
        Object selection = getContainer (report);
        
        if (selection == null)
            return;
        
        // switch perspective and select report entries in trees
        RCPTools.showPerspective ("perspective.reportmanager.nonRestricted");
        
        // Retrieve the reference to the opened part
        IViewPart part = RCPTools.showView ("view.report.manager.reportModelBrowser.nonRestricted");
        
        // showView may return another part type or none at all. Only a ReportModelBrowserView can
        // take the tree and table selection; any other result is logged.
        if (part instanceof ReportModelBrowserView)
        {
            ReportModelBrowserView rmb = (ReportModelBrowserView)part;
            TreeViewer tv = rmb.getTreeViewer ();        
            // The tree shows containers and the table shows the container's reports. The container
            // is selected first so the table is filled with its reports before the report is
            // selected in it.
            tv.setSelection (new StructuredSelection (new Object[] {selection}), true);
            TableViewer tbv = rmb.getTableViewer ();
            tbv.setSelection (new StructuredSelection (new Object[] {report}), true);
            // Focus moves to the table so the selected report row is the active element.
            tbv.getTable ().setFocus ();
        }
        else
        {
            Log.logger (ShowInReportModelBrowserHandler.class).error("Could not open view");
        }
    }
    
    /**
     * Returns the project holding the report. If that project has no parent, it instead returns
     * the report project looked up by the name of the connection's project.
     */
    private static Object getContainer (Report report)
    {
        Project project = null;
        
        DbSession s = report.getDbConnection ().createSession ();
        s.setAutoFlushAtCommit (false);
        s.beginTransaction ();
        
        try
        {       
            Report lreport = report.reload (s);
            // The project is reached from the reloaded report and then reloaded itself, so
            // getParent and getDbConnection run on an instance from session s.
            project = lreport.getProject (); // not reloaded
            project = project.reload (s);
            
            // A return inside try still runs the finally block, so the session is committed on
            // both paths.
            if (project.getParent () == null)
                return ProjectHelper.getReportProjectNamed (project.getDbConnection ().getProject ().getName ());
            else
                return project;
        }
        finally
        {
            s.commitTransaction ();
        }
    }
}
