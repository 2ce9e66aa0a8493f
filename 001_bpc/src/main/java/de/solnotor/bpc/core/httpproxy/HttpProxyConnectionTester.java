/*
 * Recognises HTTP proxy backend connection instances and runs a connection test on them through
 * HttpProxyCall. Before the test, the caller's testData map may gain a session id that the session
 * manager looks up from the user session stored in the map. The call configuration also gets this
 * server's UUID as a header. Both services come from trackers opened in the constructor.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.StringUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class HttpProxyConnectionTester implements ConnectionTester {

    private static final Logger LOGGER = LogManager.getLogger(HttpProxyConnectionTester.class);

    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    public HttpProxyConnectionTester(BundleContext bundleContext) {
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        LOGGER.info("canBeUsedToPerformConnectionTest moduleInstance=...");
        // True only for a non-null instance whose parent module id is "backendconnection" and
        // whose type equals NAME, both ignoring case. For example, type "HTTP_PROXY" under module
        // "BackendConnection" passes.
        if (moduleInstance != null &&
            "backendconnection".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId()) &&
            HttpProxyInstanceType.NAME.equalsIgnoreCase(moduleInstance.getInstanceType())) {
            return true;
        }
        return false;
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        try {
            // Runs first so the id is already in testData when the map is handed to
            // doConnectionTest.
            addNonHijackableSessionIdToTestData(testData);

            HttpProxyCallConfig config = new HttpProxyCallConfigFromBackendConnection(moduleInstance);
            config.addAdditionalHttpHeader("X-BPC-Server-UUID", coreBundleConfigurationTracker.getService().getServerUUID());
            HttpProxyCall httpProxyCall = new HttpProxyCall(config);
            httpProxyCall.doConnectionTest(testData);
        } catch(ConnectionTestException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }

    /**
     * Keeps an existing "___nonHijackableSessionId___" entry. Otherwise it adds one only when
     * "___userSession___" holds a UserSession and the lookup returns a non-empty id.
     */
    private void addNonHijackableSessionIdToTestData(Map<String, Object> testData) {
        if (testData.containsKey("___nonHijackableSessionId___")) {
            return;
        }
        if (testData.get("___userSession___") instanceof UserSession userSession) {
            try {
                ClientSessionManager sessionManager = clientSessionManagerTracker.getService();
                String nonHijackableSessionId = sessionManager.getNonHijackableSessionIdFromSessionId(userSession.getSessionId());
                if (!StringUtil.isNullOrEmpty(nonHijackableSessionId)) {
                    testData.put("___nonHijackableSessionId___", nonHijackableSessionId);
                }
            } catch (Exception e) {
                LOGGER.warn("Error while adding ___nonHijackableSessionId___ to testData", e);
            }
        }
    }
}
