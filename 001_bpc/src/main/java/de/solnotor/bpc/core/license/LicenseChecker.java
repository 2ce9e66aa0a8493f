/*
 * Runs a background job once a minute that checks the installed license and raises notifications
 * for the "bpcadmin" role. startChecker creates service trackers and a single-thread scheduler.
 * Each run fetches the license, event manager and notification manager. It then reports, in this
 * order, a missing license, an expired license, or an upcoming expiry when the evaluator says it
 * is time. stopChecker cancels the job and shuts the scheduler down, so start and stop can
 * alternate.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.core.notification.ExpirationNotificationEvaluator;
import de.solnotor.bpc.core.notification.Notification;
import de.solnotor.bpc.core.notification.NotificationManager;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.time.LocalDate;
import java.util.ServiceConfigurationError;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class LicenseChecker implements Checker {

    private static final Logger LOGGER = LogManager.getLogger(LicenseChecker.class);

    /**
     * A non-null checkerHandle marks the checker as running. Both fields are cleared by
     * stopChecker.
     */
    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> checkerHandle;

    private final BundleContext bundleContext;

    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<EventManager> eventManagerTracker;
    private BpcServicesTracker<NotificationManager> notificationManagerTracker;


    public LicenseChecker(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void startChecker() {
        LOGGER.info("startChecker");
        // A second start while a job is scheduled does nothing, so no second scheduler or tracker
        // set is created.
        if (checkerHandle != null) {
            LOGGER.info("License checker is already running");
            return;
        }
        // Stops all trackers registered for this checker
        BpcServicesTracker.stopAll(this);

        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        notificationManagerTracker = new BpcServicesTracker<>(bundleContext, NotificationManager.class);

        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-licensechecker"));
        // The first run comes 30 seconds after start. Later runs begin 60 seconds after the
        // previous one ends, and the single thread keeps runs from overlapping.
        checkerHandle = executorService.scheduleWithFixedDelay(createCheckerRunnable(), 30, 60, TimeUnit.SECONDS);

    }


    @Override
    public void stopChecker() {
        LOGGER.info("stopChecker");
        if (checkerHandle != null) {
            // Passing true interrupts a run that is in progress. The call returns false when the
            // task has already completed or been cancelled.
            if (checkerHandle.cancel(true)) {
                LOGGER.info("Running license checker cancelled");
            } else {
                LOGGER.warn("Could not cancel the running license checker");
            }
            // Clearing the handle lets a later startChecker schedule the job again.
            checkerHandle = null;
        }
        if (executorService != null) {
            // Stops the scheduler thread. startChecker always builds a new executor, so this one
            // is not reused.
            executorService.shutdownNow();
            executorService = null;
        }
        // Stops all trackers registered for this checker
        BpcServicesTracker.stopAll(this);
    }


    private Runnable createCheckerRunnable() {
        LOGGER.info("createCheckerRunnable");
        return new Runnable() {

            @Override
            public void run() {
                LOGGER.info("LicenseChecker running ...");
                try {
                    // The services are fetched from the trackers on every run instead of being
                    // held across runs.
                    final LicenseService licenseService = licenseServiceTracker.getService();
                    final EventManager eventManager = eventManagerTracker.getService();
                    final NotificationManager notificationManager = notificationManagerTracker.getService();

                    final License license = licenseService.getLicense();
                    // The checks are ordered missing, expired, then near expiry, and each return
                    // skips the later checks. The notification is added on every run for which the
                    // condition holds.
                    if (license == null || license instanceof NoLicense) {
                        LOGGER.warn("Checking the NoLicense license makes no sense. Could be that the server has been started with an expired license.");
                        notificationManager.addNotification(new Notification.Builder().originator("_core")
                                .subject("License missing")
                                .message("No BPC license installed or server started with expired license")
                                .recipients(SetUtil.setOf("bpcadmin"), "role")
                                .build());
                        return;
                    }
                    if (license.isExpired()) {
                        LOGGER.warn("License expired");
                        // Only the expired case also fires an event, carrying the license under
                        // the "license" property.
                        eventManager.fireEvent("de/solnotor/bpc/core/licenseExpired", "license", license);
                        notificationManager.addNotification(new Notification.Builder().originator("_core")
                                .subject("License expired")
                                .message("Your BPC license expired")
                                .recipients(SetUtil.setOf("bpcadmin"), "role")
                                .build());
                        return;
                    }

                    final LocalDate expirationDate = license.getExpirationDate();
                    if (expirationDate != null) {
                        // Combines the expiration date with the core module's notification
                        // settings to decide whether this run should notify.
                        ExpirationNotificationEvaluator expirationNotificationEvaluator = new ExpirationNotificationEvaluator(expirationDate, licenseService.getLicenseExpirationNotificationSettings());
                        if (expirationNotificationEvaluator.isTimeToNotify()) {
                            LOGGER.info("Adding license expires notification ...");
                            notificationManager.addNotification(new Notification.Builder().originator("_core")
                                    .subject("License will expire in " + expirationNotificationEvaluator.getExpiresInDays() + " days")
                                    .message("Your BPC license expires on " + expirationDate + " (" + expirationNotificationEvaluator.getExpiresInPeriod().getYears() + " years, " + expirationNotificationEvaluator.getExpiresInPeriod().getMonths() + " months and " + expirationNotificationEvaluator.getExpiresInPeriod().getDays() + " days)")
                                    .recipients(SetUtil.setOf("bpcadmin"), "role")
                                    .build());
                        } else {
                            LOGGER.info("Sending license expires notification is not necessary. Current time: {}; notifications time: {}; expires in days: {};  send only these days before: {}",
                                    expirationNotificationEvaluator.getCurrentTime(),
                                    expirationNotificationEvaluator.getSendNotificationsAtTime(),
                                    expirationNotificationEvaluator.getExpiresInDays(),
                                    expirationNotificationEvaluator.getSendNotificationsDaysBeforeExpiration());
                        }
                    } else {
                        LOGGER.error("Could not get the expiration date from the license. No or no valid license installed?");
                    }
                } catch (ServiceConfigurationError ex) {
                    LOGGER.error("Failed to check the licenses.", ex);
                } catch (Throwable t) {
                    LOGGER.error("Could not get the expiration date from the license. Unexpected exception occurred.", t);
                }
            }
        };
    }
}
