/*
 * Installs Karaf pax-jdbc features named in the environment variable
 * KARAF_PAX_JDBC_FEATURES_TO_INSTALL, obtaining FeaturesService through a BpcServicesTracker. The
 * constructor parses the variable into two sets, installs the plain entries at once, then scans
 * every installed bundle for wrapped JDBC drivers. For each such driver it maps the driver class
 * to a feature name through a properties file and installs that feature if it was listed with the
 * "(*)" marker. It then registers itself as a bundle listener so drivers started later get the
 * same treatment, and destroy undoes that registration. Failures are logged rather than thrown.
 */
package de.solnotor.bpc.core.paxjdbc;

import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeaturesService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.jdbc.DataSourceFactory;

public class PaxJdbcFeaturesInstaller implements BundleListener {

    private static final Logger LOG = Logger.getLogger(PaxJdbcFeaturesInstaller.class.getName());
    /**
     * The variable holds a comma-separated list such as "pax-jdbc-h2, pax-jdbc-oracle(*)": plain
     * entries are installed immediately, while "(*)" entries wait until a matching driver bundle
     * is found.
     */
    private static final String KARAF_PAX_JDBC_FEATURES_TO_INSTALL = "KARAF_PAX_JDBC_FEATURES_TO_INSTALL";
    private final BundleContext bundleContext;
    /**
     * These three fields stay null when the variable is unset or empty, which is safe only because
     * the listener is then never registered.
     */
    private PaxJdbcFeaturesToInstall paxJdbcFeaturesToInstall;
    private BpcServicesTracker<FeaturesService> featuresServiceTracker;
    private PaxJdbcFeaturesMapping jdbcDriverClassToFeatureMappings;

