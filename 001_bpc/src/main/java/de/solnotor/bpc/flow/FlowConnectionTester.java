/*
 * Runs connection tests for flow module instances. It builds an HTTP proxy call configuration from
 * the instance, adds the server UUID taken from the tracked core configuration as a header, and
 * lets HttpProxyCall perform the test with the caller's test data.
 * canBeUsedToPerformConnectionTest selects instances by module id, and performConnectionTest
 * depends on that filter because it casts to FlowModuleInstance. Every failure reaches the caller
 * as a ConnectionTestException.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.core.httpproxy.HttpProxyCall;
import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class FlowConnectionTester implements ConnectionTester {
    private static final Logger LOGGER = LogManager.getLogger(FlowConnectionTester.class);

    /**
     * The CoreBundleConfiguration is looked up through this tracker on each test, so the UUID sent
     * is whatever the tracked service returns at that moment.
     */
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public FlowConnectionTester(final BundleContext bundleContext) {
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        LOGGER.info("canBeUsedToPerformConnectionTest moduleInstance=...");
        // The module id is compared ignoring case, so "Flow" matches as well as "flow". A null
        // instance returns false.
        if (moduleInstance != null && FlowModule.MODULE_ID.equalsIgnoreCase(moduleInstance.getParentModule().getModuleId())) {
            return true;
        }
        return false;
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        // An instance that is not a FlowModuleInstance fails the cast with a ClassCastException.
        // The generic catch below wraps it, so callers still only see ConnectionTestException.
        try {
            //Create instance of HttpProxyCallConfig
            final HttpProxyCallConfig config = new HttpProxyCallConfigFromFlowInstance((FlowModuleInstance) moduleInstance);
            config.addAdditionalHttpHeader("X-BPC-Server-UUID", this.coreBundleConfigurationTracker.getService().getServerUUID());
            //Create instance of HttpProxyCall
            final HttpProxyCall httpProxyCall = new HttpProxyCall(config);
            //Invoke httpProxyCall.doConnectionTest()
            httpProxyCall.doConnectionTest(testData);

        } catch(ConnectionTestException ex) {
            //If instance of ConnectionTestException
            throw ex;
        } catch(Exception ex) {
            //If other Exception, wrap Exception in ConnectionTestException and throw
            throw new ConnectionTestException(ex);
        }
    }

}
