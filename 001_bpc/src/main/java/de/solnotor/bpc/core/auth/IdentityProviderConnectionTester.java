/*
 * Runs connection tests for backend connections of instance type identity_provider.
 * performConnectionTest builds an IdentityProviderConfiguration from the instance's configuration
 * and dispatches on the identity provider name. jdbc tests the configured data source through the
 * DatabaseManager service, oidc and keycloak build a provider instance and call its own test, and
 * karaf only logs. Failures surface as ConnectionTestException. testData is passed along but never
 * read.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.core.auth.keycloak.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class IdentityProviderConnectionTester implements ConnectionTester {

  private static final Logger LOGGER =
      LogManager.getLogger(IdentityProviderConnectionTester.class);

  private final BundleContext bundleContext;

  public IdentityProviderConnectionTester(BundleContext bundleContext) {
    this.bundleContext = bundleContext;
  }

  @Override
  public void destroy() {
    LOGGER.info("destroy");
  }

  @Override
  public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
    LOGGER.info("canBeUsedToPerformConnectionTest moduleInstance=...");
    // A null instance yields false. Both the parent module id and the instance type are compared
    // ignoring case.
    if (moduleInstance != null
        && "backendconnection".equalsIgnoreCase(
            moduleInstance.getParentModule().getModuleId())) {
      if ("identity_provider".equalsIgnoreCase(
          moduleInstance.getInstanceType())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void performConnectionTest(
      ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
    LOGGER.info("performConnectionTest moduleInstance=..., testData=...");
    try {
      IdentityProviderConfiguration idpConfiguration =
          new IdentityProviderConfiguration(moduleInstance.getConfiguration());
      String idpName = idpConfiguration.getIdentityProviderName();
      // Names are matched ignoring case, so "OIDC" and "oidc" pick the same test. An unknown or
      // null name falls through to the exception, which names the value.
      if ("karaf".equalsIgnoreCase(idpName)) {
        performKarafConnectionTest(idpConfiguration, testData);
      } else if ("jdbc".equalsIgnoreCase(idpName)) {
        performJdbcConnectionTest(idpConfiguration, testData);
      } else if ("oidc".equalsIgnoreCase(idpName)) {
        performOidcConnectionTest(idpConfiguration, testData);
      } else if ("keycloak".equalsIgnoreCase(idpName)) {
        performKeycloakConnectionTest(idpConfiguration, testData);
      } else {
        throw new ConnectionTestException(
            "Invalid identity provider name: ${idpName}", MapUtil.mapOf("idpName", idpName));
      }
    } catch (ConnectionTestException ex) {
      // A ConnectionTestException is rethrown unchanged so it is not wrapped twice. Any other
      // failure, including one while building the configuration, is wrapped.
      throw ex;
    } catch (Exception ex) {
      throw new ConnectionTestException(ex);
    }
  }

  /**
   * Performs no check, so a karaf provider always passes.
   */
  private void performKarafConnectionTest(
      IdentityProviderConfiguration idpConfiguration, Map<String, Object> testData)
      throws ConnectionTestException {
    LOGGER.info("performKarafConnectionTest idpConfiguration=..., testData=...");
  }

  private void performJdbcConnectionTest(
      IdentityProviderConfiguration idpConfiguration, Map<String, Object> testData)
      throws ConnectionTestException {
    LOGGER.info("performJdbcConnectionTest idpConfiguration=..., testData=...");
    // Try-with-resources closes the tracker when the test ends, whether it passes or fails.
    try (BpcServicesTracker<DatabaseManager> databaseManagerTracker =
        new BpcServicesTracker<>(this.bundleContext, DatabaseManager.class)) {
      DatabaseManager databaseManager = databaseManagerTracker.getService();
      // The data source under test is the one named in the identity provider configuration.
      String dataSourceName = idpConfiguration.getJdbcDatasource();
      databaseManager.performConnectionTest(dataSourceName);
    } catch (ConnectionTestException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ConnectionTestException(ex);
    }
  }

  private void performOidcConnectionTest(
      IdentityProviderConfiguration idpConfiguration, Map<String, Object> testData)
      throws ConnectionTestException {
    LOGGER.info("performOidcConnectionTest idpConfiguration=..., testData=...");
    try {
      // A new provider instance is built only for this test, with the configured session
      // expiration, and is dropped afterwards.
      OidcIdentityProvider oidcIdP =
          new OidcIdentityProvider(
              this.bundleContext,
              idpConfiguration,
              idpConfiguration.getSessionExpirationInMinutes());
      oidcIdP.performConnectionTest();
    } catch (ConnectionTestException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ConnectionTestException(ex);
    }
  }

  private void performKeycloakConnectionTest(
      IdentityProviderConfiguration idpConfiguration, Map<String, Object> testData)
      throws ConnectionTestException {
    LOGGER.info("performKeycloakConnectionTest idpConfiguration=..., testData=...");
    try {
      // Follows the same pattern as the OIDC test: a throwaway Keycloak provider instance runs its
      // own connection test.
      KeycloakIdentityProvider keycloakIdP =
          new KeycloakIdentityProvider(
              this.bundleContext,
              idpConfiguration,
              idpConfiguration.getSessionExpirationInMinutes());
      keycloakIdP.performConnectionTest();
    } catch (ConnectionTestException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ConnectionTestException(ex);
    }
  }
}
