package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Tracecursor;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.editor.ChartEditorInput;
import de.vw.exam.client.report.manager.measure.editor.ChartMode;
import de.vw.exam.client.report.manager.measure.util.CursorKind;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Panel;
import org.eclipse.nebula.visualization.xygraph.dataprovider.AbstractDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProviderListener;
import org.eclipse.nebula.visualization.xygraph.dataprovider.ISample;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.IAxisListener;
import org.eclipse.nebula.visualization.xygraph.figures.Legend;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * <p>
 * Erzeugt einen ChartControl-Composite auf dem eingestellten Darstellungs-Typ (z.B. {@link ChartMode#HORIZONTAL})
 * anhand der eingestellten Eingabedaten ({@link #input}).
 *
 * <p>
 * Zwei Einsatzweisen sind moeglich:
 * <ul>
 * <li>über {@link #createChartComposite(Composite, int)}: Neuerzeugen des Composites.
 * <li>über {@link #reCreateChartCompositeContent(ChartComposite)}: Neubelegung eines bestehenden Composites.
 * </ul>
 */

public class ChartFactory {
	/**
	 * Minimum height of a graph's x-axis strip. createGraph adds it to
	 * MIN_HEIGHT_GRAPH_WITHOUT_XAXIS, so every new graph starts with a height hint of 27 + 20 =
	 * 47.
	 */
	private static final int MIN_HEIGHT_XAXIS = 27;
	/**
	 * Height hint for stacked graphs whose x-axis is hidden in SEPARATE mode.
	 */
	private static final int MIN_HEIGHT_GRAPH_WITHOUT_XAXIS = 20;

	private ChartEditorInput input;

	/** Composite welches den gesamten Inhalt (<code>canvas</code>) enthaelt */
	ChartComposite chart;

	private boolean forceLegend;

	private static final AbstractDataProvider EMPTY_DATAPROVIDER = new AbstractDataProvider(false) {
        @Override
        public int getSize() {
            return 0;
        }
        @Override
        public ISample getSample(int index) {
            return null;
        }
        @Override
        public void addDataProviderListener(IDataProviderListener listener) {}
    };

	/**
	 * Konstruktor fuer einen Chartcontrol ohne forcierter Legendenansicht
	 * 
	 * @param input vom Benutzer gewaehltes Objekte fuer Preference (Pr:vorgeschlagene Darstellungsart=ChartMode) und Diagrammdaten
	 */
    public ChartFactory(ChartEditorInput input) {
        this.input = input;
        this.forceLegend = false;
    }

    /**
     * Konstruktor fuer einen Chartcontrol mit optioneller forcierter Legendenansicht
     * 
     * @param input vom Benutzer gewaehltes Objekte fuer Preference (Pr:vorgeschlagene Darstellungsart=ChartMode) und Diagrammdaten
     * @param forceLegend Angabe, ob Legende immer zu zeigen ist (true), auch wenn dies nicht von den oberen Parametern gefordert wird
     */
    public ChartFactory(ChartEditorInput input, boolean forceLegend) {
        this.input = input;
        this.forceLegend = forceLegend;
    }

    /**
     * Legt ein {@link ChartComposite} gemaess den Eigenschaften in {@link #input} und der uebergebenen
     * Composite-Eigenschaften an.
     *
     * @param parentComposite Parent-Composite
     * @param style SWT-Style (z.B. <code>SWT.NONE</code>)
     * @return erzeugter {@link ChartComposite}
     */
    public ChartComposite createChartComposite(Composite parentComposite, int style) {
        // Checked before constructing anything, so a null parent never leaves this.chart half
        // built.
        if (parentComposite == null) {
            throw new IllegalArgumentException("parentComposite may not be null!");
        }
        this.chart = new ChartComposite(parentComposite, style);
        createControls();
        return this.chart;
    }

    /**
     * Erzeugt den Inhalt eines bereits existierenden ChartComposite neu.
     *
     * @param chartComposite anzupassendes Chart
     */
    public void reCreateChartCompositeContent(ChartComposite chartComposite) {
        // The factory now builds into this composite. Later range and cursor listeners read this
        // field when they fire.
        chart = chartComposite;

        // Alten Range merken
        Range oldRange = null;
        // Only the first graph's x range is kept. The x-axis listener from createGraph copies a
        // range change on one graph to all graphs in the list.
        if (!chart.xyGraphList.isEmpty()) {
            oldRange = chart.xyGraphList.get(0).getPrimaryXAxis().getRange();
        }

        // Ohne Zoom-Typ ist ggf. das Setzen eines Cursors aktiv, dieses beenden
        if (chart.getCurrentZoomType() == null) {
            chart.stopSetCursor();
        }

        // Alles alte loeschen
        if (chart.getCanvas() != null) {
            // The canvas holds the whole draw2d tree from the previous build. createControls
            // creates a new canvas as a child of the same composite.
            chart.getCanvas().dispose();
        }

        // The create methods only append to this list, so it must be empty before createControls
        // runs again.
        chart.xyGraphList.clear();
        chart.yAxisMaxWidth = -1;

        // Must come before createControls, because createGraph hands chart.getOperationManager()
        // to every new SignalXYGraph.
        chart.createOperationsManager();
        createControls();
        // The composite already exists and got a new child canvas, so it has to be laid out again.
        chart.requestLayout();

        // Alten Range wiederherstellen
        if (!chart.xyGraphList.isEmpty() && oldRange != null) {
            // Restored after the rebuild, because createGraph sets the x range from the input's x
            // signal system.
            chart.xyGraphList.get(0).getPrimaryXAxis().setRange(oldRange);
        }
    }

    /**
     * Erzeugt alle Subkontrollen auf einem ChartComposite.
     */
    private void createControls() {
        // Gesamtes Canvas, welches später von Eclipse-Draw genutzt wird
        Canvas canvas = new Canvas(chart, SWT.DOUBLE_BUFFERED);
        chart.setCanvas(canvas);
        canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        LightweightSystem lws = new LightweightSystem(canvas);

        // Panel, in welches alle Komponenten, also die einzelnen Diagramme eingehangen werden
        final Panel chartPanel = new Panel();
        this.chart.setChartPanel(chartPanel);

        // Grid-Layout mit einer Spalte, die Diagramme liegen untereinander
        chartPanel.setLayoutManager(new GridLayout(1,true));

        // Graphs and the legend are added to this panel later. In its one-column layout, the order
        // they are added is their top-to-bottom order.
        lws.setContents(chartPanel);
        this.chart.setLayout(new org.eclipse.swt.layout.GridLayout(1, true));

        Signalsystem[] yAxisList = this.input.getYAxis();
        final ChartMode chartMode = this.input.getChartMode();
        // A null mode fails here with a NullPointerException from the switch, not with the
        // exception in the default branch.
        switch (chartMode) {
        case HORIZONTAL :
            // Es ist nur ein einziger Signalsystem-Graph zu erzeugen
            createHorizontalChart(yAxisList);
            break;
        case VERTICAL :
            // Es ist eine Liste Signalsystem-Graphen zu erzeugen
            createVerticalCharts(yAxisList);
            break;
        case SEPARATE :
            // Es ist eine Liste von Einzelgraphen zu erzeugen
            createSeparateCharts(yAxisList);
            break;
        default:
            throw new IllegalArgumentException("Unsupported ChartMode: " + chartMode);
        }

        // Must follow graph creation, because the legend merges the traces of every graph and is
        // added to the panel after them.
        createLegend(chartMode);

        // Gemeinsames GridSteps-Minimum
        this.chart.setGridStepHint(80);
        // Re-applies the chart's current setting after the rebuild, so the graphs just created get
        // it too. The same holds for nodes and zoom below.
        this.chart.setShowGrid(this.chart.getShowGrid());

        // Setzen, ob Marst. angezeigt werden sollen
        this.chart.setShowNodes(this.chart.getShowNodes());
        // Setzen des Zooms
        this.chart.setZoomType(this.chart.getCurrentZoomType());

        // Runs last, because cursors are placed on graphs and signals that must already exist.
        addAnnotations();
    }

    /**
     * Erzeugt ein einzelnes Diagramm, in welches n (beliebig viele) Signalsystem-Achsen einzuhängen sind (in der y-Richtung parallel).
     *
     * @param yAxisList Signalsysteme (=Parameterbereiche) der einzuhängenden Diagrammachsen
     */
    private void createHorizontalChart(Signalsystem[] yAxisList) throws IllegalStateException {
        // Es ist nur ein einziger Signalsystem-Graph zu erzeugen
        Map<Signalsystem, Set<Signal>> ySigMap = new LinkedHashMap<>();
        // Evtl. Zuordnungen in Signalsystem-Signalviews ermitteln
        for (Signalsystem sigSystem : yAxisList) {
            Signalview[] sigViews = this.input.getSignalviews(sigSystem);
            Set<Signal> signalSet = new LinkedHashSet<>();
            for (Signalview sigView : sigViews) {
                if (sigView.getEnable()) {
                    signalSet.add(sigView.getSignal());
                }
            }
            // Nur Signalsysteme in Zuordnung uebernehmen, welche auch enthalten sind
            if (!signalSet.isEmpty())
                ySigMap.put(sigSystem, signalSet);
        }

        // When no signal system has an enabled view, no graph is created at all. createLegend then
        // adds nothing either.
        if (!ySigMap.isEmpty()) {
            // Einzelnes Diagramm anlegen, in welches dann alle Signalsystemachsen eingeordnet werden
            SignalXYGraph graph = createGraph(ySigMap);
            this.chart.xyGraphList.add(graph);
        }
    }

    /**
     * Erzeugt für jedes aktive Signalview eines Signalsystems ein eigenes Diagramm. Bei mehreren Diagrammen wird die X-Achse nur
     * am letzten angezeigt.
     *
     * @param yAxisList Signalsysteme der einzuhängenden Diagrammachsen
     */
    private void createSeparateCharts(Signalsystem[] yAxisList) throws IllegalStateException {
        // One graph per enabled view, each with a single signal. A signal system with several
        // enabled views yields several graphs.
        for (final Signalsystem sigSystem : yAxisList) {
            final Signalview[] signalviews = this.input.getSignalviews(sigSystem);
            for (final Signalview  sigView : signalviews) {
                if (sigView.getEnable()) {
                    Map<Signalsystem, Set<Signal>> ySignalMap = new LinkedHashMap<>();
                    LinkedHashSet<Signal> signalSet = new LinkedHashSet<>();
                    signalSet.add(sigView.getSignal());
                    ySignalMap.put(sigSystem, signalSet);
                    final SignalXYGraph graph = createGraph(ySignalMap);
                    this.chart.xyGraphList.add(graph);
                }
            }
        }

        // Fuer alle Diagramme ausser dem letzten die X-Achse ausblenden (Gitternetz bleibt sichtbar)
        List<SignalXYGraph> xyGraphList = this.chart.xyGraphList;

        // With a single graph there is nothing to hide, and it keeps its x-axis.
        if (xyGraphList.size() > 1) {
            // Setze niedrigere Hoehe, da die X-Achse weggelassen wird
            for (int i = 0; i < xyGraphList.size() - 1; i++) {
                SignalXYGraph graph = xyGraphList.get(i);

                graph.getPrimaryXAxis().setVisible(false);
                graph.getPrimaryXAxis().getGrid().setVisible(true);

                // The cast holds because createGraph sets a draw2d GridData constraint for every
                // graph.
                org.eclipse.draw2d.GridData gridData = (org.eclipse.draw2d.GridData) this.chart.getChartPanel().getLayoutManager().getConstraint(graph);
                gridData.heightHint = MIN_HEIGHT_GRAPH_WITHOUT_XAXIS;
            }
        }
    }

    /**
     * Erzeugt für jede Signalsystem-Zuordnung ein eigenes Diagramm, welches genau eine Y-Achse besitzt.
     *
     * @param yAxisList Signalsysteme der einzuhängenden Diagrammachsen
     */
    private void createVerticalCharts(Signalsystem[] yAxisList) throws IllegalStateException {
        // One graph per signal system that has at least one enabled view. All that system's
        // signals share that graph's single Y axis.
        for (Signalsystem sigSystem : yAxisList) {
            Map<Signalsystem, Set<Signal>> ySignalMap = new LinkedHashMap<>();
            Signalview[] signalviews = this.input.getSignalviews(sigSystem);

            Set<Signal> signalSet = new LinkedHashSet<>();
            for (Signalview sigView : signalviews) {
                if (sigView.getEnable()) {
                    signalSet.add(sigView.getSignal());
                }
            }
            // Nur Signalsysteme in Zuordnung uebernehmen, welche auch enthalten sind
            if (!signalSet.isEmpty()) {
                ySignalMap.put(sigSystem, signalSet);

                SignalXYGraph graph = createGraph(ySignalMap);
                this.chart.xyGraphList.add(graph);
            }
        }
    }

    /**
     * Erzeugt eine Legende und haengt diese unterhalb der Diagramme in das Chart-Panel ein.
     *
     * @param chartMode aktiver Diagrammmodus
     */
    private void createLegend(ChartMode chartMode) {
        final Boolean showLegendInput = this.input.getMeasureview().getShowLegend();
        // A missing setting counts as shown. forceLegend can only switch the legend on, never off.
        boolean showLegend = (showLegendInput != null) ? showLegendInput.booleanValue() : true;
        showLegend = showLegend || this.forceLegend;
        if (!showLegend) return;

        SignalXYGraph lastGraph = null;
        final List<SignalXYGraph> graphs = this.chart.xyGraphList;
        if (!graphs.isEmpty()) {
            lastGraph = graphs.get(graphs.size() - 1);
        }
        // No graphs means no legend, even when forced.
        if (lastGraph == null) return;

        // Eine gemeinsame Legende fuer alle Diagramme anlegen
        final SignalLegend legend = mergeAllLegends(lastGraph);

        // Centred horizontally and not stretched vertically. Being added after all graphs, it sits
        // below them.
        org.eclipse.draw2d.GridData gridData = new org.eclipse.draw2d.GridData(SWT.CENTER, SWT.FILL, true, false);
        this.chart.getChartPanel().add(legend, gridData);
    }

    /**
     * Holt sich von allen Diagrammen alle Traces und erzeugt eine entsprechende Merge-Traceliste für eine Legende.
     * <p>
     * Die erzeugten Trace-Elemente enthalten keinerlei Daten, sondern nur Informationen zu Anzeigenamen und Farbe.
     *
     * @return erzeugte Legendenansicht, welche den Diagrammbereich gesamtheitlich anzeigt
     */
    private SignalLegend mergeAllLegends(SignalXYGraph templateGraph) {
        // 1) Anlegen in Vorlagenaufmachung von der existierenden Legende
        final Map<Axis, Legend> lmap = templateGraph.getLegendMap();
        // Styling comes from the legend of the given graph's primary Y axis. Its copied entries
        // are cleared so that only the merged entries below remain.
        final Legend templateLegend = lmap.get(templateGraph.getPrimaryYAxis());
        final SignalLegend merged = new SignalLegend(templateLegend, templateGraph);
        merged.getTraceList().clear();

        // 2) Mischen von allen Traces in den einzelnen Plot-Bereichen
        for (final SignalXYGraph graph : this.chart.xyGraphList) {
            final List<Trace> traceList = graph.getPlotArea().getTraceList();
            for (Trace trace : traceList) {
                // Only the displayed name is cut to 150 characters. The colour lookup below still
                // uses the full trace name.
                final String legendEntryName = StringUtil.reduceLength(trace.getName(), 150);

                final Trace dummyTrace = new Trace(legendEntryName);
                // Bound to the template graph's axes with the empty provider, so each entry
                // carries only a name and colour.
                dummyTrace.init(templateGraph.getPrimaryXAxis(), templateGraph.getPrimaryYAxis(), EMPTY_DATAPROVIDER);

                dummyTrace.setTraceColor(this.input.getSignalColorProvider().getSignalColor(trace.getName()));

                merged.addTrace(dummyTrace);

            }

        }
        return merged;
    }

    /**
     * Erzeugt ein einzelnes {@link SignalXYGraph}, in welches n Signalsystem-Achsen einzuhängen sind, welche parallel in y-Richtung angeordnet
     * sind.
     *
     * @param ySignalMap Map den Signalsystem-Achsen (=Parameterbereich der Diagrammachsen, also 1 oder n) und den darin enthaltenen Signalen,
     *        welche sich in diese Achse in einem Diagramm einzuhängen sind.
     */
    @SuppressWarnings("null")
    private SignalXYGraph createGraph(Map<Signalsystem, Set<Signal>> ySignalMap) throws IllegalStateException {
        SignalXYGraph graph = new SignalXYGraph(this.chart.getOperationManager(), this.chart);

        // Traces and Y ranges are set before the listeners below are attached, so this initial Y
        // scaling is not reported to the ChartNotifier.
        addChartTraces(graph, ySignalMap);

        // Held as a live reference. The listener reads the list when it fires, so graphs added
        // later are included. This graph itself joins only after the caller adds it.
        final List<SignalXYGraph> xyGraphs = this.chart.xyGraphList;

        // Range der primaeren X-Achse fuer alle Diagramme der xyGraph-Liste uebernehmen
        IAxisListener xAxisChangeListener = new AxisListener() {
            @Override
            public void axisRangeChanged(Axis axis, Range old_range, Range new_range) {
                Range sourceRange = axis.getRange();
                for (XYGraph xyGraph : xyGraphs) {
                    Range targetRange = xyGraph.getPrimaryXAxis().getRange();
                    // Skipping equal ranges stops the graphs from setting each other's range over
                    // and over through this same listener.
                    if (!sourceRange.equals(targetRange)) {
                        xyGraph.getPrimaryXAxis().setRange(sourceRange);
                    }
                }
            }
        };
        graph.getPrimaryXAxis().addListener(xAxisChangeListener);

        // Bereichsaenderungen aller Achsen an den ChartNotifier melden
        IAxisListener axisListener = new AxisListener() {
            @Override
            public void axisRangeChanged(Axis axis, Range oldRange, Range newRange) {
                // Read at event time, so events go to the composite the factory currently targets
                // after reCreateChartCompositeContent.
                final ChartComposite localChart = ChartFactory.this.chart;
                localChart.getChartNotifier().fireSignalSystemRangeChanged(axis.getTitle(), newRange.getLower(), newRange.getUpper());
            }
        };

        final List<Axis> axisList = graph.getAxisList();
        for (Axis axis : axisList) {
            axis.addListener(axisListener);
        }

        // Titel und Skalierung der X-Achse
        final Signalsystem xSigSystem = this.input.getXAxis();
        if (xSigSystem != null) {
            Axis xAxis = graph.getPrimaryXAxis();
            xAxis.setTitle(xSigSystem.getSystem());

            // Skalierung auf neuen Bereich oder Initialdarstellung einstellen
            applyRangeOrAutoscale(xSigSystem, xAxis);
        }

        // Per-graph legends are hidden. createLegend adds a single merged legend for all graphs
        // instead.
        graph.setShowLegend(false);

        // Hinzu fügen des neuen Diagramms
        int heightHint = MIN_HEIGHT_XAXIS + MIN_HEIGHT_GRAPH_WITHOUT_XAXIS;
        org.eclipse.draw2d.GridData gridData = new org.eclipse.draw2d.GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.heightHint = heightHint;
        // The constraint is set before add(). createSeparateCharts later reads it back to lower
        // the height.
        this.chart.getChartPanel().getLayoutManager().setConstraint(graph, gridData);

        this.chart.getChartPanel().add(graph);
        return graph;
    }

    /**
     * Fuellt ein bestehendes {@link XYGraph}-Diagrammobjekt
     *
     * @param xyGraph Diagrammobjekt, in welches einzuhaengen ist
     * @param ySignalMap Map den Signalsystem-Achsen (=Parameterbereich der Diagrammachsen, also 1 oder n) und den darin enthaltenen Signalen,
     *        welche in ein einzelnes Diagramm einzuhängen sind.
     */
    private void addChartTraces(XYGraph xyGraph, Map<Signalsystem, Set<Signal>> ySignalMap) {
        // Erst mal alle Daten an Y-Achsen hinzufügen
        Signalsystem[] sigSystemList = ySignalMap.keySet().toArray(new Signalsystem[0]);
        for (int i = 0; i < sigSystemList.length; i++) {
            final Signalsystem sigSystem = sigSystemList[i];
            final String yAxisTitle = sigSystem.getSystem();

            Axis yAxis;
            // Only the first signal system uses the primary Y axis. Each further one gets its own
            // axis in the same plot area.
            if (i >= 1) {
                // Einhaengen einer weiteren Y-Achse im Plot-Bereich
                yAxis = new AxesFactory(this.chart).createYAxis(yAxisTitle);
                xyGraph.addAxis(yAxis);
            } else {
                yAxis = xyGraph.getPrimaryYAxis();
                yAxis.setTitle(yAxisTitle);
            }

            final Set<Signal> signalList = ySignalMap.get(sigSystem);

            // Signaldaten als x/y-Puffer holen
            Map<Signal, Pair<double[], double[]>> signalData = this.input.getSignalValueManager().getDataBySignal(signalList);
            for (Map.Entry<Signal, Pair<double[], double[]>> entry : signalData.entrySet()) {
                final String signalName = entry.getKey().getLabel();

                double[] xData = entry.getValue().t1;
                double[] yData = entry.getValue().t2;

                // DataProvider mit der Puffergroesse der Signaldaten anlegen
                CircularBufferDataProvider dataProvider = new CircularBufferDataProvider(false);
                // The buffer is sized to the x samples of this signal, e.g. 500 x values give a
                // buffer of 500.
                dataProvider.setBufferSize(xData.length);
                dataProvider.setCurrentXDataArray(xData);
                dataProvider.setCurrentYDataArray(yData);

                // Trace an die primaere X-Achse und die zugehoerige Y-Achse haengen
                Trace trace = new Trace(signalName, xyGraph.getPrimaryXAxis(), yAxis, dataProvider);

                // Colour is looked up by signal label, the same key mergeAllLegends uses via the
                // trace name, so legend and plot colours match.
                trace.setTraceColor(this.input.getSignalColorProvider().getSignalColor(signalName));

                xyGraph.addTrace(trace);
            }

            // Skalierung einstellen: im Modus SEPARATE immer Autoscale, sonst Bereich des Signalsystems
            if (input.getChartMode() != ChartMode.SEPARATE) {
                applyRangeOrAutoscale(sigSystem, yAxis);
            } else {
                yAxis.performAutoScale(true);
            }

        }
    }

    /**
     * Fuer den Fall, dass Cursorattribute in der {@link ChartEditorInput#getMeasureview()}-Gruppe gesetzt sind,
     * werden die Annotationen angelegt.
     */
    private void addAnnotations() {
        final Tracecursor crs = this.input.getMeasureview().getTracecursor();
        // Without a trace cursor, no annotation is created and no property change is fired.
        if (crs == null) return;

        // Boolean.TRUE.equals treats a null state as off.
        if (Boolean.TRUE.equals(crs.getMainCursorState())) {
            final SignalAnnotation annotation = addAnnotation(CursorKind.MAIN, crs.getMainsignal(), crs.getMainCursorX(), crs.getMainCursorY());
            if (annotation != null) {
                // Eine ggf. erfolgte Neukalkulation/Einstellung des Cursors im Wertedatensatz ruecksichern
                crs.setMainCursorY(annotation.getYValue());
            }
        }
        if (Boolean.TRUE.equals(crs.getTraceCursorState())) {
            final SignalAnnotation annotation = addAnnotation(CursorKind.TRACE, crs.getTracesignal(), crs.getTraceCursorX(), crs.getTraceCursorY());
            if (annotation != null) {
                // Eine ggf. erfolgte Neukalkulation/Einstellung des Cursors im Wertedatensatz ruecksichern
                crs.setTraceCursorY(annotation.getYValue());
            }
        }

        // Aenderung am Tracecursor melden
        Activator.firePropertyChangeEvent(this, "tracecursor", null, crs);
    }

    /**
     * Legt einen Cursor als {@link SignalAnnotation} im ersten passenden Diagramm an und ergaenzt in allen anderen
     * Diagrammen eine entsprechende Slave-Annotation.
     *
     * @param cursorKind Cursor-Annotationstyp
     * @param mainSignalViewElement Signalview-Daten. Bei <code>null</code> wird der Cursor frei positioniert
     * @param xAbsValue X-Wert des Cursors
     * @param yOffset1 Y-Wert des Cursors (nur bei freiem Cursor verwendet)
     * @return erzeugte Annotation oder <code>null</code>
     */
    private SignalAnnotation addAnnotation(CursorKind cursorKind, Signalview mainSignalViewElement, Double xAbsValue, Double yOffset1) {
        SignalAnnotation signalAnnotation = null;
        SignalXYGraph primaryGraph = null;

        if (mainSignalViewElement != null) {
            final String signalName = mainSignalViewElement.getSignal().getLabel();

            // The first graph whose createCursorOnSignal returns non-null owns the cursor. Later
            // graphs are not tried.
            for (final SignalXYGraph graph : this.chart.xyGraphList) {
                signalAnnotation = graph.createCursorOnSignal(cursorKind, signalName, xAbsValue);

                if (signalAnnotation != null) {
                    primaryGraph = graph;
                    break;
                }
            }
        } else {
            // Free-Cursor: nur bei genau einem Diagramm mit genau einer Y-Achse
            if (this.chart.xyGraphList.size() == 1) {
                final SignalXYGraph graph = this.chart.xyGraphList.get(0);
                if (graph.getYAxisList().size() == 1) {
                    signalAnnotation = graph.createCursorFree(cursorKind, xAbsValue, yOffset1);
                    primaryGraph = graph;
                }
            }
        }

        if ((signalAnnotation != null) && (primaryGraph != null)) {
            // Uebernehmen der Annotationsvorlage in alle anderen Diagramme
            for (final SignalXYGraph graph : this.chart.xyGraphList) {
                if (graph == primaryGraph) continue;

                graph.createSlaveAnnotation(signalAnnotation);
            }
            return signalAnnotation;
        }
        return signalAnnotation;
    }

    /**
     * Sind im <code>sigSystem</code> Minimum und Maximum hinterlegt, wird die {@link Axis} auf diesen Wertebereich gesetzt,
     * ansonsten wird sie automatisch skaliert.
     *
     * @param sigSystem Signalsystem mit dahinter liegenden Bereichsdaten
     * @param yAxis einzustellende Achse
     */
    private static void applyRangeOrAutoscale(Signalsystem sigSystem, Axis yAxis) {
        final Double rangeMin = sigSystem.getRangeMin();
        final Double rangeMax = sigSystem.getRangeMax();

        // Both bounds are needed. With only one bound present, the axis is autoscaled.
        if ((rangeMin != null) && (rangeMax != null)) {
            yAxis.setRange(new Range(rangeMin, rangeMax));
        } else {
            yAxis.performAutoScale(true);
        }
    }
}
