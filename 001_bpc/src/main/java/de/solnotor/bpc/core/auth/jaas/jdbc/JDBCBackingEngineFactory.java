/*
 * Builds a Karaf JAAS backing engine that works on the JDBC datasource of an identity provider.
 * build reads the bundle context from the options and picks the identity provider configuration:
 * the current one if its name is "jdbc", otherwise the single backend connection of type "jdbc".
 * It resolves that configuration's datasource name through the DatabaseManager service and
 * combines the datasource with the queries configuration and with encryption settings merged by
 * JDBCJaasOptions. Any failure is logged and makes build return null. getModuleClass links the
 * engine to JDBCLoginModule.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class JDBCBackingEngineFactory implements BackingEngineFactory {

    private static final Logger LOGGER = LogManager.getLogger(JDBCBackingEngineFactory.class);

    @Override
    public BackingEngine build(Map<String, ?> options) {

        JDBCBackingEngine instance = null;

        // The bundle context is expected in the options under the key of BundleContext's class
        // name; every service lookup below depends on it.
        BundleContext bundleContext = (BundleContext) options.get(BundleContext.class.getName());
        
        // The tracker is released when the block ends, which is after the engine has been built.
        try(BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class)) {
            

            IdentityProviderConfiguration jdbcIdpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);

            
            if (jdbcIdpConfiguration != null) {

                String typeOfCurrentlyUsedIdentityProvider = jdbcIdpConfiguration.getIdentityProviderName();

                // The name is compared ignoring case, so "JDBC" is accepted as well.
                if (!"jdbc".equalsIgnoreCase(typeOfCurrentlyUsedIdentityProvider)) {
                    LOGGER.warn("The currently set identity provider is of type '{}'. This cannot be used! Looking for one of type 'jdbc' ...", typeOfCurrentlyUsedIdentityProvider);
                    // Setting the configuration to null sends control into the fallback lookup
                    // below.
                    jdbcIdpConfiguration = null;
                }
            }

            
            if (jdbcIdpConfiguration == null) {
                
                List<IdentityProviderConfiguration> jdbcBasedIdpConfigurations = BackendConnections.getIdentityProviderConfigurationsOfType(bundleContext, "jdbc");

                
                // Exactly one "jdbc" connection must exist. Both zero and several are rejected,
                // and the exception is caught below, so build returns null.
                if (jdbcBasedIdpConfigurations.isEmpty()) throw new Exception("There is no identity provider backend connection of type 'jdbc'.");
                if (jdbcBasedIdpConfigurations.size() > 1) throw new Exception("There are "+jdbcBasedIdpConfigurations.size()+" 'jdbc' based identity provider backend connections. There should only be one! Remove the not used ones or set the correct one as your active identity provider.");
                
                jdbcIdpConfiguration = jdbcBasedIdpConfigurations.get(0);
            }

            String datasourceName = jdbcIdpConfiguration.getJdbcDatasource();

            JDBCQueriesConfiguration queries = new JDBCQueriesConfiguration(bundleContext);

            // retrieve the datasource by name
            DataSource dataSource = databaseManagerTracker.getService().getDataSource(datasourceName);

            // The encryption settings come from the caller's options, overlaid with stored
            // Configuration Admin properties.
            EncryptionSupport encryptionSupport = new EncryptionSupport(JDBCJaasOptions.updatedOptions(options));
            instance = new JDBCBackingEngine(dataSource, encryptionSupport, queries);
        }
        catch (Exception e) {
            // After any exception, instance is still null, so callers get null instead of an
            // exception.
            LOGGER.error("Error creating JDBCBackingEngine.", e);
        }

        return instance;
    }

    @Override
    public String getModuleClass() {
        return JDBCLoginModule.class.getName();
    }
}
