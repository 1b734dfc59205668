/*
 * Process-wide singleton holding the elements of the last copy or cut together with an int action
 * code. Every read and write of the two fields happens inside synchronized methods of the one
 * instance, and dispose reaches the fields only through clear.
 */
package de.vw.exam.client.report.manager.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The plug-in's internal clipboard: the elements last copied or cut in the report trees and the
 * action that put them there (0 = copy, 1 = cut).
 */
public final class Clipboard {

    private static final Clipboard INSTANCE = new Clipboard();

    /**
     * Never null, because setContent and clear both substitute a new empty list, so isEmpty needs
     * no null check.
     */
    private List<Object> content = new ArrayList<Object>();

    /**
     * Starts at 0, the copy code, since an int field defaults to zero.
     */
    private int action;

    private Clipboard() {
    }

    /**
     * @return the one clipboard of the application
     */
    public static Clipboard getClipboard() {
        return INSTANCE;
    }

    /**
     * @return the elements on the clipboard, the list that was stored (empty when cleared)
     */
    public synchronized List<Object> getContent() {
        return content;
    }

    /**
     * Replaces the content with the given list (stored as given; null empties the clipboard).
     */
    public synchronized void setContent(final List<Object> content) {
        // The caller's own list object is kept, so any later change the caller makes to it shows
        // up on the clipboard.
        this.content = content != null ? content : new ArrayList<Object>();
    }

    /**
     * @return the action of the content: 0 copy, 1 cut
     */
    public synchronized int getAction() {
        return action;
    }

    /**
     * @param action 0 for copy, 1 for cut
     */
    public synchronized void setAction(final int action) {
        this.action = action;
    }

    /**
     * @return true if nothing is on the clipboard
     */
    public synchronized boolean isEmpty() {
        return content.isEmpty();
    }

    /**
     * Empties the clipboard and resets the action to copy, so nothing counts as cut any more.
     */
    public synchronized void clear() {
        content = new ArrayList<Object>();
        action = 0;
    }

    /**
     * Releases the elements held (same as {@link #clear()}).
     */
    public void dispose() {
        clear();
    }
}
