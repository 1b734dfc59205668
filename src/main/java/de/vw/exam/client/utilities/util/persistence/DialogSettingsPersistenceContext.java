/*
 * Wraps one IDialogSettings section, storing ints and int arrays as strings. It reads them back
 * leniently: a missing or malformed entry never throws but yields the default or null.
 * StateSavingTableColumnListener writes column widths and order through it.
 */
package de.vw.exam.client.utilities.util.persistence;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * Reads and writes UI state values (column widths, column order, ...) in a dialog settings
 * section.
 */
public class DialogSettingsPersistenceContext {

    private final IDialogSettings settings;

    /**
     * @param settings the section the values are kept in
     */
    public DialogSettingsPersistenceContext(final IDialogSettings settings) {
        this.settings = settings;
    }

    /**
     * @param key the key
     * @param defaultValue the value for a missing or unreadable entry
     * @return the stored int, or the default
     */
    public int getInt(final String key, final int defaultValue) {
        try {
            // The null check gives the default for an absent key. An entry that is not a number,
            // such as "abc", makes getInt throw and also yields the default.
            return settings.get(key) == null ? defaultValue : settings.getInt(key);
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @param key the key
     * @param value the value to store
     */
    public void setInt(final String key, final int value) {
        settings.put(key, value);
    }

    /**
     * @param key the key
     * @return the stored int array, or null if there is none or it is unreadable
     */
    public int[] getIntArray(final String key) {
        final String[] values = settings.getArray(key);
        if (values == null) {
            return null;
        }
        final int[] result = new int[values.length];
        try {
            // One bad element, such as in {"120", "x"}, discards the whole array, so callers never
            // get a partly filled result.
            for (int i = 0; i < values.length; i++) {
                result[i] = Integer.parseInt(values[i]);
            }
        } catch (final NumberFormatException e) {
            return null;
        }
        return result;
    }

    /**
     * @param key the key
     * @param values the values to store
     */
    public void setIntArray(final String key, final int[] values) {
        // values must not be null. Each int is stored in decimal, so {2, 0, 1} becomes {"2", "0",
        // "1"}.
        final String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = Integer.toString(values[i]);
        }
        settings.put(key, strings);
    }
}
