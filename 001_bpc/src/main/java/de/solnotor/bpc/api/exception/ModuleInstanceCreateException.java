/*
 * Reports failed module instance creation under MODULE_INSTANCE_CREATE_FAILED. Callers give a
 * message key with its parameters and may attach the underlying cause, all forwarded to
 * SystemException.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ModuleInstanceCreateException extends SystemException {

    public ModuleInstanceCreateException(String messageKey, Map<String, Object> messageParameters) {
        super(BpcErrorCode.MODULE_INSTANCE_CREATE_FAILED, messageKey, messageParameters);
    }

    public ModuleInstanceCreateException(String messageKey, Map<String, Object> messageParameters, Throwable cause) {
        super(BpcErrorCode.MODULE_INSTANCE_CREATE_FAILED, messageKey, messageParameters, cause);
    }
}
