package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;

/**
 * A custom exception that indicates that the module does not exist in the current system
 * installation.
 */
public class ModuleNotFoundException extends SystemException {

  /**
   * Reports number 20 with status 404. The id fills the ${moduleId} placeholder.
   */
  public ModuleNotFoundException(final String moduleId) {
    super(CoreErrorCode.MODULE_NOT_FOUND,
          "Did not find the module with the id '${moduleId}'.",
          MapUtil.mapOf("moduleId", moduleId));
  }
}
