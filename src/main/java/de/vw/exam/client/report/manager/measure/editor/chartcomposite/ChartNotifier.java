package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import de.vw.exam.client.report.manager.measure.util.CursorKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Informiert registrierte {@link IChartListener} ueber Aenderungen am Diagramm:
 * <ul>
 * <li>{@link #fireCursorCreated(CursorKind, double, double, String)},
 * <li>{@link #fireCursorDeleted(CursorKind)}
 * <li>{@link #fireCursorMoved(CursorKind, double, double, String)}
 * <li>{@link #fireSignalSystemRangeChanged(String, double, double)}.
 * </ul>
 */
public class ChartNotifier {

    /**
     * Listeners are called in registration order. Adding the same listener twice makes it fire
     * twice.
     */
    private List<IChartListener> chartListeners = new ArrayList<>();

    /**
     * Registriert einen {@link IChartListener} fuer die uebergebene Instanz.
     *
     * @param listener zu registrierender Listener
     */
    public void addChartListener(IChartListener listener) {
        chartListeners.add(listener);
    }

    /**
     * De-registriert einen {@link IChartListener} fuer die uebergebene Instanz.
     *
     * @param listener zu deregistrierender Listener
     */
    public void removeChartListener(IChartListener listener) {
        // Removes only the first occurrence of a listener registered more than once.
        chartListeners.remove(listener);
    }

    /**
     * @param cursorKind Kind
     * @param x
     * @param y
     * @param signalName
     */
    public void fireCursorCreated(CursorKind cursorKind, double x, double y, String signalName) {
        // Listeners must not be added or removed from inside a callback. The ArrayList iterator
        // would then throw ConcurrentModificationException.
        for (IChartListener listener : chartListeners) {
            listener.cursorCreated(cursorKind, x, y, signalName);
        }
    }

    /**
     * @param cursorKind Kind
     */
    public void fireCursorDeleted(CursorKind cursorKind) {
        for (IChartListener listener : chartListeners) {
            listener.cursorDeleted(cursorKind);
        }
    }

    /**
     * @param cursorKind Kind
     * @param newX
     * @param newY
     * @param signalName 
     */
    public void fireCursorMoved(CursorKind cursorKind, double newX, double newY, String signalName) {
        for (IChartListener listener : chartListeners) {
            listener.cursorMoved(cursorKind, newX, newY, signalName);
        }
    }

    /**
     * @param signalSystemName
     * @param newMin
     * @param newMax
     */
    public void fireSignalSystemRangeChanged(String signalSystemName, double newMin, double newMax) {
        for (IChartListener listener : chartListeners) {
            listener.signalSystemRangeChanged(signalSystemName, newMin, newMax);
        }
    }

}
