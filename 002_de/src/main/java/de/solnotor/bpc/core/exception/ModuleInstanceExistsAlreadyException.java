package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;

/**
 * A custom exception that indicates, that the module instance exists already for the module.
 */
public class ModuleInstanceExistsAlreadyException extends SystemException {

  /**
   * Both ids fill the ${moduleId} and ${instanceId} placeholders. Reported as number 22 with
   * status 500, not 409.
   */
  public ModuleInstanceExistsAlreadyException(final String moduleId, final String instanceId) {
    super(CoreErrorCode.MODULE_INSTANCE_EXISTS_ALREADY,
          "The module instance '${instanceId}' of the module '${moduleId}' exists already.",
          MapUtil.mapOf("moduleId", moduleId, "instanceId", instanceId));
  }
}
