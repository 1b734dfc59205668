package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

/**
 * Toggle the view mode of the report explorer.
 */
public class ToggleViewAction extends ToggleFilterAction {
    /**
     * Constructor.
     * 
     * @param text the label
     * @param view the associated view part
     */
    public ToggleViewAction(final String text, final ReportExplorerView view) {
        // Inherits the check-box style, and its id becomes this subclass's simple name.
        super(text, view);

        // Replaces the filter icon set by the superclass.
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/report_view.gif"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Uses the same pressed flag to switch the view mode; the filter is not touched.
        if (!this.pressed) {
            this.view.activateView();
            this.pressed = true;
        } else {
            this.view.deactivateView();
            this.pressed = false;
        }
    }
}
