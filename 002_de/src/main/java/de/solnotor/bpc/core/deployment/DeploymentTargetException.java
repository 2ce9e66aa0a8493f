package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * System exception for errors that occurred on a side of the deployment.
 */
public class DeploymentTargetException extends SystemException {

  public DeploymentTargetException(ErrorCode errorCode, DeploymentSide deploymentSide, String message) {
    // Every constructor places a prefix key chosen from deploymentSide ahead of the message, so
    // the final text names the side where the error occurred.
    super(errorCode, getMessagePrefixKey(deploymentSide), message);
  }

  public DeploymentTargetException(ErrorCode errorCode, DeploymentSide deploymentSide, String message, Map<String, Object> props) {
    super(errorCode, getMessagePrefixKey(deploymentSide), message, props);
  }

  public DeploymentTargetException(ErrorCode errorCode, DeploymentSide deploymentSide, String message, Throwable cause) {
    super(errorCode, getMessagePrefixKey(deploymentSide), message, cause);
  }

  public DeploymentTargetException(ErrorCode errorCode, DeploymentSide deploymentSide, String message, Map<String, Object> props, Throwable cause) {
    super(errorCode, getMessagePrefixKey(deploymentSide), message, props, cause);
  }

  /**
   * Generates the message key that combines with rest of the exception message to one complete message.
   *
   * @param deploymentSide on which side the exception occurred. Source or target side.
   * @return the message prefix key matching the deployment side
   */
  private static String getMessagePrefixKey(DeploymentSide deploymentSide) {
    // Unknown, and also null, fall through to the unknown prefix.
    if (deploymentSide == DeploymentSide.Source) {
      return "CORE_ERROR_DEPLOYMENT_SIDE_MESSAGE_PREFIX_FROM_SOURCE";
    } else if (deploymentSide == DeploymentSide.Target) {
      return "CORE_ERROR_DEPLOYMENT_SIDE_MESSAGE_PREFIX_FROM_TARGET";
    } else {
      return "CORE_ERROR_DEPLOYMENT_SIDE_MESSAGE_PREFIX_FROM_UNKNOWN";
    }
  }
}
