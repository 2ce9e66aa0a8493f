/*
 * Deployment-specific subtype of SystemException whose constructors pass an error code, and
 * optionally a message, a properties map and a cause, to the matching superclass constructor
 * without adding state of their own.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class DeploymentException extends SystemException {
    public DeploymentException(ErrorCode errorCode) {
        super(errorCode);
    }
    public DeploymentException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
    /**
     * props goes to SystemException together with the message and is not used by this class.
     */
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
