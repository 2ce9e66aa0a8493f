/*
 * Passes an error code and message unchanged to SystemException; no constructor takes a cause or
 * properties.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

public class BackingEngineNotFoundException extends SystemException {
    public BackingEngineNotFoundException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
