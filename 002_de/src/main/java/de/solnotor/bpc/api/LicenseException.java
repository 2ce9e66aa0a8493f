/*
 * Gives license failures their own exception type on top of SystemException, carrying an ErrorCode
 * plus an optional message template, template parameters and cause. Each of the six constructors
 * passes its arguments unchanged to the matching SystemException constructor and adds no state of
 * its own.
 */
package de.solnotor.bpc.api;

import java.util.Map;

public class LicenseException extends SystemException {

    public LicenseException(ErrorCode errorCode) {
        super(errorCode);
    }

    public LicenseException(ErrorCode errorCode, String messageTemplate) {
        super(errorCode, messageTemplate);
    }

    public LicenseException(ErrorCode errorCode, String messageTemplate, Map<String, Object> messageParameters) {
        super(errorCode, messageTemplate, messageParameters);
    }

    public LicenseException(ErrorCode errorCode, Throwable t) {
        super(errorCode, t);
    }

    public LicenseException(ErrorCode errorCode, String messageTemplate, Throwable t) {
        super(errorCode, messageTemplate, t);
    }

    public LicenseException(ErrorCode errorCode, String messageTemplate, Map<String, Object> messageParameters, Throwable t) {
        super(errorCode, messageTemplate, messageParameters, t);
    }

}
