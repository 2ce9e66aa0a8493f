/*
 * Exposes JVM uptime, the core module's maintenance-mode flag and the license state as Prometheus
 * gauges. It reads the module manager and the license service through two service trackers built
 * from the bundle context at construction. Each call to collect builds a fresh list, so values
 * reflect the moment of the scrape. unregister removes the collector from the default Prometheus
 * registry and then calls BpcServicesTracker.stopAll with this instance.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.License;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class GeneralMetricsCollector extends Collector {


    private static final Logger LOG = Logger.getLogger(GeneralMetricsCollector.class.getName());
    private final RuntimeMXBean runtimeMXBean;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;

    /**
     * Only creates the trackers; adding the collector to a registry is left to the caller through
     * the inherited register().
     */
    public GeneralMetricsCollector(BundleContext bundleContext){
        this.runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
    }

    public void unregister(){
        LOG.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        LOG.info("collect");

        List<MetricFamilySamples> mfs = new ArrayList<>();

        // Each metric group has its own try block catching Throwable, so a failure in one group
        // drops only that group's gauges and the rest are still returned; the list can end up
        // empty.
        try {
            mfs.add(new GaugeMetricFamily("bpc_jvm_uptime_in_milliseconds", "Uptime of the BPC JVM in milliseconds.", runtimeMXBean.getUptime()));
        } catch (Throwable ignored) {
        }

        try {
            // If the module manager returns a module that is not a CoreModule, the cast throws and
            // the maintenance gauge is simply left out.
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
            mfs.add(new GaugeMetricFamily("bpc_maintenance_mode_enabled", "Status of the maintenance mode (1=enabled; 0=disabled)", coreModule.isMaintenanceModeEnabled() ? 1.0 : 0.0));
        } catch (Throwable ignored) {
        }

        try {
            License license = licenseServiceTracker.getService().getLicense();

            // These defaults describe a missing license: status 0 and neither a days gauge nor a
            // date gauge.
            double licenseStatus = 0.0;
            Long licenseExpiresInDays = null;
            LocalDate localLicenseExpirationDate = null;

            if(license != null) {
                // An expired license reports 0 days directly, so getExpiresInDays is consulted
                // only for a valid license.
                if(license.isExpired()){
                    licenseStatus = 2.0;
                    licenseExpiresInDays = 0L;
                } else {
                    licenseStatus = 1.0;
                    licenseExpiresInDays = license.getExpiresInDays();
                }

                localLicenseExpirationDate = license.getExpirationDate();

            }

            // Gauges are added only after the license has been fully read, so an exception while
            // reading it emits none of the three; an exception in the date conversion below still
            // leaves status and days in the list.
            mfs.add(new GaugeMetricFamily("bpc_license_status", "Status of the license (0=missing; 1=valid; 2=expired)", licenseStatus));

            if(licenseExpiresInDays != null) {
                mfs.add(new GaugeMetricFamily("bpc_license_expires_in_days", "Number of days until the license expires", licenseExpiresInDays));
            }

            if(localLicenseExpirationDate != null){
                // The expiration date is taken as midnight UTC at the start of that day and then
                // converted to epoch milliseconds.
                long licenseExpiresOnUtcTimestampInMillis = localLicenseExpirationDate.atStartOfDay().atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
                mfs.add(new GaugeMetricFamily("bpc_license_expires_on_utc_timestamp_millis", "UTC timestamp in millis when the license expires", licenseExpiresOnUtcTimestampInMillis));
            }


        } catch (Throwable ignored) {
        }

        return mfs;
    }
}
