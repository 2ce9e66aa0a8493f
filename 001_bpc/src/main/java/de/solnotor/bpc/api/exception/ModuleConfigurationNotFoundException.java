/*
 * Fixes the code to MODULE_CONFIGURATION_MISSING. The caller supplies a message key and the
 * parameters that go with it to SystemException.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

@SuppressWarnings("unused")
public class ModuleConfigurationNotFoundException extends SystemException {

    public ModuleConfigurationNotFoundException(String messageKey, Map<String, Object> messageParameters) {
        super(BpcErrorCode.MODULE_CONFIGURATION_MISSING, messageKey, messageParameters);
    }

}
