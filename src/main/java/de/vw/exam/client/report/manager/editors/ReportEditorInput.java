/*
 * Wraps one report as editor input and keeps a long-lived database session, created in initialize,
 * that later accessors reuse. The accessors for model messages, metadata and statistic data each
 * begin and commit a short transaction on that session around reading the report's collections.
 * Valuation history and the log file methods instead open a temporary session, reload the report
 * into it and commit it in a finally block, so they read from the database rather than from the
 * objects held here. reInitialize rebuilds the session and reloads the report when the session is
 * missing or invalid. Log text is always passed through the report logfile filter before it is
 * returned.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.api.filter.ITextFilter;
import de.vw.exam.client.report.manager.api.util.MetaDataValidation;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.internal.filter.ReportmanagerFilterService;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Editor input for report editors
 */
public class ReportEditorInput extends BasicEditorInput implements IEditorWithLogfile
{
   /**
    * Report instance attached to the shared session; initialize replaces it with a freshly loaded
    * copy each time it runs.
    */
   private Report                         report;
   /**
    * Write permission computed once when the report is loaded; it changes only when initialize
    * runs again.
    */
   private boolean                        canModify;
   /**
    * Built lazily by getMetaDataValidation and kept afterwards; initialize does not reset it.
    */
   private MetaDataValidation             metaDataValidation;


   /**
    * Constructor
    * @param report  data model
    */
   public ReportEditorInput(Report report)
   {
      // Opens the shared session and loads the report through it; every other method depends on
      // this having run.
      initialize(report);
   }

   /**
    * Re-initialize, if hibernate session is invalid
    */
   @Override
   public void reInitialize()
   {
      // A new session is built only when there is none or the current one is no longer valid;
      // otherwise the cached report and session stay in use.
      if( ( session == null ) || !session.isSessionValid() )
      {
         initialize( report );
      }
   }

   private void initialize(Report rep)
   {
      // The session comes from the report's own database connection, and auto-close at commit is
      // turned off because every accessor below begins and commits further transactions on this
      // same session.
      session = rep.getDbConnection().createSession();
      session.setAutoCloseAtCommit(false);
      session.setAutoFlushAtCommit(false);
      session.beginTransaction();
      // make sure to have the newest version loaded
      report = (Report) session.get(Report.class, rep.getId());
      // The rights check runs inside the transaction, while the freshly loaded report is attached
      // to the session.
      canModify = report.hasRightsTo( AuthorizationKind.READ_WRITE );
      session.commitTransaction();
   }


   public ImageDescriptor getImageDescriptor()
   {
      Activator plugin = Activator.getDefault();
      // Collection reports get their own icon; the null check lets the icon be asked for even
      // without a report.
      if( (report != null) && report.isCollection() )
      {
         return plugin.getImageDescriptor("icons/obj16/report_collection.gif");
      }
      return plugin.getImageDescriptor("icons/obj16/dbReport.gif");
   }

   @Override
   public String getName()
   {
      return report.getName();
   }


   @Override
   public String getToolTipText()
   {
      return report.getName();
   }

   /**
    * Get report object
    * @return report data model
    */
   public Report getReport()
   {
      return report;
   }

   @Override
   public Modelmessage[] getModelMessages()
   {
      session.beginTransaction();
      // The collection is converted inside the transaction so it can still be read through the
      // open session; the typed array passed in fixes the element type of the result.
      Modelmessage[] ret = report.getModelmessages().toArray( IReportManagerEditorInput.NO_MODELMESSAGES );
      session.commitTransaction();
      return ret;
   }


   public Statisticdataitem[] getStatisticData()
   {
      Statisticdataitem[] ret = null;
      session.beginTransaction();

      // Copied into a plain array while the transaction is open, so callers can use the result
      // after the commit.
      ret = report.getStatisticdataitems()
      .toArray(new Statisticdataitem[0]);

      session.commitTransaction();
      return ret;
   }


   @Override
   public MetaDataValidation getMetaDataValidation()
   {
      /* no need for synchronization so far */
      if( metaDataValidation == null  )
      {
         // Created from the report on the first call and cached; later calls return the same
         // object even after reInitialize loads a new report.
         metaDataValidation = MetaDataValidation.getMetaDataValidation(report);
      }
      return metaDataValidation;
   }


