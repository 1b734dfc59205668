/*
 * Adapts ModelMessagePage to a whole report. Its filters live in the filter service's report model
 * message list, not the test case list. Double-clicking a message opens a test case editor for the
 * report test whose time window, widened by a preference delay, contains the message's time.
 * applyFilter and getFilters repeat the parent's logic but use the report-list methods, so a
 * change to one pair should be made to the other.
 */
package de.vw.exam.client.report.manager.editors.page.modelmessage;

import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.internal.filter.ReportmanagerFilterService;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;

public class ReportModelMessagePage extends ModelMessagePage {
   /**
    * @param editor
    */
   public ReportModelMessagePage(FormEditor editor) {
      super(editor);
   }

   /* (non-Javadoc)
    * @see de.vw.exam.client.report.manager.editors.page.modelmessage.ModelMessagePage#createFormContent(org.eclipse.ui.forms.IManagedForm)
    */
   protected void createFormContent(IManagedForm managedForm) {
      super.createFormContent(managedForm);
      // Runs the search in a new session opened from the message's own connection, with auto flush
      // at commit turned off. The message is reloaded into that session before its report and
      // tests are read.
      modelMessageViewer.addDoubleClickListener(event -> {
         IStructuredSelection selection = (IStructuredSelection) event.getSelection();
         // An empty selection gives a null first element, which fails instanceof, so the click is
         // ignored.
         if (!(selection.getFirstElement() instanceof Modelmessage)) return;
         Modelmessage message = (Modelmessage) selection.getFirstElement(); 
         
         DbSession session = message.getDbConnection().createSession();
         session.setAutoFlushAtCommit(false);
         
         try {
            session.beginTransaction();
            message = message.reload(session);
            Report parentReport = message.getReport();
            
            Iterator<Test> testIt = ReportHome.findTestByReport(parentReport, session).iterator();
            Test test;
            // open the first test whose time window (extended by the configured delay) contains the message
            while(testIt.hasNext()) {
               test = testIt.next();
               // The delay is read from the preference store on each pass and widens the window on
               // both sides.
               long delta = Activator.getDefault().getPreferenceStore().getLong("ModelmessageTimeDelayPreference");
               long startTime = test.getTimeLongValue() - delta;
               // Example: a test time of 1000 with a delay of 200, where calculateTimeAndDuration
               // returns 1500, gives the window [800, 1700]. A message at 1650 would then open
               // that test.
               long endTime = TimeCalculator.calculateTimeAndDuration(test.getTimeLongValue(), 
                     test.getExecutionTime()) + delta;
               long messageTime = message.getTimeLongValue();
               // Both bounds are inclusive. Only the first matching test in iteration order is
               // opened, and if no test matches, nothing opens.
               if (startTime <= messageTime && messageTime <= endTime) {
                  openTestcaseEditor(test);
                  break;
               }
            }
         }
         finally {
            // Commits in finally, so the transaction is closed whether the search completes or
            // throws.
            session.commitTransaction();
         }
      });
   }

   /**
    * Open a testcase editor for the given test
    * @param test
    */
   protected void openTestcaseEditor(Test test) {
      // Opens the test in the editor with id editor.report.testCase.nonRestricted. A
      // PartInitException is logged with the test name and not rethrown.
      TestCaseEditorInput input;
      try {
         input = new TestCaseEditorInput(test);
         RCPTools.openEditor(getEditorSite().getWorkbenchWindow(), input, "editor.report.testCase.nonRestricted");
      } catch (PartInitException e) {
         Log.logger(this).error("Unable to open editor for testcase " + test.getName() + ". " + e.getMessage(), e);
      }
   }
   
   /* (non-Javadoc)
    * @see de.vw.exam.client.report.manager.editors.page.modelmessage.ModelMessagePage#applyFilter()
    */
   @Override
   protected void applyFilter() {
      // Same steps as the parent's applyFilter, but it removes from and adds to the report model
      // message list. This keeps report filters apart from test case filters.
      for (final ViewerFilter viewerFilter : getFilters()) {
         Reportmanager.getFilterService().removeReportModelmessageFilter(viewerFilter);
      }
      ModelMessageFilterAttribute selectedFilterAttribute = getSelectedFilterAttribute();
      if (selectedFilterAttribute != ModelMessageFilterAttribute.NONE) {
         Set<?> selectedFilterCriteria = getSelectedFilterCriteria();
         Reportmanager.getFilterService().addReportModelmessageFilter(new ModelMessagePage.ModelMessageFilter(selectedFilterAttribute, selectedFilterCriteria));
         previousFilterCriteriaSets[selectedFilterAttribute.ordinal()] = selectedFilterCriteria;
      }
      modelMessageViewer.setFilters(getFilters());
   }
   
   /* (non-Javadoc)
    * @see de.vw.exam.client.report.manager.editors.page.modelmessage.ModelMessagePage#getFilters()
    */
   @Override
   protected ViewerFilter[] getFilters() {
      ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager.getFilterService();
      // Returns the report list, which the inherited createLeftPaneContent also installs on the
      // viewer when the page is built.
      return svc.getReportModelmessageFilter();
   }

   
}
