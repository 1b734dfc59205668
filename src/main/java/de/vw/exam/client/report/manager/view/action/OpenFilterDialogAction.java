package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.manager.filter.ReportExplorerFilterDialog;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import org.eclipse.jface.action.Action;

/**
 * An {@link Action} for opening the {@link ReportExplorerFilterDialog}.
 */
public class OpenFilterDialogAction extends Action {

	/** The {@link ReportExplorerView}. */
	private ReportExplorerView view;
	
	/**
	 * Constructor with
	 * 
	 * @param view
	 *            a {@link ReportExplorerView}
	 */
	public OpenFilterDialogAction(ReportExplorerView view) {
		super("Configure Filters...",Activator.getDefault()
				.getImageDescriptor("icons/elcl16/filter.gif"));
		this.view = view;
	}

	/**
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// A new dialog is built on every run, with the view's shell and the view itself.
		ReportExplorerFilterDialog dialog = new ReportExplorerFilterDialog(view.getSite().getShell(), view);
		// Nothing follows the dialog in either case, so its result has no effect here.
		if (dialog.open() != org.eclipse.jface.window.Window.OK) {
			return;
		}
	}
}
