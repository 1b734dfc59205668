/*
 * Wraps one test case as editor input and keeps a long-lived database session that is opened in
 * initialize and reused by the accessors. Each accessor begins a transaction, commits it, and in
 * finally rolls back only if an exception left the transaction open. save recomputes the test
 * valuation from its errors and subtests, records a history entry when something changed, commits,
 * refreshes the report explorer, and then updates the group valuations recursively outside that
 * transaction. The log file methods read through a temporary session into which the test is
 * reloaded. Model messages are selected by a time window around the test's execution.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.util.ConcurrentAccessException;
import de.vw.exam.client.report.datamodel.util.DataModelFactory;
import de.vw.exam.client.report.datamodel.util.ValuationUpdater;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.api.filter.ITextFilter;
import de.vw.exam.client.report.manager.api.util.MetaDataValidation;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.internal.filter.ReportmanagerFilterService;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.CompressData;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Editor input for test case editors
 */
public class TestCaseEditorInput extends BasicEditorInput implements IEditorWithLogfile
{
   /**
    * Test instance attached to the shared session; initialize replaces it with a reloaded copy.
    */
   private Test                           test;
   private boolean                        canModify;
   /**
    * Cached full-scope name; it is computed on the first call to getToolTipText and reused
    * afterwards.
    */
   private String                         tooltiptext = null;
   /**
    * Snapshot of the valuation comment taken in initialize; save compares the current comment
    * against it to decide whether to write history.
    */
   private String                         comment = new String();
   /**
    * Built lazily by getMetaDataValidation and kept across reInitialize.
    */
   private MetaDataValidation             metaDataValidation;


   /**
    * Constructor
    * @param test test data model
    */
   public TestCaseEditorInput(Test test)
   {
      initialize(test);
   }

   /**
    * Re-initialize, if hibernate session is invalid
    */
   @Override
   public void reInitialize()
   {
      if (session == null || !session.isSessionValid())
      {
         initialize(test);
      }
   }


   private void initialize(Test tst)
   {
      session = tst.getDbConnection().createSession();
      // Auto-close at commit is turned off because this session serves many later transactions.
      session.setAutoCloseAtCommit(false);
      session.setAutoFlushAtCommit(false);
      try
      {
         session.beginTransaction();
    	 // The test is reloaded into the new session so later lazy reads go through it.
    	 test = tst.reload( session );
         comment = test.getValuationComment();
         canModify = test.hasRightsTo(AuthorizationKind.READ_WRITE);
         session.commitTransaction();
      }
      finally
      {
         // Still being inside a transaction here means the commit was not reached, so the
         // transaction is rolled back before the exception propagates.
         if( session.isInsideTransaction() )
         {
             session.rollbackTransaction();
         }
      }
   }


   public ImageDescriptor getImageDescriptor()
   {
      return Activator.getDefault().getImageDescriptor("icons/obj16/testcase.gif");
   }

   @Override
   public String getName()
   {
      return test.getName();
   }


   @Override
   public String getToolTipText()
   {
      if (tooltiptext == null)
      {
         // The plain name is set first, so it stays cached if the full name cannot be built.
         tooltiptext = getName(); /* default */
         try
         {
            session.beginTransaction();
            tooltiptext = ReportHome.getFullscopedName(test);
            session.commitTransaction();
         }
         catch (AssertionFailedException e)
         {
            // On this exception the name is returned and remains in the cache; the finally block
            // still rolls back the open transaction.
            return getName();
         }
         finally
         {
            if( session.isInsideTransaction() )
            {
                session.rollbackTransaction();
            }
         }
      }
      return tooltiptext;
   }

   /**
    * Get test data model
    * @return test data model
    */
   public Test getTest()
   {
      return test;
   }

   /**
    * Get all subtests of test case
    * @return array of subtest data models
    */
   public Subtest[] getSubTests()
   {
      try
      {
         session.beginTransaction();
         // Copied while the transaction is open so the array stays usable after the commit.
         Subtest[] ret = test.getSubtests().toArray( new Subtest[0] );
         session.commitTransaction();
         return ret;
      }
      finally
      {
         if( session.isInsideTransaction() )
         {
             session.rollbackTransaction();
         }
      }
   }

