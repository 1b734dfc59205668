/*
 * Legend copied from an existing one: it takes over that legend's traces, border flag and font,
 * and paints as if the given graph were its parent, while its preferred width follows the figure
 * that actually holds it.
 */
package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.nebula.visualization.xygraph.figures.Legend;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;

/**
 * signal legend
 *
 */
public class SignalLegend extends Legend {

  /** parent XY graph */
  private XYGraph graph;
  
  /** constructor 
   * @param origLegend original legend
   * @param origGraph original XY graph 
   */
  public SignalLegend(Legend origLegend, XYGraph origGraph) {
    super(origGraph);
    
    getTraceList().addAll(origLegend.getTraceList());
    
    setDrawBorder(origLegend.isDrawBorder());
    setPreferredHeight(getPreferredHeight());
    setFont(origLegend.getFont());
    graph = origGraph;
  }
  
  @Override
  protected void fillShape(Graphics graphics) {
    IFigure trueParent = getParent();
    // Paint with the graph as parent; the finally block restores the real parent even if painting
    // throws.
    setParent(graph);
    try
    {
      super.fillShape(graphics);
    }
    finally
    {
      setParent(trueParent);
    }
  }
  
  @Override
  public Dimension getPreferredSize(int wHint, int hHint) {
    IFigure parent = getParent();
    if (parent != null && parent.getSize() != null) {
      int width = parent.getSize().width;
      // Only an unset hint (-1) is replaced, and only once the parent has a width, e.g. parent
      // width 400 gives super.getPreferredSize(400, hHint).
      if (width != 0 && wHint == -1) {
        return super.getPreferredSize(width, hHint);
      }
    }
    return super.getPreferredSize(wHint, hHint);
  }
}
