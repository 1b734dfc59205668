/*
 * Provides label text and icons for one column of the comparison tree. Column 0 shows the left
 * object of a ReportDifferenceItem, column 1 the right object, and column 2 the item's message.
 * Text comes from the object's IWorkbenchAdapter, and images come from an IReportManagerAdapter
 * image key resolved through the plugin activator. Each instance serves the single column fixed by
 * its constructor.
 */
package de.vw.exam.client.report.manager.compare;

import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class CompareReportTreeLabelProvider extends ColumnLabelProvider {
	/**
	 * Set once at construction; values other than 0, 1 and 2 give empty text and no image.
	 */
	private int columnIndex = 0;
	public CompareReportTreeLabelProvider(int column) {
		columnIndex = column;
	}
	/**
	 * Returns the text to display in the table cell for the given element.
	 * 
	 * @param element
	 *            The element to represent in the table cell
	 * @return String to be displayed in the table cell for the given element
	 */
	public String getText(Object element) {
		if (element instanceof ReportDifferenceItem) {
			ReportDifferenceItem item = (ReportDifferenceItem) element;
			switch (columnIndex) {
			case 0:
				// A missing left side, which the content provider produces when the right side has
				// more children, shows as empty text.
				if (item.getLeft() == null) 
					return "";
				IWorkbenchAdapter adapter = Platform
						.getAdapterManager().getAdapter(item.getLeft(), IWorkbenchAdapter.class);
				if (adapter != null)
					return adapter.getLabel(item.getLeft());				
				// Without an adapter the switch breaks out, and the method ends with an empty
				// string.
				break;
			case 1:
				// Unlike column 0, a missing right side returns null here rather than an empty
				// string.
				if (item.getRight() == null) 
					return null;
				IWorkbenchAdapter adapterRight = Platform
						.getAdapterManager().getAdapter(item.getRight(), IWorkbenchAdapter.class);
				if (adapterRight != null)
					return adapterRight.getLabel(item.getRight());
				break;
			case 2:
				// The message is the one given at construction, which is empty for rows built by
				// the content provider.
				return item.getMessage();
			default:
				return "";				
			}
		}
		return "";
	}
	
	@Override
	public Image getImage(Object element) {
		if (element instanceof ReportDifferenceItem) {
			ReportDifferenceItem item = (ReportDifferenceItem) element;
			// No case covers column 2, so the message column falls to the default and shows no
			// image.
			switch (columnIndex) {
			case 0:
				if (item.getLeft() == null) 
					return null;
				IReportManagerAdapter adapter = Platform.getAdapterManager()
						.getAdapter(item.getLeft(), IReportManagerAdapter.class);
				if (adapter != null)
					return Activator.getDefault().getImage(adapter.getImageKey(item.getLeft()));				
				break;
			case 1:
				if (item.getRight() == null) 
					return null;
				IReportManagerAdapter adapterRight = Platform.getAdapterManager()
						.getAdapter(item.getRight(), IReportManagerAdapter.class);
				if (adapterRight != null)
					return Activator.getDefault().getImage(adapterRight.getImageKey(item.getRight()));
				break;
			default:
				return null;				
			}
		}
		return null;
	}
}