   @Override
   public MetaDataValidation getMetaDataValidation()
   {
      /* no need for synchronization so far */
      if (metaDataValidation == null)
      {
         metaDataValidation = MetaDataValidation.getMetaDataValidation(test);
      }
      return metaDataValidation;
   }

   @Override
   public Modelmessage[] getModelMessages()
   {
      // The window reaches the configured delay before the test start and the same delay past its
      // computed end, e.g. delay 500 gives start time minus 500 and computed end plus 500.
      long delay = Activator.getDefault().getPreferenceStore().getLong("ModelmessageTimeDelayPreference");
      long startTime = test.getTimeLongValue() - delay;
      long endTime = TimeCalculator.calculateTimeAndDuration(test.getTimeLongValue(), test.getExecutionTime()) + delay;

      try
      {
         session.beginTransaction();
         // Model messages are looked up on the report that owns the test's group, restricted to
         // the window above.
         Report report = test.getGrp().getReport();

         List<Modelmessage> found = ReportHome.findModelMessagesForTest(report, startTime, endTime, session );
         Modelmessage[] ret = found.toArray(IReportManagerEditorInput.NO_MODELMESSAGES);
         session.commitTransaction();
         return ret;
      }
      finally
      {
         if( session.isInsideTransaction() )
         {
             session.rollbackTransaction();
         }
      }
   }


