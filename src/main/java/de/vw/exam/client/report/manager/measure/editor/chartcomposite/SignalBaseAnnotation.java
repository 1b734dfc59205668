/*
 * Common base of the chart's cursor annotations, built on either a trace or an x/y axis pair,
 * which can detach itself from its parent figure.
 */
package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;

/**
* base annotation class.
*
*/
public abstract class SignalBaseAnnotation extends Annotation {

  /** constructor */
  public SignalBaseAnnotation(String name, Trace trace) {
    super(name, trace);
  }
  
  /** constructor */
  public SignalBaseAnnotation(String name, Axis xAxis, Axis yAxis) {
    super(name, xAxis ,yAxis);
  }
  
  public void remove() {
    // An annotation that was never added, or is already removed, has no parent, so nothing
    // happens.
    if(getParent() != null) {
      getParent().remove(this);
    }
  } 
}
