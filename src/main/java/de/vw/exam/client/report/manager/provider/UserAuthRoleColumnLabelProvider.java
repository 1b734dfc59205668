package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Userauthorization;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The label provider for the user role name column of a user authorization
 * table.
 * 
 */
public class UserAuthRoleColumnLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(final Object element) {
		// The element must be a Userauthorization with a non-null user role, or this throws.
		final Userauthorization userAuthorization = (Userauthorization)element;
		return userAuthorization.getUserRole().getName();
	}
	
}
