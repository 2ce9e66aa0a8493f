/*
 * Deployment exception that also records which side of a deployment raised the error. Each
 * constructor turns the DeploymentSide into a fixed message key through getMessagePrefixKey. It
 * passes that key to SystemException along with the error code, message, properties and cause.
 */
package de.solnotor.bpc.api.deployment.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.deployment.DeploymentSide;

import java.util.Map;

public class DeploymentSystemException extends SystemException {

    public DeploymentSystemException(ErrorCode errorCode, DeploymentSide deploymentSide, String message) {
        // The key is resolved in a static call inside super(...) because no instance code may run
        // before the superclass constructor. SystemException receives it as an extra argument
        // between the error code and the message.
        super(errorCode, getMessagePrefixKey(deploymentSide), message);
    }

    public DeploymentSystemException(ErrorCode errorCode, DeploymentSide deploymentSide, String message, Map<String, Object> props) {
        super(errorCode, getMessagePrefixKey(deploymentSide), message, props);
    }

    public DeploymentSystemException(ErrorCode errorCode, DeploymentSide deploymentSide, String message, Throwable cause) {
        super(errorCode, getMessagePrefixKey(deploymentSide), message, cause);
    }

    public DeploymentSystemException(ErrorCode errorCode, DeploymentSide deploymentSide, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, getMessagePrefixKey(deploymentSide), message, props, cause);
    }

    /**
     * Source and Target get their own prefix keys, and any other side gets the UNKNOWN key. A null
     * side also gets the UNKNOWN key.
     */
    private static String getMessagePrefixKey(DeploymentSide deploymentSide) {
        String s;
        // This check must come before the switch, because switching on a null enum reference
        // throws NullPointerException.
        if (deploymentSide == null) {
            return "CORE_ERROR_DEPLOYMENT_SIDE_MESSAGE_PREFIX_FROM_UNKNOWN";
        }
        switch (deploymentSide) {
            case Source -> s = "CORE_ERROR_DEPLOYMENT_SIDE_MESSAGE_PREFIX_FROM_SOURCE";
            case Target -> s = "CORE_ERROR_DEPLOYMENT_SIDE_MESSAGE_PREFIX_FROM_TARGET";
            default -> s = "CORE_ERROR_DEPLOYMENT_SIDE_MESSAGE_PREFIX_FROM_UNKNOWN";
        }
        return s;
    }

}
