/*
 * Keeps a view's int and int-array settings across sessions in the workbench memento. init holds
 * on to the memento the view was opened with, and the getters read from it, falling back to the
 * registered defaults and then to 0 or an empty array. So register defaults before the first read.
 * When the workbench saves, the new memento is open for writing only while the subclass's
 * saveState() runs.
 */
package de.vw.exam.client.common.ui.views;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * View that keeps named int and int-array values (column widths, sort order, sash weights, ...)
 * in its memento between sessions. Subclasses register defaults in
 * {@link #init(IViewSite, IMemento)}, read values while building their controls and write them in
 * {@link #saveState()}, which runs when the workbench saves the view's state.
 */
public abstract class StateSavingViewPart extends ViewPart {

    /**
     * Consulted only when the restored memento lacks the key.
     */
    private final Map<String, Integer> defaultInts = new HashMap<>();
    private final Map<String, int[]> defaultArrays = new HashMap<>();
    /**
     * Null when the view has no saved state, so every getter falls back to the defaults. Stored
     * values never reach it, so for the whole session the getters return the values the view
     * started with.
     */
    private IMemento restored;
    /**
     * Set only while saveState() runs; a store call at any other time meets null and fails with a
     * NullPointerException.
     */
    private IMemento target;

    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
        this.restored = memento;
    }

    @Override
    public void saveState(IMemento memento) {
        super.saveState(memento);
        target = memento;
        try {
            saveState();
        } finally {
            // Cleared even when the subclass throws, so the memento is never written after the
            // workbench has taken it back.
            target = null;
        }
    }

    /**
     * Stores the view's values with {@link #storeIntValue} and {@link #storeArrayValue}.
     */
    protected abstract void saveState();

    /** Sets the value returned for key while the memento holds none. */
    protected void putDefaultInt(String key, int value) {
        defaultInts.put(key, value);
    }

    /** Sets the array returned for key while the memento holds none. */
    protected void putDefaultArray(String key, int[] value) {
        // Cloned so that later changes to the caller's array leave the default as it was.
        defaultArrays.put(key, value.clone());
    }

    /** @return the stored value of key, else its default, else 0 */
    protected int getIntValue(String key) {
        Integer value = restored == null ? null : restored.getInteger(key);
        if (value != null) {
            return value;
        }
        return defaultInts.getOrDefault(key, 0);
    }

    /** @return the stored array of key, else its default, else an empty array */
    protected int[] getArrayValue(String key) {
        String stored = restored == null ? null : restored.getString(key);
        if (stored != null) {
            try {
                // An empty string means an empty array, because splitting it would give one empty
                // token that parseInt rejects. For example, "120,80" becomes {120, 80}.
                return stored.isEmpty() ? new int[0]
                    : Arrays.stream(stored.split(",")).mapToInt(Integer::parseInt).toArray();
            } catch (NumberFormatException e) {
                // A damaged entry counts as missing.
            }
        }
        int[] value = defaultArrays.get(key);
        // A copy is returned, so callers may change the array without changing the default.
        return value == null ? new int[0] : value.clone();
    }

    /** Stores a value; only allowed within {@link #saveState()}. */
    protected void storeIntValue(String key, int value) {
        target.putInteger(key, value);
    }

    /** Stores an array; only allowed within {@link #saveState()}. */
    protected void storeArrayValue(String key, int[] value) {
        // Written as comma-separated decimals, e.g. {120, 80} as "120,80" and an empty array as
        // "", which getArrayValue reads back as the same array.
        target.putString(key, Arrays.stream(value).mapToObj(Integer::toString).collect(Collectors.joining(",")));
    }
}
