/*
 * Uses MODULE_NOT_FOUND. The module id is stored under "moduleId", the same name as the template's
 * placeholder.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

@SuppressWarnings("unused")
public class ModuleNotFoundException extends SystemException {

    public ModuleNotFoundException(String moduleId) {
        super(BpcErrorCode.MODULE_NOT_FOUND, "Did not find the module with the id '${moduleId}'.", MapUtil.mapOf("moduleId", moduleId));
    }

}
