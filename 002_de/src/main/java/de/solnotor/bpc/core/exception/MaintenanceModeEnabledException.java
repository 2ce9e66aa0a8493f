package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;

/**
 * Indicates that the maintenance mode is currently enabled.
 */
public class MaintenanceModeEnabledException extends SystemException {

  /**
   * Always reports MAINTENANCE_MODE_ENABLED, which maps to 503 with number 2.
   */
  public MaintenanceModeEnabledException() {
    super(CoreErrorCode.MAINTENANCE_MODE_ENABLED, "Maintenance mode is currently enabled");
  }
}
