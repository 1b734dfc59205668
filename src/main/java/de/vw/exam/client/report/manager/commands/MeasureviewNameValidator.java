/*
 * Validates a new name for an input dialog, returning null to accept it and an error text
 * otherwise.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;

import org.eclipse.jface.dialogs.IInputValidator;

class MeasureviewNameValidator implements IInputValidator {

	private final IReportExplorerAdapter adapter; 
	private final Object element; 
	
	MeasureviewNameValidator(IReportExplorerAdapter adapter, Object element) {
		this.adapter = adapter; 
		this.element = element; 
	} 
	@Override
	public String isValid(String newText) {
		// Null and empty text are refused before the adapter is asked, so canRename only ever sees
		// non-empty names.
		if(newText != null && !newText.equals("")) {
			if(this.adapter.canRename(this.element, newText)) {
				return null; 
			} else {
				return "An entity with the given name already exists."; 
			}
		} else {
			return "Name must not be empty."; 
		}
	}

}
