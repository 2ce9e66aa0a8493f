/*
 * Exception type declared by InstantiableModule's createModuleInstance methods; each constructor
 * hands its error code and any message, property map and cause straight to SystemException.
 */
package de.solnotor.bpc.api;

import java.util.Map;

/**
 * Adds no state of its own, so it differs from SystemException only by type, letting callers catch
 * licensing failures separately.
 */
public class LicenseException extends SystemException {

  public LicenseException(ErrorCode errorCode, String message) {
    super(errorCode, message);
  }

  public LicenseException(ErrorCode errorCode, String message, Map<String, Object> props) {
    super(errorCode, message, props);
  }

  public LicenseException(ErrorCode errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public LicenseException(ErrorCode errorCode, String message, Throwable cause) {
    super(errorCode, message, cause);
  }

  public LicenseException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
    super(errorCode, message, props, cause);
  }

}
