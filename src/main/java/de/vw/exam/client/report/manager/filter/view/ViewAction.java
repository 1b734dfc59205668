/*
 * Radio-style menu action labelled with a report view's name; running it switches the report
 * explorer to that view.
 */
package de.vw.exam.client.report.manager.filter.view;

import de.vw.exam.client.report.manager.view.ReportExplorerView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class ViewAction extends Action {

    private final ReportView view;

    private final ReportExplorerView reportExplorer;

    public ViewAction(final ReportExplorerView reportExplorerView, final ReportView view) {
        // The view must be non-null, because its name is read before the fields are set.
        super(view.getName(), IAction.AS_RADIO_BUTTON);
        this.view = view;
        this.reportExplorer = reportExplorerView;
    }

    @Override
    public void run() {

        this.reportExplorer.setView(this.view);
    }
}
