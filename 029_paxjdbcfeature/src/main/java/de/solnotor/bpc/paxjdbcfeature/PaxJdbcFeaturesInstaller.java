/*
 * Installs Karaf pax-jdbc features named in an environment variable. PaxJdbcFeaturesToInstall
 * splits the value into plain names, which are installed directly, and names marked (*). A marked
 * name is installed only after a bundle registers a DataSourceFactory whose driver name ends in
 * "-native" and whose driver class maps to that name through PaxJdbcFeaturesMapping. A background
 * thread registers this object as a bundle listener, scans the bundles already present and
 * installs what it collected; bundleChanged then handles bundles that start later. destroy sets a
 * shared flag, removes the listener and interrupts the thread, and each loop and the install step
 * check that flag.
 */
package de.solnotor.bpc.paxjdbcfeature;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeaturesService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.jdbc.DataSourceFactory;

public class PaxJdbcFeaturesInstaller implements BundleListener {
	private static final Logger LOGGER = LogManager.getLogger(PaxJdbcFeaturesInstaller.class);

	/**
	 * Name of the environment variable that holds the comma-separated list, for example
	 * "pax-jdbc-x, pax-jdbc-y(*)".
	 */
	private static final String KARAF_PAX_JDBC_FEATURES_TO_INSTALL = "KARAF_PAX_JDBC_FEATURES_TO_INSTALL";

	private final BundleContext bundleContext;
	/**
	 * Set by destroy and never reset. It is also the lock that orders listener registration
	 * against listener removal.
	 */
	private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
	/**
	 * These stay null when the variable is empty, because the constructor returns before assigning
	 * them. They are read both from the installer thread and from bundle event callbacks.
	 */
	private volatile PaxJdbcFeaturesToInstall paxJdbcFeaturesToInstall;
	private volatile BpcServicesTracker<FeaturesService> featuresServiceTracker;
	private volatile PaxJdbcFeaturesMapping jdbcDriverClassToFeatureMappings;
	private volatile Thread installerThread;

	public PaxJdbcFeaturesInstaller(final BundleContext bundleContext) {
		LOGGER.info("PaxJdbcFeaturesInstaller bundleContext={}", bundleContext);

		this.bundleContext = bundleContext;

		// With no value, nothing is created and no thread starts, so destroy later finds
		// installerThread null and skips the join.
		final String commaSeparatedPaxJdbcFeaturesToInstall = System.getenv(KARAF_PAX_JDBC_FEATURES_TO_INSTALL);
		if (StringUtil.isNullOrEmpty(commaSeparatedPaxJdbcFeaturesToInstall)) {
			LOGGER.info("No pax-jdbc features to install given. The environment variable '{}' is not set or empty.",
					KARAF_PAX_JDBC_FEATURES_TO_INSTALL);
			return;
		}
		LOGGER.info("Provided content of the environment variable '{}' = '{}'", KARAF_PAX_JDBC_FEATURES_TO_INSTALL,
				commaSeparatedPaxJdbcFeaturesToInstall);

		featuresServiceTracker = new BpcServicesTracker<>(bundleContext, FeaturesService.class);
		jdbcDriverClassToFeatureMappings = new PaxJdbcFeaturesMapping("pax_jdbc_mapping.properties");
		paxJdbcFeaturesToInstall = new PaxJdbcFeaturesToInstall(commaSeparatedPaxJdbcFeaturesToInstall);

		// The work runs on its own thread, so the constructor, and with it bundle start, returns
		// without waiting for the FeaturesService or the installation.
		installerThread = new Thread(() -> {
			try {
				// This uses the same lock as destroy(). A listener therefore cannot be added after
				// destroy() has already removed it. It is added before the scan, so a driver bundle
				// that starts during the scan is not missed.
				synchronized (isDestroyed) {
					if (isDestroyed.get()) {
						return;
					}
					bundleContext.addBundleListener(this);
				}

				// A single set gathers both kinds of names, so the scan ends in one install call
				// and duplicate names collapse.
				final Set<String> featuresToInstall = new HashSet<>();
				collectPaxJdbcFeaturesWithoutCustomJdbcDrivers(featuresToInstall);
				collectPaxJdbcFeaturesFromAllInstalledBundlesWithWrappedJdbcDrivers(featuresToInstall);
				installPaxJdbcFeatures(featuresToInstall);
			}
			catch (final Throwable t) {
				// Any throwable ends the thread. Once destroy has begun it is logged at debug
				// level as part of teardown; otherwise it is logged as an error.
				if (isDestroyed.get()) {
					LOGGER.debug("pax-jdbc features installer thread stopped or interrupted during bundle teardown.");
				}
				else {
					LOGGER.error("Something unexpected went wrong while installing pax-jdbc features.", t);
				}
			}
		}, "PaxJdbcFeaturesInstaller");
		installerThread.start();
	}

