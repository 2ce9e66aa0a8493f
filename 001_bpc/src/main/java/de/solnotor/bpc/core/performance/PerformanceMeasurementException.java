/*
 * Exception for failures while collecting or storing performance measurements, for example when
 * the performance index cannot be prepared. Each constructor passes its ErrorCode, message,
 * property map and cause unchanged to the matching SystemException constructor, so it carries an
 * error code like the other system exceptions.
 */
package de.solnotor.bpc.core.performance;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class PerformanceMeasurementException extends SystemException
{
    public PerformanceMeasurementException(ErrorCode errorCode, String message)
    {
        super( errorCode, message );
    }

    public PerformanceMeasurementException(ErrorCode errorCode, String message, Map<String, Object> props)
    {
        super( errorCode, message, props );
    }

    public PerformanceMeasurementException(ErrorCode errorCode, Throwable cause)
    {
        super( errorCode, cause );
    }

    public PerformanceMeasurementException(ErrorCode errorCode, String message, Throwable cause)
    {
        super( errorCode, message, cause );
    }

    public PerformanceMeasurementException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause)
    {
        super( errorCode, message, props, cause );
    }
}
