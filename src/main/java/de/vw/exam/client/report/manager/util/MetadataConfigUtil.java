package de.vw.exam.client.report.manager.util;

/**
 * Constants for metadata Config im/export configuration
 * 
 */
public interface MetadataConfigUtil {

	public static final String IMPORT_EXPORT_FILE_EXTENSION = ".emdd";
	/**
	 * Must match IMPORT_EXPORT_FILE_EXTENSION.
	 */
	public static final String[] IMPORT_EXPORT_FILE_FILTER = new String[] { "*.emdd" };

}
