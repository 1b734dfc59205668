package de.vw.exam.client.report.manager.api.preferences;

import de.vw.exam.client.utilities.util.util.Api;

/**
 * Constant definitions for plug-in preferences
 */
@Api
public class PreferenceConstants
{
	/** Hidden constructor */
	private PreferenceConstants() {
		// hidden constructor
	}
	
	/** preference to set the number of reports being stored inside the history */
	public static final String P_REPORT_HISTORY_COUNT = "ReportHistoryCountPreference";

	/** preference to set the number of latest created reports being displayed inside the ReportExplorer */
	public static final String P_LATEST_REPORT_COUNT = "LatestReportCountPreference";

	/** preference to compute if the selected tab is the latest one or in dedicated tab */
	public static final String P_STORE_TAB_POSITION = "StoreTabPositionPreference";

	/** search view: deleting enabled preference */
	public static final String P_SEARCH_VIEW_DELETE_ENABLED = "SearchViewDeleteEnabledPreference";

	/** pattern for layouts of report explorer instances */
	public static final String P_REPORT_EXPLORER_INSTANCES = "ReportExplorerInstances";
	
	/** maximum logfile size preference */
	public static final String P_MAX_LOGFILE_SIZE = "MaxLogfileSize";
	
	/** custom report design folder */
	public static final String P_CUSTOM_REPORT_DESIGN_FOLDER = "CustomReportDesignFolder";
	
	/** custom stylesheet folder */
	public static final String P_CUSTOM_STYLESHEET_FOLDER = "CustomStylesheetFolder";
	
	/** CompareView: time range preference */
	public static final String P_COMPARE_TIMERANGE = "CompareTimeRangePreference";
	
	/** CompareViewPart: the maximum numbers of compare results */
	public static final String P_COMPARE_MAX_RESULTS = "CompareMaxResultsPreference";
	
	/** CompareViewPart: some button in view for creating new measureview directly out of result list */
	public static final String P_COMPARE_CREATE_REPORT_VIEW = "CompareCreateReportViewPreference";
	
	/** MeasureView: backgroundcolor */
	public static final String P_MEASUREVIEW_BACKGROUND_COLOR = "MeasureviewBackgroundColor";

	/** MeasureView: gridcolor */
	public static final String P_MEASUREVIEW_GRID_COLOR = "MeasureviewGridColor";

	/** MeasureView: axiscolor */
	public static final String P_MEASUREVIEW_AXIS_COLOR = "MeasureviewAxisColor";

	/** MeasureView: cursorcolor */
	public static final String P_MEASUREVIEW_CURSOR_COLOR = "MeasureviewCursorColor";
	
	/** MeasureView: all color settings */
	public static final String[] P_ALL_MEASUREVIEW_COLOR_SETTINGS = new String[] {
		P_MEASUREVIEW_BACKGROUND_COLOR,
		P_MEASUREVIEW_GRID_COLOR,
		P_MEASUREVIEW_AXIS_COLOR,
		P_MEASUREVIEW_CURSOR_COLOR
	};

	/** PDFReport: use measureview colors */
	public static final String P_USE_CHART_COLORS_DEFINED = "PDFReportUsedColorDefined";
	
	/** PDFReport: backgroundcolor */
	public static final String P_PDFREPORT_MEASUREVIEW_BACKGROUND_COLOR = "PDFReportMeasureviewBackgroundColor";

	/** PDFReport: gridcolor */
	public static final String P_PDFREPORT_MEASUREVIEW_GRID_COLOR = "PDFReportMeasureviewGridColor";

	/** PDFReport: axiscolor */
	public static final String P_PDFREPORT_MEASUREVIEW_AXIS_COLOR = "PDFReportMeasureviewAxisColor";

	/** PDFReport: cursorcolor */
	public static final String P_PDFREPORT_MEASUREVIEW_CURSOR_COLOR = "PDFReprtMeasureviewCursorColor";

    /** PDFReport: user defined scale of a measureview */
    public static final String P_PDFREPORT_SCALE_MEASUREVIEW = "PDFReportMeasureviewCursorColor";
	
	/** preference for signalnames on top of a Chart */
	public static final String P_SIGNAL_NAMES = "SignalNamesPreference";

	/** preference for signalcolors */
	public static final String P_SIGNAL_COLORS = "SignalColorsPreference";
	
	/** preference of the mininal time diffrence between two subsequent modelmessages */
	public static final String P_MODELMESSAGE_TIME_DELAY = "ModelmessageTimeDelayPreference";
	
	/**
	 * preference to compute if modelmessages which have not MessageState.PASS should be included inside the report
	 * explorer
	 */
	public static final String P_SHOW_MM_FAIL_IN_REPORT_EXPLORER = "MMFailInReportExplorerPreference";

	/** preference to access the report history preference */
	public static final String P_REPORT_HISTORY = "ReportHistoryPreference";

	/** preference to set the default filter by the state of the modelmessages */
	@Deprecated
	public static final String D_FILTERBY_MODELMESSAGE = "FilterByModelmessagePreference";

	/** preference to set the default result grouping in the valuation history dialog */
	public static final String D_GROUPBY_VALUATIONHISTORY = "GroupByValuationHistory";
	
	/** preference to specify the link editor */
	public static final String P_LINK_EDITOR = "LinkEditor";
	
	
	/** Last selected tab for the Report Editor */
	public static final String P_LATEST_REPORTEDITOR_TAB = "LatestReportEditorTabPreference";
	
	/** Last selected tab for the Metadata Configuration Editor */
	public static final String P_LATEST_METADATA_CONFIGURATION_EDITOR_TAB = "LatestMetadataConfigurationEditorTabPreference";
	
	/** Last selected tab for the Test Editor */
	public static final String P_LATEST_TESTEDITOR_TAB = "LatestTestEditorTabPreference";
	
    /** Appends the userinfo and timestamp to Test result comment when saving test result inside TestEditor*/
    public static final String P_APPEND_TEST_COMMENT = "AppendTestComment";

	/** ReportExplorer filter */
	public static final String P_REPORT_EXPLORER_FILTER = "ReportExplorerViewFilter";
	
	/** ReportExplorer filter */
	public static final String P_SELECTED_REPORT_EXPLORER_FILTER = "SelectedReportExplorerViewFilter";

	/** If different ReportExplorerViews are opened at the same time, define which one is selected */
	public static final String P_SELECTED_REPORT_EXPLORER_VIEW = "SelectedReportExplorerReportView";

	/** Store information about system editor mode for reportview logfile */
	public static final String P_LOGFILE_USE_SYSTEM_EDITOR = "ReportLogfileUseSystemEditor";
	
	/** Store information about custom editor mode for reportview logfile */
	public static final String P_LOGFILE_USE_CUSTOM_EDITOR = "ReportLogfileUseCustomEditor";
	
	/** Custom editor path for reportview logfile */
	public static final String P_LOGFILE_CUSTOM_EDITOR_PATH = "ReportLogfileCustomEditorPath";
	
	/** Custom editor arguments for reportview logfile */
	public static final String P_LOGFILE_CUSTOM_EDITOR_ARGS = "ReportLogfileCustomEditorArgs";

}
