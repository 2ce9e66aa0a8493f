/*
 * Declares the notification operations: add, update, delete one notification or every notification
 * on a topic, read one or a page for a user session, and set the session user's read flag on one
 * or many. Every method declares MaintenanceModeEnabledException, ServiceNotFoundException and the
 * two OpenSearch exceptions. NotificationManagerImpl checks maintenance mode before any other work
 * in each method.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.List;

public interface NotificationManager {

    /**
     * Returns the notification as the persistence handler saved it, not the argument object.
     */
    Notification addNotification(Notification notification) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, OpenSearchRelatedException,
            OpenSearchIndexNotFoundException;

    Notification updateNotification(Notification notification) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Deletes by the argument's ID and returns the argument itself, not a reloaded copy.
     */
    Notification deleteNotification(Notification notification) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Loads the stored notification before deleting it and returns that loaded copy.
     */
    Notification deleteNotificationById(String notificationId) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * With keepNewest, the one notification with the latest date on the topic survives. A null or
     * empty topic is rejected with ValidationException.
     */
    void deleteNotificationsByTopic(String topic, boolean keepNewest) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException, ValidationException;

    Notification getNotification(String notificationId) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    Notifications getNotifications(UserSession userSession, Integer start, Integer limit)
            throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Only notifications the session may access and whose flag for this login differs from
     * newReadStatus are changed. All others are skipped without an error.
     */
    void markNotificationReadStatus(String notificationId, UserSession userSession, boolean newReadStatus)
            throws NotificationException, NotificationNotFoundException, ServiceNotFoundException,
            OpenSearchIndexNotFoundException, OpenSearchRelatedException, MaintenanceModeEnabledException;

    void markNotificationsReadStatus(UserSession userSession, List<String> notificationIds, boolean newReadStatus)
            throws NotificationException, NotificationNotFoundException, ServiceNotFoundException,
            OpenSearchIndexNotFoundException, OpenSearchRelatedException, MaintenanceModeEnabledException;
}
