/*
 * Static access point that hands out one instance each of the report explorer event service, the
 * filter service and the link search engine. The three are created when the class is initialized
 * and are never reassigned here, so every caller of a getter gets the same object. The private
 * constructor prevents instantiation.
 */
package de.vw.exam.client.report.manager.api;

import de.vw.exam.client.common.core.links.IExamLinkSearchEngine;
import de.vw.exam.client.report.manager.api.event.IReportExplorerEventService;
import de.vw.exam.client.report.manager.api.filter.IFilterService;
import de.vw.exam.client.report.manager.internal.event.ReportExplorerEventService;
import de.vw.exam.client.report.manager.internal.filter.ReportmanagerFilterService;
import de.vw.exam.client.report.manager.links.LinkSearchEngine;
import de.vw.exam.client.utilities.util.util.Api;

@Api
public class Reportmanager 
{
	private Reportmanager(){
	}
	
	private static IReportExplorerEventService res = new ReportExplorerEventService();
	private static IFilterService fis = new ReportmanagerFilterService();
	private static IExamLinkSearchEngine lse = new LinkSearchEngine();
	
	public static IReportExplorerEventService getReportEventService()
	{
		return res;
	}
	
	public static IFilterService getFilterService()
	{
		return fis;
	}
	
	public static IExamLinkSearchEngine getLinkSearchEngine()
	{
		return lse;
	}
}
