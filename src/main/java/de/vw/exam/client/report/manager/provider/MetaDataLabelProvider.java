/*
 * Shows metadata item values in the link column. A value that parses as a URI with a scheme, or
 * that looks like a Windows drive or UNC path, becomes a link, and clicking it opens the value
 * through the platform. Other values are shown as plain text with line breaks removed, and rows
 * that are not items get empty cells.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.utilities.util.platform.OS;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jface.viewers.ViewerCell;

public class MetaDataLabelProvider extends HyperlinkColumnLabelProvider {

    @Override
    protected void linkActivated(final Object element) {
        if (element instanceof Metadataitem) {
            Metadataitem metaData = (Metadataitem) element;
            String value = metaData.getValue();
            OS.openURL(value);
        }
    }

    @Override
    protected String getLinkText(final Object element) {
        if (element instanceof Metadataitem) {
            Metadataitem metaData = (Metadataitem) element;
            String value = metaData.getValue();
            if (value != null) {
                try {
                    URI uri = new URI(value);
                    if (uri.getScheme() != null) {
                        return value;
                    }
                }
                catch (URISyntaxException e) {
                    //Nicht so tragisch aber vllt. ein Dateiname.
                }

                // Laufwerks- oder UNC-Pfad
                if (value.matches("^(([a-zA-Z]:\\\\)|(\\\\\\\\[a-zA-Z0-9-_.]+\\\\))([^\\/:*?\"<>|]+\\\\)*[^\\/:*?\"<>|]*")) {
                    // A value reaches this return if it is a drive or UNC path such as
                    // C:\data\report.txt or \\server\share\file; a forward slash in any segment
                    // makes the match fail, and the value then stays plain text.
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    protected void updateNonLink(final ViewerCell cell) {
        super.updateNonLink(cell);
        Object element = cell.getElement();

        if (element instanceof Metadataitem) {
            Metadataitem metaData = (Metadataitem) element;
            String value = metaData.getValue();
            if (value != null) {
                // Line breaks are removed so that a multi-line value fits the single cell line;
                // for example, "a\r\nb" is shown as "ab". A null value leaves the cell empty.
                value = value.replace("\r", "").replace("\n", "");
            }
            cell.setText(value);
        }
    }
}
