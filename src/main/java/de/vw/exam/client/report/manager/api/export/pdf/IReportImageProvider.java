package de.vw.exam.client.report.manager.api.export.pdf;

import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.utilities.util.util.Api;

import java.io.IOException;
import java.util.List;

/**
 * Interface to use ChartEditorInput for generation of images. 
 * 
 */
@Api
public interface IReportImageProvider {
	
	/**
	 * Exports a measureview to the specified file.
	 * <p>
	 * The chart will be closed and all resources (if the input is provided
	 * by the reportmanager) will be freed.
	 * @param measureview
	 * @param filename
	 * @throws IOException
	 */
	void exportImage(Measureview measureview, String filename) throws IOException;

    /**
	 * Exports a measureview to a temporary file.
	 * <p>
	 * The chart will be closed and all resources (if the input is provided
	 * by the reportmanager) will be freed.
	 * @param measureview
	 * @return Path to the temporary file, null if operation fails.
	 * @throws IOException
	 */
	String exportImage(Measureview measureview) throws IOException;

	/**
	 * Renders measureview charts with axes changed asynchronously,
	 * but is blocking until all images are generated.
	 * @param test
	 * @return list of {@link Measureview} and path pairs.
	 */
	List<String[]> exportImages(Test test);
}
