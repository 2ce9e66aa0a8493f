/*
 * Integration tests of login, sessions, identity management and API keys, each asserting on HTTP
 * status codes and answer bodies. The setup logs in the local admin once, only to create an API
 * key with admin roles, then logs out. All later administration uses that key, so it keeps working
 * while a test switches the identity provider. Tests that switch the provider to JDBC, OIDC or
 * Keycloak record the provider they found and write it back in a finally block. Then they wait
 * until the local admin can log in again, so later tests start from the same state.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Authentication, sessions, identity management and API keys.
 * Behind the test licence (module apikeys). The administration goes through an API key with the admin roles, so the
 * tests that switch the identity provider (JDBC realm on the PostgreSQL of scripts/start-postgresql.sh, OIDC on the
 * stand-in of stubs/oidc) don't lose their caller; they switch it back to the one they found.
 */
class AuthJobsTest {

    private static final String CORE = "/cxf/bpc-core/";
    private static final String CONFIGURATION = CORE + "configuration/";
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    /**
     * The secret value of the admin key, a full random UUID, while its instance name uses SUFFIX.
     */
    private static final String KEY = "it-key-" + UUID.randomUUID();
    /**
     * Authenticates each request with the key, not a session, so a provider switch or a deleted
     * session does not affect it.
     */
    private static final Bpc ADMIN = new Bpc().apiKey(KEY);

    @BeforeAll
    static void adminApiKey() throws Exception {
        Bpc.installTestLicence();
        Bpc admin = new Bpc();
        assertEquals(200, admin.login("bpcadmin", "bpcadmin").status());
        // Waits until the API key configuration answers, which shows the module is up, before
        // creating the key.
        Bpc.await(120, () -> admin.get(CONFIGURATION + "apikeys/none/newInstanceId").status() == 200);
        // A far-future expiry and the roles needed for identity management and configuration.
        assertEquals(200, admin.postJson(CONFIGURATION + "apikeys/it-key-" + SUFFIX + "?instanceType=none",
                apiKey(KEY, "2099-01-01T00:00:00Z", List.of("bpcadmin", "USER_ADMIN", "IDENTITY_MANAGER_ADMIN"))).status());
        // Logs the admin session out; everything after the setup goes through the key.
        admin.delete(CORE + "authentication");
    }

    @AfterAll
    static void deleteApiKey() throws Exception {
        ADMIN.delete(CONFIGURATION + "apikeys/it-key-" + SUFFIX);
    }

    /**
     * The settings of an API key instance: a fixed issue time, the given expiry and roles, and the
     * key as a password-type setting.
     */
    private static List<Map<String, Object>> apiKey(String key, String expiresOn, List<String> roles) {
        return List.of(setting("module_name", "text", "IT key"), setting("apiKey", "password", key),
                setting("issuedOn", "text", "2020-01-01T00:00:00Z"), setting("expiresOn", "text", expiresOn),
                setting("assignedRoles", "roleSelector", roles));
    }

    @Test
    void anApiKeyPassesAndAWrongOrExpiredKeyIsRefused() throws Exception {
        assertEquals(200, ADMIN.get(CORE + "im/users").status());
        // A key that matches no instance is refused with 401 and CORE_ERROR_APIKEY_NOT_FOUND.
        Bpc.Answer wrong = new Bpc().apiKey("it-wrong-" + SUFFIX).get(CORE + "configuration");
        assertEquals(401, wrong.status());
        assertTrue(wrong.body().contains("CORE_ERROR_APIKEY_NOT_FOUND"), wrong.body());

        String expired = "it-expired-" + UUID.randomUUID(), instance = CONFIGURATION + "apikeys/it-expired-" + SUFFIX;
        try {
            // An expiry in the past: the instance is accepted, but the key must be refused when
            // used.
            assertEquals(200, ADMIN.postJson(instance + "?instanceType=none", apiKey(expired, "2021-01-01T00:00:00Z", List.of("bpcadmin"))).status());
            assertTrue(new Bpc().apiKey(expired).get(CORE + "configuration").body().contains("CORE_ERROR_APIKEY_IS_EXPIRED"));
        } finally {
            ADMIN.delete(instance);
        }
    }

