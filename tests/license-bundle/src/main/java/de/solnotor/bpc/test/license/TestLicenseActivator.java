/*
 * Test bundle activator that tracks the core's LicenseService and hands each such service a
 * TestLicense as it appears. Opening the tracker in start covers a service already registered as
 * well as any registered later. Closing it in stop ends the tracking.
 */
package de.solnotor.bpc.test.license;

import de.solnotor.bpc.core.license.AbstractLicense;
import de.solnotor.bpc.core.license.LicenseKey;
import de.solnotor.bpc.core.license.LicenseService;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Test-only: hands the core's LicenseService a licence that allows the modules the tests run.
 */
public class TestLicenseActivator implements BundleActivator {

    static final List<String> MODULES = List.of("apikeys", "flow", "externalContent", "globalsearch", "htmlcontent",
            "logservice", "analysis", "collaboration", "inbox", "dashboard", "demo", "documentation", "documents",
            "flextable", "forms", "inubitwebapp", "inubitmonitoring", "monitor", "interaction", "template", "vam", "webtsm",
            "system_status_reporter");

    private ServiceTracker<LicenseService, LicenseService> tracker;

    static class TestLicense extends AbstractLicense {
        TestLicense() {
            // Keys are the enum constant names. The expiry is computed each time a licence is
            // built, one year from that day, and the allow list is exactly MODULES.
            super("TestLicense", Map.of(
                    LicenseKey.MODULE_ALLOW_LIST.name(), MODULES,
                    LicenseKey.LICENSE_EXPIRATION_DATE.name(), LocalDate.now().plusYears(1).toString(),
                    LicenseKey.CONCURRENT_USER_LIMIT.name(), 100,
                    LicenseKey.APPLICATION_LIMIT.name(), 100));
        }
    }

    @Override
    public void start(BundleContext context) {
        tracker = new ServiceTracker<>(context, LicenseService.class, null) {
            @Override
            public LicenseService addingService(ServiceReference<LicenseService> reference) {
                // The licence is set before the service is returned, so every service the tracker
                // holds already carries it.
                LicenseService licenseService = super.addingService(reference);
                licenseService.setLicense(new TestLicense());
                return licenseService;
            }
        };
        tracker.open();
    }

    @Override
    public void stop(BundleContext context) {
        tracker.close();
    }
}