   @Override
   public Metadata[] getMetaData()
   {
      try
      {
         session.beginTransaction();
         Metadata[] ret = test.getMetadatas().toArray( IReportManagerEditorInput.NO_METADATA );
         session.commitTransaction();
         return ret;
      }
      finally
      {
         if( session.isInsideTransaction() )
         {
             session.rollbackTransaction();
         }
      }
   }


   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof TestCaseEditorInput)
      {
         TestCaseEditorInput r = (TestCaseEditorInput) obj;
         // Same test: same id, class and database connection (ids are unique only within one database).
         return r.getTest().equals(test);
      }
      // Objects that are not test inputs fall back to the base class equality.
      return super.equals(obj);
   }


   @Override
   public int hashCode()
   {
      return super.hashCode();
   }


   /**
    * Save changes
    */
   @Override
   public void save()
   {
      Long idOfGroupToUpdate;
      ValuationEnum oldValuation = ValuationEnum.FAIL;    /* default value */

      try
      {
         session.beginTransaction();
         // Pending edits are flushed first so the valuation is computed from the current state of
         // the test and its subtests.
         session.flush();

         oldValuation = test.getValuation();
         // The base is INFO without errors and ERROR otherwise; any subtest with a higher-ordinal
         // valuation then raises it, so the result is the highest ordinal among the base and all
         // subtests.
         test.setValuation(test.getErrors().isEmpty() ? ValuationEnum.INFO : ValuationEnum.ERROR);
         for (Subtest s : test.getSubtests())
         {
            if (test.getValuation().ordinal() < s.getValuation().ordinal())
            {
               test.setValuation(s.getValuation());
            }
         }
         // History is written when the valuation changed or the current comment is not the same
         // String object as the snapshot taken in initialize.
         if (oldValuation != test.getValuation() || comment != test.getValuationComment())
         {
            ValuationHistory valHistory =
               DataModelFactory.createValuationHistory(test, null, oldValuation, test.getValuation(), session.getUserName(), test.getValuationComment(), null);
            session.save(valHistory);
         }
         // The group id is read inside the transaction so the recursive update after the commit
         // knows where to start.
         idOfGroupToUpdate = test.getGrp().getId();

         Report report = test.getGrp().getReport();
         session.flush();
         session.commitTransaction();
         // The explorer is refreshed only after a successful commit, so it shows the saved
         // valuation.
         ReportExplorerManager.getInstance().refreshReportExplorer(report);
      }
      finally
      {
         if (session.isInsideTransaction())
         {
            session.rollbackTransaction();
         }
      }

      try
      {
         // Runs after the first transaction has ended, using the session's connection, so group
         // valuations are derived from the committed test.
         ValuationUpdater.instance.updateGroupValuationRecursive(idOfGroupToUpdate, session.getDbConnection(), false);
      }
      catch (ConcurrentAccessException e)
      {
         // Concurrent access is not retried here; the user sees an error dialog, and the exception
         // is logged only when error tracing is enabled.
         final String msg = "Gave up updating test valuations do to concurrent access. Please retry!";   //$NON-NLS-1$
         MessageDialog.openError(RCPTools.getActiveShell(), "Error", msg); //$NON-NLS-1$
         if( Log.tracer( this ).isError() )
         {
            Log.logger( this ).error( msg, e );
         }
      }
   }


   @Override
   public Object getData()
   {
      return test;
   }


   /**
    * Delete Metadata
    * @param metadata Metadata object to delete
    */
   @Override
   public void deleteMetaData(Metadata metadata)
   {
      try
      {
         session.beginTransaction();
         // Nested metadata is unlinked from its parent and top-level metadata from its test before
         // it is deleted in the same transaction.
         Metadata parent = metadata.getParent();
         if( parent != null )
         {
            parent.removeMetadata(metadata);
         }
         else
         {
            metadata.getTest().removeMetadata(metadata);
         }
         session.delete( metadata );
         session.commitTransaction();
      }
      finally
      {
         if( session.isInsideTransaction() )
         {
             session.rollbackTransaction();
         }
      }
   }


   @Override
   public boolean canModify()
   {
      return canModify;
   }

   @Override
   public ValuationHistory[] getValuationHistory()
   {
      // Read directly from the test's history collection without opening a transaction.
      return test.getHistory().toArray(new ValuationHistory[0]);
   }


   @Override
   public String getLogText()
   {
      // Returned, after filtering, when the test has no logfile or reading it fails.
      String logtext = "No Logfile available";

      // A separate session reloads the test so the blob is read independently of the shared
      // session.
      DbSession tmpSession = session.getDbConnection().createSession();
      tmpSession.setAutoFlushAtCommit(false);
      try
      {
    	  tmpSession.beginTransaction();
    	  Test tmpTest = test.reload(tmpSession);
          Blob blob = tmpTest.getLogfile();

          if( blob != null )
          {
             // The stored logfile is compressed and is decompressed into one string.
             logtext = CompressData.doUncompressToString( blob.getBinaryStream() );
          }
      }
      catch( Exception e )
      {
         Logger logger = Log.logger(this);
         logger.error(new StringBuilder("Unable to open logfile. Reason: ").append( e.getMessage() ).toString(), e );
      }
      finally
      {
    	  tmpSession.commitTransaction();
      }

      // The test logfile filter is applied to every result, including the default text.
      ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager.getFilterService();
      ITextFilter textFilter = svc.getTestLogfileFilter();
      return textFilter.filter( logtext );
   }


   @Override
   public long getUncompressedLogfileSize()
   {
      // -1 signals that there is no logfile or its size could not be read.
      long size = -1;

      DbSession tmpSession = session.getDbConnection().createSession();
      tmpSession.setAutoFlushAtCommit(false);
      try
      {
    	  tmpSession.beginTransaction();
    	  Test tmpTest = test.reload(tmpSession);
    	  Blob blob = tmpTest.getLogfile();

          if( blob != null )
          {
             size = CompressData.getUncompressedSize(blob);
          }
      }
      catch( Exception e )
      {
    	  e.printStackTrace();
    	  // The finally block still commits the temporary transaction before -1 is returned.
    	  return size;
      }
      finally
      {
    	  tmpSession.commitTransaction();
      }
      return size;
   }


   @Override
   public String saveLogfileToDisk() throws IOException, SQLException
   {
      DbSession tmpSession = session.getDbConnection().createSession();
      tmpSession.setAutoFlushAtCommit(false);
      tmpSession.beginTransaction();

      try
      {
         Test tmpTest = test.reload(tmpSession);
         Blob blob = tmpTest.getLogfile();

         if( blob == null )
         {
            // No logfile means no file is written; the finally block still commits.
            return null;
         }
         // The file name is the temp path followed by the test id and ".html".
         String filename = new StringBuilder( String.valueOf( Activator.getTempPath() ) ).append( test.getId() ).append( ".html" ).toString();
         CompressData.doUncompressToFile( blob.getBinaryStream(), filename );
         return filename;
      }
      finally
      {
         tmpSession.commitTransaction();
      }
   }
}
