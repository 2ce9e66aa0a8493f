/*
 * Reports identity provider failures through six constructors that forward to the SystemException
 * constructor with matching parameters. Only the constructor taking a message and a cause builds
 * its own property map.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;

import java.util.Map;

/**
 * Indicates communication problems with an external identity provider and other related exceptional
 * situations like an empty authentication response.
 */
public class IdentityProviderException extends SystemException {

  /**
   * This constructor is marked for removal and, like the code-and-cause constructor below,
   * supplies no message text.
   */
  @Deprecated(since = "3.0.0", forRemoval = true)
  public IdentityProviderException(final ErrorCode errorCode) {
    super(errorCode);
  }

  public IdentityProviderException(final ErrorCode errorCode, final String message) {
    super(errorCode, message);
  }

  public IdentityProviderException(final ErrorCode errorCode, final String message,
                                   final Map<String, Object> props) {
    super(errorCode, message, props);
  }

  @Deprecated(since = "3.0.0", forRemoval = true)
  public IdentityProviderException(final ErrorCode errorCode, final Throwable cause) {
    super(errorCode, cause);
  }

  public IdentityProviderException(final ErrorCode errorCode, final String message,
                                   final Throwable cause) {
    // Copies the cause's message into an "error" property so the message can use ${error}. The
    // cause must not be null, because getMessage is called on it while the super arguments are
    // evaluated.
    super(errorCode, message, MapUtil.mapOf("error", cause.getMessage()), cause);
  }

  public IdentityProviderException(final ErrorCode errorCode, final String message,
                                   final Map<String, Object> props, final Throwable cause) {
    super(errorCode, message, props, cause);
  }
}
