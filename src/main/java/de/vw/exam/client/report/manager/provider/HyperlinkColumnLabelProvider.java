/*
 * Base class for a styled cell label provider that draws one viewer column as clickable links and
 * handles the cursor and clicks for them. initialize must run first: it stores the viewer control,
 * resolves the link colour and the hand and wait cursors, registers three mouse listeners on the
 * control and builds the underline styler. The link column is not configured up front; it is taken
 * from the first cell passed to update, and after that isLinkCell accepts only that column.
 * Subclasses decide through getLinkText which elements are links and react to clicks in
 * linkActivated. dispose detaches the listeners again.
 */
package de.vw.exam.client.report.manager.provider;

import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Basisimplementierung eines LabelProvider, der dafuer sorgt, dass in einer bestimmten Spalte Links
 * angezeigt werden, die bei Maus-Interaktion auch korrekt reagieren.
 */
public abstract class HyperlinkColumnLabelProvider extends StyledCellLabelProvider {

    /** Der Viewer. */
    protected Control viewerCtrl;

    /** The link color. */
    private Color linkColor;

    /** The styler. */
    private StyledString.Styler styler;

    /** Der Hand-Cursor. */
    protected Cursor linkCursor;

    /** Cursor fuer teure Aktionen etc. */
    protected Cursor busyCursor;

    /** Change-Flag fuer den Link-Cursor. */
    private boolean linkEntered = false;

    /** Die Spalte, in der (normalerweise ausschliesslich) die Links angezeigt werde. */
    private int colIndex = -1;

    /** Mousetracker, Implementierung von MouseTrackListener. */
    private MouseTrackListener mouseTrackListener = new MouseTrackListener() {

        public void mouseHover(final MouseEvent e) {
            /* mouseHover kann uebergangen werden */
        }

        // Leaving the control counts as leaving any link, so the cursor is reset even when the
        // last move event was over a link cell.
        public void mouseExit(final MouseEvent e) {
            resetCursor();
        }

        public void mouseEnter(final MouseEvent e) {
            handleCursor(e);
        }
    };

    /** The mouse move listener. */
    private MouseMoveListener mouseMoveListener = new MouseMoveListener() {

        public void mouseMove(final MouseEvent e) {
            handleCursor(e);
        };
    };

    /** The mouse listener. */
    private MouseListener mouseListener = new MouseAdapter() {

        @Override
        public void mouseDown(final MouseEvent e) {
            // Only a left-button press that is not the second press of a double click opens a
            // link, because e.count is 2 for that press; a double click therefore calls
            // linkActivated at most once.
            if (e.button == 1 && e.count != 2) {
                handleMouseDown(e);
            }
        }

        @Override
        public void mouseDoubleClick(final MouseEvent e) {
            // macht nichts
        }

        private void handleMouseDown(final MouseEvent e) {
            Point pt = new Point(e.x, e.y);
            ViewerCell cell = getViewer().getCell(pt);
            if (cell != null && isLinkCell(cell)) {
                // The wait cursor is shown while linkActivated runs synchronously on the UI
                // thread, and the hand cursor is set again afterwards because the pointer is still
                // over the link.
                viewerCtrl.setCursor(busyCursor);
                linkActivated(cell.getElement());
                viewerCtrl.setCursor(linkCursor);
            }
        }
    };

    /**
     * Runs for every enter and move event. linkEntered makes enterLink and the hand cursor fire
     * only on the change into a link cell, not on each move within it, and any position that is
     * not a link goes to resetCursor.
     */
    protected final void handleCursor(final MouseEvent e) {
        Point pt = new Point(e.x, e.y);
        ViewerCell cell = getViewer().getCell(pt);
        if (cell != null && isLinkCell(cell)) {
            if (!linkEntered) {
                enterLink();
                viewerCtrl.setCursor(linkCursor);
                linkEntered = true;
            }
        }
        else {
            resetCursor();
        }
    }

    /**
     * Returns early unless a link was entered, so each enterLink is matched by one exitLink; a
     * null cursor gives the control its default cursor back.
     */
    protected final void resetCursor() {
        if (!linkEntered) {
            return;
        }
        viewerCtrl.setCursor(null);
        linkEntered = false;
        exitLink();
    }

    /**
     * A cell is a link only if it lies in the column recorded by update and its element has link
     * text.
     */
    protected final boolean isLinkCell(final ViewerCell cell) {
        int colIdx = cell.getColumnIndex();
        if (colIdx == colIndex) {
            Object element = cell.getElement();
            return isLink(element);
        }
        return false;
    }

    /**
     * Hook for subclasses that is read once in initialize to build the styler; a different result
     * after initialize does not change the styling.
     */
    public boolean underlineLink() {
        return true;
    }