    @Test
    void anAdminManagesAUserWithItsRolesRightsAndOrganisations() throws Exception {
        String id = newUser(), user = CORE + "im/users/" + id;
        try {
            // The id is matched with its quotes so a longer id that contains it does not count.
            assertTrue(ADMIN.get(CORE + "im/users").body().contains("\"" + id + "\""));
            // the Karaf users file holds no names: the local provider refuses the update
            assertEquals(503, ADMIN.putJson(user, Map.of("firstName", "Ida")).status());
            // The role, right and organisation ids are made up for this run and assigned without
            // being created first.
            assertEquals(200, ADMIN.postJson(user + "/roles", Map.of("id", "it_role_" + SUFFIX)).status());
            assertEquals(200, ADMIN.postJson(user + "/rights", Map.of("id", "it_right_" + SUFFIX)).status());
            assertEquals(200, ADMIN.postJson(user + "/organisations", Map.of("id", "it_org_" + SUFFIX)).status());
            Map<String, Object> read = ADMIN.get(user).map();
            assertTrue(((List<?>) read.get("roles")).contains("it_role_" + SUFFIX));
            assertTrue(((List<?>) read.get("rights")).contains("it_right_" + SUFFIX));
            assertTrue(((List<?>) read.get("organisations")).contains("it_org_" + SUFFIX));
            assertTrue(ADMIN.get(CORE + "im/roles").body().contains("it_role_" + SUFFIX));

            assertEquals(200, ADMIN.delete(user + "/roles/it_role_" + SUFFIX).status());
            assertEquals(200, ADMIN.delete(user + "/rights/it_right_" + SUFFIX).status());
            assertEquals(200, ADMIN.delete(user + "/organisations/it_org_" + SUFFIX).status());
            // Generated user ids start with "it-user-" with a hyphen, so "it_" matches only the
            // removed role, right and organisation.
            assertFalse(ADMIN.get(user).body().contains("it_"));

            // The admin sets the password through a form PATCH. The login that follows proves the
            // new one works.
            assertEquals(200, ADMIN.send("PATCH", user, "application/x-www-form-urlencoded", "password=Other-456").status());
            assertEquals(200, new Bpc().login(id, "Other-456").status());
        } finally {
            // Deleting the user must answer 200, even when an earlier step has failed.
            assertEquals(200, ADMIN.delete(user).status());
        }
        assertFalse(ADMIN.get(CORE + "im/users").body().contains("\"" + id + "\""));
    }

    @Test
    void aUserChangesPasswordAndLanguageOfTheOwnSession() throws Exception {
        String id = newUser();
        try {
            Bpc user = new Bpc();
            assertEquals(200, user.login(id, "Secret-123").status());
            // Sets the session's language, which shows up as customData.locale in the session.
            assertEquals(200, user.send("PUT", CORE + "authentication/language/de", null, null).status());
            assertEquals("de", ((Map<?, ?>) user.get(CORE + "authentication").map().get("customData")).get("locale"));

            String change = CORE + "authentication/changepassword", form = "application/x-www-form-urlencoded";
            // Naming another user in the form is refused with 401, even with the right old
            // password of the own session.
            assertEquals(401, user.send("POST", change, form, "username=bpcadmin&oldPassword=Secret-123&newPassword=Secret-456").status());
            assertEquals(200, user.send("POST", change, form, "username=" + id + "&oldPassword=Secret-123&newPassword=Secret-456").status());
            // Logs out, so the next two logins each check one password from a fresh client.
            user.delete(CORE + "authentication");
            assertTrue(new Bpc().login(id, "Secret-123").body().contains("AUTHENTICATION_LOGIN_FAILED"));
            assertEquals(200, new Bpc().login(id, "Secret-456").status());
        } finally {
            ADMIN.delete(CORE + "im/users/" + id);
        }
    }

