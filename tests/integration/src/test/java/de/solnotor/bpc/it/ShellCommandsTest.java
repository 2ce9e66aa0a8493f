/*
 * Drives core shell commands through Bpc.shell and checks their printed output, or their side
 * effects read back over REST and the search engine. Each test makes or finds its own object: an
 * index named with SUFFIX, a new login session, or a maintenance message carrying SUFFIX. It runs
 * the commands and then asserts on what changed. Clean-up sits in finally blocks, so a failed
 * assertion still deletes the index or switches maintenance mode off, which later tests on the
 * same server rely on.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The Karaf shell commands of the core: one command of each group, the index and diagnostics commands and the
 * commands for client sessions, maintenance mode, backups, servers, data sources, deployment and replication jobs
 * (bpc:force-local-idp: AuthJobsTest).
 */
class ShellCommandsTest {

    /**
     * Eight characters of a random UUID, shared by every test in the class, so names built from it
     * do not collide with leftovers of earlier runs.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void indexCommandsListShowCatUnblockAndDeleteAnIndex() throws Exception {
        String index = "it-shell-" + SUFFIX, url = Bpc.OPENSEARCH + "/" + index;
        Bpc search = new Bpc();
        try {
            // refresh=true makes the document searchable at once, so os:list and os:cat see it
            // without waiting; 201 is the search engine's status for a created document.
            assertEquals(201, search.send("POST", url + "/_doc/1?refresh=true", "application/json", "{\"fruit\":\"quince\"}").status());
            // Sets a read_only_allow_delete block on the index, so that the later
            // os:remove-all-read-only-flags has something to clear.
            assertEquals(200, search.putJson(url + "/_settings", Map.of("index.blocks.read_only_allow_delete", true)).status());

            assertTrue(Bpc.shell("os:list").contains(index));
            assertTrue(Bpc.shell("os:mapping " + index).contains("\"fruit\""));
            assertTrue(Bpc.shell("os:cat " + index).contains("quince"));

            Bpc.shell("os:remove-all-read-only-flags");
            // The setting must be gone from the index settings entirely; a value of false would
            // still fail this check.
            assertFalse(search.get(url + "/_settings").body().contains("read_only_allow_delete"));

            Bpc.shell("os:delete " + index);
            // 404 on the index URL shows that os:delete removed it.
            assertEquals(404, search.get(url).status());
        } finally {
            // Runs even after a failed assertion; its status is not checked, because the index is
            // normally gone already.
            search.delete(url);
        }
    }

    @Test
    void diagnosticCommandsShowThisServer() throws Exception {
        // The health endpoint names the answering server in a response header, and that id must
        // appear in bpc:info and bpc:server-list; orElseThrow fails the test if the header is
        // missing.
        String serverUUID = new Bpc().get("/cxf/bpc-core/status/health").response().headers().firstValue("X-BPC-Server-UUID").orElseThrow();
        String info = Bpc.shell("bpc:info");
        assertTrue(info.contains(serverUUID), info);
        assertTrue(info.contains("Connected to"), info);
        assertTrue(Bpc.shell("bpc:server-list").contains(serverUUID));
        assertTrue(Bpc.shell("bpc:server-modules-list").contains("backendconnection"));
        assertTrue(Bpc.shell("bundle:list-all-with-bad-symbolic-name").contains("MANIFEST.MF Symbolic Name"));
        assertTrue(Bpc.shell("bpc:backup-list").contains("bpc-configuration"));
        // An unknown indices group yields a printed message rather than a failing command.
        assertTrue(Bpc.shell("bpc:backup-list no-such-group").contains("The indices group 'no-such-group' does not exist."));
        // the backup jobs start again some seconds after a maintenance mode ends
        Bpc.await(60, () -> Bpc.shell("bpc:backupjob-list").contains("core:bpc-configuration"));
        assertTrue(Bpc.shell("bpc:db-connection-pool-list").contains("Max Borrow Wait Time"));
        assertTrue(Bpc.shell("bpc:deployment-list-systems").contains("Sort Priority"));
        assertTrue(Bpc.shell("bpc:replicationjobs-runtime-stats").contains("Replication Job ID"));
    }

    @Test
    void sessionCommandsListAndDeleteTheSessionOfAUser() throws Exception {
        // Other clients may hold sessions, so the ids listed before the login are subtracted from
        // those listed after it, and exactly one new id must remain.
        Set<String> before = sessionIds();
        Bpc user = new Bpc();
        assertEquals(200, user.login("bpcuser", "bpcuser").status());
        Set<String> added = sessionIds();
        added.removeAll(before);
        assertEquals(1, added.size(), added.toString());

        Bpc.shell("bpc:sessions-delete " + added.iterator().next());
        // The client still sends its cookie, so the 401 shows that the server-side session itself
        // was deleted.
        assertEquals(401, user.get("/cxf/bpc-core/authentication").status());
    }

    @Test
    void maintenanceModeIsSwitchedOnAndOffInTheShell() throws Exception {
        try {
            assertTrue(Bpc.shell("bpc:maintenance-mode -m it-" + SUFFIX + " on").contains("Maintenance mode enabled with message: it-" + SUFFIX));
            // While maintenance mode is on, the maintenance status endpoint answers 503.
            assertEquals(503, new Bpc().get("/cxf/bpc-core/status/maintenance").status());
            assertEquals("it-" + SUFFIX, new Bpc().get("/cxf/bpc-core/configuration/init").map().get("maintenanceMode_message"));
            assertTrue(Bpc.shell("bpc:maintenance-mode status").contains("enabled"));
        } finally {
            // Always switched off, otherwise every later test would meet 503 answers.
            Bpc.shell("bpc:maintenance-mode off");
        }
        // Checked after the finally block, so it verifies the off command itself.
        assertEquals(200, new Bpc().get("/cxf/bpc-core/status/maintenance").status());
    }

    private static Set<String> sessionIds() throws Exception {
        Set<String> ids = new HashSet<>();
        // (?m) lets ^ match at the start of each line of the table. A row counts only if it begins
        // with 36 hex digits and dashes followed by " |", which skips header and separator lines.
        Matcher matcher = Pattern.compile("(?m)^([0-9a-f-]{36}) \\|").matcher(Bpc.shell("bpc:sessions-list"));
        while (matcher.find()) ids.add(matcher.group(1));
        return ids;
    }
}
