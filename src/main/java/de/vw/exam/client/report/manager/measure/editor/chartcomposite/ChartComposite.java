package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import de.vw.exam.client.report.manager.measure.editor.CompoundCommand;
import de.vw.exam.client.report.manager.measure.editor.CursorMode;
import de.vw.exam.client.report.manager.measure.util.CursorKind;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Panel;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.nebula.visualization.internal.xygraph.undo.IOperationsManagerListener;
import org.eclipse.nebula.visualization.internal.xygraph.undo.IUndoableCommand;
import org.eclipse.nebula.visualization.internal.xygraph.undo.OperationsManager;
import org.eclipse.nebula.visualization.internal.xygraph.undo.RemoveAnnotationCommand;
import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.ZoomType;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * The Class ChartComposite acts as front end to the chart library and all chart related details.
 */
public class ChartComposite extends Composite {

  private Canvas canvas;
  private Panel chartPanel;
  final List<SignalXYGraph> xyGraphList = new ArrayList<SignalXYGraph>();
  private ChartNotifier chartNotifier;
  private OperationsManager operationManager;
  private boolean isShowNodesEnabled = false;
  private boolean isShowGridEnabled = true;
  private ZoomType currentZoomType = ZoomType.NONE;
  private CursorKind currentCursorKind = null;
  /*
   * Mode of the running cursor operation; null when no cursor is being set.
   */
  private CursorMode currentCursorMode = null;
  private boolean isTraceCursorFree = false;
  /**
   * Cache for getYAxisPreferredWidth. Any value of zero or less means "not computed", so the next
   * call recomputes.
   */
  int yAxisMaxWidth = -1;

  /**
   * Instantiates a new chart composite.
   *
   * @param parentComposite
   *          the parent composite
   * @param style
   *          the style
   */
  public ChartComposite(Composite parentComposite, int style) {
    super(parentComposite, style);
    chartNotifier = new ChartNotifier();
    // Calling createOperationsManager again replaces the manager and discards its undo and redo
    // history.
    createOperationsManager();
    chartNotifier.addChartListener(new IChartListener() {
      @Override
      public void cursorMoved(CursorKind cursorKind, double newX, double newY, String signalName) {
      }

      @Override
      public void cursorDeleted(CursorKind cursorKind) {
      }

      @Override
      public void cursorCreated(CursorKind cursorKind, double x, double y, String signalName) {
      }

      @Override
      public void signalSystemRangeChanged(String signalSystemName, double newMin,
          double newMax) {
        // Only a y axis range change clears the cached width, because only y axes are measured for
        // it. An "xAxis" change keeps the cache.
        if (!"xAxis".equals(signalSystemName)) {
          // redo calculation when only a y axis range changes
          yAxisMaxWidth = -1;
        }
      }
    });
  }

  /**
   * Gets the canvas.
   *
   * @return the canvas
   */
  public Canvas getCanvas() {
    return canvas;
  }

  /**
   * Sets the canvas.
   *
   * @param canvas
   *          the new canvas
   */
  public void setCanvas(Canvas canvas) {
    this.canvas = canvas;
  }

  /**
   * Gets the chart panel.
   *
   * @return the chart panel
   */
  public Panel getChartPanel() {
    return chartPanel;
  }

  /**
   * Sets the chart panel.
   *
   * @param chartPanel
   *          the new chart panel
   */
  public void setChartPanel(Panel chartPanel) {
    this.chartPanel = chartPanel;
  }

  /**
   * Creates a single global operations manager. Also hooks to operation manager
   * changes and requests an enablement update when the history changes.
   */
  public void createOperationsManager() {
    operationManager = new OperationsManager();
    IEclipseContext eclipseContext = PlatformUI.getWorkbench().getService(IEclipseContext.class);
    final IEventBroker eventBroker = eclipseContext.get(IEventBroker.class);
    operationManager.addListener(new IOperationsManagerListener() {
      @Override
      public void operationsHistoryChanged(OperationsManager manager) {
        // Every history change requests an enablement update for all UI elements, so undo and redo
        // availability is re-evaluated.
        eventBroker.post(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, UIEvents.ALL_ELEMENT_ID);
      }
    });
  }

  /**
   * Gets the global chart notifier.
   *
   * @return the chart notifier
   */
  public ChartNotifier getChartNotifier() {
    return chartNotifier;
  }

  /**
   * Gets the operation manager.
   *
   * @return the operation manager
   */
  public OperationsManager getOperationManager() {
    return operationManager;
  }

