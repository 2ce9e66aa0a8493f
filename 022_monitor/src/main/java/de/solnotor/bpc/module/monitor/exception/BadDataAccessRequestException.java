/*
 * Reports a bad data access request under the monitor module's BAD_DATA_ACCESS_REQUEST error code,
 * carrying a message.
 */
package de.solnotor.bpc.module.monitor.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.module.monitor.MonitorErrorCode;

public class BadDataAccessRequestException extends SystemException {
    public BadDataAccessRequestException(String message) {
        super(MonitorErrorCode.BAD_DATA_ACCESS_REQUEST, message);
    }
}
