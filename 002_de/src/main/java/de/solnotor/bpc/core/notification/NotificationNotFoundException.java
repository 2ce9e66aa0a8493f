/*
 * Signals that no notification exists for a given ID, carrying the NOTIFICATION_NOT_FOUND code and
 * a message whose ${notificationId} placeholder is filled from the constructor argument.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;

public class NotificationNotFoundException extends SystemException {

    public NotificationNotFoundException(String notificationId) {
        super(CoreErrorCode.NOTIFICATION_NOT_FOUND, //
                "Did not find the notification with the ID '${notificationId}'.", //
                MapUtil.mapOf("notificationId", notificationId));
    }

}
