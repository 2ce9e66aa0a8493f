/*
 * Exception type for setting failures, declared by the setting add, update, remove and read
 * methods of the module APIs. All six constructors forward their ErrorCode, optional message
 * template, template parameters and cause unchanged to SystemException and add no fields.
 */
package de.solnotor.bpc.api;

import java.util.Map;

public class SettingException extends SystemException {

    public SettingException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SettingException(ErrorCode errorCode, String messageTemplate) {
        super(errorCode, messageTemplate);
    }

    public SettingException(ErrorCode errorCode, String messageTemplate, Map<String, Object> messageParameters) {
        super(errorCode, messageTemplate, messageParameters);
    }

    public SettingException(ErrorCode errorCode, Throwable t) {
        super(errorCode, t);
    }

    public SettingException(ErrorCode errorCode, String messageTemplate, Throwable t) {
        super(errorCode, messageTemplate, t);
    }

    public SettingException(ErrorCode errorCode, String messageTemplate, Map<String, Object> messageParameters, Throwable t) {
        super(errorCode, messageTemplate, messageParameters, t);
    }

}
