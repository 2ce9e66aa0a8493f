/*
 * Always uses JSON_GENERATION_FAILED; callers supply only the message and the underlying cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

@SuppressWarnings("unused")
public class JsonGenerationException extends SystemException {

    public JsonGenerationException(String message, Throwable cause) {
        super(BpcErrorCode.JSON_GENERATION_FAILED, message, cause);
    }

}
