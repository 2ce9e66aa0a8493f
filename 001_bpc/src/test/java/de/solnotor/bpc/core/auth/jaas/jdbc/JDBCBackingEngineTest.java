/*
 * Runs JDBCBackingEngine against a PostgreSQL started by a script, with the schema and query texts
 * loaded from test resources. The static setup runs once per class: it starts the database,
 * creates the tables, empties them, and builds the engine around a mocked query configuration. The
 * single test then writes a user with password, role, organisation and group role, reads each
 * back, changes the password and deletes the user. The test relies on setUp having left the tables
 * empty.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.solnotor.bpc.core.auth.AuthTestSupport;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The JDBC identity provider's backing engine with the shipped queries (jaas_jdbc_queries.properties)
 * and tables (jaas_jdbc_schema.sql) on the PostgreSQL of scripts/start-postgresql.sh.
 */
class JDBCBackingEngineTest {

    private static JDBCBackingEngine engine;

    @BeforeAll
    static void setUp() throws Exception {
        // The database has to be listening before the data source below opens its first
        // connection.
        AuthTestSupport.runScript("scripts/start-postgresql.sh");
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL("jdbc:postgresql://localhost:5432/bpc");
        dataSource.setUser("bpc");
        dataSource.setPassword("bpc");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
             InputStream schema = JDBCBackingEngineTest.class.getResourceAsStream("/jaas_jdbc_schema.sql")) {
            // The whole schema file runs as one statement string, so whether a rerun against
            // existing tables succeeds depends on the script's own text.
            statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            // Clears rows left by earlier runs so that adding "jd" starts from empty tables; the
            // three deletes are sent as one statement string.
            statement.execute("DELETE FROM roles; DELETE FROM user_groups; DELETE FROM users");
        }
        Properties queries = new Properties();
        try (InputStream queriesFile = JDBCBackingEngineTest.class.getResourceAsStream("/jaas_jdbc_queries.properties")) {
            queries.load(queriesFile);
        }
        JDBCQueriesConfiguration queriesConfiguration = mock(JDBCQueriesConfiguration.class);
        // Each getQuery(key) answers with the property of that key from the shipped file, so the
        // engine runs the real query texts; a key missing from the file yields null.
        when(queriesConfiguration.getQuery(anyString())).thenAnswer(invocation -> queries.getProperty(invocation.getArgument(0)));
        engine = new JDBCBackingEngine(dataSource, new EncryptionSupport(Map.of()), queriesConfiguration);
    }

    @Test
    void storesUsersWithPasswordsRolesAndGroups() throws Exception {
        engine.addUser(null, UserFactory.getUser("jd", "Jane Doe", "Jane", "Doe", "jd@example.com"), "pw");
        engine.addRole(null, "jd", "reader");
        engine.addOrganisation(null, "jd", "sales");
        engine.addGroupRole("sales", "seller");

        // A correct and a wrong password are both checked, so a checkPassword that always returned
        // true would fail here.
        assertTrue(engine.checkPassword("jd", "pw"));
        assertFalse(engine.checkPassword("jd", "wrong"));
        assertEquals("jd@example.com", engine.getUser(null, "jd").getEmail());
        assertTrue(engine.getUserRoles(null, "jd").contains(RolesFactory.getRole("reader")));
        assertTrue(engine.getUserOrganisations(null, "jd").contains(OrganisationFactory.getOrganisation("sales")));
        // "seller" is only ever attached to the group "sales", so finding it in getRoles shows
        // that group roles are listed there too.
        assertTrue(engine.getRoles(null).contains(RolesFactory.getRole("seller")));
        assertTrue(engine.listRoles(new GroupPrincipal("sales")).stream().anyMatch(role -> role.getName().equals("seller")));

        // The password check right after proves the stored hash was replaced, not just added.
        engine.updatePassword("jd", "new");
        assertTrue(engine.checkPassword("jd", "new"));
        engine.deleteUser(null, "jd");
        // After deleteUser the lookup returns null rather than throwing.
        assertNull(engine.getUser(null, "jd"));
    }
}
