/*
 * Raised when no stored notification has the requested ID. It carries the core
 * NOTIFICATION_NOT_FOUND code, a message template, and that ID in a map under the template's key.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class NotificationNotFoundException extends SystemException {

    public NotificationNotFoundException(String notificationId) {
        super(CoreErrorCode.NOTIFICATION_NOT_FOUND, "Did not find the notification with the ID '${notificationId}'.",
                MapUtil.mapOf("notificationId", notificationId));
    }
}
