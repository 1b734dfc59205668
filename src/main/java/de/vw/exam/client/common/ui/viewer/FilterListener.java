/*
 * Live text filter: the constructor adds a viewer filter that reads the shared pattern field, and
 * modifyText, once registered as the field's modify listener, updates the pattern and refreshes
 * the viewer so the filter runs again.
 */
package de.vw.exam.client.common.ui.viewer;

import java.util.Locale;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Filters a viewer by the text of a filter field as it is typed: only elements whose string
 * representation contains the text, ignoring case, stay visible. An empty text shows all.
 */
public abstract class FilterListener implements ModifyListener {

    private final StructuredViewer viewer;
    private final Text filterText;
    /**
     * Stored trimmed and lower-case; empty means no filtering.
     */
    private String pattern = "";

    /**
     * Adds the filter to the viewer.
     *
     * @param viewer the viewer to filter
     * @param filterText the field holding the filter text
     */
    public FilterListener(StructuredViewer viewer, Text filterText) {
        this.viewer = viewer;
        this.filterText = filterText;
        viewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer v, Object parentElement, Object element) {
                if (pattern.isEmpty()) {
                    return true;
                }
                String text = getStringRepresentation(element);
                // E.g. typing Door with trailing spaces gives the pattern door, which keeps Front
                // DOOR and hides Window; an element whose representation is null is hidden
                // whenever a pattern is set.
                return text != null && text.toLowerCase(Locale.ROOT).contains(pattern);
            }
        });
    }

    @Override
    public void modifyText(ModifyEvent e) {
        // The root locale keeps case folding the same on every system locale, and matching uses it
        // too.
        pattern = filterText.getText().trim().toLowerCase(Locale.ROOT);
        viewer.refresh();
    }

    /**
     * @param element an element of the viewer
     * @return the text the filter is matched against
     */
    public abstract String getStringRepresentation(Object element);
}
