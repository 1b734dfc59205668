/*
 * Holds the descriptors of all shared icons, each naming a file in one bundle; callers pass a
 * constant to ImageHelper.getImage or getImageDescriptor to obtain the actual image. Building the
 * constants only creates descriptor objects, so class initialisation needs no display and reads no
 * file. A missing file shows up only when ImageHelper loads it, and it then yields the missing
 * image. The paths are grouped by folder: obj16 object icons, ovr16 overlays for ImageDecorator,
 * elcl16 sort actions and wizban wizard banners. IMG_DESC_TESTCASE and TEST_CASE name the same
 * path, so they give equal keys and share one cached image.
 */
package de.vw.exam.client.utilities.util.image;

/**
 * Shared images, all in the report manager plug-in.
 */
public final class ImageConstants {

    /**
     * Every constant built by image() is looked up in this bundle. An icon kept in another bundle
     * needs a descriptor built directly with that bundle's id.
     */
    private static final String PLUGIN_ID = "de.vw.exam.client.report.manager";

    /** Report. */
    public static final ExamImageDescriptor IMG_DESC_REPORT = image("icons/obj16/dbReport.gif");
    /** Group. */
    public static final ExamImageDescriptor IMG_DESC_GROUP = image("icons/obj16/group.gif");
    /** Test case of a report. */
    public static final ExamImageDescriptor IMG_DESC_TESTCASE = image("icons/obj16/testcase.gif");
    /** Subtest. */
    public static final ExamImageDescriptor IMG_DESC_SUBTEST = image("icons/obj16/subtest.gif");
    /** Model message. */
    public static final ExamImageDescriptor IMG_DESC_MODELMESSAGE = image("icons/obj16/modelmessage.gif");
    /** Error. */
    public static final ExamImageDescriptor IMG_DESC_ERROR = image("icons/obj16/error.gif");
    /** Test run item. */
    public static final ExamImageDescriptor IMG_DESC_TESTRUNITEM = image("icons/obj16/testrunitem.gif");
    /** Metadata. */
    public static final ExamImageDescriptor IMG_DESC_METADATA = image("icons/obj16/metadata.gif");
    /** Statistic data. */
    public static final ExamImageDescriptor IMG_DESC_STATISTICDATA = image("icons/obj16/statisticdata.gif");

    /** Valuation ERROR. */
    public static final ExamImageDescriptor IMG_DEC_SUBTEST_ERROR = image("icons/obj16/subtest_error.gif");
    /** Valuation FAIL. */
    public static final ExamImageDescriptor IMG_DEC_SUBTEST_FAIL = image("icons/obj16/subtest_fail.gif");
    /** Valuation INFO. */
    public static final ExamImageDescriptor IMG_DEC_SUBTEST_INFO = image("icons/obj16/subtest_info.gif");
    /** Valuation OPEN. */
    public static final ExamImageDescriptor IMG_DEC_SUBTEST_OPEN = image("icons/obj16/subtest_open.gif");
    /** Valuation PASS. */
    public static final ExamImageDescriptor IMG_DEC_SUBTEST_PASS = image("icons/obj16/subtest_pass.gif");

    /** Overlay marking a failure. */
    public static final ExamImageDescriptor OVERLAY_FAIL = image("icons/ovr16/fail_ovr.gif");

    /** Check box, checked. */
    public static final ExamImageDescriptor CHECKED_WIN = image("icons/obj16/checked_win.gif");
    /** Check box, unchecked. */
    public static final ExamImageDescriptor UNCHECKED_WIN = image("icons/obj16/unchecked_win.gif");
    /** Check box, checked for some of the selected elements. */
    public static final ExamImageDescriptor PARTIAL_CHECKED_WIN = image("icons/obj16/partial_checked_win.gif");
    /** Check box, unchecked for some of the selected elements. */
    public static final ExamImageDescriptor PARTIAL_UNCHECKED_WIN = image("icons/obj16/partial_unchecked_win.gif");

    /** Sort ascending. */
    public static final ExamImageDescriptor SORT = image("icons/elcl16/sort.gif");
    /** Sort descending. */
    public static final ExamImageDescriptor SORT_DESC = image("icons/elcl16/sort_desc.gif");

    /** Wizard banner of project imports. */
    public static final ExamImageDescriptor WIZBAN_IMPORT_PROJECT = image("icons/wizban/importproj_wiz.png");

    /** Test case element of the modelling server. */
    public static final ExamImageDescriptor TEST_CASE = image("icons/obj16/testcase.gif");
    /** Administrative case element of the modelling server. */
    public static final ExamImageDescriptor ADMINISTRATIVE_CASE = image("icons/obj16/administrativecase.gif");
    /** Legacy test case element of the modelling server. */
    public static final ExamImageDescriptor LEGACY_TEST_CASE = image("icons/obj16/legacy_testcase.gif");
    /** Legacy administrative case element of the modelling server. */
    public static final ExamImageDescriptor LEGACY_ADMINISTRATIVE_CASE =
            image("icons/obj16/legacy_administrativecase.gif");
    /** Test suite element of the modelling server. */
    public static final ExamImageDescriptor TEST_SUITE = image("icons/obj16/testsuite.gif");

    /**
     * Holds only constants, so no instances are created.
     */
    private ImageConstants() {
    }

    /**
     * Builds a constant from a path relative to the bundle root. For example,
     * "icons/obj16/group.gif" gives the key PLUGIN_ID + "/icons/obj16/group.gif". PLUGIN_ID is a
     * compile-time constant, so it already holds its value when the constants above call this
     * method during class initialisation.
     */
    private static ExamImageDescriptor image(final String path) {
        return new ExamImageDescriptor(PLUGIN_ID, path);
    }
}