    /**
     * Hook for subclasses that is read once in initialize; returning null makes initialize fall
     * back to the system blue.
     */
    public Color linkColor(final Display disp) {
        return toColor(LinkColor.Normal, disp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(final ColumnViewer viewer, final ViewerColumn column) {
        super.initialize(viewer, column);
        boolean theUnderlineLink = underlineLink();
        Control theControl = viewer.getControl();
        Display disp = theControl.getDisplay();
        // Both hooks are called before viewerCtrl is assigned, so an override cannot yet use this
        // provider's control.
        Color theLinkColor = linkColor(disp);
        viewerCtrl = theControl;
        linkColor = theLinkColor;
        if (linkColor == null) {
            linkColor = disp.getSystemColor(SWT.COLOR_BLUE);
        }
        // System cursors belong to the display and must not be disposed, so dispose only drops
        // these references.
        linkCursor = disp.getSystemCursor(SWT.CURSOR_HAND);
        busyCursor = disp.getSystemCursor(SWT.CURSOR_WAIT);
        viewerCtrl.addMouseTrackListener(mouseTrackListener);
        viewerCtrl.addMouseMoveListener(mouseMoveListener);
        viewerCtrl.addMouseListener(mouseListener);
        styler = new LinkStyler(theUnderlineLink);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void update(final ViewerCell cell) {
        // The first cell ever updated fixes the link column, so a provider attached to one column
        // learns its index without any setting.
        if (colIndex == -1) {
            colIndex = cell.getColumnIndex();
        }
        Object element = cell.getElement();
        // Example: when getLinkText returns a URL, the cell shows it in linkColor and underlined
        // if underlineLink was true; when it returns null, updateNonLink fills the cell.
        String text = getLinkText(element);
        if (text != null) {
            StyledString styledString = new StyledString(text, styler);
            cell.setText(styledString.toString());
            cell.setStyleRanges(styledString.getStyleRanges());
            cell.setForeground(linkColor);
        }
        else {
            updateNonLink(cell);
        }
        // super.update runs last so that painting picks up the text, style ranges and colour set
        // above.
        super.update(cell);
    }

    public static final String emptyToNull(final String s) {
        // Both null and "" map to null, and any other string is returned unchanged; for example, "
        // " stays " ".
        return s == null || s.length() == 0 ? null : s;
    }

    public static enum LinkColor {

        /** Normal. */
        Normal,
        /** Active. */
        Active,
        /** Blau. */
        Blue;
    }

    /**
     * Hilfsmethode zur Umrechnung der Enums in die Farbe
     * 
     * @param c
     *            die Farbe
     * @param disp
     *            das Display
     * @return SWT-Farbe
     */
    public static final Color toColor(final LinkColor c, final Display disp) {
        // Normal and Active use the display's JFace hyperlink colours, and Blue reaches the
        // default branch and gets the system blue.
        switch (c) {
            case Normal:
                return JFaceColors.getHyperlinkText(disp);
            case Active:
                return JFaceColors.getActiveHyperlinkText(disp);
            default:
                return disp.getSystemColor(SWT.COLOR_BLUE);
        }
    }

    /**
     * Sets only the underline flag; the foreground colour is set on each cell in update instead.
     */
    private static class LinkStyler extends StyledString.Styler {

        /** The underline. */
        private final boolean underline;

        /**
         * Instantiates a new link styler.
         * 
         * @param underline
         *            the underline
         */
        public LinkStyler(final boolean underline) {
            this.underline = underline;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void applyStyles(final TextStyle textStyle) {
            textStyle.underline = this.underline;
        }
    }

    /**
     * Ist/hat dieses Element einen Link?
     * 
     * @param element
     *            das Element
     * @return {@code true} fuer einen Link
     */
    protected boolean isLink(final Object element) {
        // The default computes the full link text only to test it for null; subclasses may
        // override it with a cheaper check.
        String text = getLinkText(element);
        if (text != null) {
            return true;
        }
        return false;
    }

    /**
     * Liefert den Link-Text, null fuer keinen Link
     * 
     * @param element
     *            das Element
     * @return der Linktext
     */
    protected abstract String getLinkText(final Object element);

    /**
     * Link wurde aktiviert
     * 
     * @param element
     *            das Element auf das geklickt wurde
     */
    protected abstract void linkActivated(final Object element);

    /**
     * Das Cell fuellen.
     * 
     * @param cell
     *            das Cell
     */
    protected void updateNonLink(final ViewerCell cell) {
        // Clears any text, style ranges and foreground that an earlier link rendering left on a
        // reused cell; subclasses call this first and then set their own content.
        cell.setText(null);
        cell.setStyleRanges(null);
        cell.setForeground(null);
    }

    /**
     * Maus geht auf Link.
     */
    protected void enterLink() {
        // macht nichts
    }

    /**
     * Maus verlaesst Link.
     */
    protected void exitLink() {
        // macht nichts
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // die maus-listeners rausnehmen
        if (viewerCtrl != null && !viewerCtrl.isDisposed()) {
            // Listeners can only be removed while the control is alive, because SWT rejects calls
            // on a disposed widget; each field is nulled after it has been removed.
            if (mouseTrackListener != null) {
                viewerCtrl.removeMouseTrackListener(mouseTrackListener);
                mouseTrackListener = null;
            }
            if (mouseMoveListener != null) {
                viewerCtrl.removeMouseMoveListener(mouseMoveListener);
                mouseMoveListener = null;
            }
            if (mouseListener != null) {
                viewerCtrl.removeMouseListener(mouseListener);
                mouseListener = null;
            }
            linkCursor = null;
            busyCursor = null;
            linkColor = null;
            viewerCtrl = null;
        }
        // super.dispose runs whether or not the control still existed, so the base class always
        // releases its own state.
        super.dispose();
    }

}