    @Test
    void aUserRefreshesTheOwnSessionAndGoesOnWithIt() throws Exception {
        Bpc user = new Bpc();
        assertEquals(200, user.login("bpcuser", "bpcuser").status());
        // Renews the session in place with an empty tenant name; the same client and cookie go on
        // below.
        Bpc.Answer refreshed = user.send("PUT", CORE + "authentication", "application/x-www-form-urlencoded", "tenantname=");
        assertEquals(200, refreshed.status(), refreshed.body());
        // the next call with the refreshed session passes the IP pinning check
        Bpc.Answer next = user.get(CORE + "configuration");
        assertEquals(200, next.status(), next.body());
        assertEquals("bpcuser", user.get(CORE + "authentication").map().get("loginName"));
    }

    @Test
    void anAdminListsAndDeletesTheSessionOfAUser() throws Exception {
        String id = newUser();
        try {
            Bpc user = new Bpc();
            assertEquals(200, user.login(id, "Secret-123").status());
            // Finds the new user's session id in the admin's session list by login name;
            // orElseThrow fails the test when none is listed.
            String session = ((List<?>) ADMIN.get(CORE + "status/sessions").map().get("sessions")).stream().map(s -> (Map<?, ?>) s)
                    .filter(s -> id.equals(s.get("loginName"))).map(s -> (String) s.get("sessionId")).findFirst().orElseThrow();
            assertEquals(200, ADMIN.delete(CORE + "authentication/sessions/" + session).status());
            // Once the session is deleted on the server, the user's client gets 401 on its next
            // call.
            assertEquals(401, user.get(CORE + "authentication").status());
        } finally {
            ADMIN.delete(CORE + "im/users/" + id);
        }
    }

