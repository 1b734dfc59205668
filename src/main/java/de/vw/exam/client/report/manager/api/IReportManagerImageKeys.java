/*
 * Names the paths of the report manager's icons and wizard banners as string constants, grouped by
 * folder: dtool16, elcl16, etool16, obj16, ovr16, view16 and wizban. The paths are relative, with
 * no leading slash, and the interface loads nothing itself. Some constants differ only in folder,
 * and a few share one file, so the same image can be reached by more than one name.
 */
package de.vw.exam.client.report.manager.api;

public interface IReportManagerImageKeys
{
	/**
	 * These *_DISABLED paths use the same file names as CUT_ENABLED, COPY_ENABLED and
	 * PASTE_ENABLED further down. Only the folder tells them apart: dtool16 here, etool16 there.
	 */
	public static final String CUT_DISABLED = "icons/dtool16/cut.gif";
	public static final String COPY_DISABLED = "icons/dtool16/copy.gif";
	public static final String PASTE_DISABLED = "icons/dtool16/paste.gif";
	/**
	 * The elcl16 folder holds the images for expanding, collapsing, filtering, refreshing,
	 * linking, layout orientation, views, drop-downs and deleting replay data.
	 */
	public static final String EXPAND_ALL = "icons/elcl16/expandall.gif";
	public static final String COLLAPSE_ALL = "icons/elcl16/collapseall.gif";
	public static final String FILTER = "icons/elcl16/filter.gif";
	public static final String REFRESH = "icons/elcl16/nav_refresh.gif";
	public static final String LINKEDITOR = "icons/elcl16/link.gif";
	public static final String IMG_HORIZONTAL = "icons/elcl16/th_horizontal.gif";
	public static final String IMG_VERTICAL = "icons/elcl16/th_vertical.gif";
	public static final String VIEW = "icons/elcl16/report_view.gif";
	public static final String DROP_DOWN = "icons/elcl16/drop_down.gif";
	public static final String DELETE_REPLAY_DATA = "icons/elcl16/delete_replay_data.gif";
	
	/**
	 * These etool16 images include the enabled cut, copy and paste counterparts of the dtool16
	 * entries above.
	 */
	public static final String UPDATE = "icons/etool16/updatesearch.gif";
	public static final String HELP = "icons/etool16/help.gif";
	public static final String DELETE = "icons/etool16/delete.gif"; 
	public static final String CUT_ENABLED = "icons/etool16/cut.gif"; 
	public static final String COPY_ENABLED = "icons/etool16/copy.gif"; 
	public static final String PASTE_ENABLED = "icons/etool16/paste.gif";
	
	/**
	 * The names say left and right, but the files are backward_nav and forward_nav.
	 */
	public static final String MOVE_LEFT = "icons/etool16/backward_nav.gif";
	public static final String MOVE_RIGHT = "icons/etool16/forward_nav.gif";
	
	/**
	 * These toolbar images for the new-object wizards are gifs. Several have a matching png banner
	 * under wizban, such as NEW_PROJECT_WIZBAN.
	 */
	public static final String NEW_REPORT_PROJECT = "icons/etool16/newreportproject_wiz.gif";
	public static final String NEW_PROJECT = "icons/etool16/newproject_wiz.gif";
	public static final String NEW_GROUP = "icons/etool16/newgroup_wiz.gif";
	public static final String NEW_ATTACHMENT = "icons/etool16/newattachment_wiz.gif";
	public static final String NEW_MEASUREVIEW = "icons/etool16/newmeasureview_wiz.gif";
	public static final String NEW_REPORT_COLLECTION = "icons/etool16/new_report_collection.gif";
	
	public static final String EXPORT_REPORT_ICON = "icons/etool16/export_report.gif";
	public static final String EXPORT_PDF = "icons/etool16/exportpdf_wiz.gif";
	public static final String EXPORT_XML = "icons/etool16/exportxml_wiz.gif";
	public static final String EXPORT_CSV = "icons/etool16/exportcsv_wiz.gif";
	
	public static final String IMPORT_XML = "icons/etool16/importxml_wiz.gif";	
	public static final String EXPORT_PROJECT = "icons/etool16/exportproj_wiz.gif";	
	public static final String IMPORT_PROJECT = "icons/etool16/importproj_wiz.gif";

