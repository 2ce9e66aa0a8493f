package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.util.Map;

/**
 * Service contract looked up through the OSGi service registry. getNotification does no access
 * check, so callers must apply Notification.hasAccessRight themselves. The endpoint treats a null
 * result from getNotification the same as a missing notification. updateNotification receives the
 * id taken from the request path. getNotifications gets the session so that results can be limited
 * to that user, and returns one page as a map.
 */
public interface NotificationManager {
    /**
     * Adds a notification.
     *
     * @param notification notification to add
     * @return added notification
     * @throws ServiceNotFoundException           is thrown if a required service could not be found
     * @throws MaintenanceModeEnabledException    is thrown if maintenance mode is activated
     * @throws NotificationException              is thrown if an error occurs in notification handling
     * @throws ElasticsearchRelatedException      is thrown if an error occurs in elasticsearch handling
     */
    Notification addNotification(Notification notification) throws ServiceNotFoundException,
            MaintenanceModeEnabledException,
            NotificationException,
            ElasticsearchRelatedException;

    /**
     * Updates a notification.
     *
     * @param notification notification to update
     * @return updated notification
     * @throws ServiceNotFoundException           is thrown if a required service could not be found
     * @throws MaintenanceModeEnabledException    is thrown if maintenance mode is activated
     * @throws NotificationException              is thrown if an error occurs in notification handling
     * @throws NotificationNotFoundException      is thrown if a notification could not be found by its id
     * @throws ElasticsearchRelatedException      is thrown if an error occurs in elasticsearch handling
     */
    Notification updateNotification(Notification notification) throws ServiceNotFoundException,
            MaintenanceModeEnabledException,
            NotificationException,
            NotificationNotFoundException,
            ElasticsearchRelatedException;

    /**
     * Deletes a notification.
     *
     * @param notification notification to delete
     * @return deleted notification
     * @throws ServiceNotFoundException           is thrown if a required service could not be found
     * @throws MaintenanceModeEnabledException    is thrown if maintenance mode is activated
     * @throws NotificationException              is thrown if an error occurs in notification handling
     * @throws NotificationNotFoundException      is thrown if a notification could not be found by its id
     * @throws ElasticsearchRelatedException      is thrown if an error occurs in elasticsearch handling
     */
    Notification deleteNotification(Notification notification) throws ServiceNotFoundException,
            MaintenanceModeEnabledException,
            NotificationException,
            NotificationNotFoundException,
            ElasticsearchRelatedException;

    /**
     * Deletes a notification by its id.
     *
     * @param notificationId notification id
     * @return deleted notification
     * @throws ServiceNotFoundException           is thrown if a required service could not be found
     * @throws MaintenanceModeEnabledException    is thrown if maintenance mode is activated
     * @throws NotificationException              is thrown if an error occurs in notification handling
     * @throws NotificationNotFoundException      is thrown if a notification could not be found by its id
     * @throws ElasticsearchRelatedException      is thrown if an error occurs in elasticsearch handling
     */
    Notification deleteNotificationById(String notificationId) throws ServiceNotFoundException,
            MaintenanceModeEnabledException,
            NotificationException,
            NotificationNotFoundException,
            ElasticsearchRelatedException;

    /**
     * Gets a notification by its id.
     *
     * @param notificationId notification id
     * @return notification
     * @throws ServiceNotFoundException           is thrown if a required service could not be found
     * @throws MaintenanceModeEnabledException    is thrown if maintenance mode is activated
     * @throws NotificationException              is thrown if an error occurs in notification handling
     * @throws NotificationNotFoundException      is thrown if a notification could not be found by its id
     * @throws ElasticsearchRelatedException      is thrown if an error occurs in elasticsearch handling
     */
    Notification getNotification(String notificationId) throws ServiceNotFoundException,
            MaintenanceModeEnabledException,
            NotificationException,
            NotificationNotFoundException,
            ElasticsearchRelatedException;

    /**
     * Gets the notifications of the user session, paged by start and limit.
     *
     * @param userSession user session
     * @param start start index of notifications
     * @param limit limit of notifications
     * @return the notifications of the requested page
     * @throws ServiceNotFoundException           is thrown if a required service could not be found
     * @throws MaintenanceModeEnabledException    is thrown if maintenance mode is activated
     * @throws NotificationException              is thrown if an error occurs in notification handling
     * @throws ElasticsearchRelatedException      is thrown if an error occurs in elasticsearch handling
     */
    Map<String, Object> getNotifications(UserSession userSession, Integer start, Integer limit) throws ServiceNotFoundException,
            MaintenanceModeEnabledException,
            NotificationException,
            ElasticsearchRelatedException;
}
