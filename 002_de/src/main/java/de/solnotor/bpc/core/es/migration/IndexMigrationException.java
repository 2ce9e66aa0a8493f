/*
 * Reports a failed or disallowed index migration. Each constructor passes an error code, plus an
 * optional message, property map and cause, straight to SystemException. In this package, messages
 * carry ${name} placeholders whose values are supplied in the property map.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class IndexMigrationException extends SystemException {

  public IndexMigrationException(ErrorCode errorCode) {
    super(errorCode);
  }

  public IndexMigrationException(ErrorCode errorCode, String message) {
    super(errorCode, message);
  }

  public IndexMigrationException(ErrorCode errorCode, String message, Map<String, Object> props) {
    super(errorCode, message, props);
  }

  public IndexMigrationException(ErrorCode errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public IndexMigrationException(ErrorCode errorCode, String message, Throwable cause) {
    super(errorCode, message, cause);
  }

  public IndexMigrationException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
    super(errorCode, message, props, cause);
  }

}
