/*
 * Decides whether a module instance is a data_source instance of the backendconnection module and,
 * for such an instance, runs its connection test through the tracked DatabaseManager service. The
 * DatabaseManager tracker is created in the constructor and handed over for shutdown in destroy.
 * The instance's module id is used as the data source name, the same naming DataSourceSettings
 * uses when building Pax JDBC configurations.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.db.DatabaseManager;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Performs connection tests for data source instances of the backendconnections module.
 */
public class DataSourceConnectionTester implements ConnectionTester {

    private static final Logger LOGGER = LogManager.getLogger(DataSourceConnectionTester.class);

    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public DataSourceConnectionTester(BundleContext bundleContext) {
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        // Passes the owning object rather than the single tracker to BpcServicesTracker.stopAll.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        LOGGER.info("canBeUsedToPerformConnectionTest moduleInstance=...");
        // Both checks ignore case, so a type of "Data_Source" also matches; a null instance yields
        // false.
        if (
                moduleInstance != null &&
                "backendconnection".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId()) &&
                DataSourceInstanceType.NAME.equalsIgnoreCase(moduleInstance.getInstanceType())
        ) {
            return true;
        }
        return false;
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        LOGGER.info("performConnectionTest moduleInstance=..., testData=...");
        try {
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            // The module id doubles as the data source name known to the DatabaseManager.
            String dataSourceName = moduleInstance.getModuleId();

            databaseManager.performConnectionTest(dataSourceName);
        } catch (ConnectionTestException ex) {
            // A ConnectionTestException is rethrown unchanged; any other failure, including a
            // failed service lookup, is wrapped in one below.
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }
}
