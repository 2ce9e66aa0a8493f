/*
 * Exercises the flextable module's REST resource end to end against a real MariaDB and a real
 * PostgreSQL. startModule first runs the database scripts and boots an embedded Felix framework.
 * It then registers a DataSource for each database under its JNDI name, the core's
 * DatabaseManagerImpl, an EventAdmin and an AuditLogService that record into static lists, and a
 * licence for flextable. Finally it creates one FTModule instance per database over a freshly
 * created ft_orders table. Every test shares the static context, the Rest object and the two
 * recording lists, so startModule must have run before any test. Events and audit actions pile up
 * across tests and both database runs, which is why the checks look for a match instead of
 * counting.
 */
package de.solnotor.bpc.module.flextable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.AuditLogService;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.db.DatabaseManagerImpl;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.LicenseServiceImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceCallback;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.flextable.application.ResultSetToMap;
import de.solnotor.bpc.module.flextable.resource.Rest;
import de.solnotor.bpc.util.DictionaryUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;
import javax.ws.rs.core.Response;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mariadb.jdbc.MariaDbDataSource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The flextable jobs through the module's REST resource, with the module on the core's
 * DatabaseManager in an embedded OSGi framework, once on the MariaDB and once on the PostgreSQL of
 * scripts/start-mariadb.sh and scripts/start-postgresql.sh (both are run first). The instances are
 * created behind the licence check: the core's LicenseService is given a licence for flextable.
 */
class FlextableJobsTest {

    /**
     * Filled synchronously by both postEvent and sendEvent of the registered EventAdmin, so an
     * assertion made right after a REST call already sees that call's event.
     */
    private static final List<Event> events = new ArrayList<>();
    /**
     * Holds the third argument of every AuditLogService call, whatever method was called, cast to
     * String.
     */
    private static final List<String> auditedActions = new ArrayList<>();
    /**
     * Holds the bpcadmin role; only this session is expected to create and drop tables and to read
     * database metadata.
     */
    private static final UserSession admin = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("ada").withRoles("bpcadmin").build();
    /**
     * Carries no roles: it may read and refresh, but its writes are expected to be refused with
     * 403.
     */
    private static final UserSession reader = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("rob").build();
    private static Framework framework;
    private static BundleContext context;
    /**
     * Built once, after both module instances exist, and used by every test.
     */
    private static Rest rest;

