/*
 * Data source failure type that passes each combination of error code, message, property map and
 * cause straight to SystemException, adding no fields or behavior of its own.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class DataSourceException extends SystemException {
    public DataSourceException(ErrorCode errorCode) {
        super(errorCode);
    }

    public DataSourceException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Messages may carry ${key} placeholders matching keys in props, as
     * DataSourceNotFoundException does with dataSourceName.
     */
    public DataSourceException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public DataSourceException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public DataSourceException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public DataSourceException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
