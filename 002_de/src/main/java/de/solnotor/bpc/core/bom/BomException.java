/*
 * Signals BOM lookup failures with an error code, a message, and optional values for the message's
 * placeholders.
 */
package de.solnotor.bpc.core.bom;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class BomException extends SystemException {

    public BomException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * getBom uses this form to fill ${symbolicBundleName} in its message.
     */
    public BomException(ErrorCode errorCode, String message, Map<String, Object> messageProps) {
        super(errorCode, message, messageProps);
    }
}
