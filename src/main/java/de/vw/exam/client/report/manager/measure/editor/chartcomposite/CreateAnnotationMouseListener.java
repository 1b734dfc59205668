package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import de.vw.exam.client.report.manager.measure.util.CursorKind;

import java.util.List;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;

/**
 * MouseListener, der beim Loslassen der Maustaste eine Annotation erzeugt. Wird einem {@link SignalXYGraph} hinzugefuegt.
 */
class CreateAnnotationMouseListener implements MouseListener {
    /**
     * Referenz auf {@link SignalXYGraph}, an den der CreateAnnotationMouseListener angehaengt wird.
     */
    private final SignalXYGraph signalXYGraph;
    /**
     * Art der Annotation.
     */
    private CursorKind cursorKind;
    /**
     * Wahrheitswert, ob der Annotation nicht signal-gebunden ist.
     */
    private boolean free;

    /**
     * Interner Konstruktor.
     *
     * @param signalXYGraph Referenz auf {@link SignalXYGraph}, an den der CreateAnnotationMouseListener angehaengt wird.
     */
    public CreateAnnotationMouseListener(SignalXYGraph signalXYGraph) {
        this.signalXYGraph = signalXYGraph;
    }

    /**
     * Setter fuer {@link CreateAnnotationMouseListener#cursorKind}.
     *
     * @param cursorKind neue Art der Annotation
     */
    public void setCursorKind(CursorKind cursorKind) {
        this.cursorKind = cursorKind;
    }

    /**
     * Setter fuer {@link CreateAnnotationMouseListener#free}.
     *
     * @param free
     */
    public void setFree(boolean free) {
        this.free = free;
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        SignalAnnotation annotation = null;
        // Acts only when the mouse button is released. Press and double-click do nothing.
        Point mouseLocation = me.getLocation();
        if (this.free) {
            // Ermittelt die Position, an welche die Annotation erzeugt werden soll
            double xValue = this.signalXYGraph.getPrimaryXAxis().getPositionValue(mouseLocation.x, false);
            double yValue = this.signalXYGraph.getPrimaryYAxis().getPositionValue(mouseLocation.y, false);

            annotation = this.signalXYGraph.createAnnoationFree(xValue, yValue, this.cursorKind);
        } else {
            List<Trace> traceList = this.signalXYGraph.getPlotArea().getTraceList();
            // All traces of this graph are offered. A null result means no trace qualified and
            // nothing is added.
            annotation = this.signalXYGraph.createAnnotationOnSignal(traceList, mouseLocation, null, this.cursorKind);
        }

        // Annotation wird geadded
        if (annotation != null) {
            // The composite is told which graph owns the annotation.
            this.signalXYGraph.chartComposite.addAnnotation(annotation, this.signalXYGraph);
        }

    }

    @Override
    public void mousePressed(MouseEvent me) {
        // NOP
    }

    @Override
    public void mouseDoubleClicked(MouseEvent me) {
        // NOP
    }
}
