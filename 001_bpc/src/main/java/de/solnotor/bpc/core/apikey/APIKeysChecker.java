/*
 * Periodically scans all API keys of the module and adds a silent notification for the bpcadmin
 * role when a key is close to its expiry date. startChecker creates a tracker for the
 * NotificationManager and a single-thread scheduler that runs the check runnable at once and again
 * 60 seconds after each run ends. stopChecker cancels that run, discards the scheduler, stops the
 * trackers and clears the module reference. Each run reads the expiration notification settings
 * from the module configuration. It skips keys that are invalid, not yet active or already
 * expired, and asks an ExpirationNotificationEvaluator whether each remaining key is due for a
 * notification.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.notification.ExpirationNotificationEvaluator;
import de.solnotor.bpc.core.notification.ExpirationNotificationSettings;
import de.solnotor.bpc.core.notification.Notification;
import de.solnotor.bpc.core.notification.NotificationException;
import de.solnotor.bpc.core.notification.NotificationManager;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class APIKeysChecker implements Checker {

    private static final Logger LOGGER = LogManager.getLogger(APIKeysChecker.class);
    private ScheduledExecutorService executorService;
    /**
     * Non-null exactly while a check is scheduled; startChecker tests it to ignore a second start.
     */
    private ScheduledFuture<?> checkerHandle;
    private final BundleContext bundleContext;
    /**
     * Module read by the scheduled runs; stopChecker sets it to null and startChecker restores it
     * from configuredApiKeysModule, so a restart after a stop works again.
     */
    private APIKeysModule apiKeysModule;
    /**
     * Module passed to the constructor, kept so each start can restore apiKeysModule.
     */
    private final APIKeysModule configuredApiKeysModule;
    private BpcServicesTracker<NotificationManager> notificationManagerTracker;

    public APIKeysChecker(BundleContext bundleContext, APIKeysModule apiKeysModule) {
        this.bundleContext = bundleContext;
        this.apiKeysModule = apiKeysModule;
        this.configuredApiKeysModule = apiKeysModule;
    }

    @Override
    public void startChecker() {
        LOGGER.info("startChecker");

        if (checkerHandle != null) {
            LOGGER.info("API key checker is already running");
            return;
        }

        // Called before the new tracker is created below, so it cannot affect that tracker.
        BpcServicesTracker.stopAll(this);

        notificationManagerTracker = new BpcServicesTracker<>(bundleContext, NotificationManager.class);

        apiKeysModule = configuredApiKeysModule;

        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-apikeyschecker"));
        // An initial delay of 0 runs the first check immediately; with a fixed delay, the next run
        // starts 60 seconds after the previous one finishes.
        checkerHandle = executorService.scheduleWithFixedDelay(createCheckerRunnable(), 0, 60, TimeUnit.SECONDS);
    }

    @Override
    public void stopChecker() {
        LOGGER.info("stopChecker");

        if (checkerHandle != null) {
            // cancel(true) interrupts a check that is running; it returns false when the task can
            // no longer be cancelled.
            if (checkerHandle.cancel(true)) {
                LOGGER.info("Running api key checker cancelled");
            } else {
                LOGGER.warn("Could not cancel the running api key checker");
            }
            checkerHandle = null;
        }
        if (executorService != null) {
            // shutdownNow does not wait for a running check to end.
            executorService.shutdownNow();
            executorService = null;
        }

        BpcServicesTracker.stopAll(this);

        apiKeysModule = null;
    }

    private Runnable createCheckerRunnable() {
        LOGGER.info("createCheckerRunnable");

        return new Runnable() {

            @Override
            public void run() {
                LOGGER.info("APIKeysChecker running ...");

                try {

                    // The service is looked up on every run; if it is not available, the exception
                    // ends this run before any key is checked, and the next run tries again.
                    NotificationManager notificationManager = notificationManagerTracker.getService();

                    // Settings are read once per run, so a configuration change takes effect on
                    // the next run.
                    ExpirationNotificationSettings apiKeysExpirationNotificationSettings = ExpirationNotificationSettings.of(apiKeysModule.getConfiguration()
                            .getSetting("apiKeysNotifications"));

                    APIKeys apiKeys = apiKeysModule.getAPIKeys();

                    // An exception for one key is logged and the remaining keys are still checked.
                    for (APIKey apiKey : apiKeys) {
                        try {
                            check(apiKey, apiKeysExpirationNotificationSettings, notificationManager);
                        } catch (Exception e) {
                            LOGGER.error("Failed to check an API key for expiration.", e);
                        }
                    }

                } catch (Throwable t) {
                    LOGGER.error("Failed to check for API keys expiring soon. Unexpected exception occurred.", t);
                }
            }
        };
    }

    private void check(APIKey apiKey,
            ExpirationNotificationSettings apiKeysExpirationNotificationSettings,
            NotificationManager notificationManager)
            throws
                MaintenanceModeEnabledException,
                ServiceNotFoundException,
                NotificationException,
                OpenSearchRelatedException,
                OpenSearchIndexNotFoundException {
        LOGGER.info("check apiKey=..., apiKeysExpirationNotificationSettings=..., notificationManager=...");

        if (apiKey == null) {
            return;
        }

        // Only keys that are valid, already active and not yet expired reach the evaluator; each
        // filter returns early with its own log line.
        if (! apiKey.isValid()) {
            LOGGER.warn("The API key with the ID '{}' is invalid and gets ignored for the expiration check.", apiKey.getId());
            return;
        }

        if (apiKey.isNotActive()) {
            LOGGER.info("The API key with the ID '{}' is not active yet and gets ignored for the expiration check.", apiKey.getId());
            return;
        }

        if (apiKey.isExpired()) {
            LOGGER.info("The API key with the ID '{}' is already expired and gets ignored for the expiration check.", apiKey.getId());
            return;
        }

        // The expiry is reduced to a LocalDate, so the evaluator works in whole days against the
        // configured settings.
        ExpirationNotificationEvaluator expirationNotificationEvaluator = new ExpirationNotificationEvaluator(apiKey.getExpiresOnAsDate().toLocalDate(), apiKeysExpirationNotificationSettings);
        if (expirationNotificationEvaluator.isTimeToNotify()) {
            LOGGER.info("The API key with the ID '{}' will expire soon. Adding a expires soon notification.", apiKey.getId());
            // Reached on every run for which isTimeToNotify returns true, and each such run adds
            // one notification.
            notificationManager.addNotification(createApiKeyWillExpireSoonNotification(apiKey, expirationNotificationEvaluator));
        } else {
            LOGGER.info("The API key with the ID '{}' will expire in {} days on {} but no notification must be added for now.",
                    apiKey.getId(),
                    expirationNotificationEvaluator.getExpiresInDays(),
                    apiKey.getExpirationDate());
        }

    }

    private Notification createApiKeyWillExpireSoonNotification(APIKey apiKey, ExpirationNotificationEvaluator expirationNotificationEvaluator) {
        LOGGER.info("createApiKeyWillExpireSoonNotification apiKey=..., expirationNotificationEvaluator=...");

        // For example, a key expiring in 400 days with a period of 1 year, 1 month and 4 days
        // gives the subject "API key expires in 400 days" and a message ending "(1 years, 1 months
        // and 4 days)".
        return new Notification.Builder()
                .originator("_core")
                .type("link",
                        Map.of("targetModule", "_core",
                        "route", List.of("_core", "apiKeys", "api", apiKey.getId())))
                .subject("API key expires in " + expirationNotificationEvaluator.getExpiresInDays() + " days")
                .message("The API key with the ID " + apiKey.getId() + " expires on " + apiKey.getExpirationDate()
                + " (" + expirationNotificationEvaluator.getExpiresInPeriod().getYears() + " years, " + expirationNotificationEvaluator.getExpiresInPeriod().getMonths() + " months and "
                + expirationNotificationEvaluator.getExpiresInPeriod().getDays() + " days)")
                .recipients(SetUtil.setOf("bpcadmin"), "role")
                .priority(Notification.Priority.SILENT)
                .build();
    }

}
