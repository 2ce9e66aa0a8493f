/*
 * Ties a PaxJdbcFeaturesInstaller to the OSGi bundle lifecycle: start creates it, stop destroys
 * it, and both paths go through cleanup, which does nothing when no installer exists.
 */
package de.solnotor.bpc.paxjdbcfeature;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	private static final Logger LOGGER = LogManager.getLogger(Activator.class);

	private PaxJdbcFeaturesInstaller paxJdbcFeaturesInstaller;

	@Override
	public void start(final BundleContext bundleContext) throws Exception {
		LOGGER.info("{}: START ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);

		// If construction throws, cleanup runs before the exception is rethrown, so the framework
		// sees the failure and no partly built installer stays referenced.
		try {
			paxJdbcFeaturesInstaller = new PaxJdbcFeaturesInstaller(bundleContext);
			LOGGER.info("{}: STARTED ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);
		}
		catch (Exception ex) {
			cleanup(bundleContext);
			throw ex;
		}
	}

	@Override
	public void stop(final BundleContext bundleContext) throws Exception {
		LOGGER.info("{}: STOP ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);

		cleanup(bundleContext);

		LOGGER.info("{}: STOPPED", bundleContext.getBundle().getSymbolicName());
	}

	private void cleanup(final BundleContext bundleContext) {
		LOGGER.info("cleanup bundleContext={}", bundleContext);
		if (paxJdbcFeaturesInstaller != null) {
			paxJdbcFeaturesInstaller.destroy();
			// Clearing the field makes a second cleanup call do nothing, for example stop after a
			// failed start.
			paxJdbcFeaturesInstaller = null;
		}
	}
}
