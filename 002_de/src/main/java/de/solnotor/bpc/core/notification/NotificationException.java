/*
 * Notification-specific SystemException that carries an error code, a message and a property map,
 * with an optional cause; both constructors pass their arguments straight to the superclass.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class NotificationException extends SystemException {
    public NotificationException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public NotificationException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
