/*
 * Not-found exception using FORM_NOT_FOUND (404). The message templates contain ${formId} and
 * ${formVersion} placeholders, and the map passes values under those same keys.
 */
package de.solnotor.bpc.module.forms;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class NoFormFoundException extends SystemException {

	public NoFormFoundException(String formId) {
		super(FormsErrorCode.FORM_NOT_FOUND,
			"No form found with id '${formId}'.",
			MapUtil.mapOf("formId", formId));
	}

	public NoFormFoundException(String formId, int formVersion) {
		super(FormsErrorCode.FORM_NOT_FOUND,
			"No form with id '${formId}' and version '${formVersion}' found.",
			MapUtil.mapOf(
				"formId", formId,
				"formVersion", formVersion));
	}

}
