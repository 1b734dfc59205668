/*
 * A JFace action labelled "Show in Report Model Browser", with that browser's icon, that opens the
 * Report passed to its constructor in the report model browser view by handing it to
 * ShowInReportModelBrowserHandler.
 */
package de.vw.exam.client.report.manager.view.properties.statistics;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.commands.ShowInReportModelBrowserHandler;
import de.vw.exam.client.utilities.util.image.ExamImageDescriptor;
import de.vw.exam.client.utilities.util.image.ImageHelper;

import org.eclipse.jface.action.Action;

public class ShowInReportModelBrowserAction extends Action {

	/**
	 * Kept from construction and passed unchanged on every run.
	 */
	private Report report;

	public ShowInReportModelBrowserAction(final Report element) {
		super("Show in Report Model Browser");
		setImageDescriptor(ImageHelper.getImageDescriptor(
				new ExamImageDescriptor("de.vw.exam.client.report.manager", "icons/view16/reportmodelbrowser_view.gif")));
		report = element;
	}

	@Override
	public void run() {
		ShowInReportModelBrowserHandler.showInReportModelBrowserView(report);
	}

}
