package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import de.vw.exam.client.report.manager.measure.util.CursorKind;
import de.vw.exam.client.report.manager.measure.util.Utilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.nebula.visualization.xygraph.dataprovider.ISample;
import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.IAnnotationListener;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;

/**
 * class for signal annotation
 *
 */
public class SignalAnnotation extends SignalBaseAnnotation implements IAnnotationListener, ISignalAnnotation {

  /**  label content */
  private final static String NOT_AVAILABLE = "n/a";

  /** cursor type, i.e. main or trace cursor */
  private CursorKind cursorKind;
  
  /** ChartNotifier */
  private ChartNotifier chartNotifier;
  
  /** local listener list*/
  private List<IAnnotationListener> localListeners;
  
  /** labels for tooltips for main cursor */
  private final Label[] tooltipMainLbls = new Label[2];
  
  /** labels for tooltips for trace cursor */
  private final Label[] tooltipTraceLbls = new Label[2];

  /** labels for difference */
  private final Label[] tooltipDiffLbls = new Label[2];

  
  /** constructor
   * 
   * @param cursorKind kind of cursor line
   * @param trace trace
   */
  public SignalAnnotation(CursorKind cursorKind, Trace trace) {
    // cursorKind must not be null; its label becomes the annotation name.
    super(cursorKind.getLabel(), trace);
    setCursorLineStyle(Annotation.CursorLineStyle.FOUR_DIRECTIONS);
    
    this.cursorKind = cursorKind;
    
    // The annotation listens to itself, so moves reach the chart notifier through annotationMoved.
    // The override also records it in localListeners, so setCurrentSnappedSample notifies it too.
    addAnnotationListener(this);
    
    // This fills the tooltip label arrays that updateTooltip writes into. Every constructor must
    // call it, or updateTooltip finds null entries.
    setToolTip(createTooltipFigure());
  }
  
  /** constructor
   * @param cursorKind kind of cursor line
   * @param xAxis x axis 
   * @param yAxis y axis
   */
  public SignalAnnotation(CursorKind cursorKind, Axis xAxis, Axis yAxis) {
    super(cursorKind.getLabel(), xAxis, yAxis);
    setCursorLineStyle(Annotation.CursorLineStyle.FOUR_DIRECTIONS);
    
    this.cursorKind = cursorKind;
    
    addAnnotationListener(this);
    
    setToolTip(createTooltipFigure());
  }
  
  /** 
   * create tooltip figure for label
   * @return figure
   */
  private IFigure createTooltipFigure() {
	  IFigure result = new Figure(); 
	  // There are three columns per row: a heading, the x cell and the y cell. The add order below
	  // gives the rows Main, Trace and Difference.
	  final GridLayout layout = new GridLayout(3, false);
	  result.setLayoutManager(layout);

	  tooltipMainLbls[0] = new Label(NOT_AVAILABLE);
	  tooltipMainLbls[1] = new Label(NOT_AVAILABLE);
	  tooltipTraceLbls[0] = new Label(NOT_AVAILABLE);
	  tooltipTraceLbls[1] = new Label(NOT_AVAILABLE);
	  tooltipDiffLbls[0] = new Label(NOT_AVAILABLE);
	  tooltipDiffLbls[1] = new Label(NOT_AVAILABLE);
	  
	  result.add(new Label("Main: "));
	  result.add(createCoordFigure("x0=", tooltipMainLbls[0]));
	  result.add(createCoordFigure("y0=", tooltipMainLbls[1]));
	  result.add(new Label("Trace: "));
	  result.add(createCoordFigure("x1=", tooltipTraceLbls[0]));
	  result.add(createCoordFigure("y1=", tooltipTraceLbls[1]));
	  result.add(new Label("Difference: "));
	  result.add(createCoordFigure("dx=", tooltipDiffLbls[0]));
	  result.add(createCoordFigure("dy=", tooltipDiffLbls[1]));
	  return result;  
  }
  
  /** 
   * create coord figure (a row in the label)
   * return figure
   */
  private static IFigure createCoordFigure(final String coordName, final Label coordLbl) {
      IFigure result = new Figure(); 
      // The horizontal toolbar layout puts the coordinate name and its value label side by side.
      final ToolbarLayout layout = new ToolbarLayout(true);
      result.setLayoutManager(layout);
      result.add(new Label(coordName));
      result.add(coordLbl);
      return result;	  
  }
  
