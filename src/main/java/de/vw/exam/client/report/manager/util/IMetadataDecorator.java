package de.vw.exam.client.report.manager.util;

/**
 * Modifies the appearance of metadata according to a validation result.
 */

public interface IMetadataDecorator {

	/**
	 * Changes appearance only; the result comes from a validator.
	 */
	void highlight(ValidationResult valid);
	
}