    public PaxJdbcFeaturesInstaller(BundleContext bundleContext) {

        LOG.info("PaxJdbcFeaturesInstaller bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;

        // read the pax-jdbc features to install from the environment variable (if present)
        String commaSeparatedPaxJdbcFeaturesToInstall = System.getenv(KARAF_PAX_JDBC_FEATURES_TO_INSTALL);
        // With no value there is nothing to do, so neither the tracker nor the listener is set up.
        if (StringUtil.isNullOrEmpty(commaSeparatedPaxJdbcFeaturesToInstall)) {
            LOG.info("No pax-jdbc features to install given. The environment variable '" + KARAF_PAX_JDBC_FEATURES_TO_INSTALL + "' is not set or empty.");
        } else {
            LOG.info("Provided content of the environment variable '" + KARAF_PAX_JDBC_FEATURES_TO_INSTALL + "' = '" + commaSeparatedPaxJdbcFeaturesToInstall + "'");
            try {

                // prepare the used services and mappings
                featuresServiceTracker = new BpcServicesTracker<>(bundleContext, FeaturesService.class);
                // The mapping is read from a resource inside this bundle; a missing or unreadable
                // file leaves it empty, so every driver lookup returns null.
                jdbcDriverClassToFeatureMappings = new PaxJdbcFeaturesMapping("pax_jdbc_mapping.properties");

                // parse the pax-jdbc features to install from the environment variable
                paxJdbcFeaturesToInstall = new PaxJdbcFeaturesToInstall(commaSeparatedPaxJdbcFeaturesToInstall);

                // do a initial installation round of the features
                installPaxJdbcFeaturesWithoutCustomJdbcDrivers();
                // The scan covers driver bundles that were already running before this
                // constructor; the listener registered next covers bundles started afterwards.
                checkAllInstalledBundlesForWrappedJdbcDrivers();

                // prepare a observer to install other pax-jdbc features on demand when new jdbc drivers are started
                bundleContext.addBundleListener(this);

            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Something unexpected went wrong while installing pax-jdbc features.", t);
            }
        }
    }

    public void destroy() {

        LOG.info("destroy()");

        // stop using the OSGI services
        BpcServicesTracker.stopAll(this);

        // stop observing the OSGI environment for new bundles
        if (bundleContext != null) {
            bundleContext.removeBundleListener(this);
        }
    }

    private void installPaxJdbcFeaturesWithoutCustomJdbcDrivers() {
        LOG.info("installPaxJdbcFeaturesWithoutCustomJdbcDrivers");
        if (paxJdbcFeaturesToInstall.hasFeaturesToInstallWithoutCustomJdbcDriver()) {
            // Entries are handed over one by one; each is checked and installed independently, so
            // one failure does not stop the rest.
            for (String featureName : paxJdbcFeaturesToInstall.getFeaturesToInstallWithoutCustomJdbcDriver()) {
                installPaxJdbcFeature(featureName);
            }
        } else {
            LOG.info("Nothing to do, there are no pax-jdbc features to install given without a provided JDBC driver.");
        }
    }

    private void checkAllInstalledBundlesForWrappedJdbcDrivers() {
        LOG.info("checkAllInstalledBundlesForWrappedJdbcDrivers");
        // Scanning is skipped entirely when no "(*)" entries were given, because no driver could
        // lead to an install.
        if (paxJdbcFeaturesToInstall.hasFeaturesToInstallWithCustomJdbcDriver()) {
            for (Bundle bundle : bundleContext.getBundles()) {
                if (isBundleWithWrappedJdbcDriver(bundle)) {
                    installPaxJdbcFeatureForBundle(bundle);
                }
            }
        } else {
            LOG.info("Nothing to do, there are no pax-jdbc features to install given with a provided JDBC driver.");
        }
    }

    @Override
    public void bundleChanged(BundleEvent bundleEvent) {
        LOG.log(Level.FINEST, "bundleChanged bundleEvent=" + bundleEvent);
        try {
            // Only STARTED events count; every other event type is ignored. A bundle's services
            // registered during its start are visible by then.
            if (paxJdbcFeaturesToInstall.hasFeaturesToInstallWithCustomJdbcDriver() && bundleEvent.getType() == BundleEvent.STARTED) {
                Bundle bundle = bundleEvent.getBundle();
                if (isBundleWithWrappedJdbcDriver(bundle)) {
                    installPaxJdbcFeatureForBundle(bundle);
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to process the bundle event: " + bundleEvent, ex);
        }
    }

    private boolean isBundleWithWrappedJdbcDriver(Bundle bundle) {

        LOG.fine("isBundleWithWrappedJdbcDriver bundle=" + bundle);

        try {

            // ignore missing bundles and the system bundle (id 0)
            if (bundle == null || bundle.getBundleId() <= 0) {
                return false;
            }

            // check if the bundle provides a JDBC driver
            ServiceReference<?>[] registeredServices = bundle.getRegisteredServices();
            if (registeredServices != null) {
                for (ServiceReference<?> ref : registeredServices) {
                    if (isDataSourceFactory(ref)) {
                        Object driverNameObject = ref.getProperty("osgi.jdbc.driver.name");
                        if ((driverNameObject instanceof String)) {
                            // Only a DataSourceFactory whose osgi.jdbc.driver.name ends with
                            // "-native" qualifies. For example, "oracle-native" returns true and
                            // "oracle" does not; a non-String name is skipped.
                            if (((String) driverNameObject).endsWith("-native")) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Bundle check if it is a wrapped jdbc driver failed.", t);
        }
        return false;
    }

    /**
     * The objectClass property may be a single String or a String[]. For an array, only index 0 is
     * compared, so ["org.osgi.service.jdbc.DataSourceFactory", "x"] matches but ["x",
     * "org.osgi.service.jdbc.DataSourceFactory"] does not.
     */
    private boolean isDataSourceFactory(ServiceReference<?> ref) {
        Object names = ref.getProperty("objectClass");
        if ((names instanceof String) && DataSourceFactory.class.getName().equals(names)) {
            return true;
        } else if ((names instanceof String[]) && DataSourceFactory.class.getName().equals(((String[]) names)[0])) {
            return true;
        }
        return false;
    }

    /**
     * Callers only reach this after isBundleWithWrappedJdbcDriver returned true. The loop below
     * does not recheck the "-native" name, so every DataSourceFactory the bundle registers is
     * mapped.
     */
    private void installPaxJdbcFeatureForBundle(Bundle bundle) {

        LOG.info("installPaxJdbcFeatureForBundle bundle=" + bundle);

        try {

            // check if the bundle provides a JDBC driver
            ServiceReference<?>[] registeredServices = bundle.getRegisteredServices();
            if (registeredServices != null) {

                for (ServiceReference<?> ref : registeredServices) {

                    if (isDataSourceFactory(ref)) {

                        Object driverClassObject = ref.getProperty("osgi.jdbc.driver.class");
                        // This yields null when the driver class property is not a String or has
                        // no entry in the mapping file.
                        String featureName = jdbcDriverClassToFeatureMappings.getFeatureName(driverClassObject);

                        if (featureName != null) {
                            // only install the pax-jdbc feature if it was requested with a custom JDBC driver
                            if (paxJdbcFeaturesToInstall.getFeaturesToInstallWithCustomJdbcDriver().contains(featureName)) {
                                installPaxJdbcFeature(featureName);
                            }
                        } else {
                            LOG.warning("Please inform the BPC developers that there is a feature mapping missing for the JDBC driver class: " + driverClassObject);
                        }
                    }
                }
            }

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Bundle processing of a wrapped jdbc driver failed.", t);
        }

    }

    private void installPaxJdbcFeature(String featureName) {
        LOG.info("installPaxJdbcFeature featureName=" + featureName);
        try {
            // This throws ServiceNotFoundException when no FeaturesService is available; the
            // dedicated catch below logs that case.
            FeaturesService featuresService = featuresServiceTracker.getService();
            Feature feature = featuresService.getFeature(featureName);
            if (feature == null) {
                // unknown pax-jdbc feature
                LOG.warning("The feature '" + featureName + "' does not exist and cannot be installed.");
            } else if (featuresService.isInstalled(feature)) {
                // already installed
                LOG.info("Great, the feature '" + featureName + "' is already installed.");
            } else {
                // needs to be installed
                LOG.info("Trying to install the missing feature '" + featureName + "'.");
                featuresService.installFeature(featureName);
            }
        } catch (ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, "Failed to get the FeaturesService to install pax-jdbc features.", ex);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get or install the pax-jdbc feature '" + featureName + "'.", ex);
        }
    }
}
