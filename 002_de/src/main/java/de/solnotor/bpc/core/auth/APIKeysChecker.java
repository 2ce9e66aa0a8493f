package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.license.NotificationEvaluator;
import de.solnotor.bpc.core.notification.Notification;
import de.solnotor.bpc.core.notification.NotificationException;
import de.solnotor.bpc.core.notification.NotificationManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.Checker;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Checks the API keys expiration and adds notifications if an API key
 * will expire soon.
 */
public class APIKeysChecker implements Checker {

    private static final Logger LOG = Logger.getLogger(APIKeysChecker.class.getName());

    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> checkerHandle;

    private final BundleContext bundleContext;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<NotificationManager> notificationManagerTracker;

    public APIKeysChecker(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Starts the checker for the API keys.
     */
    @Override
    public void startChecker() {
        LOG.info("startChecker");

        // A second start while running is ignored. Only stopChecker clears the handle.
        if (this.checkerHandle != null) {
            LOG.info("API key checker is already running");
            return;
        }

        // make sure services are stopped
        BpcServicesTracker.stopAll(this);

        // start services
        this.moduleManagerTracker = new BpcServicesTracker<>(this.bundleContext, ModuleManager.class);
        this.notificationManagerTracker = new BpcServicesTracker<>(this.bundleContext, NotificationManager.class);
        // A single thread means runs never overlap.
        this.executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-apikeyschecker"));

        // start the scheduler for the API key checker
        this.checkerHandle = this.executorService.scheduleWithFixedDelay(createCheckerRunnable(), 0L, 60L, TimeUnit.SECONDS);
    }

    /**
     * Stops the checker for the API keys.
     */
    @Override
    public void stopChecker() {
        LOG.info("stopChecker");

        if (this.checkerHandle != null) {
            // cancel(true) interrupts a check in progress. It returns false if the task had
            // already completed or was cancelled.
            if (this.checkerHandle.cancel(true)) {
                LOG.info("Running api key checker cancelled");
            } else {
                LOG.warning("Could not cancel the running api key checker");
            }

            // forget the checker handle
            this.checkerHandle = null;
        }

        if (this.executorService != null) {
            // The executor is shut down and cleared, so a later startChecker builds a fresh one.
            this.executorService.shutdownNow();
            this.executorService = null;
        }

        BpcServicesTracker.stopAll(this);
    }

    /**
     * @return The runnable to check for expired or soon to expire API keys
     */
    private Runnable createCheckerRunnable() {
        LOG.info("createCheckerRunnable");

        return new Runnable() {
            @Override
            public void run() {
                LOG.info("APIKeysChecker running ...");
                // Catching Throwable keeps the schedule alive, because with scheduleWithFixedDelay
                // an exception escaping run suppresses all later executions.
                try {
                    final ModuleManager moduleManager = APIKeysChecker.this.moduleManagerTracker.getService();
                    final NotificationManager notificationManager = APIKeysChecker.this.notificationManagerTracker.getService();
                    // The cast assumes module "_core" is a CoreModule. A missing module or service
                    // ends in the catch below.
                    final CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
                    final Object apiKeysObject = coreModule.getConfiguration().getSetting("apiKeys").getValue();
                    final Object apiKeysNotificationsObject = coreModule.getConfiguration().getSetting("apiKeysNotifications").getValue();

                    // If either setting is not a Map, the run does nothing and logs nothing.
                    if ((apiKeysObject instanceof Map) && (apiKeysNotificationsObject instanceof Map)) {
                        final Map<String, Map<String, Object>> apiKeys = (Map<String, Map<String, Object>>) apiKeysObject;
                        // An exception for one key, such as an unparsable date, is logged
                        // and the remaining keys are still checked.
                        for (final String apiKey : apiKeys.keySet()) {
                            try {
                                final APIKeySession apiKeySession = new APIKeySession(apiKey, apiKeys.get(apiKey));
                                check(apiKeySession, (Map) apiKeysNotificationsObject, notificationManager);
                            } catch (final Exception e) {
                                LOG.log(Level.SEVERE, "Failed to check the API key with the ID '" + apiKey + "' for expiration.", e);
                            }
                        }
                    }
                } catch (final Throwable t) {
                    LOG.log(Level.SEVERE, "Failed to check for API keys expiring soon. Unexpected exception occurred.", t);
                }
            }
        };
    }

    /**
     * Checks if the given API key will expire soon and adds a notification if so.
     *
     * @param apiKeySession                The API key session.
     * @param apiKeysNotificationSettings  The settings of the API keys notifications.
     * @param notificationManager          The notification manager to add the notifications to.
     */
    private void check(final APIKeySession apiKeySession, final Map apiKeysNotificationSettings, final NotificationManager notificationManager) throws MaintenanceModeEnabledException, ServiceNotFoundException, NotificationException, ElasticsearchRelatedException {
        LOG.info("check apiKeySession=..., apiKeysNotificationSettings=..., notificationManager=...");
        if (apiKeySession == null) {
            return;
        }

        // check if the API key session is valid
        if (!apiKeySession.isValid()) {
            // invalid API key session detected, handle it
            LOG.warning("The API key with the ID '" + apiKeySession.getApiKey() + "' is invalid and gets ignored for the expiration check.");
            return;
        }

        // get the current datetime
        final ZonedDateTime currentDateTime = ZonedDateTime.now();

        // check if the API key session is already active
        if (currentDateTime.isBefore(apiKeySession.getIssuedOnAsDate())) {
            LOG.info("The API key with the ID '" + apiKeySession.getApiKey() + "' is is not active yet and gets ignored for the expiration check.");
            return;
        }

        // check if the API key session is already expired
        if (currentDateTime.isAfter(apiKeySession.getExpiresOnAsDate())) {
            LOG.info("The API key with the ID '" + apiKeySession.getApiKey() + "' is already expired and gets ignored for the expiration check.");
            return;
        }

        // check if the API key session is about to expire
        if (currentDateTime.isBefore(apiKeySession.getExpiresOnAsDate())) {
            // create the notification evaluator based on the settings
            final NotificationEvaluator notificationEvaluator = new NotificationEvaluator(apiKeySession.getExpiresOnAsDate().toLocalDate(), apiKeysNotificationSettings);

            // check if it is time to notify
            if (notificationEvaluator.isTimeToNotify()) {
                // time to notify - add a expires soon notification
                LOG.info("The API key with the ID '" + apiKeySession.getApiKey() + "' will expire soon. Adding a expires soon notification.");
                // The notification links to the "apikeys" route of "_core" with the key as id and
                // goes to the "bpcadmin" role. A new one is added on every run where
                // isTimeToNotify is true.
                notificationManager.addNotification(
                        new Notification.Builder("_core")
                                .type("link", Map.of(
                                        "linkTarget", "_core",
                                        "linkParams", Map.of(
                                                "route", "apikeys",
                                                "id", apiKeySession.getApiKey()
                                        )
                                ))
                                .subject("API key '" + apiKeySession.getApiKey() + "' expires in " + notificationEvaluator.getExpiresInDays() + " days")
                                .message("The API key '" + apiKeySession.getApiKey() + "' expires on " + apiKeySession.getExpirationDate() + " (" + notificationEvaluator.getExpiresInPeriod().getYears() + " years, " + notificationEvaluator.getExpiresInPeriod().getMonths() + " months and " + notificationEvaluator.getExpiresInPeriod().getDays() + " days)")
                                .recipient("bpcadmin", "role")
                                .build()
                );
            } else {
                // not yet time to notify
                LOG.info("The API key with the ID '" + apiKeySession.getApiKey() + "' will expire in " + notificationEvaluator.getExpiresInDays() + " days on " + apiKeySession.getExpirationDate() + ", but no notification must be added for now.");
            }
        }
    }

}
