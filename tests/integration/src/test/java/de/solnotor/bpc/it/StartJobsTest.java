/*
 * Exercises the core's REST API on a running server: login and logout, refusal of anonymous,
 * token-less and under-privileged calls, configuration and module instances, translations,
 * maintenance mode, disk limit and licence. One admin client logs in once in @BeforeAll, is shared
 * by all tests and logs out in @AfterAll; other clients are made per test. Tests that change
 * server-wide state restore it in finally blocks and then wait until the server answers normally
 * again, because the next test runs against the same server. Asynchronous effects are polled with
 * Bpc.await instead of being asserted once.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The core from the start: login, access rules, configuration, module instances, backend connections, modules,
 * HTML and external content, status, translations, maintenance mode (through the local property; the shell command
 * is in ShellCommandsTest) and the licence.
 */
class StartJobsTest {

    private static final String CORE = "/cxf/bpc-core/";
    private static final String CONFIGURATION = CORE + "configuration/";
    /**
     * Random eight characters added to instance ids and translation keys so repeated runs never
     * reuse an object.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Shared admin client; after the core restart in the licence test it must log in again, which
     * that test does.
     */
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void login() throws Exception {
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
    }

    @AfterAll
    static void logout() throws Exception {
        // Its status is not checked; a failed logout does not fail the class.
        ADMIN.delete(CORE + "authentication");
    }

