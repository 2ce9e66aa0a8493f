/*
 * Checks that the core registers with the OpenSearch plugin as master server. It also checks that
 * a second server on the same OpenSearch joins as non-master and receives configuration changes.
 * The admin client logs in once and reads serverUUID from /status, and stateOf and maintenanceMode
 * use it to find this server in the plugin's /_bpc/servers list. run starts and stops the second
 * server inside one test. The lookup test toggles maintenance mode so that the filters are
 * registered again.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cluster sync, the list of BPC servers and cluster messaging through the BPC plugin stand-in (stubs/opensearch-bpc-plugin) of the OpenSearch
 * the program runs on. A second BPC server on the same OpenSearch is started here with scripts/karaf.sh
 * (ports 8241, SSH 8161) and stopped again.
 */
class ClusterJobsTest {

    private static final String CORE = "/cxf/bpc-core", CONFIGURATION = CORE + "/configuration/";
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    /**
     * This environment gives scripts/karaf.sh its own home directory and its own HTTP, SSH and RMI
     * ports for the second server. It shares the first server's OpenSearch port.
     */
    private static final Map<String, String> SECOND = Map.of("OS_HTTP_PORT", System.getenv().getOrDefault("OS_HTTP_PORT", "9200"),
            "KARAF_HOME_DIR", new File(Bpc.ROOT, "run/cluster/karaf").getAbsolutePath(),
            "KARAF_HTTP_PORT", "8241", "KARAF_SSH_PORT", "8161", "KARAF_RMI_REGISTRY_PORT", "1159", "KARAF_RMI_SERVER_PORT", "44504");
    private static final Bpc ADMIN = new Bpc();
    private static String serverUUID;

