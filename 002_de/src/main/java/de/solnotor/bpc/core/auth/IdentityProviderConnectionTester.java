/*
 * Runs a connection test for a backend-connection module instance of the identity-provider type. A
 * caller first checks canBeUsedToPerformConnectionTest, then calls performConnectionTest, which
 * reads the instance's identityProvider setting and hands off to one provider-specific check.
 * karaf checks nothing, jdbc tests the configured data source through a tracked DatabaseManager
 * service, inubit uses a short-lived backing engine, and oidc and keycloak build a provider from
 * URL, configuration and session expiry and let it test itself. Every failure reaches the caller
 * as a ConnectionTestException. The BundleContext given at construction is the only state the
 * methods share.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.core.auth.jaas.inubit.InubitBackingEngine;
import de.solnotor.bpc.core.auth.oidc.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class IdentityProviderConnectionTester implements ConnectionTester {

    private static final Logger LOG = Logger.getLogger(IdentityProviderConnectionTester.class.getName());

    /**
     * Used to track the DatabaseManager service for the jdbc test and handed to the OIDC and
     * Keycloak providers.
     */
    private final BundleContext bundleContext;

    public IdentityProviderConnectionTester(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
    }

    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        LOG.info("canBeUsedToPerformConnectionTest moduleInstance=...");
        // The null check comes first so the && chain stops before dereferencing a null instance.
        // Both names compare case-insensitively, so a parent module id "BackendConnection" matches
        // too.
        if ((moduleInstance != null)
                && "backendconnection".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId())
                && "identity_provider".equalsIgnoreCase(moduleInstance.getInstanceType()))
            return true;
        else
            return false;
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        LOG.info("performConnectionTest moduleInstance=..., testData=...");
        try {
            // The provider name is matched case-insensitively below, so "OIDC" and "oidc" run the
            // same test; any other name, including null, ends in the "Invalid identity provider
            // name" exception carrying the name as a parameter.
            String idpName = moduleInstance.getConfiguration().getSettingValue("identityProvider").asString();
            if ("karaf".equalsIgnoreCase(idpName))
                performKarafConnectionTest(moduleInstance, testData);
            else if ("jdbc".equalsIgnoreCase(idpName))
                performJdbcConnectionTest(moduleInstance, testData);
            else if ("inubit".equalsIgnoreCase(idpName))
                performInubitConnectionTest(moduleInstance, testData);
            else if ("oidc".equalsIgnoreCase(idpName))
                performOidcConnectionTest(moduleInstance, testData);
            else if ("keycloak".equalsIgnoreCase(idpName))
                performKeycloakConnectionTest(moduleInstance, testData);
            else
                throw new ConnectionTestException("Invalid identity provider name: ${idpName}", MapUtil.mapOf("idpName", idpName));
        } catch (ConnectionTestException ex) {
            // Rethrown unchanged so a provider-specific failure keeps its own message and
            // parameters instead of being wrapped a second time. Any other exception, including
            // one thrown by the inubit path, which has no handler of its own, is wrapped exactly
            // once below.
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }

    private void performKarafConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        LOG.info("performKarafConnectionTest moduleInstance=..., testData=...");
        // nothing to test for the karaf identity provider
    }

    private void performJdbcConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        LOG.info("performJdbcConnectionTest moduleInstance=..., testData=...");
        // try-with-resources closes the tracker once the test ends, so the tracked service is let
        // go even when the test throws.
        try (BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class)) {
            // determine database manager
            DatabaseManager databaseManager = databaseManagerTracker.getService();

            // determine data source
            Map<String, Object> jdbcIdentityProviderSettings = moduleInstance.getConfiguration().getSettingValue("identityProvider_configuration").asMap();
            // The data source name is the "datasource" entry of the provider configuration map; a
            // value that is not a String fails the cast and comes back to the caller wrapped as a
            // ConnectionTestException.
            String dataSourceName = (String) jdbcIdentityProviderSettings.get("datasource");

            // perform connection test
            databaseManager.performConnectionTest(dataSourceName);
        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }

    private void performInubitConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        LOG.info("performInubitConnectionTest moduleInstance=..., testData=...");
        // The engine exists only for this one test and is destroyed in the finally block, so it is
        // released whether the test passes or throws.
        InubitBackingEngine inubitBackingEngine = new InubitBackingEngine(null);
        try {
            inubitBackingEngine.performConnectionTest(moduleInstance.getConfiguration());
        } finally {
            inubitBackingEngine.destroy();
        }
    }

    private void performOidcConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        LOG.info("performOidcConnectionTest moduleInstance=..., testData=...");
        try {
            // A missing URL or configuration arrives as null instead of failing here; the session
            // expiry falls back to the 480-minute default of IdentityProviderInstanceType.
            String discoveryUrl = moduleInstance.getConfiguration().getSettingValue("identityProvider.url").asString(null);
            Map<String, Object> config = moduleInstance.getConfiguration().getSettingValue("identityProvider_configuration").asMap(null);
            int sessionExpirationMinutes = moduleInstance.getConfiguration().getSettingValue("identityProvider_sessionExpirationMinutes").asInt(IdentityProviderInstanceType.DEFAULT_VALUE_SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES);

            OidcIdentityProvider oidcIdP = new OidcIdentityProvider(bundleContext, discoveryUrl, config, sessionExpirationMinutes);
            oidcIdP.performConnectionTest();
        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }

    private void performKeycloakConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        LOG.info("performKeycloakConnectionTest moduleInstance=..., testData=...");
        try {
            // Reads the same three settings as the OIDC test; only the provider class that
            // performs the check differs.
            String discoveryUrl = moduleInstance.getConfiguration().getSettingValue("identityProvider.url").asString(null);
            Map<String, Object> config = moduleInstance.getConfiguration().getSettingValue("identityProvider_configuration").asMap(null);
            int sessionExpirationMinutes = moduleInstance.getConfiguration().getSettingValue("identityProvider_sessionExpirationMinutes").asInt(IdentityProviderInstanceType.DEFAULT_VALUE_SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES);

            KeycloakIdentityProvider keycloakIdP = new KeycloakIdentityProvider(bundleContext, discoveryUrl, config, sessionExpirationMinutes);
            keycloakIdP.performConnectionTest();
        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }

}
