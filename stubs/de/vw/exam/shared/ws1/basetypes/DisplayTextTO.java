// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.basetypes;

/**
 * A text value as the server sends it for display.
 */
public class DisplayTextTO {

    private final String displayText;

    public DisplayTextTO(String displayText) {
        this.displayText = displayText;
    }

    /** The text to show. */
    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String toString() {
        return displayText;
    }
}
