/*
 * Reports that no connection tester fits a given module instance, using a fixed error code and a
 * templated message.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;

public class NoSuitableConnectionTesterFoundException extends SystemException {

    public NoSuitableConnectionTesterFoundException(ModuleInstance moduleInstance) {
        // The values are read eagerly, so a null instance or a null parent module throws
        // NullPointerException here.
        super(CoreErrorCode.NO_SUITABLE_CONNECTION_TESTER_EXISTS,
                "There is no suitable connection tester set to perform a connection test for the instance type '${moduleInstanceType}' of '${moduleId}' modules.",
                MapUtil.mapOf("moduleId",  moduleInstance.getParentModule().getModuleId(), "moduleInstanceId", moduleInstance.getModuleId(), "moduleInstanceType", moduleInstance.getInstanceType()));
    }

}
