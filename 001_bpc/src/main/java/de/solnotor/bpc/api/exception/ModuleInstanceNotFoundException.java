/*
 * Uses MODULE_INSTANCE_NOT_FOUND. Here the instance placeholder and property key are
 * moduleInstanceId, not instanceId, so code reading the properties must use that name.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class ModuleInstanceNotFoundException extends SystemException {

    public ModuleInstanceNotFoundException(String moduleId, String moduleInstanceId) {
        super(BpcErrorCode.MODULE_INSTANCE_NOT_FOUND, "Did not find the instance '${moduleInstanceId}' of the module '${moduleId}'.", MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId));
    }

}
