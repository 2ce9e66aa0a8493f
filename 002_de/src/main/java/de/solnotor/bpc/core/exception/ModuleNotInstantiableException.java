/*
 * Signals, with error code MODULE_NOT_INSTANTIABLE, that a module cannot have instances. The
 * message holds ${...} placeholders whose values come from a map built by MapUtil.mapOf, which
 * carries the module id and, in the second constructor, also the requested instance id.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;

/**
 * Modul ist nicht instanziierbar
 *
 */
public class ModuleNotInstantiableException extends SystemException {

    public ModuleNotInstantiableException(final String moduleId) {
        super(CoreErrorCode.MODULE_NOT_INSTANTIABLE,
                "The module with the id '${moduleId}' cannot have instances.",
                MapUtil.mapOf("moduleId", moduleId));
    }

    public ModuleNotInstantiableException(final String moduleId, String instanceId) {
        super(CoreErrorCode.MODULE_NOT_INSTANTIABLE,
                "The module with the id '${moduleId}' cannot have a instance with the id '${instanceId}' or any instances at all.",
                MapUtil.mapOf("moduleId", moduleId, "instanceId", instanceId));
    }
}
