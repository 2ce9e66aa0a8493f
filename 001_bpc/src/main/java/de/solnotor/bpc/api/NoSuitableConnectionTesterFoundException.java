/*
 * Exception naming the module instance that has no suitable connection tester.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

public class NoSuitableConnectionTesterFoundException extends SystemException {

  public NoSuitableConnectionTesterFoundException(ModuleInstance moduleInstance) {
    // Map.of rejects null values, so the parent module id, instance id and instance type must all
    // be non-null; moduleInstanceId goes into the map but not the message.
    super(BpcErrorCode.NO_SUITABLE_CONNECTION_TESTER_EXISTS,
        "There is no suitable connection tester set to perform a connection test for the instance type '${moduleInstanceType}' of '${moduleId}' modules.",
        Map.of("moduleId", moduleInstance.getParentModule().getModuleId(),
            "moduleInstanceId", moduleInstance.getModuleId(),
            "moduleInstanceType", moduleInstance.getInstanceType()));
  }
}
