package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import de.vw.exam.client.report.manager.measure.editor.CompoundCommand;
import de.vw.exam.client.report.manager.measure.util.CursorKind;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.nebula.visualization.internal.xygraph.undo.AddAnnotationCommand;
import org.eclipse.nebula.visualization.internal.xygraph.undo.IUndoableCommand;
import org.eclipse.nebula.visualization.internal.xygraph.undo.OperationsManager;
import org.eclipse.nebula.visualization.internal.xygraph.undo.RemoveAnnotationCommand;
import org.eclipse.nebula.visualization.internal.xygraph.undo.ZoomCommand;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.ISample;
import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;

/**
 * the signal XY graph
 *
 */
public class SignalXYGraph extends XYGraph implements PropertyChangeListener {

  /** create annotation mouse listener to create a new annotation */
  private CreateAnnotationMouseListener annotationMouseListener;
  
  /** chart composite */
  ChartComposite chartComposite;
  
  /** chart notifier */
  ChartNotifier chartNotifier;
  
  
  /** constructor
   * @param opManager XY graph operation manager
   * @param chartComposite chart composite
   */
  public SignalXYGraph(OperationsManager opManager, ChartComposite chartComposite) {
    // The axes are built through AxesFactory, which is bound to the chart composite.
    super(new AxesFactory(chartComposite));
    // The graph uses the given operations manager, which can be shared, instead of its own.
    this.operationsManager = opManager;
    this.chartComposite = chartComposite;
    
    // The notifier is read once. The chart composite must already provide it at this point.
    chartNotifier = chartComposite.getChartNotifier();
    
    annotationMouseListener = new CreateAnnotationMouseListener(this);
    
    // Annotation additions and removals on the plot area reach propertyChange.
    getPlotArea().addPropertyChangeListener(this);
  }
  
  /**
   * perform auto scale without updating operations manager
   * @return ZoomCommand ZoomCommand
   */
  public ZoomCommand performAutoScaleSkipOpMgrUpdate() {
    // The command is created before scaling and saveState runs after it, so it holds both the old
    // and the new ranges. Invisible axes keep their range. The command is not pushed to the
    // operations manager; the caller gets it back.
    ZoomCommand command = new ZoomCommand("Auto Scale", xAxisList, yAxisList);
    for(Axis axis : xAxisList){
      if(!axis.isVisible())
        continue;
      axis.performAutoScale(true);
    }
    for(Axis axis : yAxisList){
      if(!axis.isVisible())
        continue;
      axis.performAutoScale(true);
    }
    command.saveState();
    return command;
  }  
  
  /**
   * start the setting of annotations
   * @param cursorKind kind of cursor, e.g. main or trace
   * @param free modifier key is pressed
   */
  public void startAnnotationSetting(CursorKind cursorKind, boolean free) {
    
    // make sure it is not already listening
    getPlotArea().removeMouseListener(annotationMouseListener);
    
    annotationMouseListener.setCursorKind(cursorKind);
    annotationMouseListener.setFree(free);
    getPlotArea().addMouseListener(annotationMouseListener);
  }
  
  /**
   * remove the annotation of specified kind
   * @param cursorKind kind of cursor, e.g. main or trace
   * 
   * @return annotation removal command
   */
  public RemoveAnnotationCommand removeAnnotationByKind(CursorKind cursorKind) {
    // Returns null when no annotation of that kind exists; callers must check.
    RemoveAnnotationCommand undoCommand = null;
    Annotation oldAnnotation = getAnnotationByCursorKind(cursorKind);
    if (oldAnnotation != null) {
      // Removal triggers propertyChange, which fires cursorDeleted.
      removeAnnotation(oldAnnotation);
      undoCommand = new RemoveAnnotationCommand(this, oldAnnotation);
    }
    return undoCommand;
  }  
  
  /**
   * stop the setting of annotations
   */
  public void stopAnnotationSetting() {
    getPlotArea().removeMouseListener(annotationMouseListener);
  }
  
  /**
   * create cursor on signal
   * @param cursorKind cursor kind, i.e. main or trace cursor
   * @param signalName name of signal on which the cursor is created
   * @param x x value at which the signal is created
   * 
   * @return signal annotation or null 
   */
  public SignalAnnotation createCursorOnSignal(CursorKind cursorKind, String signalName, Double x) {
    List<Trace> traceList = getPlotArea().getTraceList();
    Trace foundTrace = null;
    for (Trace trace:traceList) {
      // The first trace with an exactly equal name wins. With no match, the method returns null.
      if (trace.getName().equals(signalName)) {
        foundTrace = trace;
        break;
      }
    }
    
    SignalAnnotation annotation = null;
    if (foundTrace != null) {
      // No mouse location is passed, so the nearest sample is picked by x distance only.
      annotation = createAnnotationOnSignal(Arrays.asList(foundTrace), null, x, cursorKind);
      if (annotation != null) {
        // This adds without removing an existing cursor of the same kind and without an undo
        // command.
        SignalXYGraph.this.addAnnotation(annotation);
      }
    }
    return annotation;
  }
  
