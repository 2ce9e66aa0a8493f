/*
 * Implements notification storage and change events on top of OpenSearch. Each public operation
 * first refuses to run while the core bundle reports maintenance mode, then fetches the OpenSearch
 * service from its tracker. It then does all index work inside one static lock, through a fresh
 * NotificationPersistenceHandler that first creates the index if it is missing. Add, update and
 * delete operations then publish an event through the EventManager while still holding the lock. A
 * failed EventManager lookup is only logged, so the write that already happened stands.
 * Read-status changes are saved without any event.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.StringUtil;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class NotificationManagerImpl implements NotificationManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(NotificationManagerImpl.class);

    // Serializes all access to the notification index, including its creation
    private static final Object NOTIFICATION_INDEX_LOCK = new Object();

    /**
     * Returned by getBundleContext and used to build the three trackers.
     */
    private final BundleContext bundleContext;

    /**
     * Each call asks its tracker for the service afresh instead of keeping a reference in a field.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;

    public NotificationManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        coreBundleServiceTracker = new BpcServicesTracker<>(bundleContext, CoreBundleService.class);
        eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        // Passes this instance to the shared tracker stop routine.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Notification addNotification(Notification notification) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, OpenSearchRelatedException,
            OpenSearchIndexNotFoundException {
        LOGGER.info("addNotification notification={}", notification);

        // Checked before any OpenSearch access, so no index is created or touched while
        // maintenance mode is on.
        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        OpenSearchService oss = openSearchServiceTracker.getService();
        Notification createdNotification;

        // Index creation, save and event firing share one lock, so within this JVM events go out
        // in the same order as the writes.
        synchronized (NOTIFICATION_INDEX_LOCK) {
            NotificationPersistenceHandler persistenceHandler = new NotificationPersistenceHandler(oss);
            // The index is created lazily, so whichever operation runs first after a fresh start
            // sets it up. Every method repeats this step.
            persistenceHandler.createBpcNotificationIndexIfMissing();

            createdNotification = persistenceHandler.saveNotification(notification);

            // Fired with the saved copy rather than the caller's object.
            fireNotificationAddedEvent(createdNotification);
        }

        return createdNotification;
    }

    @Override
    public Notification updateNotification(Notification notification) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("updateNotification notification={}", notification);

        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        OpenSearchService oss = openSearchServiceTracker.getService();
        Notification updatedNotification;

        synchronized (NOTIFICATION_INDEX_LOCK) {
            NotificationPersistenceHandler persistenceHandler = new NotificationPersistenceHandler(oss);
            persistenceHandler.createBpcNotificationIndexIfMissing();

            // The stored state is read before the save overwrites it and is handed to the
            // updated-event method together with the new state.
            Notification existingNotification = persistenceHandler.loadNotification(notification.getId());

            updatedNotification = persistenceHandler.saveNotification(notification);

            fireNotificationUpdatedEvent(existingNotification, updatedNotification);
        }

        return updatedNotification;
    }

    @Override
    public Notification deleteNotification(Notification notification) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("deleteNotification notification={}", notification);

        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        OpenSearchService oss = openSearchServiceTracker.getService();

        synchronized (NOTIFICATION_INDEX_LOCK) {
            NotificationPersistenceHandler persistenceHandler = new NotificationPersistenceHandler(oss);
            persistenceHandler.createBpcNotificationIndexIfMissing();

            // Only the ID is used to delete. The event and the return value use the caller's
            // object as passed in.
            persistenceHandler.deleteNotification(notification.getId());

            fireNotificationDeletedEvent(notification);
        }

        return notification;
    }

    @Override
    public Notification deleteNotificationById(String notificationId) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("deleteNotificationById notificationId={}", notificationId);

        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        OpenSearchService oss = openSearchServiceTracker.getService();
        Notification notification;

        synchronized (NOTIFICATION_INDEX_LOCK) {
            NotificationPersistenceHandler persistenceHandler = new NotificationPersistenceHandler(oss);
            persistenceHandler.createBpcNotificationIndexIfMissing();

            // Loading first supplies the full stored notification for both the deleted event and
            // the return value.
            notification = persistenceHandler.loadNotification(notificationId);
            persistenceHandler.deleteNotification(notification.getId());

            fireNotificationDeletedEvent(notification);
        }

        return notification;
    }

    @Override
    public void deleteNotificationsByTopic(String topic, boolean keepNewest) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException, ValidationException {
        LOGGER.info("deleteNotificationByTopic topic={}, keepNewest={}", topic, keepNewest);

        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        // A null or empty topic is rejected after the maintenance check but before the service
        // lookup and the index check.
        if (StringUtil.isNullOrEmpty(topic)) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Topic cannot be empty");
        }

        OpenSearchService oss = openSearchServiceTracker.getService();

        synchronized (NOTIFICATION_INDEX_LOCK) {
            NotificationPersistenceHandler persistenceHandler = new NotificationPersistenceHandler(oss);
            persistenceHandler.createBpcNotificationIndexIfMissing();

            List<Notification> notifications = persistenceHandler.loadNotificationsByTopic(topic);

            Stream<Notification> notificationStream = notifications.stream();

            // Example: notifications dated day 1, day 3 and day 2 sort newest first as 3, 2, 1.
            // skip(1) drops day 3, so days 2 and 1 are deleted. With only one notification nothing
            // is left to delete. When two share the newest date, the one earlier in the loaded
            // list is kept, because sorted is stable on an ordered stream.
            if (keepNewest) {
                notificationStream = notificationStream
                        .sorted(Comparator.comparing(Notification::getDate).reversed())
                        .skip(1); // Skip newest notification
            }

            // Materialized once, so the same notifications feed both the ID list and the
            // per-notification events.
            List<Notification> notificationsToDelete = notificationStream.toList();
            List<String> delNotificationsIds = notificationsToDelete.stream().map(Notification::getId).toList();

            // Returns before any delete call when nothing qualifies. This happens for a topic with
            // no notifications, or one holding a single notification with keepNewest.
            if (delNotificationsIds.isEmpty()) {
                return;
            }

            // One bulk delete, then one deleted event per removed notification, all while the lock
            // is held.
            persistenceHandler.deleteNotifications(delNotificationsIds);
            notificationsToDelete.forEach(this::fireNotificationDeletedEvent);
        }
    }

    @Override
    public Notification getNotification(String notificationId) throws ServiceNotFoundException,
            MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("getNotification notificationId={}", notificationId);

        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        OpenSearchService oss = openSearchServiceTracker.getService();
        Notification notification;

        synchronized (NOTIFICATION_INDEX_LOCK) {
            NotificationPersistenceHandler persistenceHandler = new NotificationPersistenceHandler(oss);
            persistenceHandler.createBpcNotificationIndexIfMissing();

            notification = persistenceHandler.loadNotification(notificationId);
        }

        return notification;
    }

    @Override
    public Notifications getNotifications(UserSession userSession, Integer start, Integer limit)
            throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException,
            OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("getNotifications userSession=..., start={}, limit={}", start, limit);

        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        OpenSearchService oss = openSearchServiceTracker.getService();
        Notifications notifications;

        synchronized (NOTIFICATION_INDEX_LOCK) {
            NotificationPersistenceHandler persistenceHandler = new NotificationPersistenceHandler(oss);
            persistenceHandler.createBpcNotificationIndexIfMissing();

            // start and limit are passed through unchanged, null included, together with the
            // session's login name, roles and organisations.
            notifications = persistenceHandler.loadNotifications(start, limit, userSession.getLoginName(), userSession.getRoles(), userSession.getOrganisations());
        }

        return notifications;
    }

    @Override
    public void markNotificationReadStatus(String notificationId, UserSession userSession, boolean newReadStatus)
            throws NotificationException, NotificationNotFoundException, ServiceNotFoundException,
            OpenSearchIndexNotFoundException, OpenSearchRelatedException, MaintenanceModeEnabledException {
        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        OpenSearchService oss = openSearchServiceTracker.getService();

        synchronized (NOTIFICATION_INDEX_LOCK) {
            NotificationPersistenceHandler persistenceHandler = new NotificationPersistenceHandler(oss);
            persistenceHandler.createBpcNotificationIndexIfMissing();

            // The load comes before the access check, so the stored notification's rights decide
            // access, not anything the caller supplies.
            Notification existingNotification = persistenceHandler.loadNotification(notificationId);

            // A session without access gets a silent no-op rather than an exception.
            if (!existingNotification.hasAccessRight(userSession)) {
                return;
            }

            // When the flag already has the requested value, nothing is written, so repeated calls
            // cost one load and no save.
            if (existingNotification.isReadByUser(userSession.getLoginName()) == newReadStatus) {
                return;
            }

            existingNotification.setReadByUser(userSession.getLoginName(), newReadStatus);
            // The whole notification is saved back with the changed per-user flag. No event is
            // fired for read-status changes.
            persistenceHandler.saveNotification(existingNotification);
        }
    }

    @Override
    public void markNotificationsReadStatus(UserSession userSession, List<String> notificationIds, boolean newReadStatus)
            throws MaintenanceModeEnabledException, ServiceNotFoundException, NotificationException,
            OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        OpenSearchService oss = openSearchServiceTracker.getService();

        // An empty ID list returns before the lock and the index check, but only after the
        // maintenance check and the service lookup.
        if (notificationIds.isEmpty()) {
            return;
        }

        synchronized (NOTIFICATION_INDEX_LOCK) {
            NotificationPersistenceHandler persistenceHandler = new NotificationPersistenceHandler(oss);
            persistenceHandler.createBpcNotificationIndexIfMissing();

            // Example: for IDs a, b, c where b is not accessible to the session and c is already
            // read by this login, marking as read changes only a.
            List<Notification> notificationsToMark = persistenceHandler.loadNotifications(notificationIds);

            notificationsToMark = notificationsToMark.stream()
                    .filter(n -> n.hasAccessRight(userSession))
                    .filter(n -> n.isReadByUser(userSession.getLoginName()) != newReadStatus)
                    .toList();

            if (notificationsToMark.isEmpty()) {
                return;
            }

            // The flags are set on the loaded objects first, then written in a single bulk
            // read-status update instead of one save each.
            notificationsToMark.forEach(n -> n.setReadByUser(userSession.getLoginName(), newReadStatus));
            persistenceHandler.bulkUpdateNotificationReadStatus(notificationsToMark);
        }
    }

    /**
     * Events carry the notification under the property key "notification". A
     * ServiceNotFoundException is caught and logged as a warning here, so the calling operation
     * still returns normally after its write. The updated and deleted variants below behave the
     * same way.
     */
    private void fireNotificationAddedEvent(Notification notification) {
        try {
            eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/notification/notificationAdded", "notification", notification);
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("Failed to send the notification added event.", ex);
        }
    }

    private void fireNotificationUpdatedEvent(Notification oldNotification, Notification newNotification) {
        try {
            eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/notification/notificationUpdated", "notification", newNotification);
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("Failed to send the notification updated event.", ex);
        }
    }

    private void fireNotificationDeletedEvent(Notification notification) {
        try {
            eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/notification/notificationDeleted", "notification", notification);
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("Failed to send the notification deleted event.", ex);
        }
    }
}