    @BeforeAll
    static void login() throws Exception {
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        serverUUID = ADMIN.get(CORE + "/status").map().get("serverUUID").toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> connectedServers() throws Exception {
        // Returns the servers the plugin currently lists, and each entry may carry a
        // serverStateInfo map.
        return (List<Map<String, Object>>) ADMIN.get(Bpc.OPENSEARCH + "/_bpc/servers").map().get("connectedServers");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> stateOf(String uuid) throws Exception {
        // Returns the state map of the server with this UUID, or null while the plugin does not
        // list it. Entries without serverStateInfo are skipped, and the awaits that wait for a
        // non-null result rely on this null.
        return connectedServers().stream().map(server -> (Map<String, Object>) server.get("serverStateInfo"))
                .filter(state -> state != null && uuid.equals(state.get("serverUUID"))).findFirst().orElse(null);
    }

    @Test
    void theCoreIsConnectedToThePluginAndIsItsMasterServer() throws Exception {
        Map<String, Object> state = stateOf(serverUUID);
        assertEquals(true, state.get("masterServer"));
        // The list is checked through its toString form, where Map.toString prints id=_core for an
        // entry id with value _core anywhere in the nested maps.
        assertTrue(connectedServers().toString().contains("id=_core"));
        assertTrue(ADMIN.get(CORE + "/server/list").list().contains(serverUUID));
        assertTrue(Bpc.shell("bpc:server-list").contains(serverUUID));
    }

    @Test
    void aModuleInstanceUpdateOnOneServerReachesTheOther() throws Exception {
        String proxy = CONFIGURATION + "backendconnection/it-cluster-" + SUFFIX;
        // The start sits outside the try. If run fails its exit-code assertion, the finally block
        // with the delete and the stop is not reached.
        run("start");
        try {
            Bpc second = new Bpc("http://localhost:8241");
            assertEquals(200, second.login("bpcadmin", "bpcadmin").status());
            String secondUUID = second.get(CORE + "/status").map().get("serverUUID").toString();
            // The second server may take a while to register with the plugin. Once it is listed,
            // it must be non-master while the first server keeps the role.
            Bpc.await(60, () -> stateOf(secondUUID) != null);
            assertEquals(false, stateOf(secondUUID).get("masterServer"));
            assertEquals(true, stateOf(serverUUID).get("masterServer"));

            // Two posts with different URLs show that an update of an existing instance reaches
            // the second server, not only its creation.
            for (String url : List.of("http://localhost:1/first", "http://localhost:1/second")) {
                assertEquals(200, ADMIN.postJson(proxy + "?instanceType=http_proxy", List.of(setting("connectionBaseUrl", "text", url))).status());
                Bpc.await(30, () -> second.get(proxy).body().contains(url));
            }
        } finally {
            ADMIN.delete(proxy);
            run("stop");
        }
    }

    /** Starts or stops the second server. */
    private static void run(String command) throws Exception {
        // Runs scripts/karaf.sh with start or stop under the SECOND environment. All output is
        // read before waitFor so that a full pipe cannot block the script, and the output becomes
        // the assertion message.
        ProcessBuilder builder = new ProcessBuilder(new File(Bpc.ROOT, "scripts/karaf.sh").getPath(), command).redirectErrorStream(true);
        builder.environment().putAll(SECOND);
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
    }

    @Test
    void aLookupIndexFilteredByTheCoreYieldsIndexOperationsThatRefreshTheLookupJoins() throws Exception {
        String lookup = "it-lookup-" + SUFFIX, target = "it-target-" + SUFFIX, logService = CONFIGURATION + "logservice/it-cluster-" + SUFFIX;
        Bpc.installTestLicence();
        try {
            put(target + "/_doc/1", "{\"k\":\"1\"}");
            put(lookup + "/_doc/1", "{\"k\":\"1\",\"name\":\"before\"}");
            // Retried for up to 120 s until the licensed logservice module accepts the instance.
            // Its join looks up documents of lookup by key k and writes their fields into target
            // with the prefix lk_.
            Bpc.await(120, () -> ADMIN.postJson(logService, List.of(setting("openSearchParentIndex", "text", target),
                    setting("parentKeyFields", "text", "k"), setting("joins", "json", List.of(Map.of("keyField", "k",
                            "lookupIndex", lookup, "lookupKeyField", "k", "resultFieldsPrefix", "lk_"))))).status() == 200);
            // the master registers its filters when the plugin names it: a master in maintenance mode hands the role on
            maintenanceMode(true);
            maintenanceMode(false);
            // The plugin's filter list for this server must name the lookup index before the
            // lookup document is changed.
            Bpc.await(60, () -> ADMIN.get(Bpc.OPENSEARCH + "/_bpc/filter?serverUUID=" + serverUUID).body().contains("\"index\":\"" + lookup + "\""));
            assertEquals(true, stateOf(serverUUID).get("masterServer"));

            // Changing name to after in the lookup document must refresh the join, so that the
            // target document gets lk_name after.
            put(lookup + "/_doc/1", "{\"k\":\"1\",\"name\":\"after\"}");
            Bpc.await(60, () -> ADMIN.get(Bpc.OPENSEARCH + "/" + target + "/_doc/1").body().contains("\"lk_name\":\"after\""));
        } finally {
            // Maintenance mode is switched off again in case the test stopped between the two
            // toggles.
            maintenanceMode(false);
            ADMIN.delete(logService);
            // A single DELETE with a comma-separated list removes both indices.
            ADMIN.delete(Bpc.OPENSEARCH + "/" + lookup + "," + target);
        }
    }

    private static void put(String path, String json) throws Exception {
        // refresh=true makes the document searchable at once, and any 2xx status passes.
        assertTrue(ADMIN.send("PUT", Bpc.OPENSEARCH + "/" + path + "?refresh=true", "application/json", json).status() < 300);
    }

    private static void maintenanceMode(boolean on) throws Exception {
        // Sets the local setting through the query value. It then waits until the plugin reports
        // the same maintenanceModeEnabled for this server.
        assertEquals(200, ADMIN.send("PUT", CONFIGURATION + "local/de.solnotor.bpc.core.maintenancemode?value=" + on, null, null).status());
        Bpc.await(30, () -> Boolean.valueOf(on).equals(stateOf(serverUUID).get("maintenanceModeEnabled")));
    }
}
