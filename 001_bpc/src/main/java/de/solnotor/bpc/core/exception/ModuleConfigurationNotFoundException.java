/*
 * Signals a missing module configuration and always uses
 * CoreErrorCode.MODULE_CONFIGURATION_MISSING with the caller's message and properties.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ModuleConfigurationNotFoundException extends SystemException {

  public ModuleConfigurationNotFoundException(String message, Map<String, Object> props) {
    super(CoreErrorCode.MODULE_CONFIGURATION_MISSING, message, props);
  }
}
