package de.vw.exam.client.report.manager.util;

import de.vw.exam.client.report.datamodel.Report;

/**
 * Validates the metadata of a report.
 */
public interface IMetadataValidator {
	/**
	 * Returns the validation result for this report's metadata.
	 */
	ValidationResult validate(Report report);
	/**
	 * Caption text for this validator.
	 */
	String getCaption();
}