    @BeforeAll
    static void startModule(@TempDir Path storage) throws Exception {
        // Each script is run with bash from ../scripts, relative to the working directory; the
        // test waits for it to finish and requires exit code 0, and the inherited IO puts the
        // script's output into the test log.
        for (String script : List.of("start-mariadb.sh", "start-postgresql.sh")) {
            assertEquals(0, new ProcessBuilder("bash", new File("../scripts", script).getPath()).inheritIO().start().waitFor());
        }
        // Keeping the bundle cache in a JUnit temporary directory means each run starts with an
        // empty framework storage.
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        context = framework.getBundleContext();
        MariaDbDataSource mariaDb = new MariaDbDataSource("jdbc:mariadb://localhost:3306/bpc?user=bpc&password=bpc");
        // The osgi.jndi.service.name value is the same string later given as the instance's
        // backendConnection setting and used in execute's filter, so "mariadb" ties all three
        // together.
        context.registerService(DataSource.class, mariaDb, DictionaryUtil.dictionaryOf("osgi.jndi.service.name", "mariadb"));
        PGSimpleDataSource postgreSql = new PGSimpleDataSource();
        postgreSql.setURL("jdbc:postgresql://localhost:5432/bpc");
        postgreSql.setUser("bpc");
        postgreSql.setPassword("bpc");
        context.registerService(DataSource.class, postgreSql, DictionaryUtil.dictionaryOf("osgi.jndi.service.name", "postgresql"));
        // Registered only after both DataSources, so they can already be looked up through the
        // same context.
        context.registerService(DatabaseManager.class, new DatabaseManagerImpl(context), null);
        context.registerService(EventAdmin.class, new EventAdmin() {
            public void postEvent(Event event) { events.add(event); }
            public void sendEvent(Event event) { events.add(event); }
        }, null);
        // The handler returns the boolean of List.add; that boolean is the recorded answer to
        // every audit call, and the row test matches the recorded values against names such as
        // UserAction_RowCreated.
        context.registerService(AuditLogService.class, (AuditLogService) Proxy.newProxyInstance(FlextableJobsTest.class.getClassLoader(),
                new Class[]{AuditLogService.class}, (proxy, method, args) -> auditedActions.add((String) args[2])), null);
        // looked up by the core's classes on the way (licence file, instance events): present, so no lookup waits its 30 s
        context.registerService(EventManager.class, answering(EventManager.class, Map.of()), null);
        // Every call except hashCode and equals answers null, because the answer map is empty.
        context.registerService(ConfigurationAdmin.class, answering(ConfigurationAdmin.class, Map.of()), null);
        LicenseService licenseService = new LicenseServiceImpl(context);
        // isExpired must be given explicitly: it returns a primitive, and a null answer from the
        // proxy could not be unboxed. getValue lists the licensed module ids.
        licenseService.setLicense(answering(License.class, Map.of("isExpired", false, "getValue", List.of("flextable"))));
        // Registered after setLicense, so any lookup of the service finds the licence already set.
        context.registerService(LicenseService.class, licenseService, null);

        // A single proxy serves as both ModuleManager and ModuleConfigurationPersistenceCallback.
        // manageConfigurationPersistence hands back its second argument unchanged,
        // getModuleInstanceConfiguration answers an empty map, and every other method answers
        // null.
        ModuleManager moduleManager = (ModuleManager) Proxy.newProxyInstance(FlextableJobsTest.class.getClassLoader(),
                new Class[]{ModuleManager.class, ModuleConfigurationPersistenceCallback.class}, (proxy, method, args) ->
                        method.getName().equals("manageConfigurationPersistence") ? args[1]
                                : method.getName().equals("getModuleInstanceConfiguration") ? Map.of() : null);
        context.registerService(ModuleManager.class, moduleManager, null);
        FTModule module = new FTModule(moduleManager);
        module.setModuleBundle(context.getBundle());
        // The module configuration must be set before createModuleInstance is called below.
        module.setConfiguration(module.getDefaultConfiguration());
        for (String database : List.of("mariadb", "postgresql")) {
            // Both tables are dropped so that each run starts empty: the row test expects a total
            // of 1 after one insert, and the admin test creates ft_created itself.
            execute(database, "DROP TABLE IF EXISTS ft_orders");
            execute(database, "DROP TABLE IF EXISTS ft_created");
            // The three columns, and id as primary key, are what the row test expects instanceInfo
            // to report, in this order.
            execute(database, "CREATE TABLE ft_orders (id VARCHAR(36) PRIMARY KEY, name VARCHAR(100), note VARCHAR(100))");
            // Produces the instance ids orders_mariadb and orders_postgresql; the main table and
            // the details table are both ft_orders.
            module.createModuleInstance("orders_" + database, null, ModuleConfigurationBuilder.newInstance().withModuleId("flextable")
                    .addSetting("backendConnection", database, "text").addSetting("tableName", "ft_orders", "text").addSetting("tableNameDetails", "ft_orders", "text").build());
        }
        rest = new Rest(context);
    }

    @AfterAll
    static void stop() throws Exception {
        framework.stop();
    }

