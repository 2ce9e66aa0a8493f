package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;

/**
 * A custom exception that indicates, that the module instance does not exist for the module.
 */
public class ModuleInstanceNotFoundException extends SystemException {

  /**
   * The map keys must match the ${moduleId} and ${moduleInstanceId} names in the message. Reported
   * as number 21, status 404.
   */
  public ModuleInstanceNotFoundException(final String moduleId, final String moduleInstanceId) {
    super(CoreErrorCode.MODULE_INSTANCE_NOT_FOUND,
          "Did not find the instance '${moduleInstanceId}' of the module '${moduleId}'.",
          MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId));
  }
}
