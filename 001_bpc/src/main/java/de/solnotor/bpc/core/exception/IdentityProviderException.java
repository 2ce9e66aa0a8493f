/*
 * Exception for identity provider failures that carries an error code, a message, optional
 * properties and an optional cause, and passes each of them to SystemException.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;

import java.util.Map;

public class IdentityProviderException extends SystemException {

  public IdentityProviderException(ErrorCode errorCode, String message) {
    super(errorCode,message);
  }

  public IdentityProviderException(ErrorCode errorCode, String message, Map<String, Object> props) {
    super(errorCode,message,props);
  }

  @Deprecated(since = "3.0.0", forRemoval = true)
  public IdentityProviderException(ErrorCode errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  /**
   * The cause's message is stored under the key "error". A null cause throws NullPointerException
   * here, before the superclass constructor runs.
   */
  public IdentityProviderException(ErrorCode errorCode, String errorMessage, Throwable cause) {
    super(errorCode, errorMessage, MapUtil.mapOf("error", cause.getMessage()), cause);
  }

  public IdentityProviderException(ErrorCode errorCode, String errorMessage, Map<String, Object> props, Throwable cause) {
    super(errorCode, errorMessage, props, cause);
  }
}
