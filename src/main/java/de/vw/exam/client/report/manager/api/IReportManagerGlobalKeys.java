/*
 * Shared string constants for the report manager: a default metadata category, property keys,
 * template folder and stylesheet names, file names and extensions, CSV and valuation-history
 * delimiters, a log file name placeholder and a regex for Windows paths. Most are compile-time
 * literals, but TEMP_DIR_NAME and CR are computed when the interface is initialized.
 */
package de.vw.exam.client.report.manager.api;

import de.vw.exam.client.utilities.util.util.Api;
import de.vw.exam.client.utilities.util.util.SystemTools;

@Api
public interface IReportManagerGlobalKeys
{
	/** this is the default category name */
	 public static final String METADATA_DEFAULT_CATEGORY = "(default)";
	 
	 public static final String MEASUREVIEW_DEFAULT = "default";
	 public static final String TRACECURSOR_PROPERTY      ="tracecursor";
	 public static final String VIEW_CONFIGURATION_PROPERTY = "viewconfiguration";
	 
	 public static final String REPORT_TEMPLATE="birt_templates/";  
	 public static final String TEST_OVERVIEW_STYLESHEET = "test_overview.xsl";
	 public static final String REPORT_OVERVIEW_STYLESHEET = "report_overview.xsl";
	 public static final String REPORT_VIEWS_FILE = "reportviews";
	 /**
	  * Because it calls SystemTools.getPid(), this is not a constant expression: it is evaluated
	  * once, at interface initialization, and callers read the field rather than an inlined
	  * literal.
	  */
	 public static final String TEMP_DIR_NAME = "examrm" + SystemTools.getPid();
	 public static final String LOG_ZIP = "logs.zip";
	 public static final String REPORT_TEMPLATE_EXTENSION = ".rptdesign";
	 public static final String PDF_EXTENSION = ".pdf";
	 public static final String HTML_EXTENSION = ".html";
	 public static final String XML_EXTENSION = ".xml";	 
	 public static final String LOGFILENAME_ZIP = "pRunner.gz";
	 public static final String CSV_EXTENSION = ".csv";
	 public static final String CSV_DEFAULT_DELIMITER = ";";
	 /**
	  * The CSV delimiter is ";", so a decimal comma here does not split a field.
	  */
	 public static final String DEFAULT_DECIMAL_SEPARATOR = ",";
     public static final String VALUATION_HISTORY_DELIMITER = ";";
     /**
      * This replacement contains no ";", so text holding it cannot be mistaken for
      * VALUATION_HISTORY_DELIMITER.
      */
     public static final String VALUATION_HISTORY_DELIMITER_REPLACEMENT = ".-|-.";
     public static final String EXPORT_PREFERENCES_FILE = "preferences.epf";    
     public static final String DIALOG_SETTINGS_FILE = "dialog_settings.xml";
     public static final String JOB_FAMILY = "ReportmanagerJobFamily";    
     /**
      * Read from the JVM's line.separator property, so it differs by platform, for example "\r\n"
      * on Windows and "\n" on Unix-like systems.
      */
     public final static String CR = System.getProperty("line.separator");
     /*Defaults fuer Auswertungsmodell*/
     public final static String LOGFILENAME_PLACEHOLDER ="[logfilename]";     
     
     //A regex to match any windows (local or UNC) path
     public static final String WINDOW_PATH_REGEX ="^(([a-zA-Z]:\\\\)|(\\\\\\\\[a-zA-Z0-9-_.]+\\\\))([^\\/:*?\"<>|]+\\\\)*[^\\/:*?\"<>|]*";
     
     
	}
