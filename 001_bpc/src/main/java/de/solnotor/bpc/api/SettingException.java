/*
 * Exception for setting-related failures; each constructor hands its error code and the given mix
 * of message, property map and cause unchanged to the SystemException constructor with the same
 * parameters.
 */
package de.solnotor.bpc.api;

import java.util.Map;

public class SettingException extends SystemException {

	public SettingException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}

	public SettingException(ErrorCode errorCode, String message, Map<String, Object> props) {
		super(errorCode, message, props);
	}

	public SettingException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public SettingException(ErrorCode errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public SettingException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
		super(errorCode, message, props, cause);
	}
}