  /**
   * Gets the show nodes.
   *
   * @return the show nodes
   */
  public boolean getShowNodes() {
    return isShowNodesEnabled;
  }

  /**
   * Sets the show nodes.
   *
   * @param enabled
   *          the new show nodes
   */
  public void setShowNodes(boolean enabled) {
    isShowNodesEnabled = enabled;
    // Setters reach only graphs already in xyGraphList. Show nodes and show grid are stored as
    // flags, but colors, fonts and the grid step hint are not kept.
    for (SignalXYGraph xyGraph : xyGraphList) {
      final List<Trace> traceList = xyGraph.getPlotArea().getTraceList();
      for (Trace trace : traceList) {
        if (enabled) {
          trace.setPointStyle(Trace.PointStyle.FILLED_SQUARE);
        } else {
          trace.setPointStyle(Trace.PointStyle.NONE);
        }
        // The point size is set whether nodes are shown or hidden.
        trace.setPointSize(5);
      }
    }
  }

  /**
   * Gets the show grid.
   *
   * @return the show grid
   */
  public boolean getShowGrid() {
    return isShowGridEnabled;
  }

  /**
   * Sets the show grid.
   *
   * @param enabled
   *          the new show grid
   */
  public void setShowGrid(boolean enabled) {
    isShowGridEnabled = enabled;
    for (SignalXYGraph xyGraph : xyGraphList) {
      final List<Axis> axisList = xyGraph.getAxisList();
      for (Axis axis : axisList) {
        axis.setShowMajorGrid(enabled);
      }
    }
  }

  /**
   * Sets the zoom type.
   *
   * @param zoomType
   *          the new zoom type
   */
  public void setZoomType(ZoomType zoomType) {
    // Choosing any zoom type ends the cursor operation's kind and mode.
    currentZoomType = zoomType;
    currentCursorKind = null;
    currentCursorMode = null;
    for (XYGraph xyGraph : xyGraphList) {
      xyGraph.setZoomType(zoomType);
    }
  }

  /**
   * Gets the current zoom type.
   *
   * @return the current zoom type
   */
  public ZoomType getCurrentZoomType() {
    return currentZoomType;
  }

  /**
   * Gets the current cursor mode.
   *
   * @return the current cursor mode
   */
  public CursorMode getCurrentCursorMode() {
    return currentCursorMode;
  }

  /**
   * Gets the lock to signal state for the trace cursor.
   *
   * @return the lock to signal state for the trace cursor. Possible values: Free to any trace (= false) or lock to a specific trace (= true)
   */
  public boolean getLockToSignal() {
    // The stored flag means "free", so the locked state is its negation.
    return !isTraceCursorFree;
  }

  /**
   * Sets the trace cursor lock to signal state.
   * 
   * If a cursor operation is running, it is restarted with its previous
   * mode and kind so that it follows the new lock state.
   *
   * @param lock
   *          Lock to a specific trace cursor = true or free = false
   */
  public void setLockToSignal(boolean lock) {
    boolean isTraceFreeAllowed = isCursorFreeAllowed();
    // isCursorFreeAllowed is false while no cursor kind is set. So outside a cursor operation,
    // this always resets to locked and the lock argument is ignored.
    if (!isTraceFreeAllowed) {
      isTraceCursorFree = false;
    } else {
      isTraceCursorFree = !lock;
    }
    if (currentCursorKind != null) {
      // Kind and mode are copied first because stopSetCursor goes through setZoomType, which
      // clears both fields.
      CursorKind oldCursorKind = currentCursorKind;
      CursorMode oldCursorMode = currentCursorMode;
      this.stopSetCursor();
      this.startSetCursor(oldCursorMode, oldCursorKind);
    }
  }

  /**
   * Sets the grid step hint.
   *
   * @param gridStepHint
   *          the new grid step hint
   */
  public void setGridStepHint(int gridStepHint) {
    for (SignalXYGraph xyGraph : xyGraphList) {
      final List<Axis> axisList = xyGraph.getAxisList();
      for (Axis axis : axisList) {
        axis.setMajorTickMarkStepHint(gridStepHint);
      }
    }
  }