    /**
     * Outside Karaf no class comes from a bundle: FrameworkUtil.getBundle (with which the core
     * reads its default settings files) then names the embedded framework, whose resources are
     * this classpath.
     */
    public static class SystemBundle implements FrameworkUtilHelper {
        @Override
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            // ofNullable makes a lookup made before startModule has set framework yield an empty
            // Optional instead of throwing.
            return Optional.ofNullable(framework);
        }
    }

    /** Answers each call of the interface by the method's name; no answer is null. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // hashCode and equals are answered by identity, so the proxy behaves consistently inside
        // hash-based collections. Any other method name is looked up in answers, and a name that
        // is missing answers null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) ->
                method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : method.getName().equals("equals") ? proxy == args[0] : answers.get(method.getName()));
    }

    private static void execute(String database, String sql) throws Exception {
        // Takes the first DataSource registered under that JNDI name; an unknown name leaves the
        // collection empty, and next() then throws NoSuchElementException.
        DataSource dataSource = context.getService(context.getServiceReferences(DataSource.class, "(osgi.jndi.service.name=" + database + ")").iterator().next());
        // Opens and closes a separate connection for every statement.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Response response) {
        // Works only for responses whose entity is a Map; any other entity fails the cast.
        return (Map<String, Object>) response.getEntity();
    }

    private static List<Map<String, Object>> rows(String instanceId, String id) {
        // A null id lists every row; any status other than 200 fails the calling test at this
        // point.
        Response response = rest.fetchData(instanceId, reader, id, null, 0, 0, 10, "", false);
        assertEquals(200, response.getStatus());
        return (List<Map<String, Object>>) body(response).get("items");
    }

    @ParameterizedTest
    @ValueSource(strings = {"mariadb", "postgresql"})
    void rowsOfATableAreShownInsertedUpdatedDeletedAndRefreshed(String database) throws Exception {
        String instanceId = "orders_" + database;
        // The role name is derived from the instance id; for the MariaDB run it is
        // flextable_orders_mariadb_writer.
        UserSession writer = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("wes").withRoles("flextable_" + instanceId + "_writer").build();

        Map<String, Object> connection = (Map<String, Object>) ((Map<String, Object>) body(rest.instanceInfo(instanceId, reader)).get("meta")).get("connection");
        // Column names come from the COLUMN_NAME key of each entry in tableColumnDetails.
        assertEquals(List.of("id", "name", "note"), ((List<Map<String, Object>>) connection.get("tableColumnDetails")).stream().map(column -> column.get("COLUMN_NAME")).toList());
        assertEquals("id", ((List<Map<String, Object>>) connection.get("tableColumnPrimaryKeys")).get(0).get("COLUMN_NAME"));

        assertEquals(201, rest.createRow(writer, "{\"id\":\"1\",\"name\":\"Tea\"}", instanceId, null).getStatus());
        assertEquals(403, rest.createRow(reader, "{\"id\":\"2\",\"name\":\"Milk\"}", instanceId, null).getStatus());
        // The column price does not exist in ft_orders, so the insert fails on the server side and
        // is reported as 500.
        assertEquals(500, rest.createRow(writer, "{\"id\":\"3\",\"price\":\"1\"}", instanceId, null).getStatus());
        // The total is 1 because the refused insert (403) and the failed insert (500) left nothing
        // behind, so only row "1" exists.
        assertEquals(1, body(rest.fetchData(instanceId, reader, null, null, 0, 0, 10, "", true)).get("total"));

        // An update also answers 201, and it overwrites name and sets note on the same row "1".
        assertEquals(201, rest.updateRow(writer, "{\"id\":\"1\",\"name\":\"Coffee\",\"note\":\"hot\"}", instanceId, null).getStatus());
        assertEquals("Coffee", rows(instanceId, "1").get(0).get("name"));

        assertEquals(403, rest.deleteRow(reader, instanceId, "1", false).getStatus());
        assertEquals(204, rest.deleteRow(writer, instanceId, "1", false).getStatus());
        // After the delete, the list of all rows is empty; this depends on ft_orders having been
        // empty when startModule dropped and recreated it.
        assertEquals(List.of(), rows(instanceId, null));

        // Refreshing is allowed to the role-less reader session.
        assertEquals(201, rest.refreshData(instanceId, reader).getStatus());
        // The tableRefresh event must carry the instanceId property of this database's instance;
        // this separates the MariaDB run from the PostgreSQL run in the shared list.
        assertTrue(events.stream().anyMatch(event -> event.getTopic().equals("de/solnotor/bpc/flextable/tableRefresh") && instanceId.equals(event.getProperty("instanceId"))));
        assertTrue(events.stream().anyMatch(event -> event.getTopic().equals("de/solnotor/bpc/flextable/rowDeleted")));
        assertTrue(auditedActions.containsAll(List.of("UserAction_RowCreated", "UserAction_RowUpdated", "UserAction_RowDeleted")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mariadb", "postgresql"})
    void theAdminCreatesAndDropsTablesAndReadsTheDatabaseMetadata(String database) {
        String instanceId = "orders_" + database;
        // Defines one column, code, as VARCHAR(10) NOT NULL.
        String columns = "{\"columns\":[{\"columnName\":\"code\",\"type\":\"VARCHAR\",\"nullAble\":false,\"columnLength\":10}]}";
        assertEquals(403, rest.createTable(instanceId, "ft_created", reader, columns).getStatus());
        assertEquals(204, rest.createTable(instanceId, "ft_created", admin, columns).getStatus());

        Map<String, Object> connection = (Map<String, Object>) ((Map<String, Object>) body(rest.getInfo(instanceId, admin, "tables", "", "", "")).get("meta")).get("connection");
        // The check relies on Map.toString rendering each entry as key=value, here
        // TABLE_NAME=ft_created.
        assertTrue(connection.get("tables").toString().contains("TABLE_NAME=ft_created"));
        Map<String, Object> driver = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) body(rest.getInfo(instanceId, admin, "driver", "", "", "")).get("meta")).get("connection")).get("driver");
        // The product name is lowercased before matching; "PostgreSQL" becomes "postgresql", which
        // matches the parameter.
        assertTrue(driver.get("databaseProductName").toString().toLowerCase().contains(database));

        assertEquals(204, rest.deleteTable(instanceId, "ft_created", admin).getStatus());
        connection = (Map<String, Object>) ((Map<String, Object>) body(rest.getInfo(instanceId, admin, "tables", "", "", "")).get("meta")).get("connection");
        // After the drop, the table name must be gone from the listing.
        assertTrue(!connection.get("tables").toString().contains("ft_created"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mariadb", "postgresql"})
    void anEmptyNumberIsReadAsNullNotZero(String database) throws Exception {
        execute(database, "DROP TABLE IF EXISTS ft_amounts");
        // qty is nullable, so NULL can be inserted into it.
        execute(database, "CREATE TABLE ft_amounts (id VARCHAR(36), qty INTEGER)");
        execute(database, "INSERT INTO ft_amounts VALUES ('1', NULL)");
        DataSource dataSource = context.getService(context.getServiceReferences(DataSource.class, "(osgi.jndi.service.name=" + database + ")").iterator().next());
        try (Connection connection = dataSource.getConnection(); ResultSet rs = connection.createStatement().executeQuery("SELECT qty FROM ft_amounts")) {
            ResultSetToMap rows = new ResultSetToMap(rs, "lower");
            rows.transform();
            // A plain ResultSet.getInt returns 0 for SQL NULL; the transformed row must hold null
            // under the lowercased key qty.
            assertNull(rows.getResultList().get(0).get("qty"));
        }
    }

    /** PostgreSQL reports its boolean columns as BIT. */
    @Test
    void aBitColumnIsReadAsBoolean() throws Exception {
        // Runs on PostgreSQL only, because the BIT reporting applies to that database alone.
        execute("postgresql", "DROP TABLE IF EXISTS ft_flags");
        execute("postgresql", "CREATE TABLE ft_flags (done BOOLEAN)");
        execute("postgresql", "INSERT INTO ft_flags VALUES (TRUE)");
        DataSource dataSource = context.getService(context.getServiceReferences(DataSource.class, "(osgi.jndi.service.name=postgresql)").iterator().next());
        try (Connection connection = dataSource.getConnection(); ResultSet rs = connection.createStatement().executeQuery("SELECT done FROM ft_flags")) {
            ResultSetToMap rows = new ResultSetToMap(rs, "lower");
            rows.transform();
            // The value must arrive as a Boolean, not as a number or a string.
            assertEquals(Boolean.TRUE, rows.getResultList().get(0).get("done"));
        }
    }

    @Test
    void theHostsNetworkInterfacesAreListed() {
        List<Map<String, Object>> interfaces = (List<Map<String, Object>>) rest.networkDetails().getEntity();
        // Passes only if the host has at least one interface reported with isLoopback set to TRUE.
        assertTrue(interfaces.stream().anyMatch(networkInterface -> Boolean.TRUE.equals(networkInterface.get("isLoopback"))));
    }
}
