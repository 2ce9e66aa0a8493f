/*
 * Watches one other bundle, found by its symbolic name, and starts it again whenever it is found
 * in state RESOLVED. The constructor reads three settings from ConfigurationAdmin, falling back to
 * defaults and raising too-small values to fixed minimums. It then schedules a check on a single
 * background thread, first after the initial delay and then repeatedly with a fixed delay between
 * runs. destroy cancels the schedule and shuts down the thread; each Watchdog is meant to be built
 * once and destroyed once.
 */
package de.solnotor.bpc.core.bundle.watchdog;

import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.Dictionary;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class Watchdog {

    private static final Logger LOGGER = LogManager.getLogger(Watchdog.class);

    /**
     * Configuration PID whose properties supply the three settings below.
     */
    private static final String PID = "de.solnotor.bpc.core.watchdog";

    private static final String SETTING_INITIAL_WATCHDOG_DELAY_IN_SECONDS = "initialWatchdogDelayInSeconds";
    private static final long DEFAULT_INITIAL_WATCHDOG_DELAY_IN_SECONDS = 90L;
    private static final long MINIMUM_INITIAL_WATCHDOG_DELAY_IN_SECONDS = 30L;

    private static final String SETTING_WATCHDOG_INTERVAL_IN_SECONDS = "watchdogIntervalInSeconds";
    private static final long DEFAULT_WATCHDOG_INTERVAL_IN_SECONDS = 30L;
    private static final long MINIMUM_WATCHDOG_INTERVAL_IN_SECONDS = 15L;

    private static final String SETTING_SYMBOLIC_NAME_OF_BUNDLE = "symbolicNameOfBundle";
    private static final String DEFAULT_SYMBOLIC_NAME_OF_BUNDLE = "de.solnotor.bpc.bpc-be-core";

    /**
     * Set at the start of a check and cleared in its finally block; a check that finds it already
     * set only logs that it is busy.
     */
    private boolean watchdogRunning;

    private final BundleConfig bundleConfig;

    private final BundleContext bundleContext;

    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> checkerHandle;

    public Watchdog(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.watchdogRunning = false;

        this.bundleConfig = createBundleConfig();

        // With a single thread and a fixed delay, the next check begins one interval after the
        // previous one ends, so checks never overlap. With the defaults, the first check runs 90 s
        // after construction and the later ones 30 s after each check finishes.
        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("core-bundle-watchdog"));
        checkerHandle = executorService.scheduleWithFixedDelay(
                createRunnable(),
                bundleConfig.initialWatchdogDelayInSeconds(),
                bundleConfig.watchdogIntervalInSeconds(),
                TimeUnit.SECONDS);
    }

    public void destroy() {
        LOGGER.info("destroy");
        if (checkerHandle != null) {
            // cancel(true) also interrupts a check that is running. It returns false when the task
            // has already completed or was already cancelled.
            if (checkerHandle.cancel(true)) {
                LOGGER.info("Running core bundle watchdog cancelled");
            } else {
                LOGGER.warn("Could not cancel the running core bundle watchdog");
            }
            // Clearing both fields makes a repeated destroy call skip these steps.
            checkerHandle = null;
        }
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
    }

    private record BundleConfig(long initialWatchdogDelayInSeconds, long watchdogIntervalInSeconds, String symbolicNameOfBundle) {
    }

    private BundleConfig createBundleConfig() {
        LOGGER.info("createBundleConfig");
        long initialWatchdogDelayInSeconds = DEFAULT_INITIAL_WATCHDOG_DELAY_IN_SECONDS;
        long watchdogIntervalInSeconds = DEFAULT_WATCHDOG_INTERVAL_IN_SECONDS;
        String symbolicNameOfBundle = DEFAULT_SYMBOLIC_NAME_OF_BUNDLE;
        // If no ConfigurationAdmin service is registered, all three defaults are kept.
        ServiceReference<ConfigurationAdmin> reference = bundleContext.getServiceReference(ConfigurationAdmin.class);
        if (reference != null) {
            ConfigurationAdmin configurationAdmin = bundleContext.getService(reference);
            try {
                Configuration configuration = configurationAdmin.getConfiguration(PID);
                if (configuration != null) {
                    Dictionary<String, Object> properties = configuration.getProcessedProperties(null);
                    if (properties != null) {
                        if (properties.get(SETTING_INITIAL_WATCHDOG_DELAY_IN_SECONDS) != null) {
                            // Going through String.valueOf accepts both a String such as "120" and
                            // a numeric value. A value that cannot be parsed throws
                            // NumberFormatException, which is caught below, so any setting not yet
                            // read keeps its default.
                            initialWatchdogDelayInSeconds = Long.parseLong(String.valueOf(properties.get(SETTING_INITIAL_WATCHDOG_DELAY_IN_SECONDS)));
                        }
                        if (properties.get(SETTING_WATCHDOG_INTERVAL_IN_SECONDS) != null) {
                            watchdogIntervalInSeconds = Long.parseLong(String.valueOf(properties.get(SETTING_WATCHDOG_INTERVAL_IN_SECONDS)));
                        }
                        if (properties.get(SETTING_SYMBOLIC_NAME_OF_BUNDLE) != null) {
                            symbolicNameOfBundle = String.valueOf(properties.get(SETTING_SYMBOLIC_NAME_OF_BUNDLE));
                        }
                    }
                }
            } catch (Exception ex) {
                // A failed read is only logged, and the values gathered so far go through the
                // minimum checks below.
                LOGGER.error("Failed to read the backend core watch configuration (PID=" + PID + ").", ex);
            } finally {
                // Releases the ConfigurationAdmin service on every path, including when
                // getConfiguration or parsing fails.
                bundleContext.ungetService(reference);
            }
        }
        // Example: a configured delay of 10 is logged and replaced by 30. Likewise, an interval of
        // 5 becomes 15 below.
        if (initialWatchdogDelayInSeconds < MINIMUM_INITIAL_WATCHDOG_DELAY_IN_SECONDS) {
            LOGGER.warn("Self protection, please use a proper value for '" + SETTING_INITIAL_WATCHDOG_DELAY_IN_SECONDS + "'. " + initialWatchdogDelayInSeconds + " is too small. Set it for you to " + MINIMUM_INITIAL_WATCHDOG_DELAY_IN_SECONDS + ".");
            initialWatchdogDelayInSeconds = MINIMUM_INITIAL_WATCHDOG_DELAY_IN_SECONDS;
        }
        if (watchdogIntervalInSeconds < MINIMUM_WATCHDOG_INTERVAL_IN_SECONDS) {
            LOGGER.warn("Self protection, please use a proper value for '" + SETTING_WATCHDOG_INTERVAL_IN_SECONDS + "'. " + watchdogIntervalInSeconds + " is too small. Set it for you to " + MINIMUM_WATCHDOG_INTERVAL_IN_SECONDS + ".");
            watchdogIntervalInSeconds = MINIMUM_WATCHDOG_INTERVAL_IN_SECONDS;
        }
        return new BundleConfig(initialWatchdogDelayInSeconds, watchdogIntervalInSeconds, symbolicNameOfBundle);
    }

    private Runnable createRunnable() {
        LOGGER.info("createRunnable");
        return new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps the schedule alive, because a scheduled executor
                // suppresses all later runs once run throws.
                try {
                    if (!watchdogRunning) {
                        watchdogRunning = true;
                        Bundle bundle = getBundleBySymbolicName(bundleConfig.symbolicNameOfBundle());
                        if (bundle != null) {
                            // a bundle that fell back to RESOLVED is started again (transiently)
                            if (bundle.getState() == Bundle.RESOLVED) {
                                LOGGER.warn("Watchdog tries to start the backend core bundle (" + bundleConfig.symbolicNameOfBundle() + ") which is currently in state RESOLVED.");
                                // START_TRANSIENT starts the bundle without changing its
                                // persistent autostart setting.
                                bundle.start(Bundle.START_TRANSIENT);
                            } else {
                                LOGGER.info("Watchdog is not hungry, the backend core bundle (" + bundleConfig.symbolicNameOfBundle() + ") is currently not in state RESOLVED.");
                            }
                        } else {
                            LOGGER.info("Watchdog sleeping, there is no backend core bundle with the symbolic name: " + bundleConfig.symbolicNameOfBundle());
                        }
                    } else {
                        LOGGER.info("Watchdog is busy, there is already a watchdog running.");
                    }
                } catch (Throwable t) {
                    LOGGER.error("Failed to perform the core bundle watchdog run.", t);
                } finally {
                    watchdogRunning = false;
                }
            }
        };
    }

    /**
     * Scans the installed bundles in the order getBundles returns them and picks the first exact
     * name match. It returns null when the name is null, when nothing matches, or when the scan
     * throws.
     */
    private Bundle getBundleBySymbolicName(String symbolicName) {
        if (symbolicName != null) {
            try {
                for (Bundle bundle : bundleContext.getBundles()) {
                    if (symbolicName.equals(bundle.getSymbolicName())) {
                        return bundle;
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to get the core bundle by the symbolic name: " + bundleConfig.symbolicNameOfBundle(), ex);
            }
        }
        return null;
    }

}
