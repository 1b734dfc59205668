/*
 * Multi-page editor for a test case that adds six pages in a fixed order, with the test overview
 * first and the log file last. Each time the page changes, pageChange stores the new tab's text in
 * the preference store. When the user has enabled tab storing, addPages reopens the tab named by
 * that stored text. After a save, the overview page is refreshed so it shows the saved state.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.manager.editors.page.LogFilePage;
import de.vw.exam.client.report.manager.editors.page.MetaDataPage;
import de.vw.exam.client.report.manager.editors.page.SubtestMasterDetailsPage;
import de.vw.exam.client.report.manager.editors.page.TestOverviewPage;
import de.vw.exam.client.report.manager.editors.page.TestrunitemMasterDetailsPage;
import de.vw.exam.client.report.manager.editors.page.modelmessage.ModelMessagePage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PartInitException;

/**
 * Editor for test cases
 */
public class TestCaseEditor extends BasicEditor
{
   /** ID of the test case editor */
   public static final String ID = "editor.report.testCase.nonRestricted";
   /**
    * Kept so doSave can refresh the overview after saving.
    */
   private TestOverviewPage testOverviewPage;


   protected void addPages()
   {
      try
      {
         testOverviewPage = new TestOverviewPage( this );
         this.addPage( testOverviewPage );
         this.addPage( new SubtestMasterDetailsPage( this ) );
         this.addPage( new MetaDataPage( this ) );
         this.addPage( new ModelMessagePage( this ) );
         this.addPage( new TestrunitemMasterDetailsPage( this ) );
         this.addPage( new LogFilePage( this ) );
         // The stored value is the tab text written by pageChange, so tabs are restored by title
         // rather than by index.
         final boolean storeTabPosition = Activator.getDefault().getPreferenceStore().getBoolean( "StoreTabPositionPreference" );
         if( storeTabPosition )
         {
            setActivePage( Activator.getDefault().getPreferenceStore().getString( "LatestTestEditorTabPreference" ) );
         }
         RCPTools.setExamHelp( getSite().getWorkbenchWindow().getWorkbench(), getContainer(), this );
      }
      catch( PartInitException e )
      {
         // A failing page is logged and the editor keeps the pages that were added before the
         // failure.
         Log.logger( this ).error( e.getMessage(), e );
      }
   }

   @Override
   public void doSave(final IProgressMonitor monitor)
   {
      super.doSave( monitor );
      // The overview's control exists only once the page has been created, so the refresh is
      // skipped before that.
      if( testOverviewPage.getPartControl() != null )
      {
         testOverviewPage.refresh();
      }
   }

   @Override
   protected void pageChange(final int newPageIndex)
   {
      // The tab text is stored before the base class switches pages, so the preference always
      // names the most recently chosen tab.
      Activator.getDefault().getPreferenceStore().setValue( "LatestTestEditorTabPreference", getPageText( newPageIndex ) );
      super.pageChange( newPageIndex );
   }
}
