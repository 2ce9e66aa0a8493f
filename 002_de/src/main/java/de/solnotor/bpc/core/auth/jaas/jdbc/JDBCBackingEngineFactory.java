/*
 * Builds the JDBCBackingEngine for Karaf JAAS from an options map, which must hold the OSGi
 * BundleContext under that interface's class name. It picks the identity provider backend
 * connection of type jdbc and reads its data source name. It then combines the DatabaseManager's
 * data source, the statements from JDBCQueriesConfiguration, and an EncryptionSupport built from
 * the same options. Any failure is logged, and build returns null instead of throwing.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.osgi.framework.BundleContext;

public class JDBCBackingEngineFactory implements BackingEngineFactory {

    private static final Logger LOG = Logger.getLogger(JDBCBackingEngineFactory.class.getName());

    @Override
    public BackingEngine build(Map<String, ?> options) {

        JDBCBackingEngine instance = null;
        BundleContext bundleContext = (BundleContext) options.get(BundleContext.class.getName());
        // The tracker is closed when the block ends, after the data source has been obtained from
        // it.
        try (BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class)) {

            ModuleConfiguration jdbcIdpConfiguration = BackendConnections.getCurrentIdentityProviderConfiguration(bundleContext);
            if (jdbcIdpConfiguration != null) {
                // The active configuration is used only if its "identityProvider" setting,
                // defaulting to "karaf", equals "jdbc" ignoring case; otherwise the search falls
                // back to all configurations of type jdbc.
                String typeOfCurrentlyUsedIdentityProvider = jdbcIdpConfiguration.getSettingValue("identityProvider").asString("karaf");
                if (!"jdbc".equalsIgnoreCase(typeOfCurrentlyUsedIdentityProvider)) {
                    LOG.warning("The currently set identity provider is of type '" + typeOfCurrentlyUsedIdentityProvider + "'. This cannot be used! Looking for one of type 'jdbc' ...");
                    jdbcIdpConfiguration = null;
                }
            }
            if (jdbcIdpConfiguration == null) {
                List<ModuleConfiguration> jdbcBasedIdpConfigurations = BackendConnections.getIdentityProviderConfigurationsOfType(bundleContext, "jdbc");
                // Exactly one jdbc configuration is accepted; zero or several throw, and the catch
                // below turns that into a null engine.
                if (jdbcBasedIdpConfigurations.isEmpty()) {
                    throw new Exception("There is no identity provider backend connection of type 'jdbc'.");
                }
                if (jdbcBasedIdpConfigurations.size() > 1) {
                    throw new Exception("There are " + jdbcBasedIdpConfigurations.size() + " 'jdbc' based identity provider backend connections. There should only be one! Remove the not used ones or set the correct one as your active identity provider.");
                }
                jdbcIdpConfiguration = jdbcBasedIdpConfigurations.get(0);
            }

            // The "datasource" entry of the provider's settings map names the data source
            // requested from DatabaseManager.
            Map<String, Object> jdbcIdentityProviderSettings = (Map<String, Object>) jdbcIdpConfiguration.getSetting("identityProvider_configuration").getValue();
            String datasourceName = (String) jdbcIdentityProviderSettings.get("datasource");

            JDBCQueriesConfiguration queries = new JDBCQueriesConfiguration(bundleContext);
            DataSource dataSource = databaseManagerTracker.getService().getDataSource(datasourceName);
            EncryptionSupport encryptionSupport = new EncryptionSupport((Map) options);
            instance = new JDBCBackingEngine(dataSource, encryptionSupport, queries);

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error creating JDBCBackingEngine.", e);
        }

        return instance;
    }

    /**
     * Names JDBCLoginModule as the login module class paired with engines from this factory.
     */
    public String getModuleClass() {
        return JDBCLoginModule.class.getName();
    }

}
