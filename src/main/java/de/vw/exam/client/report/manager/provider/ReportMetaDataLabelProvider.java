package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.utilities.util.color.ColorHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ViewerCell;

/**
 * A label provider, which can mark MetaData items that failed validation.
 * Will draw such items on orange background and attach a tool-tip explaining
 * the reason for that.
 * 
 */
public class ReportMetaDataLabelProvider extends MetaDataLabelProvider {
	
	/** MetadataItem to error messages. */
	private Map<Metadataitem, String> errors = Collections.emptyMap();
	/** All (required) MetadataItems that are missing values. */
	private Set<Metadataitem> failedItems = Collections.emptySet();

	/**
	 * Sets the errors and the items that failed.
	 * 
	 * @param pErrors errors
	 * @param pFailedItems items
	 */
	public void setValidationResult(final Map<Metadataitem, String> pErrors,
			final Set<Metadataitem> pFailedItems) {
		// Both arguments are stored as given and must be non-null, because the lookups below call
		// them without checks.
		this.errors = pErrors;
		this.failedItems = pFailedItems;
	}
	
	/**
	 * Returns, if the validation failed.
	 * @return <code>true</code> if validation failed
	 */
	public boolean hasValidationResult() {
		// This is true as soon as one item has failed. Entries in the errors map alone do not
		// count.
		return !failedItems.isEmpty();
	}
	
	public String getToolTipText(final Object element) {
		if (!(element instanceof Metadataitem)) {
			return null;
		}
		// An explicit error message takes precedence over the generic required-field text.
		String message = errors.get(element);
		if ((message == null) && failedItems.contains(element)) {
			message = "Field is required, but has no value";
		}
		return message;
	}

	@Override
	protected void updateNonLink(final ViewerCell cell) {
		super.updateNonLink(cell);
		
		Object element = cell.getElement();
		if (!(element instanceof Metadataitem)) {
			return;
		}
		
		// Other items get their background reset to null, so a reused cell loses an earlier orange
		// marking.
		if (failedItems.contains(element)) {
			cell.setBackground(ColorHelper.get("orange"));
		} else {
			cell.setBackground(null);
		}
	}
	
}
