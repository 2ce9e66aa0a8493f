/*
 * Lazily builds one embedded OSGi framework per test class and fills its system bundle with core
 * services and two JDBC data sources, all sharing the static fields below. bundleContext() does
 * the start under the class lock, and every other helper calls it first, so whichever helper a
 * test uses first starts everything. Each core service it creates is kept in `services`, so that
 * afterAll can shut it down, stop the framework and reset the fields. The SQL helpers find a data
 * source by its JNDI name filter. The index helpers go through the OpenSearch client of the
 * registered service.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.db.DatabaseManagerImpl;
import de.solnotor.bpc.core.percolators.PercolatorsManagerImpl;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.core.service.IndexCleanupServiceImpl;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.JsonUtil;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.sql.DataSource;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.mariadb.jdbc.MariaDbDataSource;
import org.opensearch.action.get.GetRequest;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.core.CountRequest;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Test helper: an embedded OSGi framework whose system bundle holds the core services the job tests
 * use, registered as the BpcActivator registers them in Karaf, and the two JDBC data sources as
 * pax-jdbc publishes them. It uses the OpenSearch of this machine (system property
 * de.solnotor.bpc.core.opensearch.hosts, default http://localhost:9200) and the databases of
 * scripts/start-mariadb.sh and scripts/start-postgresql.sh. The core's managed indices are prepared
 * as the core bundle's start prepares them. A test class that uses it names it in @ExtendWith, so
 * the services and the framework stop after the class and the next class starts its own.
 */
public final class CoreServicesForTests implements AfterAllCallback {

    /**
     * Used as the osgi.jndi.service.name property of the registered data sources; connection() and
     * execute() take one of these to find the matching data source.
     */
    public static final String MARIADB = "bpc-mariadb";
    public static final String POSTGRESQL = "bpc-postgresql";

    /**
     * Static state shared by bundleContext() and afterAll(); a null framework means nothing is
     * running for the current class.
     */
    private static Framework framework;
    private static BundleContext bundleContext;
    private static OpenSearchService openSearchService;
    /**
     * Ordered for shutdown: OpenSearch is added first and the later services are inserted at index
     * 0, so the list ends as percolators, database, index cleanup, OpenSearch, and afterAll shuts
     * them down in the reverse of creation.
     */
    private static final List<BpcService> services = new ArrayList<>();

    private CoreServicesForTests() {
    }

    public static synchronized BundleContext bundleContext() throws Exception {
        if (bundleContext == null) {
            // Takes the first FrameworkFactory on the test classpath and gives each start a fresh
            // temporary storage directory, cleaned on first init, so no bundle state carries over
            // from an earlier class.
            framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                    Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("bpc-osgi").toString(),
                    Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
            framework.start();
            BundleContext context = framework.getBundleContext();
            // Created and registered before the services because OpenSearchServiceImpl takes it in
            // its constructor, and tests fetch it back from the registry by type.
            CoreBundleConfiguration configuration = configuration();
            context.registerService(CoreBundleConfiguration.class, configuration, null);
            openSearchService = new OpenSearchServiceImpl(context, configuration);
            services.add(openSearchService);
            context.registerService(OpenSearchService.class, openSearchService, null);
            try (InputStream managedIndices = CoreServicesForTests.class.getResourceAsStream("/managed_indices.json")) {
                // The resource is read whole as UTF-8, parsed into a map and prepared under the
                // core bundle's symbolic name, before any other core service is built.
                openSearchService.getManagedIndicesHandler().prepareManagedIndices("de.solnotor.bpc.bpc-be-core",
                        JsonUtil.jsonStringAsMap(new String(managedIndices.readAllBytes(), StandardCharsets.UTF_8)));
            }
            IndexCleanupServiceImpl indexCleanupService = new IndexCleanupServiceImpl(context);
            // Index 0 puts this service ahead of OpenSearch in the shutdown order.
            services.add(0, indexCleanupService);
            context.registerService(IndexCleanupService.class, indexCleanupService, null);
            DatabaseManagerImpl databaseManager = new DatabaseManagerImpl(context);
            services.add(0, databaseManager);
            context.registerService(DatabaseManager.class, databaseManager, null);
            // The server UUID comes from the configuration proxy, which answers "test-server".
            PercolatorsManagerImpl percolatorsManager = new PercolatorsManagerImpl(context, configuration.getServerUUID());
            services.add(0, percolatorsManager);
            context.registerService(PercolatorsManager.class, percolatorsManager, null);

            MariaDbDataSource mariaDb = new MariaDbDataSource("jdbc:mariadb://localhost:3306/bpc?user=bpc&password=bpc");
            // The JNDI name goes in as a service property so the LDAP filter in connection() can
            // select this data source.
            context.registerService(DataSource.class, mariaDb, DictionaryUtil.dictionaryOf("osgi.jndi.service.name", MARIADB));
            PGSimpleDataSource postgreSql = new PGSimpleDataSource();
            postgreSql.setURL("jdbc:postgresql://localhost:5432/bpc");
            postgreSql.setUser("bpc");
            postgreSql.setPassword("bpc");
            context.registerService(DataSource.class, postgreSql, DictionaryUtil.dictionaryOf("osgi.jndi.service.name", POSTGRESQL));
            // Assigned only after every registration has succeeded, so the null check above stays
            // true and a later call starts over if a step throws.
            bundleContext = context;
        }
        return bundleContext;
    }

