/*
 * Runs connection tests for backend-connection instances of type http_proxy. performConnectionTest
 * reads the proxy settings from the instance, adds a server UUID header taken from the core bundle
 * configuration, and lets an HttpProxyCall run the test with the given test data.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * {@link ConnectionTester} für HTTP-Proxy Backend-Connections
 *
 */
public class HttpProxyConnectionTester implements ConnectionTester {

    private final static Logger LOG = Logger.getLogger(HttpProxyConnectionTester.class.getName());
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;


    public HttpProxyConnectionTester(BundleContext bundleContext) {
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        LOG.info("canBeUsedToPerformConnectionTest moduleInstance=...");
        // Both ids are compared ignoring case, and a null instance gives false.
        if (moduleInstance != null &&
                "backendconnection".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId()) &&
                "http_proxy".equalsIgnoreCase(moduleInstance.getInstanceType())) {
            return true;
        }

        return false;
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        try {
            // Daten aus der ModuleInstance für Verbindung holen
            HttpProxyCallConfig config = new HttpProxyCallConfigFromBackendConnection(moduleInstance);
            // Every test request carries the X-BPC-Server-UUID header, filled with the server UUID
            // from the tracked CoreBundleConfiguration.
            config.addAdditionalHttpHeader("X-BPC-Server-UUID", coreBundleConfigurationTracker.getService().getServerUUID());


            // Neuen HttpProxyCall bauen
            HttpProxyCall httpProxyCall = new HttpProxyCall(config);

            // Verbindungstest durchführen
            httpProxyCall.doConnectionTest(testData);
        } catch (ConnectionTestException ex) {
            throw ex;  //weiterwerfen
        } catch (Exception ex) {
            // Any other exception is wrapped, so callers receive only ConnectionTestException,
            // while one already thrown by the test passes through unchanged.
            throw new ConnectionTestException(ex);
        }
    }

}
