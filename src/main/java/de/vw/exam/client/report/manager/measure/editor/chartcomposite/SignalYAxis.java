package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/**
 * the signal y axis
 *
 */
public class SignalYAxis extends Axis {

  /** the chart */
  private ChartComposite chart;
  
  /** constructor
   * @param title axis title
   * @param isYAxis true for a y axis
   * @param parentChart parent chart
   */
  public SignalYAxis(String title, boolean isYAxis, ChartComposite parentChart) {
    super(title, isYAxis);
    chart = parentChart;
    
    // The axis starts at -1..1 before any trace is present.
    setDefaultRange();
  }
  
  @Override
  public boolean performAutoScale(boolean force) {
    boolean autoscaleChangedRange = super.performAutoScale(force);
    // When autoscale leaves the range unchanged and the trace data spans exactly 0..0, e.g. a flat
    // zero signal, the range is forced to -1..1 and true is returned.
    if (!autoscaleChangedRange) {
      Range traceDataRange = getTraceDataRange();
      if ((traceDataRange != null) && 
          (traceDataRange.getLower() == 0) && 
          (traceDataRange.getUpper() == 0)) {
        setDefaultRange();
        return true;
      }
    }
    return autoscaleChangedRange;
  }
  
  /** 
   * set default range of Y axis when no signal is available
   */
  public void setDefaultRange() {
    setRange(-1, 1);
  }
  
  @Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension preferredSize = super.getPreferredSize(wHint, hHint);
		// The width is replaced by the chart-wide value, so the y axes line up.
		// getPreferredWidthNative returns the axis's own width instead.
		preferredSize.width = chart.getYAxisPreferredWidth();
		return preferredSize;
	}
  
  /**
   * @return Y axis preferred with without unification
   */
  public int getPreferredWidthNative() {
    return super.getPreferredSize(-1, -1).width;
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.draw2d.Figure#invalidate()
   */
  public void invalidate() {
    super.invalidate();

    List<SignalXYGraph> xyGraphList;
    // chart is still null for any invalidate call made during the Axis constructor. Otherwise,
    // every graph of the chart is revalidated, since the axis width is shared.
    if (chart != null) {
      xyGraphList = chart.xyGraphList;
      for (SignalXYGraph graph: xyGraphList) {
        graph.revalidate();
      }
    }
  }
}
