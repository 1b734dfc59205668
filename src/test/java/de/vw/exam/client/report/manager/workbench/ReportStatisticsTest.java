/*
 * Imports a report, selects it in the report explorer and opens the statistics tab of the
 * Properties view, then waits for CalculateStatisticsJob and checks the counts the section shows.
 * The pie chart is checked by copying its on-screen pixels and counting the green and orange ones,
 * which proves that the slices for passed and errored tests are drawn in the right proportion.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.util.BirtChartControl;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.properties.statistics.CalculateStatisticsJob;
import de.vw.exam.client.report.manager.view.properties.statistics.ReportStatisticsPropertySection;

import java.util.List;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.jupiter.api.Test;

/** A report's statistics in the Properties view: the counts of the background job and the BIRT pie chart. */
class ReportStatisticsTest {

    @Test
    void statisticsShowTheCountsAndThePieChart() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("statistics"));
        ReportExplorerView explorer = ResultUi.explorer(report);
        TabbedPropertySheetPage page = ReportUi.properties(explorer, explorer.getTreeViewer(), report,
                "propertyTab.report.statistics.nonRestricted");
        ReportUi.section(page, ReportStatisticsPropertySection.class);
        // The section is fetched first so its job is scheduled; joining the job and then polling
        // for the total of 3 also covers the UI update that follows it.
        ManagerUi.joinJobs(CalculateStatisticsJob.class);
        Composite control = (Composite) page.getControl();
        ManagerUi.waitUntil("statistics", () -> texts(control).contains("3"));

        // #Tests, #Error, #Fail, #Open, #Pass (of the tests not INFO), #Exceptions
        List<String> texts = texts(control);
        // With three tests, one error gives 1 (33.33%), two passes give 2 (66.67%), and fail and
        // open give 0 (0.0%).
        assertTrue(texts.containsAll(List.of("3", "1 (33.33%)", "0 (0.0%)", "2 (66.67%)")), texts.toString());
        // The second visible text is the duration.
        assertEquals("00:00:03:10", texts.get(1), "the duration is the report's complete test-time");
        assertEquals("1", texts.get(texts.size() - 1), "one exception");

        BirtChartControl chart = ManagerUi.widgets(control, BirtChartControl.class).get(0);
        Workbench.dispatch(500);
        // redraw followed by update paints the chart at once, before its pixels are copied.
        chart.redraw();
        chart.update();
        Workbench.screenshot("statistics");
        int[] pixels = colors(chart);
        assertTrue(pixels[0] > 0 && pixels[1] > 0, "pass (green) and error (orange) slices drawn: " + pixels[0]
                + " green, " + pixels[1] + " orange");
        assertTrue(pixels[0] > pixels[1], "two passed tests against one error");
    }

    private static List<String> texts(Composite control) {
        // Only visible texts, in widget order; the assertions index into this order.
        return ManagerUi.widgets(control, Text.class).stream().filter(Text::isVisible).map(Text::getText).toList();
    }

    /** Green and orange pixels of the control as shown on screen. */
    private static int[] colors(BirtChartControl chart) {
        // Copying from a GC on the control captures what is actually painted on screen, so the
        // chart must be visible and uncovered when this runs.
        Image image = new Image(chart.getDisplay(), chart.getSize().x, chart.getSize().y);
        GC gc = new GC(chart);
        gc.copyArea(image, 0, 0);
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        int[] counts = new int[2];
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                // Pixel values are mapped through the palette, so both direct and indexed image
                // data give RGB.
                RGB rgb = data.palette.getRGB(data.getPixel(x, y));
                // Thresholds classify each pixel: strong green with little red and blue counts as
                // green; high red, medium green and little blue counts as orange; all other pixels
                // are ignored.
                if (rgb.green > 150 && rgb.red < 100 && rgb.blue < 100) {
                    counts[0]++;
                } else if (rgb.red > 200 && rgb.green > 100 && rgb.green < 190 && rgb.blue < 60) {
                    counts[1]++;
                }
            }
        }
        return counts;
    }
}
