/*
 * JFace table label provider that reads its text from ReportView elements and never supplies
 * images.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.manager.filter.view.ReportView;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the report view table: column 0 the name, column 1 the description of a view.
 */
public class ReportViewTableLabelProvider extends LabelProvider implements ITableLabelProvider {

    @Override
    public Image getColumnImage(final Object element, final int columnIndex) {
        return null;
    }

    @Override
    public String getColumnText(final Object element, final int columnIndex) {
        if (!(element instanceof ReportView)) {
            return "";
        }
        final ReportView view = (ReportView) element;
        // Columns beyond 1 map to null, just like a missing name or description. So column 2 and a
        // null description both show as an empty string, and the method never returns null.
        final String text = columnIndex == 0 ? view.getName() : columnIndex == 1 ? view.getDescription() : null;
        return text != null ? text : "";
    }
}