  /**
   * Gets the max. preferred y axis width of visible list.
   *
   * @return Max. preferred y axis width of visible list.
   */
  int getYAxisPreferredWidth() {
    // use a cache
    if (yAxisMaxWidth > 0) {
      // The cache is used only when positive. With no y axes, or only non-positive widths, the
      // call returns -1 or 0 and recomputes every time.
      return yAxisMaxWidth;
    }

    // The result is the widest y axis across all graphs. For example, widths 40 and 55 give 55.
    for (SignalXYGraph xyGraph : xyGraphList) {
      final List<Axis> yAxisList = xyGraph.getYAxisList();
      for (Axis axis : yAxisList) {
        // This cast assumes every y axis came from AxesFactory.createYAxis.
        SignalYAxis yAxis = (SignalYAxis) axis;
        int preferredWidthNative = yAxis.getPreferredWidthNative();
        if (yAxisMaxWidth < preferredWidthNative) {
          yAxisMaxWidth = preferredWidthNative;
        }
      }
    }

    return yAxisMaxWidth;
  }

  /**
   * Performs auto-scaling for the charts.
   */
  public void autoscale() {
    // All graphs' autoscale commands are grouped into one compound, so a single undo reverts every
    // graph.
    CompoundCommand compCmd = new CompoundCommand();
    for (SignalXYGraph xyGraph : xyGraphList) {
      compCmd.addCommand(xyGraph.performAutoScaleSkipOpMgrUpdate());
    }

    // With no graphs, nothing is added, so no empty entry reaches the undo history.
    if (!compCmd.isEmpty()) {
      operationManager.addCommand(compCmd);
    }
  }

