/*
 * Installs the licence and waits for the forms route before testing the flextable and forms
 * modules. The parameterized test runs once per database row. It creates and tests a data_source
 * connection, creates a flextable instance on it and a table through the module, then checks the
 * columns and inserts, updates, reads and deletes a row. It ends by refreshing and reading the
 * driver info; its finally removes table, instance and connection in reverse order of creation.
 * The forms tests store, version, read and delete a form, and post one that validation refuses.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * 017_flextable on the MariaDB and the PostgreSQL of scripts/start-mariadb.sh and
 * scripts/start-postgresql.sh (database bpc, user bpc/bpc) through data_source backend connections, and 018_forms,
 * both behind the licence check.
 */
class FlextableFormsJobsTest {

    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final String CONFIGURATION = "/cxf/bpc-core/configuration/";
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void licensedModules() throws Exception {
        Bpc.installTestLicence();
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        // The forms route answers 200 only once the licensed modules are up, so it is polled up to
        // the limit of 120.
        Bpc.await(120, () -> ADMIN.get("/cxf/bpc-forms/forms").status() == 200);
    }

    @ParameterizedTest
    @CsvSource({"mariadb, mariadb, jdbc:mariadb://localhost:3306/bpc", "postgresql, PostgreSQL JDBC Driver, jdbc:postgresql://localhost:5432/bpc"})
    void aTableIsCreatedShownEditedRefreshedAndDropped(String database, String driver, String url) throws Exception {
        // For example the postgresql row with SUFFIX "3f2a9c1b" uses connection
        // "it-postgresql-3f2a9c1b" and table "it_orders_3f2a9c1b".
        String connection = "it-" + database + "-" + SUFFIX, instance = "it-ft-" + database + "-" + SUFFIX, table = "it_orders_" + SUFFIX;
        String flextable = "/cxf/bpc-flextable/" + instance;
        try {
            // tried again while the data source configuration of the previous run is still being deleted
            Bpc.await(30, () -> ADMIN.postJson(CONFIGURATION + "backendconnection/" + connection + "?instanceType=data_source", List.of(
                    setting("driverName", "text", driver), setting("url", "text", url), setting("user", "text", "bpc"),
                    setting("password", "password", "bpc"), setting("configuration", "json", Map.of("pool", "dbcp2")))).status() == 200);
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "test/backendconnection/" + connection, Map.of()).status());
            // The instance configuration is polled until 200 and names the same table for both
            // tableName and tableNameDetails.
            Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "flextable/" + instance, List.of(setting("backendConnection", "text", connection),
                    setting("tableName", "text", table), setting("tableNameDetails", "text", table))).status() == 200);

            // Polled until 204. id is a non-null VARCHAR(36); name and note are nullable
            // VARCHAR(100).
            Bpc.await(30, () -> ADMIN.postJson(flextable + "/admin/table/" + table, Map.of("columns", List.of(
                    Map.of("columnName", "id", "type", "VARCHAR", "nullAble", false, "columnLength", 36),
                    Map.of("columnName", "name", "type", "VARCHAR", "nullAble", true, "columnLength", 100),
                    Map.of("columnName", "note", "type", "VARCHAR", "nullAble", true, "columnLength", 100)))).status() == 204);
            // The structure lists the columns under meta.connection.tableColumnDetails, in the
            // order they were defined.
            Map<?, ?> structure = (Map<?, ?>) ((Map<?, ?>) ADMIN.get(flextable + "/structure").map().get("meta")).get("connection");
            assertEquals(List.of("id", "name", "note"), ((List<?>) structure.get("tableColumnDetails")).stream()
                    .map(column -> ((Map<?, ?>) column).get("COLUMN_NAME")).toList());

            assertEquals(201, ADMIN.postJson(flextable + "/data", Map.of("id", "1", "name", "Tea")).status());
            // The PUT names the row by the id query parameter and answers 201, like the insert.
            assertEquals(201, ADMIN.putJson(flextable + "/data?id=1", Map.of("id", "1", "name", "Coffee", "note", "hot")).status());
            assertEquals("Coffee", ((Map<?, ?>) ((List<?>) ADMIN.get(flextable + "/data?id=1").map().get("items")).get(0)).get("name"));
            // A column that the table does not have makes the insert fail with 500.
            assertEquals(500, ADMIN.postJson(flextable + "/data", Map.of("id", "2", "price", "1")).status());
            assertEquals(204, ADMIN.delete(flextable + "/data?id=1").status());
            // After the only row is deleted, the data route answers an empty items list.
            assertEquals(List.of(), ADMIN.get(flextable + "/data").map().get("items"));

            assertEquals(201, ADMIN.send("PUT", flextable + "/refresh", null, null).status());
            // For example "PostgreSQL JDBC Driver" in lower case contains "postgresql".
            assertTrue(ADMIN.get(flextable + "/info?mode=driver").body().toLowerCase().contains(database));
        } finally {
            // Runs even when an assertion fails; the connection goes last because the instance
            // refers to it.
            ADMIN.delete(flextable + "/admin/table/" + table);
            ADMIN.delete(CONFIGURATION + "flextable/" + instance);
            ADMIN.delete(CONFIGURATION + "backendconnection/" + connection);
        }
    }

    @Test
    void aFormIsVersionedListedWithItsHistoryFetchedWithItsConfigurationAndDeleted() throws Exception {
        String form = "it-form-" + SUFFIX, forms = "/cxf/bpc-forms/forms/";
        // The first save of a form answers version 1.
        assertEquals(1, ADMIN.postJson(forms + form, form("Contact", "textfield")).map().get("version"));
        try {
            // Saving over version 1 creates version 2 rather than changing version 1.
            assertEquals(2, ADMIN.putJson(forms + form + "/1", form("Contact us", "email")).map().get("version"));
            assertTrue(ADMIN.get("/cxf/bpc-forms/forms").body().contains(form));
            // The history lists versions newest first.
            assertEquals(List.of(2, 1), ADMIN.get("/cxf/bpc-forms/history/" + form).list().stream().map(f -> ((Map<?, ?>) f).get("version")).toList());
            Map<String, Object> config = ADMIN.get("/cxf/bpc-forms/config/" + form).map();
            // The config route without a version serves the newest version; with /1 it serves the
            // older one.
            assertEquals("email", ((Map<?, ?>) ((List<?>) config.get("components")).get(0)).get("type"));
            assertEquals("textfield", ((Map<?, ?>) ((List<?>) ADMIN.get("/cxf/bpc-forms/config/" + form + "/1").map().get("components")).get(0)).get("type"));
            // Deleting version 1 removes only that version; the form itself is deleted in the
            // finally.
            assertEquals(200, ADMIN.delete(forms + form + "/1").status());
            assertEquals(404, ADMIN.get(forms + form + "/1").status());
        } finally {
            assertEquals(200, ADMIN.delete(forms + form).status());
        }
        // Once the form is deleted it answers 404.
        assertEquals(404, ADMIN.get(forms + form).status());
    }

    @Test
    void anInvalidFormIsRefusedAndNotStored() throws Exception {
        String form = "/cxf/bpc-forms/forms/it-broken-" + SUFFIX;
        // The only component has no type, which validation refuses with 400 and
        // FORM_VALIDATION_FAILED. The 404 afterwards shows nothing was stored.
        Bpc.Answer refused = ADMIN.postJson(form, Map.of("name", "Broken", "config", Map.of("components", List.of(Map.of("label", "no type")))));
        assertEquals(400, refused.status());
        assertTrue(refused.body().contains("FORM_VALIDATION_FAILED"), refused.body());
        assertEquals(404, ADMIN.get(form).status());
    }

    /**
     * Builds a form with an empty configuration and one component of the given type, labelled
     * Field.
     */
    private static Map<String, Object> form(String name, String componentType) {
        return Map.of("name", name, "config", Map.of("configuration", Map.of(), "components", List.of(Map.of("type", componentType, "label", "Field"))));
    }
}
