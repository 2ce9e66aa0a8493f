/*
 * Runs the deployment REST routes of the first server against a second server, which this class
 * starts from the scripts with the SECOND environment and stops again afterwards.
 * startSecondServer creates an API key with the id KEY on each server, then registers the first
 * server as SOURCE and the second as TARGET. Every test works through those two connections and
 * checks the result on the second server with its own client. SUFFIX keeps all ids of one run
 * apart from those of earlier runs. Cleanup removes the connections and the first server's key
 * inside a try whose finally always stops the second server.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A second BPC server (its own OpenSearch and Karaf, started here with
 * scripts/opensearch.sh and scripts/karaf.sh on other ports, stopped at the end) as the deployment
 * target. Both servers are reached as "deployment_system" backend connections of the tested server,
 * authenticated with API keys of the licensed apikeys module.
 */
class DeploymentJobsTest {

    /**
     * Must agree with KARAF_HTTP_PORT in SECOND, since the scripts start Karaf on that port and
     * this URL reaches it.
     */
    private static final String SECOND_URL = "http://localhost:8231";
    /**
     * Environment handed to the scripts, to the second licence install and to Bpc.shell. Separate
     * home directories under run/second and their own ports let the second server run beside the
     * first.
     */
    private static final Map<String, String> SECOND = Map.of("OS_HTTP_PORT", "9600",
            "OS_HOME_DIR", new File(Bpc.ROOT, "run/second/opensearch").getAbsolutePath(),
            "KARAF_HOME_DIR", new File(Bpc.ROOT, "run/second/karaf").getAbsolutePath(),
            "KARAF_HTTP_PORT", "8231", "KARAF_SSH_PORT", "8151",
            "KARAF_RMI_REGISTRY_PORT", "1149", "KARAF_RMI_SERVER_PORT", "44494");
    private static final String CONNECTIONS = "/cxf/bpc-core/configuration/backendconnection/";
    private static final String DEPLOYMENT = "/cxf/bpc-deployment/deployment";
    /**
     * First eight characters of a random UUID, for example "3f2a9c1b", appended to every id so a
     * run never meets leftovers of an earlier one.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    /**
     * KEY is used as the id of the API key on both servers.
     */
    private static final String SOURCE = "it-source-" + SUFFIX, TARGET = "it-target-" + SUFFIX, KEY = "it-key-" + SUFFIX;
    private static final Bpc FIRST = new Bpc(), SECOND_SERVER = new Bpc(SECOND_URL);

    @BeforeAll
    static void startSecondServer() throws Exception {
        // OpenSearch is started before Karaf and stopped after it in stopSecondServer.
        run("scripts/opensearch.sh", "start");
        run("scripts/karaf.sh", "start");
        Bpc.installTestLicence();
        Bpc.installTestLicence(SECOND);
        // Each server gets its own random key value, and the same map later decides which value
        // each server's connection uses.
        Map<Bpc, String> apiKeys = Map.of(FIRST, UUID.randomUUID().toString(), SECOND_SERVER, UUID.randomUUID().toString());
        // Map.of iterates in no fixed order, and nothing here relies on which server comes first.
        for (Bpc server : apiKeys.keySet()) {
            assertEquals(200, server.login("bpcadmin", "bpcadmin").status());
            // The apikeys route answers 200 only once the licensed module is up, so it is polled
            // up to the limit of 240 before the key is posted.
            Bpc.await(240, () -> server.get("/cxf/bpc-core/configuration/apikeys").status() == 200);
            // The key carries the bpcadmin and DEPLOYMENT_USER roles and a validity window that
            // covers the run.
            Bpc.Answer key = server.postJson("/cxf/bpc-core/configuration/apikeys/" + KEY, List.of(
                    Bpc.setting("apiKey", "password", apiKeys.get(server)),
                    Bpc.setting("issuedOn", "text", "2020-01-01T00:00:00Z"),
                    Bpc.setting("expiresOn", "text", "2999-01-01T00:00:00Z"),
                    Bpc.setting("assignedRoles", "roleSelector", List.of("bpcadmin", "DEPLOYMENT_USER"))));
            assertEquals(200, key.status(), key.body());
        }
        // an import makes a backup with the target's backup job, which starts some seconds after the server
        Bpc.await(120, () -> Bpc.shell(SECOND, "bpc:backupjob-list").contains("core:bpc-configuration"));
        // The first server reaches itself as SOURCE through Bpc.BASE. Both connections are stored
        // on the first server only, each with the key of the server it points at.
        system(SOURCE, Bpc.BASE, apiKeys.get(FIRST));
        system(TARGET, SECOND_URL, apiKeys.get(SECOND_SERVER));
    }

    /**
     * Creates a deployment_system backend connection on the first server and fails on any answer
     * but 200.
     */
    private static void system(String id, String url, String apiKey) throws Exception {
        Bpc.Answer created = FIRST.postJson(CONNECTIONS + id + "?instanceType=deployment_system", List.of(
                Bpc.setting("url", "text", url), Bpc.setting("api_key", "password", apiKey)));
        assertEquals(200, created.status(), created.body());
    }

