/*
 * Builds a multi-page report editor with overview, metadata, statistics, model message, error,
 * valuation history and logfile pages, and remembers the last shown tab. Each page change writes
 * that tab's text to the plug-in preference store, and page creation reads it back when
 * tab-position storing is enabled. Validation results are routed to the metadata page.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.manager.editors.page.ErrorMasterDetailsPage;
import de.vw.exam.client.report.manager.editors.page.LogFilePage;
import de.vw.exam.client.report.manager.editors.page.ReportMetaDataPage;
import de.vw.exam.client.report.manager.editors.page.ReportOverviewPage;
import de.vw.exam.client.report.manager.editors.page.StatisticDataPage;
import de.vw.exam.client.report.manager.editors.page.modelmessage.ReportModelMessagePage;
import de.vw.exam.client.report.manager.editors.page.valuationhistory.ValuationHistoryPage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.IMetadataDecorator;
import de.vw.exam.client.report.manager.util.ValidationResult;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PartInitException;

public class ReportEditor extends BasicEditor implements IMetadataDecorator {
	/**
	 * Kept so highlight can reach it; stays null until addPages assigns it, or for good if the
	 * first addPage throws.
	 */
	private ReportMetaDataPage metadataPage;
	
	/**
	 * Creates the pages of the report editor.
	 */
	protected void addPages() {
		try {
			addPage(new ReportOverviewPage(this));
			metadataPage = new ReportMetaDataPage(this);
			addPage(metadataPage);
			addPage(new StatisticDataPage(this));
			
			addPage(new ReportModelMessagePage(this));
			addPage(new ErrorMasterDetailsPage(this));
			addPage(new ValuationHistoryPage(this));
			addPage(new LogFilePage(this));
			IPreferenceStore store = Activator.getDefault().getPreferenceStore();
			// Only restores when the user enabled storing; the key holds whatever pageChange last
			// wrote.
			if (store.getBoolean("StoreTabPositionPreference")) { //$NON-NLS-1$
				setActivePage(store.getString("LatestReportEditorTabPreference")); //$NON-NLS-1$
			}
			
			// Add F1 support
			RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), getContainer(), this);
		} catch (PartInitException e) {
			Log.logger(this).error(e.getMessage(), e);
		}
	}

	protected void pageChange(int newPageIndex) {
		// Saved on every switch, overwriting the previously stored tab.
		Activator.getDefault().getPreferenceStore().setValue("LatestReportEditorTabPreference", getPageText(newPageIndex)); //$NON-NLS-1$
		super.pageChange(newPageIndex);
	}

	public void highlight(ValidationResult result) {
		// Does nothing when pages were never created; otherwise brings the metadata tab forward
		// before passing the result on.
		if(metadataPage != null) {
			setActivePage(metadataPage.getId());
			metadataPage.highlight(result);
		}
	}
}