   @Override
   public Metadata[] getMetaData()
   {
      session.beginTransaction();
      Metadata[] ret = report.getMetadatas().toArray( IReportManagerEditorInput.NO_METADATA );
      session.commitTransaction();
      return ret;
   }


   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof ReportEditorInput)
      {
         ReportEditorInput r = (ReportEditorInput) obj;
         // Two inputs are equal when their reports are (same id and database connection), whichever
         // session loaded them.
         return r.getReport().equals(report);
      }
      // Any object that is not a report input falls back to the base class equality.
      return super.equals(obj);
   }


   @Override
   public int hashCode()
   {
      return super.hashCode();
   }


   @Override
   public Object getData()
   {
      return report;
   }


   @Override
   public void deleteMetaData(Metadata metadata)
   {
      session.beginTransaction();
      // Nested metadata is unlinked from its parent and top-level metadata from its report before
      // it is deleted, all in one transaction.
      Metadata parent = metadata.getParent();
      if( parent != null )
      {
         parent.removeMetadata(metadata);
      }
      else
      {
         metadata.getReport().removeMetadata(metadata);
      }
      session.delete( metadata );
      session.commitTransaction();
   }

   @Override
   public boolean canModify()
   {
      return canModify;
   }

   @Override
   public ValuationHistory[] getValuationHistory()
   {
      List<ValuationHistory> valuationHistorys = new ArrayList<ValuationHistory>();
      ValuationHistory[] result = new ValuationHistory[0];

      // A separate session is used so the report can be reloaded from the database independently
      // of the shared session.
      DbSession tmpSession = session.getDbConnection().createSession();
      tmpSession.setAutoFlushAtCommit(false);
      tmpSession.beginTransaction();

      try
      {
         Report tmpReport = report.reload(tmpSession);

         // Walks every group, every test in it and every history entry of that test, collecting
         // the entries in that order.
         for( Grp group : tmpReport.getGrps() )
         {
            for( Test test : group.getTests() )
            {
               for( ValuationHistory valuationHistory : test.getHistory() )
               {
                  Subtest subtest = valuationHistory.getSubtest();

                  // touch the subtest so it is loaded while the session is open
                  if( subtest != null )
                  {
                     // Reading the name forces the subtest to load while the temporary session is
                     // still open, so callers can use it afterwards.
                     subtest.getName();
                  }
                  valuationHistorys.add( valuationHistory );
               }
            }
         }
      }
      finally
      {
         // Committed in finally so the temporary transaction also ends when the traversal throws.
         tmpSession.commitTransaction();
      }

      // With no entries the empty array created above is returned.
      if( valuationHistorys.size() == 0 )
      {
         return result;
      }

      result = valuationHistorys.toArray(new ValuationHistory[valuationHistorys.size()]);
      return result;
   }


   @Override
   public String getLogText()
   {
      // Returned, after filtering, when the report has no logfile or reading it fails.
      String logtext = "No Logfile available";

      DbSession tmpSession = session.getDbConnection().createSession();
      tmpSession.setAutoFlushAtCommit(false);
      tmpSession.beginTransaction();

      try
      {
         Report tmpReport = report.reload(tmpSession);
         Blob blob = tmpReport.getLogfile();

         if( blob != null )
         {
            // The blob holds compressed data and is decompressed into one string.
            logtext = CompressData.doUncompressToString( blob.getBinaryStream() );
         }
      }
      catch( Exception e )
      {
         Logger l = Log.logger( this );
         // A failed read is logged and not rethrown, so the caller gets the filtered default text.
         l.error( new StringBuilder("Unable to open logfile. Reason: ").append( e.getMessage() ).toString(), e );
      }
      finally
      {
         tmpSession.commitTransaction();
      }

      // The filter service is cast to its concrete type to get the report logfile filter, which is
      // also applied to the default text.
      ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager.getFilterService();
      ITextFilter textFilter = svc.getReportLogfileFilter();
      return textFilter.filter( logtext );
   }


   @Override
   public long getUncompressedLogfileSize()
   {
      // -1 is returned when there is no logfile or its size cannot be determined.
      long size = -1;

      DbSession tmpSession = session.getDbConnection().createSession();
      tmpSession.setAutoFlushAtCommit(false);
      tmpSession.beginTransaction();

      try
      {
         Report tmpReport = report.reload(tmpSession);
         Blob blob = tmpReport.getLogfile();

         if( blob != null )
         {
            size = CompressData.getUncompressedSize(blob);
         }
      }
      catch( Exception e )
      {
         // Returning here still runs the finally block, so the temporary transaction is committed.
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
         Report tmpReport = report.reload(tmpSession);
         Blob blob = tmpReport.getLogfile();

         if( blob == null )
         {
            // No logfile means no file is written; the finally block still commits.
            return null;
         }
         // The file name is the temp path followed by the report id and ".html", e.g. id 42 gives
         // the temp path plus "42.html".
         String filename = new StringBuilder( String.valueOf( Activator.getTempPath() ) ).append( report.getId() ).append( ".html" ).toString();
         CompressData.doUncompressToFile( blob.getBinaryStream(), filename );
         return filename;
      }
      finally
      {
         tmpSession.commitTransaction();
      }
   }
}