    @Test
    void aJdbcRealmIdentityProviderManagesAndLogsInADatabaseUser() throws Exception {
        // The database must be running before the schema is applied; runScript fails the test on a
        // nonzero exit code.
        runScript("scripts/start-postgresql.sh");
        // Applies the JDBC realm schema with psql, with its output discarded; the password goes in
        // through PGPASSWORD because psql has no password option.
        ProcessBuilder schema = new ProcessBuilder("psql", "-q", "-h", "localhost", "-U", "bpc", "-d", "bpc", "-f",
                new File(Bpc.ROOT, "001_bpc/src/main/resources/jaas_jdbc_schema.sql").getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        schema.environment().put("PGPASSWORD", "bpc");
        assertEquals(0, schema.start().waitFor());
        String dataSource = "it-pg-" + SUFFIX, idp = "it-idp-jdbc-" + SUFFIX, id = "it-db-" + SUFFIX, user = CORE + "im/users/" + id;
        // Connections to delete at the end: the identity provider goes in at the front, so it is
        // deleted before the data source it names.
        List<String> created = new ArrayList<>();
        // The current provider, to restore whatever the outcome.
        String previous = identityProvider();
        try {
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + dataSource + "?instanceType=data_source", List.of(
                    setting("driverName", "text", "PostgreSQL JDBC Driver"), setting("url", "text", "jdbc:postgresql://localhost:5432/bpc"),
                    setting("user", "text", "bpc"), setting("password", "password", "bpc"), setting("configuration", "json", Map.of("pool", "dbcp2")))).status());
            created.add(dataSource);
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + idp + "?instanceType=identity_provider", List.of(
                    setting("identityProvider", "text", "jdbc"), setting("identityProvider_jdbc_dataSource", "text", dataSource))).status());
            created.add(0, idp);
            // Polls the connection test until the provider reaches its data source.
            Bpc.await(60, () -> ADMIN.postJson(CONFIGURATION + "test/backendconnection/" + idp, Map.of()).status() == 200);

            useIdentityProvider(idp);
            // the switch is asynchronous: the user list comes from the database once it is done
            Bpc.await(30, () -> !ADMIN.get(CORE + "im/users").body().contains("\"bpcadmin\""));
            // Creates the user in the database table through identity management, now backed by
            // the JDBC provider.
            assertEquals(200, ADMIN.postJson(CORE + "im/users", Map.of("id", id, "password", "Secret-123")).status());
            assertEquals(200, ADMIN.putJson(user, Map.of("firstName", "Dora", "lastName", "Base", "email", "dora@example.org")).status());
            assertEquals(200, ADMIN.postJson(user + "/roles", Map.of("id", "bpcuser")).status());
            // a user whose names are missing in the table is listed among the online users
            Bpc.sql("postgresql", "UPDATE users SET firstname = NULL, lastname = NULL, email = NULL WHERE username LIKE 'it-db-%'");
            assertEquals(200, new Bpc().login(id, "Secret-123").status());
            // The online-user list must still answer 200 with that user logged in and their names
            // null.
            assertEquals(200, ADMIN.get(CORE + "teamhub/online-users").status());
            // Restores the names, so the display name built from them can be checked: "Dora" and
            // "Base" give "Dora Base".
            assertEquals(200, ADMIN.putJson(user, Map.of("firstName", "Dora", "lastName", "Base", "email", "dora@example.org")).status());
            assertEquals("Dora Base", ADMIN.get(user).map().get("displayName"));

            Bpc.Answer login = new Bpc().login(id, "Secret-123");
            assertEquals(200, login.status(), login.body());
            // The login's roles are exactly the one role assigned above.
            assertEquals(List.of("bpcuser"), login.map().get("roles"));
            // While the JDBC provider is active, the local admin account no longer exists for
            // login.
            assertTrue(new Bpc().login("bpcadmin", "bpcadmin").body().contains("AUTHENTICATION_LOGIN_FAILED"));

            // the emergency switch back to the local (Karaf) provider
            try {
                // The shell switch forces the local provider; turning it off in finally keeps it
                // from staying on if the wait fails.
                Bpc.shell("bpc:force-local-idp on");
                Bpc.await(30, () -> new Bpc().login("bpcadmin", "bpcadmin").status() == 200);
            } finally {
                Bpc.shell("bpc:force-local-idp off");
            }
            // With the switch off, the JDBC provider is in use again, and the database user logs
            // in.
            Bpc.await(30, () -> new Bpc().login(id, "Secret-123").status() == 200);
        } finally {
            // Order matters: the user is removed while the JDBC provider still serves identity
            // management, then the previous provider comes back, then the connections go.
            ADMIN.delete(user);
            restoreIdentityProvider(previous);
            for (String connection : created) ADMIN.delete(CONFIGURATION + "backendconnection/" + connection);
        }
    }

    @Test
    void anOidcIdentityProviderResolvesTheUserOfAnAccessToken() throws Exception {
        // Starts the local OIDC server on port 8091.
        runScript("stubs/oidc/start-oidc.sh");
        String realm = "http://localhost:8091/realms/bpc", id = "it-oidc-" + SUFFIX, idp = "it-idp-oidc-" + SUFFIX;
        assertEquals(201, post(realm.replace("/realms/", "/admin/realms/") + "/users", "Bearer " + token(realm, "grant_type=client_credentials"),
                "application/json", Bpc.json(Map.of("username", id, "firstName", "Olga", "credentials", List.of(Map.of("type", "password", "value", "pw")),
                        "realmRoles", List.of("reader"), "groups", List.of("sales")))).statusCode());
        // A password-grant token of the new user, which the core must resolve to that user.
        String accessToken = token(realm, "grant_type=password&username=" + id + "&password=pw");

        String previous = identityProvider();
        try {
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + idp + "?instanceType=identity_provider", oidcConnection("oidc", realm)).status());
            useIdentityProvider(idp);

            String userInfo = CORE + "authentication/user/info/Bearer/token", form = "application/x-www-form-urlencoded";
            // The provider switch takes effect with a delay, so the first resolve is retried until
            // it answers 200.
            Bpc.await(30, () -> ADMIN.send("POST", userInfo, form, "accessToken=" + accessToken).status() == 200);
            Map<String, Object> session = ADMIN.send("POST", userInfo, form, "accessToken=" + accessToken).map();
            assertEquals(id, session.get("loginName"));
            // Roles come from the realm_access.roles claim and organisations from the groups
            // claim, as set in oidcConnection.
            assertTrue(((List<?>) session.get("roles")).contains("reader"));
            assertTrue(((List<?>) session.get("organisations")).contains("sales"));
            // A string that is no valid token is refused with 401.
            assertEquals(401, ADMIN.send("POST", userInfo, form, "accessToken=not-a-token").status());
        } finally {
            restoreIdentityProvider(previous);
            ADMIN.delete(CONFIGURATION + "backendconnection/" + idp);
        }
    }

    @Test
    void anIdentityAdminOfTheKeycloakProviderImpersonatesAUser() throws Exception {
        runScript("stubs/oidc/start-oidc.sh");
        String realm = "http://localhost:8091/realms/bpc", users = realm.replace("/realms/", "/admin/realms/") + "/users";
        String id = "it-target-" + SUFFIX, idp = "it-idp-keycloak-" + SUFFIX, client = "Bearer " + token(realm, "grant_type=client_credentials");
        // the stand-in's authorize logs in "johndoe": an identity admin there (kept from an earlier run: 409)
        int johndoe = post(users, client, "application/json", Bpc.json(Map.of("username", "johndoe", "realmRoles", List.of("IDENTITY_MANAGER_ADMIN")))).statusCode();
        assertTrue(johndoe == 201 || johndoe == 409, "johndoe: " + johndoe);
        assertEquals(201, post(users, client, "application/json", Bpc.json(Map.of("username", id, "realmRoles", List.of("reader"), "groups", List.of("sales")))).statusCode());
        // True while any listed session belongs to the authorizing user; checked once after the
        // login and once after the impersonation.
        Bpc.Check johndoeLoggedIn = () -> ((List<?>) ADMIN.get(CORE + "status/sessions").map().get("sessions")).stream()
                .anyMatch(s -> "johndoe".equals(((Map<?, ?>) s).get("loginName")));

        String previous = identityProvider();
        try {
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + idp + "?instanceType=identity_provider", oidcConnection("keycloak", realm)).status());
            useIdentityProvider(idp);
            // the user flow: the login redirect of the init configuration, the stand-in's authorize, its code and state to the core
            Bpc admin = new Bpc();
            // The init configuration offers a login redirect URL only once the Keycloak provider
            // is active.
            Bpc.await(30, () -> admin.get(CONFIGURATION + "init").map().get("login_redirectUrl") != null);
            URI login = URI.create((String) admin.get(CONFIGURATION + "init").map().get("login_redirectUrl"));
            // HttpClient does not follow redirects by default, so the Location of the authorize
            // answer is the callback with its code and state.
            String callback = HttpClient.newHttpClient().send(HttpRequest.newBuilder(login).build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
            // Passing the callback's raw query to the authentication endpoint completes the login
            // and returns the session.
            Map<String, Object> session = admin.get(CORE + "authentication?" + URI.create(callback).getRawQuery()).map();
            assertEquals("johndoe", session.get("loginName"));
            assertTrue(johndoeLoggedIn.ok());

            // The session's CSRF token, taken from its principals, must go along with the
            // impersonation request.
            String csrf = (String) ((List<?>) ((Map<?, ?>) session.get("principals")).get("X-Csrf-Token")).get(0);
            Bpc.Answer impersonated = admin.send("POST", CORE + "authentication/" + id + "/impersonate?X-Csrf-Token=" + csrf, null, null);
            assertEquals(200, impersonated.status(), impersonated.body());
            assertEquals(id, impersonated.map().get("loginName"));
            assertTrue(((List<?>) impersonated.map().get("roles")).contains("reader"));
            assertEquals("johndoe", impersonated.map().get("impersonatorUsername"));
            assertEquals(id, admin.get(CORE + "authentication").map().get("loginName"));
            // After impersonation the impersonator's own session is no longer in the session list.
            assertFalse(johndoeLoggedIn.ok());
        } finally {
            restoreIdentityProvider(previous);
            ADMIN.delete(CONFIGURATION + "backendconnection/" + idp);
        }
    }

    /** The settings of an identity provider connection of the given type (oidc, keycloak) on the OIDC stand-in. */
    private static List<Map<String, Object>> oidcConnection(String type, String realm) {
        // One pattern matching every URL, mapped to the health endpoint; it serves as both the
        // post-login and the post-logout redirect.
        List<Map<String, Object>> anyUrl = List.of(Map.of("pattern", ".*", "uri", Bpc.BASE + CORE + "status/health"));
        return List.of(setting("identityProvider", "text", type),
                setting("identityProvider_oidc_metadataDiscoveryUri", "json", List.of(Map.of("pattern", ".*", "uri", realm + "/.well-known/openid-configuration"))),
                setting("identityProvider_oidc_postAuthenticationRedirectUri", "json", anyUrl),
                setting("identityProvider_oidc_postLogoutRedirectUri", "json", anyUrl),
                setting("identityProvider_oidc_clientId", "text", "bpc"), setting("identityProvider_oidc_clientSecret", "password", "secret"),
                setting("identityProvider_oidc_scope", "text", "openid"), setting("identityProvider_oidc_claimNameRoles", "text", "realm_access.roles"),
                setting("identityProvider_oidc_claimNameOrganisations", "text", "groups"));
    }

    /** A Karaf user made through identity management, password Secret-123. */
    private static String newUser() throws Exception {
        // A random eight-character suffix, so each call makes a new user.
        String id = "it-user-" + UUID.randomUUID().toString().substring(0, 8);
        assertEquals(200, ADMIN.postJson(CORE + "im/users", Map.of("id", id, "password", "Secret-123")).status());
        return id;
    }

    private static String identityProvider() throws Exception {
        // Reads the identityProviderBackendConnection setting of the core configuration. If no
        // such setting is listed it returns an empty string, which is then written back as is.
        return ((List<?>) ADMIN.get(CONFIGURATION + "_core").map().get("settings")).stream().map(s -> (Map<?, ?>) s)
                .filter(s -> "identityProviderBackendConnection".equals(s.get("name"))).map(s -> (String) s.get("value")).findFirst().orElse("");
    }

    private static void useIdentityProvider(String backendConnection) throws Exception {
        // Writes only that one setting of the core configuration and expects 200.
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "_core", List.of(setting("identityProviderBackendConnection", "text", backendConnection))).status());
    }

    /** Switches back to the provider used before and waits until the Karaf users log in again. */
    private static void restoreIdentityProvider(String previous) throws Exception {
        useIdentityProvider(previous);
        Bpc.await(30, () -> new Bpc().login("bpcadmin", "bpcadmin").status() == 200);
    }

    private static void runScript(String script) throws Exception {
        // Runs a script relative to the project root with its output discarded, and fails the test
        // unless it exits with 0.
        assertEquals(0, new ProcessBuilder(new File(Bpc.ROOT, script).getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    private static HttpResponse<String> post(String url, String authorization, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        // The token requests pass null and send no Authorization header.
        if (authorization != null) request.header("Authorization", authorization);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String token(String realm, String grant) throws Exception {
        // Requests a token from the realm for client bpc with the given grant and returns the
        // access_token field of the JSON answer.
        return (String) Bpc.JSON.readValue(post(realm + "/token", null, "application/x-www-form-urlencoded", "client_id=bpc&" + grant).body(), Map.class).get("access_token");
    }
}
