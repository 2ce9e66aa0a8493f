/*
 * Both constructors use MODULE_NOT_INSTANTIABLE. One names only the module. The other also names
 * the rejected instance, so its template gains ${instanceId} and its property map gains an
 * "instanceId" key to match.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

@SuppressWarnings("unused")
public class ModuleNotInstantiableException extends SystemException {

    public ModuleNotInstantiableException(String moduleId) {
        super(BpcErrorCode.MODULE_NOT_INSTANTIABLE, "The module with the id '${moduleId}' cannot have instances.", MapUtil.mapOf("moduleId", moduleId));
    }

    public ModuleNotInstantiableException(String moduleId, String instanceId) {
        super(BpcErrorCode.MODULE_NOT_INSTANTIABLE, "The module with the id '${moduleId}' cannot have a instance with the id '${instanceId}' or any instances at all.", MapUtil.mapOf("moduleId", moduleId, "instanceId", instanceId));
    }

}
