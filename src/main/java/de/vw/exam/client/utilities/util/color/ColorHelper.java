package de.vw.exam.client.utilities.util.color;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Shared colors by key. SWT colors hold no system resource, so they need not be disposed.
 */
public final class ColorHelper {

    private static final Map<String, Color> COLORS = new ConcurrentHashMap<>();

    static {
        getOrCreate("white", new RGB(255, 255, 255));
        getOrCreate("orange", new RGB(255, 165, 0));
    }

    private ColorHelper() {
    }

    /**
     * Returns the color stored under a key: a name such as "white" or "orange", or a key
     * registered by {@link #getOrCreate}.
     * @param key the key
     * @return the color, or null if none is stored under the key
     */
    public static Color get(final String key) {
        return COLORS.get(key);
    }

    /**
     * Returns the color stored under a key, storing the given value first if the key is new.
     * @param key the key
     * @param rgb the color value used for a new key
     * @return the color stored under the key
     */
    public static Color getOrCreate(final String key, final RGB rgb) {
        return COLORS.computeIfAbsent(key, k -> new Color(rgb));
    }

    /**
     * Returns the color for a value, keyed by its nine digit form "rrrgggbbb", e.g. "255165000".
     * @param rgb the color value
     * @return the color
     */
    public static Color getOrCreate(final RGB rgb) {
        return getOrCreate(String.format("%03d%03d%03d", rgb.red, rgb.green, rgb.blue), rgb);
    }
}
