/*
 * Notification-specific subtype of SystemException: each of its three constructors passes the
 * error code, the message and, where given, the props map and the cause straight to the matching
 * superclass constructor.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class NotificationException extends SystemException
{

    public NotificationException(ErrorCode errorCode, String message, Map<String, Object> props)
    {
        super(errorCode, message, props);
    }

    public NotificationException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause)
    {
        super(errorCode, message, props, cause);
    }

    public NotificationException(ErrorCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
}