  /**
   * Checks if any redo operation is possible.
   *
   * @return true, if successful
   */
  public boolean canRedo() {
    if (operationManager.getRedoCommandsSize() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Checks if any undo operation is possible.
   *
   * @return true, if successful
   */
  public boolean canUndo() {
    if (operationManager.getUndoCommandsSize() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Performs the redo operation from the global operation manager.
   */
  public void redo() {
    operationManager.redo();
  }

  /**
   * Performs the undo operation from the global operation manager.
   */
  public void undo() {
    operationManager.undo();
  }

  /**
   * Sets the background color.
   *
   * @param bgColor
   *          the new background color
   */
  public void setBackgroundColor(Color bgColor) {
    setBackground(bgColor);
    for (SignalXYGraph xyGraph : xyGraphList) {
      xyGraph.setBackgroundColor(bgColor);
      xyGraph.getPlotArea().setBackgroundColor(bgColor);
    }
  }

  /**
   * Sets the axis color.
   *
   * @param axisColor
   *          the new axis color
   */
  public void setAxisColor(Color axisColor) {
    for (SignalXYGraph xyGraph : xyGraphList) {
      final List<Axis> axisList = xyGraph.getAxisList();
      for (Axis axis : axisList) {
        axis.setForegroundColor(axisColor);
      }
    }
  }

  /**
   * Sets the axis label font.
   *
   * @param font
   *          the new axis label font
   */
  public void setAxisLabelFont(Font font) {
    for (SignalXYGraph xyGraph : xyGraphList) {
      final List<Axis> axisList = xyGraph.getAxisList();
      for (Axis axis : axisList) {
        axis.setTitleFont(font);
      }
    }
  }

  /**
   * Sets the axis scale font.
   *
   * @param font
   *          the new axis scale font
   */
  public void setAxisScaleFont(Font font) {
    for (SignalXYGraph xyGraph : xyGraphList) {
      final List<Axis> axisList = xyGraph.getAxisList();
      for (Axis axis : axisList) {
        axis.setFont(font);
      }
    }
  }

  /**
   * Sets the cursor color.
   *
   * @param cursorColor
   *          the new cursor color
   */
  public void setCursorColor(Color cursorColor) {
    for (SignalXYGraph xyGraph : xyGraphList) {
      final List<Annotation> annotationList = xyGraph.getPlotArea().getAnnotationList();
      for (Annotation annotation : annotationList) {
        annotation.setAnnotationColor(cursorColor);
      }
    }
  }

  /**
   * Sets the grid color.
   *
   * @param gridColor
   *          the new grid color
   */
  public void setGridColor(Color gridColor) {
    for (SignalXYGraph xyGraph : xyGraphList) {
      final List<Axis> axisList = xyGraph.getAxisList();
      for (Axis axis : axisList) {
        axis.setMajorGridColor(gridColor);
        axis.setMinorGridColor(gridColor);
      }
    }
  }

  /**
   * Enables the cursor setting.
   *
   * @param cursorMode
   *          the cursor mode
   * @param cursorKind  
   *          the cursor kind
   */
  public void startSetCursor(CursorMode cursorMode, CursorKind cursorKind) {
    // setZoomType clears the cursor kind and mode. They must be assigned after this call, or they
    // would be lost.
    setZoomType(ZoomType.NONE);
    currentCursorKind = cursorKind;
    currentCursorMode = cursorMode;
    // A null zoom type marks that a cursor operation, not a zoom, is active.
    currentZoomType = null;

    // This must run after currentCursorKind is set, because the check treats a null kind as "not
    // allowed".
    boolean isTraceFreeAllowed = isCursorFreeAllowed();
    if (!isTraceFreeAllowed) { // a free trace cursor needs exactly one y axis
      isTraceCursorFree = false;
    }
       
    for (SignalXYGraph xyGraph : xyGraphList) {
      xyGraph.startAnnotationSetting(cursorKind, isTraceCursorFree);
      xyGraph.getPlotArea().setCursor(Cursors.UPARROW);
    }
  }

  /**
   * Removes the annotation based on the cursor kind.
   *
   * @param cursorKind
   *          the cursor kind
   */
  public void removeAnnotation(CursorKind cursorKind) {
    CompoundCommand removeCompoundCmd = new CompoundCommand();
    for (SignalXYGraph xyGraph : xyGraphList) {
      RemoveAnnotationCommand removeCmd = xyGraph.removeAnnotationByKind(cursorKind);
      // Graphs without an annotation of this kind return null and are skipped. If no graph had
      // one, no command is recorded.
      if (removeCmd != null) {
        removeCompoundCmd.addCommand(removeCmd);
      }
    }

    if (!removeCompoundCmd.isEmpty()) {
      operationManager.addCommand(removeCompoundCmd);
    }
  }

  /**
   * Disables the cursor setting.
   */
  public void stopSetCursor() {
    // Each call clears the cursor kind and mode. The graphs end in ZoomType.NONE.
    setZoomType(ZoomType.PANNING);
    setZoomType(ZoomType.NONE);
    for (SignalXYGraph signalXYGraph : xyGraphList) {
      signalXYGraph.stopAnnotationSetting();
    }
  }

  /**
   * Checks if is cursor free allowed.
   *
   * @return true, if is cursor free allowed
   */
  public boolean isCursorFreeAllowed() {
    int yAxisCount = 0;

    for (SignalXYGraph xyGraph : xyGraphList) {
      yAxisCount += xyGraph.getYAxisList().size();
    }

    // A free trace cursor needs exactly one y axis across all graphs and a running cursor
    // operation. Two graphs with one axis each give a count of 2, which is not allowed.
    boolean isTraceFreeAllowed = yAxisCount == 1;
    if (isTraceFreeAllowed && currentCursorKind != null) {
      return true;
    }
    return false;
  }

  /**
   * Adds the annotation to master graph and re-creates slave annotations.
   *
   * @param masterAnnotation
   *          the master annotation
   * @param masterGraph
   *          the master graph
   */
  public void addAnnotation(SignalAnnotation masterAnnotation, SignalXYGraph masterGraph) {
    CompoundCommand addCompoundCmd = new CompoundCommand();

    // Slave commands are collected first and the master graph's add comes last. All of them form
    // one undo step.
    for (SignalXYGraph xyGraph : xyGraphList) {
      if (xyGraph != masterGraph) {
        addCompoundCmd.addCommand(xyGraph.createSlaveAnnotation(masterAnnotation));
      }
    }

    IUndoableCommand addCmd = masterGraph.addAnnotation(masterAnnotation, masterAnnotation.getCursorKind());
    addCompoundCmd.addCommand(addCmd);
    // The compound always holds at least the master's command, so it is added without an emptiness
    // check.
    operationManager.addCommand(addCompoundCmd);
  }

  /**
   * Moves the slave annotations when master annotation is moved.
   *
   * @param cursorKind
   *          the cursor kind
   * @param newX
   *          the new x
   */
  public void moveSlaveAnnotations(CursorKind cursorKind, double newX) {
    for (SignalXYGraph xyGraph : xyGraphList) {
      xyGraph.moveSlaveAnnotation(cursorKind, newX);
    }
  }

  /**
   * Update cursor tooltip.
   *
   * @param mainX the main x
   * @param mainY the main y
   * @param traceX the trace x
   * @param traceY the trace y
   */
  public void updateCursorTooltip(Double mainX, Double mainY, Double traceX, Double traceY) {
    for (SignalXYGraph xyGraph : xyGraphList) {
      xyGraph.updateCursorTooltip(mainX, mainY, traceX, traceY);
    }
  }
}
