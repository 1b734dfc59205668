/*
 * Handles a toggle command that switches grouping of report search results by test case name. When
 * the active part is the search view showing a ReportSearchResultViewPage, it flips the command's
 * toggle state and asks the page to rebuild its grouping.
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
 * Groups the result base of same test case name 
 *
 */
public class GroupByName extends AbstractReportSearchResultViewCommandHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchPage activePage = RCPTools.getActivePage();
        if (activePage == null) {
            return null;
        }
        IWorkbenchPart activePart = activePage.getActivePart();
        if (activePart instanceof SearchView) {
            SearchView view = (SearchView) activePart;
            ISearchResultPage page = view.getActivePage();
            if (page instanceof ReportSearchResultViewPage) { 
                // The state flips before reinitGrouping runs. Any other active part or page leaves
                // both untouched, and null is returned as the command result in every case.
                Command command = event.getCommand();
                // Toggle state of command
                HandlerUtil.toggleCommandState(command); 
                ((ReportSearchResultViewPage) page).reinitGrouping(); 
            } 
        }
        return null;
    } 

}
