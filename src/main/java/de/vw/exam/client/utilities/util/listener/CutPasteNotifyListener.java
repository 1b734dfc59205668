/*
 * Static hub for cut-and-paste state. Views register PropertyChangeListeners, and code fires one
 * event after a cut and another when a pending cut is abandoned. Both fire methods share one
 * listener list, and each event reaches every listener in registration order on the calling
 * thread.
 */
package de.vw.exam.client.utilities.util.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells views that elements were cut to the clipboard, or that a pending cut was given up, so
 * they can show or stop showing the elements as cut. Events are delivered on the caller's thread.
 */
public final class CutPasteNotifyListener {

    /** Property of the event fired on a cut; its source is the collection of cut elements. */
    public static final String CUT_PROPERTY = "cutPropertyChanged";

    /** Property of the event fired when a pending cut is given up. */
    public static final String CANCEL_CUT_PROPERTY = "cutPropertyChangedEsc";

    /**
     * A copy-on-write list lets a listener add or remove listeners while an event is being
     * delivered; the loop in fire walks a snapshot and is not disturbed.
     */
    private static final CopyOnWriteArrayList<PropertyChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    private CutPasteNotifyListener() {
    }

    /**
     * Adds a listener; adding it twice has no effect.
     * @param listener the listener
     */
    public static void addPropertyChangeListener(final PropertyChangeListener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    /**
     * Removes a listener.
     * @param listener the listener
     */
    public static void removePropertyChangeListener(final PropertyChangeListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Fires {@value #CUT_PROPERTY} with the cut elements as source and new value.
     * @param cutElements the elements just cut
     */
    public static void fireCutPropertyChangeEvent(final Collection<?> cutElements) {
        // PropertyChangeEvent rejects a null source, so a null collection is replaced by this
        // class as source, while the new value stays null.
        final Object source = cutElements != null ? cutElements : CutPasteNotifyListener.class;
        fire(new PropertyChangeEvent(source, CUT_PROPERTY, null, cutElements));
    }

    /**
     * Fires {@value #CANCEL_CUT_PROPERTY}.
     */
    public static void fireCutPropertyChangeEventCancelCut() {
        fire(new PropertyChangeEvent(CutPasteNotifyListener.class, CANCEL_CUT_PROPERTY, null, null));
    }

    private static void fire(final PropertyChangeEvent event) {
        // An exception from one listener stops delivery to the listeners after it and reaches the
        // caller of the fire method.
        for (final PropertyChangeListener listener : LISTENERS) {
            listener.propertyChange(event);
        }
    }
}
