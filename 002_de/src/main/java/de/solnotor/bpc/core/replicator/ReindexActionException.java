/*
 * Error type for every reindex failure, carrying an ErrorCode with an optional message, map of
 * values and cause, each constructor passing its arguments unchanged to SystemException.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ReindexActionException extends SystemException {

    public ReindexActionException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ReindexActionException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * ReindexAction passes maps whose keys match the ${...} names used in its messages, such as
     * index, sourceIndex and targetIndex.
     */
    public ReindexActionException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public ReindexActionException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ReindexActionException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ReindexActionException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
