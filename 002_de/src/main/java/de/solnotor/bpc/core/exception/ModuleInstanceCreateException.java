/*
 * Reports failures while creating a module instance. Every constructor takes a caller-chosen error
 * code and forwards it unchanged to the SystemException constructor with the same parameters, so
 * the message, placeholder properties and cause are each optional.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Indicates problems while creating a new module instance
 */
public class ModuleInstanceCreateException extends SystemException {

  public ModuleInstanceCreateException(final ErrorCode errorCode) {
    super(errorCode);
  }

  public ModuleInstanceCreateException(final ErrorCode errorCode, final String message) {
    super(errorCode, message);
  }

  public ModuleInstanceCreateException(final ErrorCode errorCode, final String message,
                                       final Map<String, Object> props) {
    super(errorCode, message, props);
  }

  public ModuleInstanceCreateException(final ErrorCode errorCode, final Throwable cause) {
    super(errorCode, cause);
  }

  public ModuleInstanceCreateException(final ErrorCode errorCode, final String message,
                                       final Throwable cause) {
    // No property map is derived from the cause here; the message and the cause are forwarded
    // unchanged.
    super(errorCode, message, cause);
  }

  public ModuleInstanceCreateException(final ErrorCode errorCode, final String message,
                                       final Map<String, Object> props, final Throwable cause) {
    super(errorCode, message, props, cause);
  }
}
