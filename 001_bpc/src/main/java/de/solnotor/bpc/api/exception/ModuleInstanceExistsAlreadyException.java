/*
 * Uses MODULE_INSTANCE_EXISTS_ALREADY. The message template holds ${instanceId} and ${moduleId},
 * and the property map uses exactly those names as keys.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class ModuleInstanceExistsAlreadyException extends SystemException {

    public ModuleInstanceExistsAlreadyException(String moduleId, String instanceId) {
        super(BpcErrorCode.MODULE_INSTANCE_EXISTS_ALREADY, "The module instance '${instanceId}' of the module '${moduleId}' exists already.", MapUtil.mapOf("moduleId", moduleId, "instanceId", instanceId));
    }

}
