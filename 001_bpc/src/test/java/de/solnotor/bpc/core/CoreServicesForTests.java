package de.solnotor.bpc.core;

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

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.ServiceLoader;

import javax.sql.DataSource;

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
 * scripts/start-mariadb.sh and scripts/start-postgresql.sh.
 */
public final class CoreServicesForTests {

    public static final String MARIADB = "bpc-mariadb";
    public static final String POSTGRESQL = "bpc-postgresql";

    private static BundleContext bundleContext;
    private static OpenSearchService openSearchService;

    private CoreServicesForTests() {
    }

    public static synchronized BundleContext bundleContext() throws Exception {
        if (bundleContext == null) {
            Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                    Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("bpc-osgi").toString(),
                    Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
            framework.start();
            BundleContext context = framework.getBundleContext();
            CoreBundleConfiguration configuration = configuration();
            context.registerService(CoreBundleConfiguration.class, configuration, null);
            openSearchService = new OpenSearchServiceImpl(context, configuration);
            context.registerService(OpenSearchService.class, openSearchService, null);
            context.registerService(IndexCleanupService.class, new IndexCleanupServiceImpl(context), null);
            context.registerService(DatabaseManager.class, new DatabaseManagerImpl(context), null);
            context.registerService(PercolatorsManager.class, new PercolatorsManagerImpl(context, configuration.getServerUUID()), null);

            MariaDbDataSource mariaDb = new MariaDbDataSource("jdbc:mariadb://localhost:3306/bpc?user=bpc&password=bpc");
            context.registerService(DataSource.class, mariaDb, DictionaryUtil.dictionaryOf("osgi.jndi.service.name", MARIADB));
            PGSimpleDataSource postgreSql = new PGSimpleDataSource();
            postgreSql.setURL("jdbc:postgresql://localhost:5432/bpc");
            postgreSql.setUser("bpc");
            postgreSql.setPassword("bpc");
            context.registerService(DataSource.class, postgreSql, DictionaryUtil.dictionaryOf("osgi.jndi.service.name", POSTGRESQL));
            bundleContext = context;
        }
        return bundleContext;
    }

    public static OpenSearchService openSearchService() throws Exception {
        bundleContext();
        return openSearchService;
    }

    public static Connection connection(String dataSourceName) throws Exception {
        return ((DataSource) bundleContext().getService(bundleContext().getServiceReferences(DataSource.class,
                "(osgi.jndi.service.name=" + dataSourceName + ")").iterator().next())).getConnection();
    }

    /**
     * Runs one SQL statement with the given parameters.
     */
    public static void execute(String dataSourceName, String sql, Object... parameters) throws Exception {
        try (Connection connection = connection(dataSourceName);
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                preparedStatement.setObject(i + 1, parameters[i]);
            }
            preparedStatement.execute();
        }
    }

    public static long count(String index) throws Exception {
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
        openSearchService().getClient().getLowLevelClient().performRequest(new Request("DELETE", "/" + prefix + "*"));
    }

    /**
     * The core configuration as it is without a Karaf configuration file: every property has its
     * default value, except the OpenSearch hosts, which a system property may name.
     */
    private static CoreBundleConfiguration configuration() {
        return (CoreBundleConfiguration) Proxy.newProxyInstance(CoreServicesForTests.class.getClassLoader(),
                new Class[]{CoreBundleConfiguration.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServerUUID":
                            return "test-server";
                        case "getBpcName":
                            return "BPC";
                        case "getSystemPropertyValueAsString":
                            return System.getProperty((String) args[0], (String) args[1]);
                        default:
                            if (method.getName().startsWith("get") && args != null && args.length == 2) {
                                return args[1];
                            }
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
                    }
                });
    }
}
