/*
 * Resolves an exam link to a report, test or subtest off the UI thread and then shows it in the
 * report explorer. run stores the resolved entity, and showLinkTarget picks a display method by
 * its type. Each display method posts work to the UI thread that switches perspective, reloads the
 * entity in a fresh database session and opens or selects it. When the target database is not
 * connected, the user is asked on the UI thread whether to create a connection, and a new thread
 * then retries the same link.
 */
package de.vw.exam.client.report.manager.links;

import de.vw.exam.client.common.core.links.DatabaseNotConnectedException;
import de.vw.exam.client.common.core.links.InvalidLinkTargetException;
import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.wizard.NewReportProjectWizard;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * does the real processing in thread
 */
public class OpenLinkThread extends Thread
{
  private final String link;
  
  /**
   * Stays null when resolving fails; showLinkTarget then matches none of its cases and shows
   * nothing.
   */
  private ReportModelEntity entity;

  /**
   * Set by cancel and read between steps; work already posted to the UI thread with asyncExec
   * still runs, except the connection prompt, which checks the flag again.
   */
  private boolean canceled = false;
  
  /**
   * constructor
   * 
   * @param link the exam link to open
   */
  public OpenLinkThread(String link)
  {
    this.link = link; 
  }
  
  /**
   * cancels the run method at next possible place
   */
  public void cancel()
  {
    canceled = true;
  }
  
  @Override
  public void run()
  {
    try
    {
      entity = LinkFactory.resolveLink(link);
    }
    catch (InvalidLinkTargetException e)
    {
      Log.logger(this).error(e.getMessage(), e);
    }
    catch (DatabaseNotConnectedException e)
    {
      if (canceled)
      {
        return;
      }
      // The prompt shows dialogs, so it runs on the UI thread; after posting it, run still falls
      // through to showLinkTarget, which does nothing because entity is null.
      PlatformUI.getWorkbench().getDisplay().asyncExec(() -> offerToCreateConnection(e));
    }
    
    if (!canceled)
    {
      showLinkTarget();
    }
  }

  /**
   * asks the user to create a database connection for the link
   * 
   * @param e the dbnotconnectedexception
   */
  private void offerToCreateConnection(DatabaseNotConnectedException e)
  {
    if (canceled)
    {
      return;
    }
    
    String message;
    // With a service name the target is shown as schema@service, otherwise as schema@server:port.
    if (e.getServiceName() != null)
    {
      message = "You are currently not connected to target project\n "
          + e.getSchema() + "@" + e.getServiceName() + ". \n"
          + "Do you want to create a connection now?";
    }
    else
    {
      message = "You are currently not connected to target project\n "
          + e.getSchema() + "@" + e.getServer() + ":" + e.getPort() + ". \n"
          + "Do you want to create a connection now?";
    }
    
    Shell shell = RCPTools.getActiveShell();
    MessageBox msgBox = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
    msgBox.setMessage(message);
    msgBox.setText("Not connected");
    
    switch (msgBox.open())
    {
      case SWT.YES:
      {
        NewReportProjectWizard wizard = new NewReportProjectWizard();
        wizard.init(PlatformUI.getWorkbench(), null);
        WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.create();
        wizard.setLinkDefaultValues(e.getServer(), e.getPort(), e.getSchema(), e.getServiceName());
        // open blocks until the wizard closes, so the retry below starts only afterwards; it runs
        // whether the wizard was finished or cancelled.
        dialog.open();
        
        // The retry is a new thread that LinkSearchEngine holds no reference to, so cancelling the
        // original search does not reach it.
        OpenLinkThread openLinkThread = new OpenLinkThread(link);
        openLinkThread.start();
        break;
      }
  
      // Answering no only logs the original exception.
      default:
      {
        Log.logger(this).error(e.getMessage(), e);
      }
    }
  }
  
  /**
   * shows the link target
   */
  private void showLinkTarget()
  {
    if (entity instanceof Report)
    {
      showReport();
    }
    else if (entity instanceof Test)
    {
      showTest();
    }
    else if (entity instanceof Subtest)
    {
      showSubtest();
    }
  }

  private void showReport()
  {
    final Report report = (Report) entity;
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
      RCPTools.showPerspective("perspective.reportmanager.nonRestricted");
      DbSession session = report.getDbConnection().createSession();
      // Auto flush at commit is turned off, and the commit sits in finally, so the transaction is
      // ended even if reloading or opening the report throws.
      session.setAutoFlushAtCommit(false);
      session.beginTransaction();
      try {
        Report tmpReport = report.reload(session);
        ReportExplorerManager.getInstance().openReport(tmpReport);
      }
      finally {
        session.commitTransaction();
      }
    });
  }

  private void showTest()
  {
    final Test test = (Test) entity;
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
      RCPTools.showPerspective("perspective.reportmanager.nonRestricted");
      DbSession session = test.getDbConnection().createSession();
      session.setAutoFlushAtCommit(false);
      session.beginTransaction();
      try {
        Test tmpTest = test.reload(session);
        // A test is shown by opening the report of its group and selecting the reloaded test in
        // the explorer tree.
        Report parent = tmpTest.getGrp().getReport();
        ReportExplorerView view =
            ReportExplorerManager.getInstance().openReport(parent);

        IStructuredSelection selection = new StructuredSelection(tmpTest);
        view.getTreeViewer().setSelection(selection, true);
      }
      finally {
        session.commitTransaction();
      }
    });
  }

  private void showSubtest()
  {
    final Subtest subtest = (Subtest) entity;
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
      RCPTools.showPerspective("perspective.reportmanager.nonRestricted");
      DbSession session =
          subtest.getDbConnection().createSession();
      session.setAutoFlushAtCommit(false);
      session.beginTransaction();
      try {
        Subtest tmpSubtest = subtest.reload(session);
        Test parentTest = tmpSubtest.getTest();
        Report parent = parentTest.getGrp().getReport();
        ReportExplorerView view =
            ReportExplorerManager.getInstance().openReport(parent);

        IStructuredSelection selection = new StructuredSelection(parentTest);
        view.getTreeViewer().setSelection(selection, true);
        // The parent test is selected and expanded one level first, so that the subtest's tree
        // item exists before it is selected.
        view.getTreeViewer().expandToLevel(parentTest, 1);
        
        selection = new StructuredSelection(tmpSubtest);
        view.getTreeViewer().setSelection(selection, true);
      }
      finally {
        session.commitTransaction();
      }
    });
  }
  
}