	/**
	 * The measure-view toolbar images all come from etool16, apart from MEASURE_YAXIS, which is
	 * taken from obj16.
	 */
	public static final String MEASURE_MODEMULTIPLE="icons/etool16/mode_multiple.gif";
	public static final String MEASURE_MODEHORIZONTAL="icons/etool16/mode_horizontal.gif";
	public static final String MEASURE_MODEVERTICAL="icons/etool16/mode_vertical.gif";
	public static final String MEASURE_MODESEPARATE="icons/etool16/mode_separate.gif";
	public static final String MEASURE_CHANGEX="icons/etool16/change_x.gif";
	public static final String MEASURE_CHANGEY="icons/etool16/change_y.gif";
	public static final String MEASURE_CHANGEXY="icons/etool16/change_xy.gif";
	public static final String MEASURE_SWITCHSINGLETRACE="icons/etool16/switch_single_trace.gif";
	public static final String MEASURE_SWITCHDIFFERENTIALTRACE="icons/etool16/switch_differential_trace.gif";
	public static final String MEASURE_SWITCHCURSOR="icons/etool16/switch_cursor.gif";
	public static final String MEASURE_ZOOMIN="icons/etool16/zoom_in.gif";
	public static final String MEASURE_ZOOMOUT="icons/etool16/zoom_out.gif";
	public static final String MEASURE_SCROLLLEFT="icons/etool16/scroll_left.gif";
	public static final String MEASURE_SCROLLRIGHT="icons/etool16/scroll_right.gif";
	public static final String MEASURE_SCROLLDOWN="icons/etool16/scroll_down.gif";
	public static final String MEASURE_SCROLLUP="icons/etool16/scroll_up.gif";
	public static final String MEASURE_UNDO="icons/etool16/undo.gif";
	public static final String MEASURE_REDO="icons/etool16/redo.gif";
	public static final String MEASURE_TODEFAULT="icons/etool16/default_settings.gif";
	/**
	 * Both export-chart images use the same base name. The file names end in 16 and 13, which
	 * separates the normal image from the small one.
	 */
	public static final String MEASURE_EXPORTCHART="icons/etool16/export_chart16.gif";
	public static final String MEASURE_EXPORTCHART_SMALL="icons/etool16/export_chart13.gif";
	public static final String MEASURE_SWITCHGRID="icons/etool16/switch_grid.gif";
	public static final String MEASURE_SWITCHNODES="icons/etool16/switch_nodes.gif";
	public static final String MEASURE_SWITCHLEGEND="icons/etool16/switch_legend.gif";
	/**
	 * This is the only MEASURE_* image under obj16 rather than etool16.
	 */
	public static final String MEASURE_YAXIS="icons/obj16/y_axis.gif";
	public static final String MEASURE_NEWYAXIS="icons/etool16/new_y_axis.gif";
	public static final String MEASURE_NEWMEASUREVIEW="icons/etool16/new_measureview.gif";
	public static final String MEASURE_MODESINGLE="icons/etool16/mode_single.gif";
	
	public static final String LINKSEARCH= "icons/etool16/linksearch.gif";
	
	/**
	 * These report project variants differ only by a file-name suffix: closed, discon and
	 * noconnect.
	 */
	public static final String REPORT_PROJECT = "icons/obj16/reportproject.gif";
	public static final String REPORT_PROJECT_CLOSED = "icons/obj16/reportproject_closed.gif";
	public static final String REPORT_PROJECT_DISCONNECT = "icons/obj16/reportproject_discon.gif";
	public static final String REPORT_PROJECT_NOCONNECTION = "icons/obj16/reportproject_noconnect.gif";
	public static final String PROJECT = "icons/obj16/dbProject.gif";
	/**
	 * Each *_CUT path adds a "_cut" suffix to the base file name, for example dbProject.gif
	 * becomes dbProject_cut.gif.
	 */
	public static final String PROJECT_CUT = "icons/obj16/dbProject_cut.gif";
	public static final String REPORT = "icons/obj16/dbReport.gif";
	public static final String REPORT_CUT = "icons/obj16/dbReport_cut.gif";
	public static final String REPORT_CROSSED = "icons/obj16/dbReport_crossed.gif";
	public static final String REPORT_COLLECTION = "icons/obj16/report_collection.gif";
	public static final String REPORT_COLLECTION_CUT = "icons/obj16/report_collection_cut.gif";
	public static final String ATTACHMENT = "icons/obj16/attachment.gif";
	public static final String TESTCASE = "icons/obj16/testcase.gif";
	public static final String ADMINTEST = "icons/obj16/administrativecase.gif";
	public static final String ADMINTEST_CROSSED = "icons/obj16/administrativecase_crossed.gif";
	/**
	 * This is the only png among the obj16 object images; the others are gifs.
	 */
	public static final String ANALYSIS_SEQUENCE = "icons/obj16/analysisSequence.png";
	
	public static final String SUBTEST = "icons/obj16/subtest.gif";
	public static final String GROUP = "icons/obj16/group.gif";
	public static final String METADATA = "icons/obj16/metadata.gif";
	public static final String ERROR = "icons/obj16/error.gif";
	public static final String TESTRUNITEM = "icons/obj16/testrunitem.gif";
	public static final String MODELMESSAGE = "icons/obj16/modelmessage.gif";
	public static final String STATISTICDATA = "icons/obj16/statisticdata.gif";
	
