/*
 * Exception for deployment failures. Each of its five constructors hands its arguments unchanged
 * to the SystemException constructor with the same parameters, so the error code, message,
 * property map and cause are stored and handled there.
 */
package de.solnotor.bpc.api.deployment.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class DeploymentException extends SystemException {

    public DeploymentException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public DeploymentException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public DeploymentException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public DeploymentException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public DeploymentException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