	/**
	 * Takes the tracker directly, reads no environment variable and starts no thread; the feature
	 * sets and the mapping stay unassigned.
	 */
	PaxJdbcFeaturesInstaller(final BundleContext bundleContext,
			final BpcServicesTracker<FeaturesService> featuresServiceTracker) {
		this.bundleContext = bundleContext;
		this.featuresServiceTracker = featuresServiceTracker;
	}

	/**
	 * Can be called more than once. The flag is set again, and OSGi ignores the removal of a
	 * listener that is not registered.
	 */
	public void destroy() {
		LOGGER.info("destroy()");

		// Because this holds the same lock as the thread's registration block, either the thread
		// sees the flag and never adds the listener, or it added the listener already and this
		// removes it.
		synchronized (isDestroyed) {
			isDestroyed.set(true);
			if (bundleContext != null) {
				bundleContext.removeBundleListener(this);
			}
		}
		if (installerThread != null) {
			// The interrupt trips the isInterrupted checks in the scan loops. The join waits at
			// most 5000 ms, so destroy returns even if the thread has not finished.
			installerThread.interrupt();
			try {
				installerThread.join(5000);
			}
			catch (InterruptedException e) {
				LOGGER.warn("Interrupted while waiting for installer thread to finish.");
				// Restores the interrupt status that was cleared when InterruptedException was
				// caught.
				Thread.currentThread().interrupt();
			}
		}
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Copies the names given without (*) into the set as they are, with no bundle check.
	 */
	private void collectPaxJdbcFeaturesWithoutCustomJdbcDrivers(Set<String> features) {
		LOGGER.debug("collectPaxJdbcFeaturesWithoutCustomJdbcDrivers features={}", features);

		if (!paxJdbcFeaturesToInstall.hasFeaturesToInstallWithoutCustomJdbcDriver()) {
			LOGGER.info("Nothing to do, there are no pax-jdbc features to install given without a provided JDBC driver.");
			return;
		}
		features.addAll(paxJdbcFeaturesToInstall.getFeaturesToInstallWithoutCustomJdbcDriver());
	}

	/**
	 * Covers driver bundles that were present before the listener was added. Each qualifying
	 * bundle adds its mapped, requested features.
	 */
	private void collectPaxJdbcFeaturesFromAllInstalledBundlesWithWrappedJdbcDrivers(Set<String> features) {
		LOGGER.debug("collectPaxJdbcFeaturesFromAllInstalledBundlesWithWrappedJdbcDrivers features={}", features);

		if (!paxJdbcFeaturesToInstall.hasFeaturesToInstallWithCustomJdbcDriver()) {
			LOGGER.info(
					"Nothing to do, there are no pax-jdbc features to install given with a provided JDBC driver.");
			return;
		}
		for (Bundle bundle : bundleContext.getBundles()) {
			// Leaves early once destroy has run or the thread is interrupted, with the set partly
			// filled; installPaxJdbcFeatures then returns on the same check.
			if (Thread.currentThread().isInterrupted() || isDestroyed.get()) {
				return;
			}
			if (isBundleWithWrappedJdbcDriver(bundle)) {
				collectPaxJdbcFeaturesFromBundle(bundle, features);
			}
		}
	}

	/**
	 * The framework calls this for every bundle event once the listener is registered. Only a
	 * STARTED event from a qualifying bundle triggers an install, for that one bundle.
	 */
	@Override
	public void bundleChanged(final BundleEvent bundleEvent) {
		LOGGER.debug("bundleChanged bundleEvent={}", bundleEvent);

		if (!paxJdbcFeaturesToInstall.hasFeaturesToInstallWithCustomJdbcDriver()) {
			return;
		}
		if (Thread.currentThread().isInterrupted() || isDestroyed.get()) {
			return;
		}

		// Failures are logged as warnings instead of being thrown back into the framework's event
		// delivery.
		try {
			if (bundleEvent.getType() == BundleEvent.STARTED) {
				final Bundle bundle = bundleEvent.getBundle();
				if (isBundleWithWrappedJdbcDriver(bundle)) {
					Set<String> features = new HashSet<>();
					collectPaxJdbcFeaturesFromBundle(bundle, features);
					installPaxJdbcFeatures(features);
				}
			}
		}
		catch (final Exception ex) {
			LOGGER.warn("Failed to process the bundle event: {}", bundleEvent, ex);
		}
	}

	/**
	 * A bundle qualifies when one of its services is a DataSourceFactory whose
	 * osgi.jdbc.driver.name is a String ending in "-native": "x-native" matches, "x" does not. A
	 * throwable during the check counts as not qualifying.
	 */
	private boolean isBundleWithWrappedJdbcDriver(final Bundle bundle) {
		LOGGER.debug("isBundleWithWrappedJdbcDriver bundle={}", bundle);

		// Id 0 is the OSGi system bundle, so it and any non-positive id are rejected.
		if (bundle == null || bundle.getBundleId() <= 0) {
			return false;
		}
		try {
			final ServiceReference<?>[] registeredServices = bundle.getRegisteredServices();
			// getRegisteredServices returns null when the bundle has no registered services.
			if (registeredServices == null) {
				return false;
			}
			for (final ServiceReference<?> ref : registeredServices) {
				if (Thread.currentThread().isInterrupted() || isDestroyed.get()) {
					return false;
				}
				if (isDataSourceFactory(ref)) {
					final Object driverNameObject = ref.getProperty("osgi.jdbc.driver.name");
					if (driverNameObject instanceof String && ((String) driverNameObject).endsWith("-native")) {
						return true;
					}
				}
			}
		}
		catch (Throwable t) {
			LOGGER.error("Bundle check if it is a wrapped jdbc driver failed.", t);
		}
		return false;
	}

	private boolean isDataSourceFactory(final ServiceReference<?> ref) {
		// objectClass may hold a single String or a String array; either form matches when it
		// contains the DataSourceFactory interface name.
		final Object names = ref.getProperty(Constants.OBJECTCLASS);
		if (names instanceof String && DataSourceFactory.class.getName().equals(names)) {
			return true;
		}
		else if (names instanceof String[] && Arrays.asList(((String[]) names)).contains(DataSourceFactory.class
						.getName())) {
			return true;
		}
		return false;
	}

	/**
	 * For each DataSourceFactory service, maps the osgi.jdbc.driver.class property to a feature
	 * name. It keeps the name only if that name was requested with (*), so a matching name
	 * requested without (*) is not added here.
	 */
	private void collectPaxJdbcFeaturesFromBundle(final Bundle bundle, final Set<String> features) {
		LOGGER.debug("collectPaxJdbcFeaturesFromBundle bundle={}", bundle);

		try {
			final ServiceReference<?>[] registeredServices = bundle.getRegisteredServices();
			if (registeredServices == null) {
				return;
			}
			for (final ServiceReference<?> ref : registeredServices) {
				if (Thread.currentThread().isInterrupted() || isDestroyed.get()) {
					return;
				}
				if (isDataSourceFactory(ref)) {
					final Object driverClassObject = ref.getProperty("osgi.jdbc.driver.class");
					final String featureName = jdbcDriverClassToFeatureMappings.getFeatureName(driverClassObject);
					if (featureName != null) {
						if (paxJdbcFeaturesToInstall.getFeaturesToInstallWithCustomJdbcDriver().contains(featureName)) {
							features.add(featureName);
						}
					}
					else {
						LOGGER.warn("Please inform the BPC developers that there is a feature mapping missing for the JDBC driver class: {}", driverClassObject);
					}
				}
			}
		}
		catch (Throwable t) {
			LOGGER.error("Bundle processing of a wrapped jdbc driver failed.", t);
		}
	}

	/**
	 * Looks up each name, skips names the FeaturesService does not know and features already
	 * installed, and installs the rest in one call. Example: for {a, b, c} where a is unknown and
	 * b is installed, only {c} is installed.
	 */
	void installPaxJdbcFeatures(final Collection<String> featureNames) {
		LOGGER.debug("installPaxJdbcFeatures featureNames={}", featureNames);

		if (featureNames == null || featureNames.isEmpty()) {
			return;
		}
		if (Thread.currentThread().isInterrupted() || isDestroyed.get()) {
			return;
		}
		try {
			final FeaturesService featuresService = featuresServiceTracker.getService();
			final Set<String> toInstall = new HashSet<>();
			for (var featureName : featureNames) {
				final Feature feature = featuresService.getFeature(featureName);
				if (feature == null) {
					LOGGER.warn("The feature '{}' does not exist and cannot be installed.", featureName);
					continue;
				}
				if (featuresService.isInstalled(feature)) {
					LOGGER.info("Great, the feature '{}' is already installed.", featureName);
					continue;
				}
				toInstall.add(featureName);
			}

			if (toInstall.isEmpty()) {
				LOGGER.info("No missing features to install found.");
				return;
			}
			LOGGER.info("Trying to install the missing features: {}", toInstall);
			// The empty option set passes no install options to the service.
			featuresService.installFeatures(toInstall, EnumSet.noneOf(FeaturesService.Option.class));
			LOGGER.info("The missing features {} have been installed.", toInstall);
		}
		catch (ServiceNotFoundException ex) {
			LOGGER.error("Failed to get the FeaturesService to install pax-jdbc features.", ex);
		}
		catch (final Exception ex) {
			LOGGER.error("Failed to get or install pax-jdbc features: {}", featureNames, ex);
		}
	}
}
