/*
 * Menu contribution that lists the saved report views as radio actions. getActions reads the views
 * from FilterHelper's file on every call. It checks the action whose name matches the explorer's
 * current view, or the default view when none is set. A change to the "viewconfiguration"
 * preference sets the inherited dirty flag.
 */
package de.vw.exam.client.report.manager.filter.view;

import de.vw.exam.client.report.manager.filter.AbstractContributionItem;
import de.vw.exam.client.report.manager.filter.FilterHelper;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class ViewContributionItem extends AbstractContributionItem implements IPropertyChangeListener {

    public ViewContributionItem(final ReportExplorerView reportExplorerView, final String id) {
        super(reportExplorerView, id, "Report &Views");

        // add a propertychangelistener, to dirty the menu, if the preference
        // changes
        Activator.addPropertyChangeListener(this);
    }

    @Override
    protected List<IAction> getActions() {

        final List<IAction> actions = new ArrayList<IAction>();
        final List<ReportView> views = FilterHelper.deserializeFromFile();

        ReportView current = this.reportExplorerView.getCurrentView();
        if (current == null) {
            current = FilterHelper.getDefaultView();
        }
        // Matching is by name only, so every view with that name gets its action checked.
        final String selectedViewName = current.getName();

        for (final ReportView view : views) {
            final ViewAction filterAction = new ViewAction(this.reportExplorerView, view);
            if (view.getName().equals(selectedViewName)) {
                filterAction.setChecked(true);
            }
            actions.add(filterAction);
        }

        return actions;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Other preference changes leave the menu as it is.
        if (event.getProperty().equals("viewconfiguration")) {
            this.dirty = true;
        }
    }

    @Override
    public void dispose() {
        // Nothing to do;
    }
}
