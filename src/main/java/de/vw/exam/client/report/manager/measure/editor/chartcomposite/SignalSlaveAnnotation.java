package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import de.vw.exam.client.report.manager.measure.util.CursorKind;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Polyline;
import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;

/**
 * class for slave signal annotation
 *
 */
public class SignalSlaveAnnotation extends SignalBaseAnnotation implements ISignalAnnotation {

  /** cursor type, i.e. main or trace cursor */
  private CursorKind cursorKind;
  
  
  /** constructor
   * @param cursorKind cursor type
   * @param xAxis x axis
   * @param yAxis y axis
   */
  public SignalSlaveAnnotation(CursorKind cursorKind, Axis xAxis, Axis yAxis) {
    // The name is the cursor label with " (Slave)" appended.
    super(cursorKind.getLabel() + " (Slave)", xAxis, yAxis);
    this.cursorKind = cursorKind;
    
    // Only the cursor marker is shown: no sample info, name or position text.
    setShowSampleInfo(false);
    setShowName(false);
    setShowPosition(false);
    setCursorLineStyle(Annotation.CursorLineStyle.UP_DOWN);
  }
  
  
  @Override
  public void setCursorLineStyle(Annotation.CursorLineStyle cursorLineStyle) {
    // Whatever style is set, every Polyline child the base class creates is removed afterwards, so
    // a slave never keeps those lines. The children are collected first so the list is not changed
    // while it is being iterated.
    super.setCursorLineStyle(cursorLineStyle);

    // remove all polyline children added by the base class
    List<Polyline> figsToRemove = new ArrayList<Polyline>();
    for (Object object : getChildren()) {
      if (object instanceof Polyline) {
        Polyline polyLine = (Polyline)object;
        figsToRemove.add(polyLine);
      }
    }
    for (Polyline line : figsToRemove) {
      remove(line);
    }
  
  }
  
  /**
   * @return cursor type, i.e. main or trace cursor
   */
  public CursorKind getCursorKind() {
    return cursorKind;
  }
}
