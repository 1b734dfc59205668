/*
 * Shows a multi-line text in a borderless, always-on-top popup shell at the control's screen
 * position, and copies its content back into the cell text when the popup is deactivated.
 * createPopup must run first: it creates the shell and text, fills in the items and, only for
 * non-null items, registers the Deactivate listener. dropDown(true) sizes and opens the popup
 * below the control, or above it when there is no room below. The Deactivate event writes the text
 * to celltext and calls dropDown(false), which disposes the popup. A dispose listener added when
 * opening then notifies the editor through focusLost and disposeCombo.
 */
package de.vw.exam.client.report.manager.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Popup text editor shown below a cell text; the entered text is written back
 * into the cell when the popup is deactivated.
 */
public final class ComboText extends Composite {
    private Text combotext;
    private final Text celltext;
    protected Shell popup;
    protected final Listener listener;
    protected TextCellEditorWithDialogOption editor;
    private final Composite parent;

    public ComboText(final Composite parent, int style, final Text celltext) {
        super(parent, ComboText.checkStyle(style));
        this.celltext = celltext;
        this.parent = parent;
        this.listener = new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // Reacts only to events from the current popup shell; events from other widgets
                // are ignored.
                if (ComboText.this.popup == event.widget) {
                    ComboText.this.popupEvent(event);
                    return;
                }
            }
        };
    }

    /**
     * Keeps only the border, read-only, flat and text-direction bits; for example SWT.BORDER |
     * SWT.MULTI yields SWT.BORDER.
     */
    private static int checkStyle(final int style) {
        // only allow the style bits we know about
        final int mask = SWT.BORDER
                       | SWT.READ_ONLY
                       | SWT.FLAT
                       | SWT.LEFT_TO_RIGHT
                       | SWT.RIGHT_TO_LEFT;
        return style & mask;
    }

    void createPopup(String items, TextCellEditorWithDialogOption ed) {

        this.editor = ed;
        this.popup = new Shell(this.getShell(), SWT.NO_TRIM | SWT.ON_TOP);

        this.combotext = new Text(this.popup, SWT.MULTI | SWT.WRAP
                | SWT.V_SCROLL);
        if (items != null) {

            this.combotext.setText(items);
            // Selecting all text lets the first keystroke replace the items.
            this.combotext.selectAll();

            final int[] popupEvents = new int[] { SWT.Deactivate };

            for (final int popupEvent : popupEvents) {
                this.popup.addListener(popupEvent, this.listener);
            }
            return;
        }
    }

    void dropDown(final boolean drop) {
        // Closing path, taken only when a popup exists and an editor is set. Disposing the shell
        // fires the dispose listener added when it was opened.
        if (!drop && this.popup != null && !this.popup.isDisposed() && this.editor != null) {
            this.combotext.dispose();
            this.combotext = null;
            this.popup.dispose();
            this.popup = null;
            return;
        }
        if (this.editor != null) {
            final int editorHeight = this.parent.getBounds().height;
            final int cellSize = this.celltext.getBounds().width;
            final Display display = this.celltext.getDisplay();
            final Rectangle parentRect = display.map(this.celltext.getParent(),
                    null, this.getBounds());
            final Point listSize = this.getSize();
            final Rectangle displayRect = this.getMonitor().getClientArea();
            int width = cellSize;
            // The popup is as wide as the cell and half as tall as the parent composite.
            int height = editorHeight / 2;
            int x = parentRect.x;
            int y = parentRect.y + listSize.y;
            // Flips the popup above the control when it would pass the monitor's bottom edge, and
            // shifts it left when it would pass the right edge.
            if (y + height > displayRect.y + displayRect.height) {
                y = parentRect.y - height;
            }
            if (x + width > displayRect.x + displayRect.width) {
                x = displayRect.x + displayRect.width
                        - width;
            }
            this.combotext.setBounds(1, 1, cellSize, editorHeight / 2);
            this.popup.setBounds(x, y, cellSize, editorHeight / 2);
            this.combotext.setFocus();
            this.popup.open();
        }
        this.popup.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(final DisposeEvent e) {
                ComboText.this.popup.removeListener(SWT.Deactivate,
                        ComboText.this.listener);
                ComboText.this.editor.focusLost();
                ComboText.this.editor.disposeCombo();
            }
        });

    }

    void popupEvent(final Event event) {
        switch (event.type) {
        case SWT.Deactivate:
            // The text is copied before dropDown(false) disposes the text widget.
            this.celltext.setText(this.combotext.getText());
            this.dropDown(false);
            break;
        default:
            break;
        }
    }

}
