/*
 * Narrows LogServiceException to settings problems. Each of its five constructors mirrors one
 * parent constructor and forwards its arguments unchanged, so they reach SystemException through
 * LogServiceException with no change of code, message, properties or cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;

import java.util.Map;

@SuppressWarnings("unused")
public class LogServiceSettingsException extends LogServiceException {

    public LogServiceSettingsException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public LogServiceSettingsException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public LogServiceSettingsException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public LogServiceSettingsException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public LogServiceSettingsException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
