/*
 * Tests OidcIdentityProvider against a local OIDC server started by a script, covering
 * bearer-token lookup, signature checking, the authorization-code flow and the state cookie. setUp
 * starts the server, creates a test user through its admin endpoint, and builds one provider from
 * a settings map that all tests share. The helpers post form or JSON bodies, fetch tokens by grant
 * type, and mock servlet requests with only the URL, Authorization header, query string and
 * cookies stubbed. The flow tests send the provider's authentication URI to the server and read
 * the redirect back to BPC from its Location header.
 */
package de.solnotor.bpc.core.auth.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.AuthTestSupport;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.JsonUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The OIDC identity provider against the OIDC stand-in of stubs/oidc (npm oauth2-mock-server).
 */
class OidcIdentityProviderTest {

    private static final String REALM = "http://localhost:8091/realms/bpc";
    private static final String BPC_URL = "http://localhost:8181/cxf/bpc-core/authentication";
    /**
     * Redirects are never followed, so the flow tests can read the server's redirect from the
     * Location header instead of landing on the BPC URL.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private static OidcIdentityProvider provider;

    @BeforeAll
    static void setUp() throws Exception {
        // The server must be running before the user is created; that admin call authenticates
        // with a client-credentials token and its response is not checked.
        AuthTestSupport.runScript("stubs/oidc/start-oidc.sh");
        // The stand-in keeps its users, so a second run finds the user already there (409).
        post(REALM.replace("/realms/", "/admin/realms/") + "/users", "Bearer " + token("client_credentials", ""),
                "application/json", JsonUtil.convertPojoToJsonString(Map.of("username", "oidcuser", "firstName", "Olga",
                        "email", "olga@example.com", "credentials", List.of(Map.of("type", "password", "value", "pw")),
                        "realmRoles", List.of("bpcadmin", "reader"), "groups", List.of("sales"))));

        Map<String, Setting> settings = new HashMap<>();
        List<Map<String, Object>> anyUrl = List.of(Map.of("pattern", ".*", "uri", "http://localhost:8181/"));
        // Discovery is also keyed by URL pattern, so every request URL points the provider at the
        // same realm metadata.
        setting(settings, "identityProvider_oidc_metadataDiscoveryUri", List.of(Map.of("pattern", ".*", "uri", REALM + "/.well-known/openid-configuration")));
        setting(settings, "identityProvider_oidc_postAuthenticationRedirectUri", anyUrl);
        setting(settings, "identityProvider_oidc_postLogoutRedirectUri", anyUrl);
        setting(settings, "identityProvider_oidc_clientId", "bpc");
        setting(settings, "identityProvider_oidc_clientSecret", "secret");
        setting(settings, "identityProvider_oidc_scope", "openid");
        // A dotted path into the token's claims; the role checks below expect bpcadmin and reader
        // to be read from there, and "groups" supplies the organisation "sales".
        setting(settings, "identityProvider_oidc_claimNameRoles", "realm_access.roles");
        setting(settings, "identityProvider_oidc_claimNameOrganisations", "groups");
        setting(settings, "identityProvider_oidc_pkceMethod", "S256");
        // The bearer-token tests depend on this being true; without it requestUserSession would
        // not accept the Authorization header.
        setting(settings, "identityProvider_oidc_allowAccessTokenAuthentication", true);
        provider = new OidcIdentityProvider(null, new IdentityProviderConfiguration(settings), 60);
    }

    private static void setting(Map<String, Setting> settings, String name, Object value) {
        // Each setting is keyed by its own name and wraps the raw value; "json" and
        // "backendconnection" are passed unchanged for every setting.
        settings.put(name, new SimpleSettingImpl(value, name, "json", "backendconnection"));
    }

    /**
     * Builds a POST with the given content type; the Authorization header is added only when one
     * is supplied, because token() calls it without one.
     */
    private static HttpResponse<String> post(String url, String authorization, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String token(String grantType, String credentials) throws Exception {
        String body = post(REALM + "/token", null, "application/x-www-form-urlencoded",
                "client_id=bpc&grant_type=" + grantType + credentials).body();
        // Returns the access_token field of the JSON answer, or null if the server's answer has
        // none.
        return (String) JsonUtil.jsonStringAsMap(body).get("access_token");
    }

    /**
     * Only the request URL and the Authorization header are stubbed; every other getter returns
     * Mockito's default, such as null.
     */
    private static HttpServletRequest request(String authorization) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURL()).thenReturn(new StringBuffer(BPC_URL));
        when(request.getHeader("Authorization")).thenReturn(authorization);
        return request;
    }

    private static void assertFails(CoreErrorCode errorCode, Executable executable) {
        // Besides the exception type, the thrown IdentityProviderException must carry the expected
        // error code.
        assertTrue(assertThrows(IdentityProviderException.class, executable).isErrorCode(errorCode));
    }

    @Test
    void resolvesTheUserOfAnAccessToken() throws Exception {
        String accessToken = token("password", "&username=oidcuser&password=pw");
        // The token goes in as a separate argument, so the mocked request carries no Authorization
        // header here.
        UserSession session = provider.getUserInfo(request(null), "Bearer", accessToken);
        assertEquals("oidcuser", session.getLoginName());
        assertEquals("olga@example.com", session.getEmail());
        assertTrue(session.hasRole("bpcadmin") && session.hasRole("reader"));
        // "DEFAULT" comes from the provider, not from the user's groups, which list only "sales".
        assertTrue(session.hasOrganisation("sales") && session.hasOrganisation("DEFAULT"));

        // A malformed token is reported as unauthorized, unlike the forged signature below, which
        // is forbidden.
        assertFails(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, () -> provider.getUserInfo(request(null), "Bearer", "not-a-token"));
    }

    @Test
    void authenticatesABearerTokenOnlyWithAValidSignature() throws Exception {
        String accessToken = token("password", "&username=oidcuser&password=pw");
        // Here the token travels in the Authorization header, the path a client request takes, and
        // yields a JWT-backed session.
        UserSession session = provider.requestUserSession(new HttpUserSessionRequest(request("Bearer " + accessToken), null));
        assertInstanceOf(OidcJwtSession.class, session);
        assertEquals("oidcuser", session.getLoginName());
        assertTrue(session.hasRole("reader"));

        // Points 10 characters into the third, signature segment: with the last '.' at index 500
        // it is index 510.
        int signatureCharacter = accessToken.lastIndexOf('.') + 10;
        // Swapping that one character between 'A' and 'B' changes the signature while header and
        // payload stay valid, so only signature checking can reject it.
        String forged = accessToken.substring(0, signatureCharacter) + (accessToken.charAt(signatureCharacter) == 'A' ? 'B' : 'A')
                + accessToken.substring(signatureCharacter + 1);
        assertFails(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
                () -> provider.requestUserSession(new HttpUserSessionRequest(request("Bearer " + forged), null)));
    }

    @Test
    void logsInThroughTheAuthorizationCodeFlowWithItsOwnStateOnly() throws Exception {
        // The returned URI carries the provider's own state, and the server answers it with a
        // redirect to the configured post-authentication URI.
        URI authenticationRequest = provider.createAuthenticationRequestURI(BPC_URL);
        String callback = HTTP.send(HttpRequest.newBuilder(authenticationRequest).build(), HttpResponse.BodyHandlers.discarding())
                .headers().firstValue("Location").orElseThrow();
        assertTrue(callback.startsWith("http://localhost:8181/?"));

        UserSession session = provider.checkAuthenticationResponse(URI.create(callback));
        // isOwner shows the session was issued by this provider.
        assertTrue(provider.isOwner(session));
        // A session from the code flow keeps a refresh token in its sensitive data, which the
        // bearer-token sessions above are not checked for.
        assertTrue(session.getSensitiveCustomData().containsKey("oidc.refreshToken"));

        // Replaces only the state parameter, so code and everything else stay as the server sent
        // them and just the state check can fail.
        String forgedState = callback.replaceAll("state=[^&]*", "state=" + URLEncoder.encode("forged", StandardCharsets.UTF_8));
        assertFails(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, () -> provider.checkAuthenticationResponse(URI.create(forgedState)));
    }

    /** The identity provider's redirect to BPC in a browser holding the given cookies. */
    private static HttpServletRequest callbackRequest(URI callback, Cookie... cookies) {
        // The later stub of getRequestURL replaces the BPC_URL answer set by request(null), so the
        // mock looks like a hit on the root.
        HttpServletRequest request = request(null);
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8181/"));
        when(request.getQueryString()).thenReturn(callback.getRawQuery());
        when(request.getCookies()).thenReturn(cookies);
        return request;
    }

    @Test
    void acceptsTheCallbackOnlyFromTheBrowserThatStartedTheLogin() throws Exception {
        URI authenticationRequest = provider.createAuthenticationRequestURI(BPC_URL);
        URI callback = URI.create(HTTP.send(HttpRequest.newBuilder(authenticationRequest).build(), HttpResponse.BodyHandlers.discarding())
                .headers().firstValue("Location").orElseThrow());
        // Without the auth-state cookie the callback yields no session at all, not an exception.
        assertNull(provider.requestUserSession(new HttpUserSessionRequest(callbackRequest(callback), null)));

        // The cookie value comes from createAuthStateCookie for the same authentication request,
        // as the browser that started the login would hold it.
        Cookie authStateCookie = new Cookie(OidcIdentityProvider.AUTH_STATE_COOKIE_NAME, provider.createAuthStateCookie(authenticationRequest).getValue());
        assertTrue(provider.isOwner(provider.requestUserSession(new HttpUserSessionRequest(callbackRequest(callback, authStateCookie), null))));
    }
}
