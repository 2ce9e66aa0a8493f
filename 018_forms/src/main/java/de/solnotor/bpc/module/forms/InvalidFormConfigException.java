/*
 * Exception for a form config that failed JSON Schema validation, carrying the messages of the
 * validation errors under the key "errors" with code FORM_VALIDATION_FAILED.
 */
package de.solnotor.bpc.module.forms;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.List;

public class InvalidFormConfigException extends SystemException {

	public InvalidFormConfigException(List<com.networknt.schema.Error> validationErrors) {
		super(FormsErrorCode.FORM_VALIDATION_FAILED,
				"Form validation failed",
				MapUtil.mapOf("errors", getValidationErrors(validationErrors)));
	}

	/**
	 * Keeps only the message of each error, in list order, so two errors give a list of two
	 * strings. A null or empty list gives null, not an empty list.
	 */
	private static List<String> getValidationErrors(List<com.networknt.schema.Error> validationErrors) {
		if (!(validationErrors == null || validationErrors.isEmpty())) {
			List<String> errors = new ArrayList<>();
			for (var validationError : validationErrors) {
				errors.add(validationError.getMessage());
			}
			return errors;
		}
		
		return null;
	}
	
}
