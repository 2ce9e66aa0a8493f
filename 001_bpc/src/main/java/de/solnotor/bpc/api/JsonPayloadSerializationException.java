package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcErrorCode;

/**
 * Exception class for errors that happened while processing a JSON payload.
 */
public class JsonPayloadSerializationException extends SystemException {

    /**
     * Always reports JSON_BODY_DESERIALIZATION_FAILED, whatever the message text says.
     */
    public JsonPayloadSerializationException(String message) {
        super(BpcErrorCode.JSON_BODY_DESERIALIZATION_FAILED, message);
    }
}