  /**
   * create cursor at unattached coordinates
   * @param cursorKind cursor kind, i.e. main or trace cursor
   * @param x x value at which the signal is created
   * @param y y value at which the signal is created
   * 
   * @return signal annotation or null 
   */
  public SignalAnnotation createCursorFree(CursorKind cursorKind, Double x, Double y) {
    SignalAnnotation annotation = createAnnoationFree(x, y, cursorKind);
    if (annotation != null) {
      SignalXYGraph.this.addAnnotation(annotation);
    }
    
    return annotation;
  }  
  
  /** create annotation on nearest sample around the coordinates of the mouse
   * @param traceList trace list
   * @param mouseLocation mouse location
   * @param xValueObject x value in trace coordinates 
   * @param cursorKind cursor kind, i.e. main or trace cursor
   * @return annotation or null 
   */
  SignalAnnotation createAnnotationOnSignal(List<Trace> traceList, Point mouseLocation, Double xValueObject, CursorKind cursorKind) {
    // A null x is treated as 0.
    double xValue = xValueObject != null ? xValueObject.doubleValue() : 0;
    ISample foundSample = null;
    double minDist = Double.POSITIVE_INFINITY;
    Trace foundTrace = null;
    for (Trace trace:traceList) {
      List<ISample> sampleList = trace.getHotSampleList();
      // When a trace has no hot samples, all samples of its data provider are searched.
      if (sampleList.isEmpty()) { // create a copy of trace sample list
        sampleList = new ArrayList<ISample>();
        IDataProvider dataProvider = trace.getDataProvider();
        for (int i=0; i<dataProvider.getSize(); i++) {
          sampleList.add(dataProvider.getSample(i));
        }
      }
      
      Axis xAxis = trace.getXAxis();
      Axis yAxis = trace.getYAxis();
      for (ISample sample:sampleList) {
        double dist;
        if (mouseLocation != null) {
          // With a mouse location, the distance is in pixels, e.g. offsets 3 and 4 give 5.
          // Otherwise it is the x distance in data units. On ties the earlier sample and trace
          // win, because the comparison is strict.
          dist = Math.sqrt(Math.pow(xAxis.getValuePosition(
              sample.getXValue(), false) - mouseLocation.x, 2) +
              Math.pow(yAxis.getValuePosition(
                  sample.getYValue(), false) - mouseLocation.y, 2));
        }
        else {
          dist = Math.abs(xValue - sample.getXValue());
        }
        if (dist < minDist) {
          minDist         = dist;
          foundSample     = sample;
          foundTrace      = trace;
        }
      }
    }
    
    SignalAnnotation annotation = null;
    // When every trace is empty, no annotation is created.
    if (foundTrace != null && foundSample != null) {
      annotation = new SignalAnnotation(cursorKind, foundTrace);
      // The sample is snapped before the notifier is set, so this first move fires no cursorMoved.
      annotation.setCurrentSnappedSample(foundSample, false);
      annotation.setChartNotifier(chartNotifier);
    }
    return annotation;
  }

  /** create annotation free on the coordinates of the mouse
   * @param x x value at which annotation will be shown
   * @param y y value at which annotation will be shown
   * @param cursorKind cursor kind, i.e. main or trace cursor
   * @return annotation or null 
   */
  SignalAnnotation createAnnoationFree(Double x, Double y, CursorKind cursorKind) {
    // A free cursor has no trace and uses the primary axes.
    SignalAnnotation annotation = new SignalAnnotation(cursorKind, getPrimaryXAxis(), getPrimaryYAxis());
    annotation.setValues(x, y);
    annotation.setChartNotifier(chartNotifier);
    
    return annotation;
  }
  
  /**
   * @param cursorKind cursor kind, i.e. main or trace cursor
   * @return the specified coursor type's annotation or null if not present
   */
  private Annotation getAnnotationByCursorKind(CursorKind cursorKind) {
    List<Annotation> annotationList = getPlotArea().getAnnotationList();
    // The first match is returned. Removing by kind before adding keeps at most one annotation per
    // kind.
    for (Annotation annotation: annotationList) {
      if (annotation instanceof ISignalAnnotation) {
        ISignalAnnotation sigAnnotation = (ISignalAnnotation)annotation;
        if (sigAnnotation.getCursorKind().equals(cursorKind)) {
		      return annotation;
        }
      }
    }
    return null;
  }

