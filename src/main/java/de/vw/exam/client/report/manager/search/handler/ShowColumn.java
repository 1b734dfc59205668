/*
 * Handles a toggle command for column visibility on the report search result page. When the search
 * view shows a ReportSearchResultViewPage, it flips the command's toggle state and then has the
 * page redraw its columns.
 */
package de.vw.exam.client.report.manager.search.handler;

import de.vw.exam.client.report.manager.search.reportmodel.ReportSearchResultViewPage;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search2.internal.ui.SearchView;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Hides a column on toogle base (fusswitch) 
 */
public class ShowColumn extends AbstractReportSearchResultViewCommandHandler {

    @Override 
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The page comes from the event's workbench window. getActiveWorkbenchWindowChecked throws
        // ExecutionException when the event carries no window, so the null check below only covers
        // a window without an active page.
        IWorkbenchPage activePage = RCPTools.getActivePage(HandlerUtil.getActiveWorkbenchWindowChecked(event)); 
        
        if (activePage == null) {
            return null;
        }
        IWorkbenchPart activePart = activePage.getActivePart();
        if (activePart instanceof SearchView) {
            SearchView view = (SearchView) activePart;
            ISearchResultPage page = view.getActivePage();
            if (page instanceof ReportSearchResultViewPage) { 
                Command command = event.getCommand();
                // Toggle state of command
                HandlerUtil.toggleCommandState(command); 
                ((ReportSearchResultViewPage) page).redrawColumns();
            } 
        }
        return null;
    } 

}
