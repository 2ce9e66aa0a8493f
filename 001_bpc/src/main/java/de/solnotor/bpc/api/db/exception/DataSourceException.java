/*
 * Exception type for the database layer that adds no state or behaviour of its own. Each of its
 * five constructors passes its arguments unchanged to the SystemException constructor with the
 * same parameter list.
 */
package de.solnotor.bpc.api.db.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class DataSourceException extends SystemException {
    public DataSourceException(ErrorCode errorCode, String messageFormat) {
        super(errorCode, messageFormat);
    }

    /**
     * The params map goes with messageFormat; how the two combine into a message is decided by
     * SystemException.
     */
    public DataSourceException(ErrorCode errorCode, String messageFormat, Map<String, Object> params) {
        super(errorCode, messageFormat, params);
    }

    public DataSourceException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public DataSourceException(ErrorCode errorCode, String messageFormat, Throwable cause) {
        super(errorCode, messageFormat, cause);
    }

    public DataSourceException(ErrorCode errorCode, String messageFormat, Map<String,Object> params, Throwable cause) {
        super(errorCode, messageFormat, params, cause);
    }
}