  /**
   * @param chartNotifier chart notifier
   */
  public void setChartNotifier(ChartNotifier chartNotifier) {
    this.chartNotifier = chartNotifier;
  }
  
  /**
   * @return cursor type, e.g. main or trace 
   */
  public CursorKind getCursorKind() {
    return cursorKind;
  }
  
  /**
   * The listener is kept in a second list as well as the base class's list, so fireAnnotationMoved
   * can notify the same listeners. Copy-on-write lets a listener be added while a notification
   * loop is running.
   */
  @Override
  public synchronized void addAnnotationListener(IAnnotationListener listener) {
    super.addAnnotationListener(listener);
    
    // The list is created on first use; fireAnnotationMoved treats null as no listeners.
    if(localListeners == null) {
      localListeners = new CopyOnWriteArrayList<IAnnotationListener>();
    }
    
    localListeners.add(listener);
  }
  
  private void fireAnnotationMoved(double oldX, double oldY, double newX, double newY) {
    if(localListeners == null) {
      return;
    }
    for(IAnnotationListener listener: localListeners) {
      listener.annotationMoved(oldX, oldY, newX, newY);
    }
  }
  
  /**
   * currentSnappedSample must not be null. The pixel position comes from the sample's x and y on
   * this annotation's axes.
   */
  public void setCurrentSnappedSample(ISample currentSnappedSample, boolean keepLabelPosition) {
    this.currentSnappedSample = currentSnappedSample;
    
    Point newPosition = new Point(xAxis.getValuePosition(currentSnappedSample.getXValue(), false),
		yAxis.getValuePosition(currentSnappedSample.getYValue(), false));
    
    // The old values are captured before they are overwritten, so listeners get both positions.
    double oldX = xValue;
    double oldY = yValue;
    
    xValue = currentSnappedSample.getXValue();
    yValue = currentSnappedSample.getYValue();
    // A NaN x plus-error reports yValue as NaN. The cursor is still placed at the sample's y
    // pixel, which was computed above.
    if(Double.isNaN(currentSnappedSample.getXPlusError())) {
      yValue = Double.NaN;
    }
    
    setCurrentPosition(newPosition, keepLabelPosition, false);
    
    // notifies the local listeners, among them this annotation's annotationMoved
    fireAnnotationMoved(oldX, oldY, xValue, yValue);
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.nebula.visualization.xygraph.figures.IAnnotationListener#annotationMoved(double, double, double, double)
   */
  public void annotationMoved(double oldX, double oldY, double newX, double newY) {
    // Without a notifier, moves are dropped silently. The notifier is set after construction.
    if(chartNotifier != null) {
      // Free annotations have no trace, so the signal name is reported as null.
      String signalName = getTrace() != null ? getTrace().getName() : null;
      chartNotifier.fireCursorMoved(cursorKind, newX, newY, signalName);
    }
  }

  /** 
   * update tooltip labels with data from the cursors
   * @param mainX x value of main cursor or null
   * @param mainY y value of main cursor
   * @param traceX x value of trace cursor
   * @param traceY y value of trace cursor
   */
  public void updateTooltip(final Double mainX, final Double mainY, Double traceX, Double traceY) {
      // Null values show as "n/a".
      tooltipMainLbls[0].setText(dblToStr(mainX));
      tooltipMainLbls[1].setText(dblToStr(mainY));
      tooltipTraceLbls[0].setText(dblToStr(traceX));
      tooltipTraceLbls[1].setText(dblToStr(traceY));
      tooltipDiffLbls[0].setText(diffToStr(mainX, traceX));
      tooltipDiffLbls[1].setText(diffToStr(mainY, traceY));
  }

  /**
   * This is the absolute difference, e.g. main 2.5 and trace 4.0 give "1.5". If either side is
   * null, the result is "n/a".
   */
  private static String diffToStr(final Double dbl1, final Double dbl2) {
      if (dbl1 != null && dbl2 != null) {
          final double diff = Math.abs(dbl1.doubleValue() - dbl2.doubleValue());
          return dblToStr(diff);
      }
      return NOT_AVAILABLE;
  }
  
  private static String dblToStr(Double dbl) {
      if (dbl != null) {
	      // Double.toString switches to scientific notation below 0.001 or from 10^7 up, e.g.
	      // 0.0001 prints as "1.0E-4".
	      final double roundedValue = Utilities.roundValue(dbl, 15);
          return Double.toString(roundedValue);
      }
      return NOT_AVAILABLE;
  }
}
