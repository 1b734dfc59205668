package de.vw.exam.client.report.manager.api.export.pdf;

import de.vw.exam.client.utilities.util.util.Api;

/**
 * Interface for providing the report design file.
 */
@Api
public interface IReportDesignFile {
	
	/**
	 * Returns the name of the report template.
	 * @return name
	 */
	public String getName();
	
	/**
	 * Returns the url path of the report template.
	 * @return path
	 */
	public String getPath();

}
