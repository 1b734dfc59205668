/*
 * Computes enablement for the commands of the search view. A handler is enabled only when four
 * things hold: there is an active workbench page, that page holds the search view, the view has
 * already been created, and the view's current page is a ReportSearchResultViewPage. Subclasses
 * inherit this check and only implement execute.
 */
package de.vw.exam.client.report.manager.search.handler;

import de.vw.exam.client.report.manager.search.reportmodel.ReportSearchResultViewPage;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search2.internal.ui.SearchView;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.IPage;

/**
 * 
 * Enables the base handler {@link org.eclipse.core.commands.AbstractHandler} to
 * control the visibility of the toolbar/ menu items.
 * 
 * 
 */
public abstract class AbstractReportSearchResultViewCommandHandler extends
        AbstractHandler {
    
    
    @Override
    public void setEnabled(Object evaluationContext) {
        IWorkbenchPage page = RCPTools.getActivePage();
        if (page == null) {
            super.setBaseEnabled(false);
            return;
        }
        IViewReference viewRef = page.findViewReference(NewSearchUI.SEARCH_VIEW_ID);
        if (viewRef == null) {
            super.setBaseEnabled(false);
            return;
        }
        
        // getView(false) does not create the view, so a search view that was never opened yields
        // null and disables the handler instead of opening it.
        SearchView searchView = (SearchView) viewRef.getView(false);
        if (searchView == null) { 
            super.setBaseEnabled(false);
            return;
        }
        IPage currentPage = searchView.getCurrentPage();
        if (currentPage instanceof ReportSearchResultViewPage) { 
            super.setBaseEnabled(true);
            return; 
        } 
        super.setBaseEnabled(false); 
        return; 
    }

}
