package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import de.vw.exam.client.report.manager.measure.util.CursorKind;

/**
 * Schnittstelle fuer einen Listener, der ueber bestimmte Ereignissen an einem Chart informiert werden soll.
 */
public interface IChartListener {

    /**
     * Benachrichtigt den Listener, dass ein neuer Cursor erstellt wurde
     * @param cursorKind Art des Cursors
     * @param newX
     * @param newY
     * @param signalName
     */
    void cursorCreated(CursorKind cursorKind, double newX, double newY, String signalName);

    /**
     * Benachrichtigt den Listener, dass ein Cursor geloescht wurde
     * @param cursorKind Art des Cursors
     */
    void cursorDeleted(CursorKind cursorKind);

    /**Benachrichtigt den Listener, dass ein Cursor verschoben wurde.
     * @param cursorKind Art des Cursors
     * @param newX
     * @param newY
     * @param signalName 
     */
    void cursorMoved(CursorKind cursorKind, double newX, double newY, String signalName);

    /**
     * Notifies the listener that the range of a SignalSystem axes has changed
     * @param signalSystemName name of the signal system axes
     * @param newMin minimum value of the axes
     * @param newMax maximum value of the axes
     */
    void signalSystemRangeChanged(String signalSystemName, double newMin, double newMax);

}
