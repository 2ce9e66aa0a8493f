/*
 * Checks whether a flow module instance can reach its backend. canBeUsedToPerformConnectionTest
 * accepts only instances whose parent module id is flow, ignoring case. performConnectionTest then
 * builds a proxy configuration from the instance settings, adds the server UUID header taken from
 * the tracked core configuration, and runs the proxy connection test with the caller's test data.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.httpproxy.HttpProxyCall;
import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class FlowConnectionTester implements ConnectionTester {

	private static final Logger LOG = Logger.getLogger(FlowConnectionTester.class.getName());

	private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

	public FlowConnectionTester(BundleContext bundleContext) {
		coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
	}

	@Override
	public void destroy() {
		LOG.info("destroy");
		BpcServicesTracker.stopAll(this);
	}

	@Override
	public boolean canBeUsedToPerformConnectionTest(final ModuleInstance moduleInstance) {
		LOG.info("canBeUsedToPerformConnectionTest moduleInstance=...");

		// A null instance is rejected here instead of failing later in the cast.
		if (moduleInstance != null && "flow".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId())) {
			return true;
		}

		return false;
	}

	@Override
	public void performConnectionTest(final ModuleInstance moduleInstance, final Map<String, Object> testData) throws ConnectionTestException {
		try {
			HttpProxyCallConfig config = new HttpProxyCallConfigFromFlowInstance((FlowModuleInstance)moduleInstance);
			config.addAdditionalHttpHeader("X-BPC-Server-UUID", coreBundleConfigurationTracker.getService().getServerUUID());

			HttpProxyCall httpProxyCall = new HttpProxyCall(config);
			httpProxyCall.doConnectionTest(testData);
		} catch (ConnectionTestException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ConnectionTestException(ex);
		}
	}

}
