/*
 * Gives administrative test cases their own icon and otherwise behaves exactly like
 * TestReportManagerAdapter.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

public class AdminTestReportManagerAdapter extends TestReportManagerAdapter {

	@Override
	public String getImageKey(Object o) {
		return "icons/obj16/administrativecase.gif";
	}
	
}
