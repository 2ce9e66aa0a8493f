/*
 * Exception type for log service settings problems. Every constructor passes its ErrorCode,
 * optional message, optional substitution map and optional cause unchanged to the matching
 * LogServiceException constructor. It therefore carries the same data as its parent and differs
 * only by type, so callers can catch it on its own.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.ErrorCode;

import java.util.Map;

public class LogServiceSettingsException extends LogServiceException {

    public LogServiceSettingsException(ErrorCode errorCode) {
        super(errorCode);
    }

    public LogServiceSettingsException(ErrorCode errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public LogServiceSettingsException(ErrorCode errorCode, String errorMessage, Map<String, Object> errorSubstitutions) {
        super(errorCode, errorMessage, errorSubstitutions);
    }

    public LogServiceSettingsException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public LogServiceSettingsException(ErrorCode errorCode, String errorMessage, Throwable cause) {
        super(errorCode, errorMessage, cause);
    }

    public LogServiceSettingsException(ErrorCode errorCode, String errorMessage, Map<String, Object> errorSubstitutions, Throwable cause) {
        super(errorCode, errorMessage, errorSubstitutions, cause);
    }
}
