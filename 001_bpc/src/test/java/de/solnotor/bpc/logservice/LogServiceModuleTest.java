/*
 * Drives a log service instance that writes each entry both to an OpenSearch parent index and to a
 * PostgreSQL table, calling LogServiceModule as the log service endpoint does. The first test
 * resets both stores, logs two entries, reads one back by key and deletes it, checking document
 * and row counts after each step. The second builds the JSON schema variants from the same field
 * setting and checks what the lenient and the strict schema accept.
 */
package de.solnotor.bpc.logservice;

import static de.solnotor.bpc.core.CoreServicesForTests.POSTGRESQL;
import static de.solnotor.bpc.core.CoreServicesForTests.bundleContext;
import static de.solnotor.bpc.core.CoreServicesForTests.connection;
import static de.solnotor.bpc.core.CoreServicesForTests.count;
import static de.solnotor.bpc.core.CoreServicesForTests.deleteIndices;
import static de.solnotor.bpc.core.CoreServicesForTests.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.core.CoreServicesForTests;
import de.solnotor.bpc.logservice.jsonschema.LogDataJsonSchema;
import de.solnotor.bpc.logservice.jsonschema.LogDataJsonSchemaVariants;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * A log service instance that writes to an OpenSearch index and to a PostgreSQL table, used
 * through the LogServiceModule as the log service endpoint uses it.
 */
@ExtendWith(CoreServicesForTests.class)
class LogServiceModuleTest {

    /**
     * Shared by both tests: the id key, a text message and a timestamp.
     */
    private static final Map<String, Object> PARENT_FIELDS = Map.of(
            "id", Map.of("type", "keyword"),
            "message", Map.of("type", "text"),
            "created", Map.of("type", "timestamp"));

    /**
     * Counts the rows in the test table through the PostgreSQL data source of
     * CoreServicesForTests.
     */
    private static long rows() throws Exception {
        try (Connection connection = connection(POSTGRESQL);
             ResultSet resultSet = connection.prepareStatement("SELECT count(*) FROM ls_test").executeQuery()) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    @Test
    void writesReadsAndDeletesEntriesInTheIndexAndTheTable() throws Exception {
        // Both stores start empty: test indices are deleted by prefix, and the table is dropped
        // and recreated with id as primary key, matching parentKeyFields.
        deleteIndices("ls-test-");
        execute(POSTGRESQL, "DROP TABLE IF EXISTS ls_test");
        execute(POSTGRESQL, "CREATE TABLE ls_test (id VARCHAR(20) PRIMARY KEY, message VARCHAR(100), created TIMESTAMP)");
        LogServiceModule logServiceModule = new LogServiceModule(null, null);
        logServiceModule.setModuleBundle(bundleContext().getBundle());
        // Parent documents go to ls-test-parent keyed by id with PARENT_FIELDS as their fields and
        // no child fields; relational logging is switched on into ls_test of the PostgreSQL data
        // source.
        LogServiceModuleInstance instance = new LogServiceModuleInstance(logServiceModule, ModuleConfigurationBuilder.newInstance()
                .withModuleId(LogServiceModule.MODULE_ID).withInstanceId("ls-test")
                .addSetting("openSearchParentIndex", "ls-test-parent", "text")
                .addSetting("parentKeyFields", "id", "text")
                .addSetting("parentFields", PARENT_FIELDS, "json")
                .addSetting("childFields", Map.of(), "json")
                .addSetting("rdmsLoggingEnabled", true, "boolean")
                .addSetting("rdmsDataSourceName", POSTGRESQL, "text")
                .addSetting("rdmsParentTable", "ls_test", "text")
                .build(), "ls-test");
        LogData logData = new LogData();
        logData.getEntries().add(new LogData.Entry(false, Map.of("id", "a1", "message", "hello world", "created", "SYSDATE"), null));
        logData.getEntries().add(new LogData.Entry(false, Map.of("id", "a2", "message", "good bye", "created", "SYSDATE"), null));

        // One call writes both entries to the index and to the table, so each then holds 2.
        logServiceModule.log(false, instance, logData, null, null);
        assertEquals(2, count("ls-test-parent"));
        assertEquals(2, rows());
        // Entries are read back by their key value; the first entry's parent document holds the
        // logged message.
        assertEquals("hello world", logServiceModule.getLogDataEntries(instance, "a1").getEntries().get(0).parentDocument().get("message"));

        // Deleting by key removes the entry from both stores, leaving 1 document and 1 row.
        logServiceModule.deleteEntries(instance, List.of("a1"));
        assertEquals(1, count("ls-test-parent"));
        assertEquals(1, rows());
    }

    @Test
    void jsonSchemaRequiresTheKeysAndRejectsUnknownFieldsOnlyWhenStrict() throws Exception {
        // The variants take the key config id and the converted parent fields; there are no child
        // keys or fields.
        LogDataJsonSchemaVariants variants = new LogDataJsonSchemaVariants(null, "ls-test",
                new LogServiceModuleInstance.KeysConfig("id", null),
                new LogServiceModuleInstance.FieldsConfig(LogServiceModuleInstance.convertFieldsSettingValue(PARENT_FIELDS), null));
        ObjectMapper objectMapper = new ObjectMapper();
        // These three documents break the schema in different ways: one has an unknown field, one
        // lacks the key, and one has a number where message is text.
        var withUnknownField = objectMapper.readTree("{\"entries\":[{\"parent\":{\"id\":\"a1\",\"other\":1}}]}");
        var withoutKey = objectMapper.readTree("{\"entries\":[{\"parent\":{\"message\":\"hello\"}}]}");
        var withWrongType = objectMapper.readTree("{\"entries\":[{\"parent\":{\"id\":\"a1\",\"message\":5}}]}");

        LogDataJsonSchema lenient = variants.get(false);
        LogDataJsonSchema strict = variants.get(true);
        // Only the unknown field depends on strictness: the lenient schema accepts it and the
        // strict one rejects it. A missing key or a wrong type is rejected even by the lenient
        // schema.
        assertTrue(lenient.asJsonSchema().validate(withUnknownField).isEmpty());
        assertFalse(strict.asJsonSchema().validate(withUnknownField).isEmpty());
        assertFalse(lenient.asJsonSchema().validate(withoutKey).isEmpty());
        assertFalse(lenient.asJsonSchema().validate(withWrongType).isEmpty());
    }
}