  /**
   * add the given annotation and make a undo/redo command
   * @param annotation annotation to add 
   * @param cursorKind cursor kind whose previous annotation is removed
   * 
   * @return undo/redo command
   */
  IUndoableCommand addAnnotation(Annotation annotation, CursorKind cursorKind) {
    CompoundCommand compoundCommand = new CompoundCommand();

    // The old cursor of this kind is removed before the new one is added. The compound command
    // holds both steps, so undoing it can bring the previous cursor back.
    RemoveAnnotationCommand removeAnnotationCommand = removeAnnotationByKind(cursorKind);
    if (removeAnnotationCommand != null) {
        compoundCommand.addCommand(removeAnnotationCommand);
    }

    addAnnotation(annotation);
    compoundCommand.addCommand(new AddAnnotationCommand(this, annotation));

    return compoundCommand;
  }

  /**
   * listener for annotation adding/removing
   */
  public void propertyChange(PropertyChangeEvent evt) {
    // Only annotationList changes matter here. A new value means created and an old value means
    // deleted. Slave annotations are not SignalAnnotation, so they fire nothing.
    if(!evt.getPropertyName().equals("annotationList")) {
      return;
    }
    
    if (evt.getNewValue() instanceof SignalAnnotation) {
      SignalAnnotation anotn = (SignalAnnotation)evt.getNewValue();
      Trace trace = anotn.getTrace();
      String traceName = trace != null? trace.getName(): null;
      // chartNotifier must not be null here.
      chartNotifier.fireCursorCreated(anotn.getCursorKind(), anotn.getXValue(), anotn.getYValue(), traceName);
    }
    else if (evt.getOldValue() instanceof SignalAnnotation) {
      SignalAnnotation anotn = (SignalAnnotation)evt.getOldValue();
      chartNotifier.fireCursorDeleted(anotn.getCursorKind());
    }
  }

  /**
   * create a slave annotation for the specified annotation
   * @param signalAnnotation master annotation
   * @return undo/redo command
   */
  public IUndoableCommand createSlaveAnnotation(SignalAnnotation signalAnnotation) {
    CompoundCommand compoundCommand = new CompoundCommand();

    // remove any previous annotation of the same cursor kind
    RemoveAnnotationCommand removeAnnotationCommand = removeAnnotationByKind(signalAnnotation.getCursorKind());
    if (removeAnnotationCommand != null) {
        compoundCommand.addCommand(removeAnnotationCommand);
    }

    Annotation slaveAnnoation = new SignalSlaveAnnotation(signalAnnotation.getCursorKind(), getPrimaryXAxis(), getPrimaryYAxis());
    // The slave follows x only; y is fixed at negative infinity, here and in moveSlaveAnnotation.
    slaveAnnoation.setValues(signalAnnotation.getXValue(), Double.NEGATIVE_INFINITY);
    addAnnotation(slaveAnnoation);
    compoundCommand.addCommand(new AddAnnotationCommand(this, slaveAnnoation));

    return compoundCommand;
  }

  /**
   * move the slave annotation to the specified x value
   * @param cursorKind cursor to move
   * @param newX new x value
   */
  public void moveSlaveAnnotation(CursorKind cursorKind, double newX) {
    Annotation annotation = getAnnotationByCursorKind(cursorKind);
    // Only a slave is moved. A regular cursor of that kind, or no cursor at all, is left
    // unchanged.
    if (annotation instanceof SignalSlaveAnnotation) {
      annotation.setValues(newX, Double.NEGATIVE_INFINITY);
    }    
  }

  /**
   * update the tooltip value label of the given cursor
   * @param mainX main cursors x value or null
   * @param mainY main cursors y value
   * @param traceX trace cursors x value
   * @param traceY trace cursors y value
   */
  public void updateCursorTooltip(final Double mainX, final Double mainY, final Double traceX, final Double traceY) {
    // Both cursors receive the same four values, so their tooltips show identical content.
    final Annotation mainCursor = getAnnotationByCursorKind(CursorKind.MAIN);
    final Annotation traceCursor =  getAnnotationByCursorKind(CursorKind.TRACE);
    
    if (mainCursor instanceof SignalAnnotation) {
      ((SignalAnnotation)mainCursor).updateTooltip(mainX, mainY, traceX, traceY);
    }
    if (traceCursor instanceof SignalAnnotation) {
      ((SignalAnnotation)traceCursor).updateTooltip(mainX, mainY, traceX, traceY);
    }
  }

}
