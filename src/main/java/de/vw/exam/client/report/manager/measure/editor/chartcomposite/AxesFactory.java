/*
 * Builds the chart's axes: each Y axis is a SignalYAxis bound to the chart composite, vertical
 * with primary-side labels, minor ticks and a 0.1 auto-scale threshold, while the X axis is a
 * plain horizontal axis. The no-argument Y factory only supplies a default title to the titled
 * one.
 */
package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.DefaultAxesFactory;
import org.eclipse.nebula.visualization.xygraph.linearscale.AbstractScale;
import org.eclipse.nebula.visualization.xygraph.linearscale.LinearScale;

/**
 * The Class AxesFactory.
 */
public class AxesFactory extends DefaultAxesFactory {

  /**
   * Passed into every SignalYAxis this factory creates.
   */
  private ChartComposite chartComposite;

  /**
   * Instantiates a new axes factory.
   * 
   * @param chartComposite
   *          the chart composite
   */
  public AxesFactory(ChartComposite chartComposite) {
    this.chartComposite = chartComposite;
  }

  @Override
  public Axis createYAxis() {
    return createYAxis("Y-Axis");
  }

  public Axis createYAxis(String title) {
    Axis newAxis = new SignalYAxis(title, true, chartComposite);
    newAxis.setOrientation(LinearScale.Orientation.VERTICAL);
    newAxis.setTickLabelSide(AbstractScale.LabelSide.Primary);
    newAxis.setAutoScaleThreshold(0.1);
    newAxis.setMinorTicksVisible(true);
    return newAxis;
  }

  @Override
  public Axis createXAxis() {
    Axis newAxis = new Axis("X-Axis", false);
    newAxis.setOrientation(LinearScale.Orientation.HORIZONTAL);
    newAxis.setTickLabelSide(AbstractScale.LabelSide.Primary);
    newAxis.setMinorTicksVisible(true);
    // The X axis hides its minimum and maximum labels; the Y axes keep theirs.
    newAxis.setShowMaxLabel(false);
    newAxis.setShowMinLabel(false);
    return newAxis;
  }

}
