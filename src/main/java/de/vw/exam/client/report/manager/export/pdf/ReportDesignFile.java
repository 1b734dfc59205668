/*
 * Describes a report design file by its absolute path and its file name without the extension.
 */
package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.manager.api.export.pdf.IReportDesignFile;

import java.io.File;

public class ReportDesignFile implements IReportDesignFile {

	private String name;

	private String path;

	public ReportDesignFile(File file) {
		String filename = file.getName();
		// For example, "summary.rptdesign" becomes "summary" and "a.b.c" becomes "a.b"; a name
		// with no dot makes substring throw.
		name = filename.substring(0, filename.lastIndexOf("."));
		path = file.getAbsolutePath();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPath() {
		return path;
	}
}
