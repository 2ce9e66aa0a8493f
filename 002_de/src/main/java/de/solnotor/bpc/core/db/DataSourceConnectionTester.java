/*
 * Tests backend connections of the data source instance type by handing the instance's module id,
 * used as the data source name, to the DatabaseManager obtained from an OSGi service tracker.
 * canBeUsedToPerformConnectionTest decides which instances this tester accepts, and
 * performConnectionTest is meant for those instances. destroy stops the trackers held for this
 * object.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class DataSourceConnectionTester implements ConnectionTester {
    private static final Logger LOG  = Logger.getLogger(DataSourceConnectionTester.class.getName());

    /**
     * Created in the constructor but asked for the DatabaseManager only when a test runs, not at
     * construction.
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public DataSourceConnectionTester(BundleContext bundleContext) {
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, de.solnotor.bpc.core.db.DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        BpcServicesTracker.stopAll(this);
    }


    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        LOG.info("canBeUsedToPerformConnectionTest moduleInstance=...");

        /*
         *  Only instances of the backend connection module
         *  that are of the data source instance type are supported.
         */

        if ( moduleInstance != null
                && "backendconnection".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId())
                && "data_source".equalsIgnoreCase(moduleInstance.getInstanceType()) ) {
            // Both ids are compared ignoring case, so "BackendConnection" with "DATA_SOURCE" also
            // qualifies; a null instance yields false.
            return true;
        }

        return false;
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData)
            throws ConnectionTestException {
        LOG.info("performConnectionTest moduleInstance=..., testData=...");

        try {

            DatabaseManager databaseManager = databaseManagerTracker.getService();

            String dataSourceName = moduleInstance.getModuleId();

            databaseManager.performConnectionTest(dataSourceName);

        } catch (ConnectionTestException ex) {

            // Already the declared type, so it is rethrown as is; every other exception is wrapped
            // into a ConnectionTestException below.
            throw ex;

        }
        catch (Exception ex) {

            throw new ConnectionTestException(ex);
        }
    }
}
