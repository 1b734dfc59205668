package de.vw.exam.client.report.manager.editors.page;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Text;

/**
 * Focus listener that scrolls a multiline text field back to its start when
 * it loses the focus.
 */
public class MultilineTextFocusListener implements FocusListener {
    
    @Override
    public void focusLost(FocusEvent e) {
        // Other widget types are ignored; setSelection(0) moves the caret to the start, which
        // scrolls the text back.
        if (e.widget instanceof Text) {
            ((Text) e.widget).setSelection(0);
        }
    }
    
    @Override
    public void focusGained(FocusEvent e) {
    }
    
}