    @AfterAll
    static void stopSecondServer() throws Exception {
        // The deletes run before the stop and their answers are not checked, so a failed delete
        // does not keep the second server running.
        try {
            FIRST.delete(CONNECTIONS + SOURCE);
            FIRST.delete(CONNECTIONS + TARGET);
            FIRST.delete("/cxf/bpc-core/configuration/apikeys/" + KEY);
        } finally {
            // Karaf stops before OpenSearch, the reverse of the start order.
            run("scripts/karaf.sh", "stop");
            run("scripts/opensearch.sh", "stop");
        }
    }

    /** Runs a start script with the environment of the second server (output to a file: the servers keep a pipe open). */
    private static void run(String script, String command) throws Exception {
        // For example run("scripts/karaf.sh", "stop") writes to run/second/karaf.sh-stop.log.
        File log = new File(Bpc.ROOT, "run/second/" + new File(script).getName() + "-" + command + ".log");
        log.getParentFile().mkdirs();
        ProcessBuilder builder = new ProcessBuilder(new File(Bpc.ROOT, script).getPath(), command)
                .redirectErrorStream(true).redirectOutput(log);
        // The SECOND entries are added to the inherited environment, so the scripts pick up the
        // second server's ports and directories.
        builder.environment().putAll(SECOND);
        // waitFor blocks until the script exits. Any exit code but 0 fails with the log path, and
        // that message is built only on failure.
        assertEquals(0, builder.start().waitFor(), () -> script + " " + command + ": see " + log);
    }

    @Test
    @SuppressWarnings("unchecked")
    void listsTheDifferencesToTheSecondServer() throws Exception {
        // The id is matched with its quotes, so a longer id that merely contains TARGET does not
        // count.
        assertTrue(FIRST.get(DEPLOYMENT + "/systems").body().contains("\"" + TARGET + "\""));
        Bpc.Answer diff = FIRST.get(DEPLOYMENT + "/diff?source=" + SOURCE + "&target=" + TARGET);
        assertEquals(200, diff.status(), diff.body());
        Map<String, Object> modules = (Map<String, Object>) diff.map().get("diff");
        // the connections to both servers stand on the first server only
        assertTrue(((Map<String, List<String>>) modules.get("missingModuleInstancesOnTarget")).get("backendconnection").contains(TARGET));
        // Only the presence of a diff entry under indices is checked, not its content.
        assertTrue(((Map<String, Object>) diff.map().get("indices")).containsKey("diff"));
    }

    @Test
    void diffsSettingsThatOnlyTheTargetHas() throws Exception {
        // Only a target list is sent, so its single setting "url" is reported as missing on the
        // source.
        Bpc.Answer diff = FIRST.postJson(DEPLOYMENT + "/diff/settings", Map.of("target", List.of(Bpc.setting("url", "text", "x"))));
        assertEquals(200, diff.status(), diff.body());
        assertEquals(List.of("url"), ((Map<?, ?>) diff.map().get("diff")).get("missingSettingsOnSource"));
    }

    @Test
    void deploysAConfiguration() throws Exception {
        String theme = "it-theme-" + SUFFIX;
        // The theme value is unique per run, so the check on the second server cannot pass from an
        // earlier deployment.
        Bpc.Answer deployed = FIRST.postJson(DEPLOYMENT + "/deploy?deploymentSourceId=" + SOURCE + "&deploymentTargetId=" + TARGET,
                Map.of("settings", Map.of("updateOrCreate", List.of(Map.of("moduleId", "_core", "instanceId", "noinstance",
                        "instanceType", "none", "name", "theme_name", "type", "text", "value", theme)))));
        assertEquals(200, deployed.status(), deployed.body());
        // Read through the second server's own client.
        assertTrue(SECOND_SERVER.get("/cxf/bpc-core/configuration/_core").body().contains("\"" + theme + "\""));
    }

    @Test
    void copiesAnIndex() throws Exception {
        String lock = "it-deployed-" + SUFFIX;
        // A data lock gives the bpc-datalock index an entry to copy.
        assertEquals(200, FIRST.postJson("/cxf/bpc-core/datalock/" + lock, Map.of("lockedBy", "bpcadmin")).status());
        try {
            // Picks the index whose alias list prints as exactly "[bpc-datalock]"; orElseThrow
            // fails the test if none is listed.
            String index = FIRST.get(DEPLOYMENT + "/indices").map().entrySet().stream()
                    .filter(i -> ((Map<?, ?>) i.getValue()).get("aliases").toString().equals("[bpc-datalock]"))
                    .findFirst().orElseThrow().getKey();
            // deleteOnTarget=true; the request has no body and no content type.
            Bpc.Answer copied = FIRST.send("POST", DEPLOYMENT + "/index/" + index + "/copy?source=" + SOURCE + "&target=" + TARGET
                    + "&deleteOnTarget=true", null, null);
            assertEquals(200, copied.status(), copied.body());
            // The copied lock on the second server must hold the same fields as the original.
            assertEquals(Map.of("lockedBy", "bpcadmin"), SECOND_SERVER.get("/cxf/bpc-core/datalock/" + lock).map());

            // an index is never copied onto the system it comes from
            Bpc.Answer same = FIRST.send("POST", DEPLOYMENT + "/index/" + index + "/copy?source=" + SOURCE + "&target=" + SOURCE, null, null);
            assertTrue(same.body().contains("DEPLOYMENT_INDEX_COPY_TO_SAME_SYSTEM_ERROR"), same.body());
        } finally {
            // Removes the lock on the first server even when an assertion fails.
            FIRST.delete("/cxf/bpc-core/datalock/" + lock);
        }
    }
}
