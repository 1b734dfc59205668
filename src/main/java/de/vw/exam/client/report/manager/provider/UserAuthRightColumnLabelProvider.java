package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Userauthorization;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The label provider for the authority name column of a user authorization
 * table.
 * 
 */
public class UserAuthRightColumnLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(final Object element) {
		// The element must be a Userauthorization with a non-null authority, or this throws.
		final Userauthorization userAuthorization = (Userauthorization)element;
		return userAuthorization.getAuthority().getName();
	}
	
}
