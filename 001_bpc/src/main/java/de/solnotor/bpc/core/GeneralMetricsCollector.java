/*
 * Reports BPC health to Prometheus as gauges: JVM uptime, maintenance mode, license status and
 * expiry, and whether all BPC bundles are working. collect assembles four independent groups. Each
 * group catches every Throwable, so a missing service or a failure drops only that group's metrics
 * and the rest of the scrape still succeeds. Services are fetched through trackers on each
 * collect. unregister removes the collector from the default registry and stops its trackers.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.utils.BpcBundleUtil;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class GeneralMetricsCollector extends Collector {

    private final static Logger LOGGER = LogManager.getLogger(GeneralMetricsCollector.class);

    private final BundleContext bundleContext;

    /**
     * Obtained once in the constructor; uptime is read from it on each scrape.
     */
    private final RuntimeMXBean runtimeMXBean;

    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;

    public GeneralMetricsCollector(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        runtimeMXBean = ManagementFactory.getRuntimeMXBean();

        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
    }

    public void unregister() {
        LOGGER.info("unregister");

        CollectorRegistry.defaultRegistry.unregister(this);
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        LOGGER.info("collect");

        // The order of these calls fixes the order of the metric families in each scrape result.
        List<MetricFamilySamples> mfs = new ArrayList<>();

        mfs.addAll(createJvmUptimeMetrics());
        mfs.addAll(createMaintenanceModeMetrics());
        mfs.addAll(createBpcLicenseRelatedMetrics());
        mfs.addAll(createStatusOfBpcModulesMetrics());

        return mfs;
    }

    private List<MetricFamilySamples> createJvmUptimeMetrics() {
        List<MetricFamilySamples> mfs = new ArrayList<>();

        try {
            // uptime in milliseconds
            mfs.add(new GaugeMetricFamily(
                    "bpc_jvm_uptime_in_milliseconds",
                    "Uptime of the BPC JVM in milliseconds.",
                    runtimeMXBean.getUptime()
            ));
        } catch(Throwable ignored) {}

        return mfs;
    }

    private List<MetricFamilySamples> createMaintenanceModeMetrics() {
        List<MetricFamilySamples> mfs = new ArrayList<>();

        try {
            // When no configuration service is available, the exception skips this metric entirely
            // rather than reporting 0.
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            mfs.add(new GaugeMetricFamily(
                    "bpc_maintenance_mode_enabled",
                    "Status of the maintenance mode (1=enabled; 0=disabled)",
                    (coreBundleConfiguration.isMaintenanceModeEnabled() ? 1 : 0)
            ));
        } catch (Throwable ignored) {}

        return mfs;
    }

    private List<MetricFamilySamples> createBpcLicenseRelatedMetrics() {
        List<MetricFamilySamples> mfs = new ArrayList<>();

        try {
            License license = licenseServiceTracker.getService().getLicense();

            double licenseStatus = 0; // 0=missing, 1=valid, 2=expired
            Long licenseExpiresInDays = null;
            LocalDate localLicenseExpirationDate = null;

            // There are three cases. With no license, the status is 0 and neither expiry metric is
            // emitted. An expired license gets status 2 with days forced to 0. A valid license
            // gets status 1 with the license's own day count. The expiration date is reported for
            // both valid and expired licenses.
            if (license != null) {
                if (license.isExpired()) {
                    licenseStatus = 2;
                    licenseExpiresInDays = 0l;
                } else {
                    licenseStatus = 1;
                    licenseExpiresInDays = license.getExpiresInDays();
                }

                localLicenseExpirationDate = license.getExpirationDate();
            }

            mfs.add(new GaugeMetricFamily(
                    "bpc_license_status",
                    "Status of the license (0=missing; 1=valid; 2=expired)",
                    licenseStatus
            ));

            if (licenseExpiresInDays != null) {
                mfs.add(new GaugeMetricFamily(
                        "bpc_license_expires_in_days",
                        "Number of days until the license expires",
                        licenseExpiresInDays
                ));
            }

            if (localLicenseExpirationDate != null) {
                // Midnight at the start of the expiration day is taken in UTC regardless of the
                // server's zone. For example, the day after the Unix epoch yields 86400000.
                long licenseExpiresOnUtcTimestampInMillis = localLicenseExpirationDate.atStartOfDay().atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
                mfs.add(new GaugeMetricFamily(
                        "bpc_license_expires_on_utc_timestamp_millis",
                        "UTC timestamp in millis when the license expires",
                        licenseExpiresOnUtcTimestampInMillis
                ));
            }

        } catch (Throwable ignored) {}

        return mfs;
    }

    private List<MetricFamilySamples> createStatusOfBpcModulesMetrics() {
        List<MetricFamilySamples> mfs = new ArrayList<>();

        try {
            // The value is 1 when BpcBundleUtil reports every BPC bundle as working, otherwise 0.
            // If that check throws, the metric is left out rather than set to 0.
            mfs.add(new GaugeMetricFamily(
                    "bpc_modules_state",
                    "Status of all BPC modules (1=working; 0=errors). It is in state error when at least one BPC bundle/module is in the Karaf state 'Resolved' or 'Failure`.",
                    (BpcBundleUtil.areAllBpcBundlesInWorkingState(bundleContext) ? 1 : 0)
            ));
        } catch(Throwable ignored) {}

        return mfs;
    }

}