    @Test
    void aKarafUserLogsInChecksTheSessionAndLogsOut() throws Exception {
        Bpc user = new Bpc();
        // A wrong password is recognised by the error code in the body; the status is not
        // asserted.
        assertTrue(user.login("bpcuser", "wrong").body().contains("AUTHENTICATION_LOGIN_FAILED"));
        Bpc.Answer login = user.login("bpcuser", "bpcuser");
        assertEquals(200, login.status(), login.body());
        // Only the BPC_J_S session cookie is required; other Set-Cookie headers are ignored.
        assertTrue(login.response().headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("BPC_J_S=")));
        assertEquals("bpcuser", user.get(CORE + "authentication").map().get("loginName"));
        assertEquals(200, user.delete(CORE + "authentication").status());
        // After the logout, the same client's cookie no longer authenticates.
        assertEquals(401, user.get(CORE + "authentication").status());
    }

    @Test
    void callsWithoutSessionCsrfTokenOrRoleAreRefused() throws Exception {
        Bpc.Answer anonymous = new Bpc().get(CORE + "configuration");
        assertEquals(401, anonymous.status());
        // Even a refused call carries the server id header, compared with the serverUUID the
        // status endpoint reports to the admin.
        assertEquals(ADMIN.get(CORE + "status").map().get("serverUUID"), anonymous.response().headers().firstValue("X-BPC-Server-UUID").orElse(null));

        Bpc user = new Bpc();
        Bpc.Answer login = user.login("bpcuser", "bpcuser");
        assertEquals(200, login.status(), login.body());
        try {
            // bpcuser is logged in but lacks the role for user management and for deleting all
            // sessions, hence 403 rather than 401.
            assertEquals(403, user.get(CORE + "im/users").status());
            assertEquals(403, user.delete(CORE + "authentication/sessions/all").status());
            // the session cookie alone, without the CSRF token of the login
            String cookie = login.response().headers().allValues("Set-Cookie").stream()
                    .filter(c -> c.startsWith("BPC_J_S=")).findFirst().orElseThrow().split(";")[0];
            // A bare HttpClient sends nothing but the session cookie, cut at its first ";" to drop
            // the cookie attributes, so the request carries no CSRF token.
            HttpResponse<String> withoutToken = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Bpc.BASE + CONFIGURATION + "_core"))
                    .header("Cookie", cookie).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("[]")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // A missing token is refused with 401 and its own error code, not with 403.
            assertEquals(401, withoutToken.statusCode());
            assertTrue(withoutToken.body().contains("AUTHENTICATION_CSRF_TOKEN_CHECK_FAILED"), withoutToken.body());
        } finally {
            user.delete(CORE + "authentication");
        }
    }

    @Test
    void theFrontendGetsTheLoginPageSettingsAndTheLoadedModules() throws Exception {
        // The init settings are fetched without a session, as a login page would fetch them.
        Map<String, Object> init = new Bpc().get(CONFIGURATION + "init").map();
        // Relies on every earlier test having switched maintenance mode off again.
        assertEquals(false, init.get("maintenanceMode_enabled"));
        assertTrue(init.containsKey("login_showLanguageSelector"));

        // These three load even without a licence; containsAll allows further modules that a
        // licence adds.
        assertTrue(modules().containsAll(Set.of("_core", "backendconnection", "replication")));
        Map<String, Object> idp = settings(ADMIN.get(CONFIGURATION + "backendconnection/idp_karaf").map());
        assertEquals("karaf", idp.get("identityProvider"));
    }

    @Test
    void aBackendConnectionIsCreatedTestedUpdatedAndDeleted() throws Exception {
        Map<String, Object> newId = ADMIN.get(CONFIGURATION + "backendconnection/http_proxy/newInstanceId").map();
        // A new instance id is suggested as digits only, while an unknown module type answers 404.
        assertTrue(((String) newId.get("instanceId")).matches("\\d+"));
        assertEquals(404, ADMIN.get(CONFIGURATION + "backendconnection/no_such_type/newInstanceId").status());

        String id = "it-proxy-" + SUFFIX, instance = CONFIGURATION + "backendconnection/" + id;
        try {
            // instanceType on the query creates the instance. Its base URL points at this server's
            // own health endpoint, so the connection test succeeds without any outside service.
            assertEquals(200, ADMIN.postJson(instance + "?instanceType=http_proxy", List.of(setting("module_name", "text", "IT proxy"),
                    setting("connectionBaseUrl", "text", Bpc.BASE + CORE + "status/health"))).status());
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "test/backendconnection/" + id, Map.of()).status());

            // Without instanceType the post updates the existing instance, and only the setting
            // sent changes.
            assertEquals(200, ADMIN.postJson(instance, List.of(setting("connectionBaseUrl", "text", Bpc.BASE + CORE + "no-such-path"))).status());
            assertEquals(Bpc.BASE + CORE + "no-such-path", settings(ADMIN.get(instance).map()).get("connectionBaseUrl"));
            Bpc.Answer failed = ADMIN.postJson(CONFIGURATION + "test/backendconnection/" + id, Map.of());
            // The failed test is recognised by the error code in the body; the status is not
            // asserted.
            assertTrue(failed.body().contains("CONNECTION_TEST_FAILED"), failed.body());

            assertEquals(200, ADMIN.delete(instance + "/settings/connectionBaseUrl").status());
            // Deleting a single setting clears its value; settings() turns a null value into "",
            // hence the empty string.
            assertEquals("", settings(ADMIN.get(instance).map()).get("connectionBaseUrl"));
        } finally {
            // The delete is asserted even in finally, so a leftover instance fails the test.
            assertEquals(200, ADMIN.delete(instance).status());
        }
        // Once deleted, the instance is reported by error code rather than by status.
        assertTrue(ADMIN.get(instance).body().contains("MODULE_INSTANCE_NOT_FOUND"));
    }

    @Test
    void anHtmlContentPageIsConfiguredBehindTheLicence() throws Exception {
        Bpc.installTestLicence();
        String instance = CONFIGURATION + "htmlcontent/it-html-" + SUFFIX;
        // The html content module loads only after the licence is in place; up to 120 s is allowed
        // until its newInstanceId answers 200.
        Bpc.await(120, () -> ADMIN.get(CONFIGURATION + "htmlcontent/none/newInstanceId").status() == 200);
        try {
            assertEquals(200, ADMIN.postJson(instance + "?instanceType=none", List.of(setting("module_name", "text", "IT page"),
                    setting("content", "text", "<p>IT</p>"))).status());
            // The page content reaches the configuration that clients fetch.
            assertTrue(ADMIN.get(CORE + "configuration").body().contains("<p>IT</p>"));
        } finally {
            assertEquals(200, ADMIN.delete(instance).status());
        }
    }

    @Test
    void healthAndSearchEngineProbesAnswer() throws Exception {
        Bpc anonymous = new Bpc();
        assertEquals(200, anonymous.get(CORE + "status/health").status());
        assertEquals(200, anonymous.get(CORE + "status/opensearch").status());
    }

    @Test
    void customTranslationsAddALanguage() throws Exception {
        String translations = "{\"de\":{\"it_" + SUFFIX + "\":\"Hallo\"}}";
        try {
            // The JSON text is parsed into a Map because a setting of type json takes an object as
            // its value.
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "_core", List.of(setting("customTranslations", "json", Bpc.JSON.readValue(translations, Map.class)))).status());
            Bpc anonymous = new Bpc();
            // The setting reaches the translations through its asynchronous moduleUpdated event.
            Bpc.await(30, () -> anonymous.get(CORE + "i18n/languages").body().contains("\"de\"")
                    && "Hallo".equals(anonymous.get(CORE + "i18n/translations/de").map().get("it_" + SUFFIX)));
            assertEquals("de", anonymous.get(CORE + "i18n/language/de/valid").map().get("language"));
            // The full language list has more than 100 entries whatever the custom translations
            // add.
            assertTrue(anonymous.get(CORE + "i18n/languages/all").list().size() > 100);
        } finally {
            // Resets the custom translations to an empty object; the status is not checked.
            ADMIN.postJson(CONFIGURATION + "_core", List.of(setting("customTranslations", "json", Map.of())));
        }
    }

    @Test
    void maintenanceModeIsSwitchedOnAndOffThroughTheLocalProperty() throws Exception {
        // Each call appends its own value, true or false, to this property URL.
        String property = CONFIGURATION + "local/de.solnotor.bpc.core.maintenancemode?type=boolean&force=true&value=";
        try {
            // A PUT with neither body nor content type; everything travels in the query.
            assertEquals(200, ADMIN.send("PUT", property + "true", null, null).status());
            Bpc.await(10, () -> new Bpc().get(CORE + "status/maintenance").status() == 503);
            assertEquals(true, new Bpc().get(CONFIGURATION + "init").map().get("maintenanceMode_enabled"));
        } finally {
            // 409 while the modules still acknowledge the switch on
            Bpc.await(70, () -> ADMIN.send("PUT", property + "false", null, null).status() == 200);
        }
        Bpc.await(10, () -> new Bpc().get(CORE + "status/maintenance").status() == 200);
        Bpc user = new Bpc();
        assertEquals(200, user.login("bpcuser", "bpcuser").status());
        // A non-admin may not set the local property: 403, after which the user logs out.
        assertEquals(403, user.send("PUT", property + "true", null, null).status());
        user.delete(CORE + "authentication");
    }

    @Test
    void aDiskSpaceLimitRaisedOverTheLocalPropertyIsUsedWithoutRestart() throws Exception {
        // The limit is given in MB as a long.
        String limit = CONFIGURATION + "local/de.solnotor.bpc.core.maintenancemode.fileSystemLimitInMB?type=long&value=";
        try {
            // more than any disk holds: the system checker (every 30 s) switches the maintenance mode on
            assertEquals(200, ADMIN.send("PUT", limit + "100000000", null, null).status());
            // Up to 70 s allows for more than two runs of the 30 s checker.
            Bpc.await(70, () -> new Bpc().get(CORE + "status/maintenance").status() == 503);
        } finally {
            // 10240 MB brings the limit back down. The property is then switched off, retried for
            // up to 70 s, because the switch can be refused while modules still acknowledge it.
            assertEquals(200, ADMIN.send("PUT", limit + "10240", null, null).status());
            Bpc.await(70, () -> ADMIN.send("PUT", CONFIGURATION + "local/de.solnotor.bpc.core.maintenancemode?type=boolean&value=false", null, null).status() == 200);
        }
        Bpc.await(10, () -> new Bpc().get(CORE + "status/maintenance").status() == 200);
    }

    /**
     * Without a licence only _core, backendconnection and replication load. An installed test licence cannot be taken
     * back (setLicense(null) refuses the NoLicense placeholder as expired), so the test uninstalls the licence bundle,
     * restarts the core (its licence service starts with NoLicense) and installs the licence bundle again. The sessions
     * are removed first and their percolator clean-up is given 15 s: the core's stop would remove them too, and a
     * clean-up still waiting on the OpenSearch client that the stop closes holds up the events of the new start (among
     * them the one that sets the identity provider).
     */
    @Test
    void withoutLicenceOnlyTheCoreModulesLoadAndTheAdminIsNotified() throws Exception {
        // bundle:list -s shows symbolic names. Without the test licence bundle installed, the test
        // checks the unlicensed state as it is and restores nothing.
        boolean licensed = Bpc.shell("bundle:list -s").contains("de.solnotor.bpc.test.license");
        // Only a notification dated after this instant counts, so earlier "License missing"
        // notices do not pass the test.
        Instant start = Instant.now();
        try {
            if (licensed) {
                Bpc.shell("bundle:uninstall de.solnotor.bpc.test.license");
                assertEquals(200, ADMIN.delete(CORE + "authentication/sessions/all").status());
                Thread.sleep(15000);
                Bpc.shell("bundle:restart de.solnotor.bpc.bpc-be-core");
                // The restart drops every session, so the admin logs in again, retried for up to
                // 180 s while the core starts.
                Bpc.await(180, () -> ADMIN.login("bpcadmin", "bpcadmin").status() == 200);
            }
            // Exact set equality: any licensed module still loaded fails the test.
            assertEquals(Set.of("_core", "backendconnection", "replication"), modules());
            // Notifications come as a list under data; each date is parsed as an ISO-8601 instant.
            Bpc.await(100, () -> ((List<?>) ADMIN.get(CORE + "notification").map().get("data")).stream().map(n -> (Map<?, ?>) n)
                    .anyMatch(n -> "License missing".equals(n.get("subject")) && Instant.parse((String) n.get("date")).isAfter(start)));
        } finally {
            // Reinstalled even if an assertion failed, since later tests need licensed modules.
            if (licensed) Bpc.installTestLicence();
        }
        // template serves as the sign that the licensed modules are loaded again.
        if (licensed) Bpc.await(120, () -> modules().contains("template"));
    }

    /**
     * Module ids of the configuration as a set, so order and duplicates do not matter.
     */
    private static Set<String> modules() throws Exception {
        return ((List<?>) ADMIN.get(CORE + "configuration").map().get("modules")).stream()
                .map(m -> (String) ((Map<?, ?>) m).get("moduleId")).collect(Collectors.toSet());
    }

    /**
     * Flattens an instance's list of name and value entries into a map. Null values become ""
     * because Collectors.toMap throws NullPointerException on a null value; a repeated name would
     * throw IllegalStateException.
     */
    private static Map<String, Object> settings(Map<String, Object> instance) {
        return ((List<?>) instance.get("settings")).stream().map(s -> (Map<?, ?>) s)
                .collect(Collectors.toMap(s -> (String) s.get("name"), s -> s.get("value") == null ? "" : s.get("value")));
    }
}
