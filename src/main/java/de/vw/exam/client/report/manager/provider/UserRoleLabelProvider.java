/*
 * Builds a Userrole's label from its name, a " (role)" marker when isRole is true, then " - " and
 * the description; any other element gets null.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Userrole;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * The label provider for Userrole.
 */
public class UserRoleLabelProvider extends LabelProvider {

	// ----------------------------------------------------------------

	@Override
	public final String getText(final Object element) {
		StringBuilder sb = null;
		if (element instanceof Userrole) {
			Userrole examUserRole= (Userrole)element;
			sb = new StringBuilder();
			sb.append(examUserRole.getName());
			if (examUserRole.isRole())
				sb.append(" (role)");
			// Example: name admin, a role, description Full access gives "admin (role) - Full
			// access".
			sb.append(" - ").append(examUserRole.getDescription());
		}
		if (sb!=null)
			return sb.toString();
		else
			return null;
	}
	
	// ----------------------------------------------------------------
}