    /**
     * Shuts the services down and stops the framework, if a test of the class started them.
     */
    @Override
    public void afterAll(ExtensionContext extensionContext) throws Exception {
        // Locks the same class monitor as the static synchronized bundleContext(), so a teardown
        // cannot interleave with a start.
        synchronized (CoreServicesForTests.class) {
            if (framework != null) {
                services.forEach(BpcService::shutdownService);
                services.clear();
                framework.stop();
                // Waits up to 10 seconds for the stop; the fields are then cleared so the next
                // class's first call builds a new framework.
                framework.waitForStop(10_000);
                framework = null;
                bundleContext = null;
                openSearchService = null;
            }
        }
    }

    public static OpenSearchService openSearchService() throws Exception {
        // Called only for its side effect of starting the framework and the services.
        bundleContext();
        return openSearchService;
    }

    public static Connection connection(String dataSourceName) throws Exception {
        // Selects the data source by an LDAP filter on its JNDI name and takes the first match; a
        // name with no registration leaves the collection empty and next() throws
        // NoSuchElementException. The caller owns the returned connection and must close it.
        return bundleContext().getService(bundleContext().getServiceReferences(DataSource.class,
                "(osgi.jndi.service.name=" + dataSourceName + ")").iterator().next()).getConnection();
    }

    /**
     * Runs one SQL statement with the given parameters.
     */
    public static void execute(String dataSourceName, String sql, Object... parameters) throws Exception {
        try (Connection connection = connection(dataSourceName);
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indices are 1-based, so parameters[0] binds to the first
                // placeholder.
                preparedStatement.setObject(i + 1, parameters[i]);
            }
            preparedStatement.execute();
        }
    }

    public static long count(String index) throws Exception {
        // Refreshes first so that documents indexed just before the call are counted.
        openSearchService().refreshIndices(index);
        return openSearchService().getClient().count(new CountRequest(index), RequestOptions.DEFAULT).getCount();
    }

    public static Map<String, Object> document(String index, String id) throws Exception {
        return openSearchService().getClient().get(new GetRequest(index, id), RequestOptions.DEFAULT).getSourceAsMap();
    }

    /**
     * Deletes the indices whose names start with the given prefix, left over from an earlier run.
     */
    public static void deleteIndices(String prefix) throws Exception {
        // Sends a raw wildcard DELETE through the low-level client; with prefix "bpc-test" the
        // path is "/bpc-test*".
        openSearchService().getClient().getLowLevelClient().performRequest(new Request("DELETE", "/" + prefix + "*"));
    }

    /**
     * The core configuration as it is without a Karaf configuration file: every property has its
     * default value, except the OpenSearch hosts, which a system property may name.
     */
    private static CoreBundleConfiguration configuration() {
        // A dynamic proxy answers each interface method by name, so no implementation class of
        // CoreBundleConfiguration is needed.
        return (CoreBundleConfiguration) Proxy.newProxyInstance(CoreServicesForTests.class.getClassLoader(),
                new Class[]{CoreBundleConfiguration.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServerUUID":
                            return "test-server";
                        case "getBpcName":
                            return "BPC";
                        case "getSystemPropertyValueAsString":
                            // Two-argument lookup: the first argument is the property name and the
                            // second its default, returned when the system property is unset.
                            return System.getProperty((String) args[0], (String) args[1]);
                        default:
                            // Any other getter with two arguments is treated as (key, default) and
                            // yields its second argument; for example a call getX("k", 5) returns
                            // 5.
                            if (method.getName().startsWith("get") && args != null && args.length == 2) {
                                return args[1];
                            }
                            Class<?> type = method.getReturnType();
                            // Every other method returns the zero value of its return type for
                            // boolean, int and long, and null for any other type.
                            return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
                    }
                });
    }
}
