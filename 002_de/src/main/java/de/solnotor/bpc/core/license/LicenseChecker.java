/*
 * Checks the installed license on a single background thread, once at start and then one minute
 * after each run ends, and reports what it finds. startChecker creates trackers for the license
 * service, the event manager and the notification manager, then schedules the check. stopChecker
 * cancels that schedule, so stop must run before a second start can take effect. Each run reads
 * the current license. A missing or placeholder license raises a "License missing" notification.
 * An expired license fires a licenseExpired event and a "License expired" notification. Otherwise
 * a NotificationEvaluator, built from the expiration date and the notification settings, decides
 * whether an "expires in N days" notification is due.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.License;
import de.solnotor.bpc.core.notification.Notification;
import de.solnotor.bpc.core.notification.NotificationManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.Checker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.time.LocalDate;
import java.util.ServiceConfigurationError;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class LicenseChecker implements Checker {

    private static final Logger LOG = Logger.getLogger(LicenseChecker.class.getName());

    /**
     * A non-null checkerHandle marks the checker as running; startChecker tests it and stopChecker
     * clears it.
     */
    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> checkerHandle;

    private final BundleContext bundleContext;
    /**
     * Recreated on each start and read from the executor thread inside every run.
     */
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<EventManager> eventManagerTracker;
    private BpcServicesTracker<NotificationManager> notificationManagerTracker;

    public LicenseChecker(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void startChecker() {
        LOG.info("startChecker");

        // A second start while the check is scheduled would create a second executor, so it
        // returns early until stopChecker has nulled the handle.
        if (checkerHandle != null) {
            LOG.info("License checker is already running");
            return;
        }

        // Listeners
        BpcServicesTracker.stopAll(this);
        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        notificationManagerTracker = new BpcServicesTracker<>(bundleContext, NotificationManager.class);

        // ExecutorService
        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-licensechecker"));
        // Zero initial delay runs the first check at once. Because the delay is fixed, the next
        // run starts one minute after the previous one finishes, so runs never overlap.
        checkerHandle = executorService.scheduleWithFixedDelay(createCheckerRunnable(), 0, 1, TimeUnit.MINUTES);
    }

    @Override
    public void stopChecker() {
        LOG.info("stopChecker");

        if (checkerHandle != null) {
            // cancel(true) interrupts a run that is in progress. It returns false when the task
            // has already completed or been cancelled.
            if (checkerHandle.cancel(true)) {
                LOG.info("Running license checker cancelled");
            } else {
                LOG.warning("Could not cancel the running license checker");
            }
            checkerHandle = null;
        }
        if (executorService != null) {
            // Nulling the executor lets a later startChecker build a fresh one, because
            // shutdownNow leaves this one unusable.
            executorService.shutdownNow();
            executorService = null;
        }

        // Listeners
        BpcServicesTracker.stopAll(this);
    }

    private Runnable createCheckerRunnable() {
        LOG.info("createCheckerRunnable");

        return new Runnable() {

            @Override
            public void run() {
                LOG.info("LicenseChecker running ...");

                try {
                    // The services are looked up again on every run instead of being cached across
                    // runs.
                    LicenseService licenseService = licenseServiceTracker.getService();
                    EventManager eventManager = eventManagerTracker.getService();
                    NotificationManager notificationManager = notificationManagerTracker.getService();

                    License license = licenseService.getLicense();

                    // NoLicense?
                    if (license == null || license instanceof NoLicense) {
                        // A null license is treated like the placeholder. Since the check repeats
                        // every minute, this notification is added on each run for as long as no
                        // real license is set.
                        LOG.warning("Checking the NoLicense license makes no sense. Could be that the server has been started with an expired license.");

                        notificationManager.addNotification(new Notification.Builder("_core")
                                .subject("License missing")
                                .message("No BPC license installed or server started with expired license")
                                .recipient("bpcadmin", "role").build());
                    }

                    // Expired?
                    else if (license.isExpired()) {
                        LOG.warning("License expired");

                        // The event carries the expired license under the key "license" for any
                        // handlers of this topic.
                        eventManager.fireEvent("de/solnotor/bpc/core/licenseExpired", DictionaryUtil.dictionaryOf("license", license));

                        notificationManager.addNotification(new Notification.Builder("_core")
                                .subject("License expired")
                                .message("Your BPC license expired")
                                .recipient("bpcadmin", "role").build());
                    }

                    // About to expire?
                    else {
                        LocalDate expirationDate = license.getExpirationDate();
                        if (expirationDate != null) {
                            // getLicenseNotificationSettings can throw ServiceNotFoundException or
                            // ModuleNotFoundException, which the Throwable catch below logs.
                            NotificationEvaluator notificationEvaluator = new NotificationEvaluator(expirationDate, licenseService.getLicenseNotificationSettings());

                            // For example, with days_before_expiration [30, 7], at_time "09:00"
                            // and a license expiring 7 days from today, the run that happens at
                            // 09:00 sends the notification.
                            if (notificationEvaluator.isTimeToNotify()) {
                                LOG.info("Adding license expires notification ...");

                                // The subject uses the total day count, while the message breaks
                                // the same span into years, months and days through Period.
                                notificationManager.addNotification(new Notification.Builder("_core")
                                        .subject("License will expire in " + notificationEvaluator.getExpiresInDays() + " days")
                                        .message("Your BPC license expires on " + expirationDate + " (" + notificationEvaluator.getExpiresInPeriod().getYears() + " years, " + notificationEvaluator.getExpiresInPeriod().getMonths() + " months and " + notificationEvaluator.getExpiresInPeriod().getDays() + " days)")
                                        .recipient("bpcadmin", "role").build());
                            } else {
                                // The logged "expires in days" is only the days part of the
                                // Period, so it differs from getExpiresInDays once a month or more
                                // remains.
                                LOG.info("Sending license expires notification is not necessary. "
                                        + "Current time: " + notificationEvaluator.getCurrentTime() + "; "
                                        + "notifications time: " + notificationEvaluator.getSendNotificationsAtTime() + "; "
                                        + "expires in days: " + notificationEvaluator.getExpiresInPeriod().getDays() + "; "
                                        + " send only these days before: " + notificationEvaluator.getSendNotificationsDaysBeforeExpiration());
                            }
                        } else {
                            // Reached for a non-placeholder license whose getExpirationDate
                            // returns null.
                            LOG.log(Level.SEVERE, "Could not get the expiration date from the license. No or no valid license installed?");
                        }
                    }

                } catch (ServiceConfigurationError ex) {
                    LOG.log(Level.SEVERE, "Failed to check the licenses.", ex);
                } catch (Throwable t) {
                    // Catching Throwable keeps the schedule alive, because an exception escaping
                    // run would suppress every later execution of a fixed-delay task.
                    LOG.log(Level.SEVERE, "Could not get the expiration date from the license. Unexpected exception occurred.", t);
                }
            }
        };
    }

}