	/**
	 * There is one subtest image per outcome suffix: error, fail, open, pass and info.
	 */
	public static final String SUBTEST_ERROR = "icons/obj16/subtest_error.gif";
	public static final String SUBTEST_FAIL = "icons/obj16/subtest_fail.gif";
	public static final String SUBTEST_OPEN = "icons/obj16/subtest_open.gif";
	public static final String SUBTEST_PASS = "icons/obj16/subtest_pass.gif";
	public static final String SUBTEST_INFO = "icons/obj16/subtest_info.gif";
	public static final String DESCRIPTION = "icons/obj16/description.gif";
	public static final String HIERARCHICAL = "icons/obj16/hierarchical_layout.gif";
	public static final String MEASURE_ICON = "icons/obj16/measuredata.gif";
	public static final String MEASUREMENT_ICON = "icons/obj16/measurement.gif";
	public static final String MEASURE_VIEW = "icons/obj16/measureview.gif";
	public static final String HISTORY = "icons/obj16/history.gif";
	
	/**
	 * These are the overlay images from ovr16. OVERLAY_DATAREPO is a png, while OVERLAY_REPLAYDATA
	 * is a gif.
	 */
	public static final String OVERLAY_REPLAYDATA = "icons/ovr16/replaydata_ovr.gif";
	public static final String OVERLAY_DATAREPO = "icons/ovr16/repo.png";
	
	public static final String ERROR_LOG = "icons/view16/error_log_view.gif";
	public static final String COMPARE_EDITOR = "icons/view16/compare_editor.gif";
	
	/**
	 * This holds the same path as REPORT_COLLECTION, so both names show one file, and replacing
	 * that file changes both.
	 */
	public static final String REPORT_COLLECTION_EDITOR="icons/obj16/report_collection.gif";
	public static final String REPORT_MODEL_BROWSER_VIEW="icons/view16/reportmodelbrowser_view.gif";	
	
	/**
	 * The wizard banners come from wizban and are pngs, except EXPORT_REPORT_WIZARD, which is a
	 * gif.
	 */
	public static final String NEW_ATTACHMENT_WIZBAN = "icons/wizban/attachfile_wiz.png";
	public static final String NEW_STATISTIC_WIZBAN = "icons/wizban/newstatistic_wiz.png";
	public static final String EDIT_STATISTIC_WIZBAN = "icons/wizban/editstatistic_wiz.png";
	public static final String NEW_METADATA_WIZBAN = "icons/wizban/newmetadata_wiz.png";
	public static final String EDIT_METADATA_WIZBAN = "icons/wizban/editmetadata_wiz.png";
	public static final String NEW_REPORTPROJECT_WIZBAN = "icons/wizban/newreportproject_wiz.png";
	public static final String NEW_PROJECT_WIZBAN = "icons/wizban/newproject_wiz.png";
	public static final String NEW_REPORT_COLLECTION_WIZBAN = "icons/wizban/new_reportcollection_wizban.png";
	public static final String NEW_GROUP_WIZBAN = "icons/wizban/newgroup_wizban.png";
	/**
	 * Unlike its neighbours, this name has no _WIZBAN suffix, and its file is a gif.
	 */
	public static final String EXPORT_REPORT_WIZARD = "icons/wizban/export_report_wiz.gif";
	public static final String EXPORT_PDF_WIZBAN = "icons/wizban/exportpdf_wiz.png";
	public static final String EXPORT_XML_WIZBAN = "icons/wizban/exportxml_wiz.png";
	public static final String EXPORT_CSV_WIZBAN = "icons/wizban/exportcsv_wiz.png";
	public static final String EXPORT_PROJECT_WIZBAN = "icons/wizban/exportproj_wiz.png";
	/**
	 * This holds the same file as IMPORT_METADATA_NAMESPACE_WIZBAN, so the export and import
	 * wizards show one banner.
	 */
	public static final String EXPORT_METADATA_NAMESPACE_WIZBAN = "icons/wizban/expImpMetDatNamespace_wiz.png";
	public static final String IMPORT_XML_WIZBAN = "icons/wizban/importxml_wiz.png";
	public static final String IMPORT_PROJECT_WIZBAN = "icons/wizban/importproj_wiz.png";
	/**
	 * This holds the same path as EXPORT_METADATA_NAMESPACE_WIZBAN.
	 */
	public static final String IMPORT_METADATA_NAMESPACE_WIZBAN = "icons/wizban/expImpMetDatNamespace_wiz.png";
	public static final String SET_TESTVAL_WIZBAN = "icons/wizban/settestvaluation_wiz.png";
	public static final String REPORT_VIEW_WIZBAN = "icons/wizban/report_view_wizban.png";
	
}
