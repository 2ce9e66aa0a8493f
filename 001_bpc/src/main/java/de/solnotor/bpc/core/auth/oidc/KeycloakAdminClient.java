/*
 * Talks to a Keycloak server's token endpoint and admin REST endpoints on behalf of one admin
 * account. Each admin request builds its own JAX-RS client and attaches a bearer token from
 * getAccessToken. It then waits up to connectionTimeoutInSeconds for the asynchronous response and
 * closes the client in a finally block. The admin token pair is cached in the tokens field: it is
 * fetched with the password grant, renewed with the refresh grant when only the access token is
 * near expiry, and dropped after any failure. GET helpers throw on a non-2xx status, while PUT and
 * other calls return null on success and an error map otherwise. Every request that carries the
 * admin token runs under one JVM-wide lock, so these requests happen one at a time.
 */
package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Holds connection settings fixed at construction and one mutable piece of state, the cached token
 * pair. main obtains an instance through KeycloakAdminClientBuilder, but the public constructor
 * can also be called directly.
 */
public class KeycloakAdminClient {

    private static final Logger LOG = Logger.getLogger(KeycloakAdminClient.class.getName());

    private final String serverUrl;
    private final String realm;
    private final String clientId;
    private final String username;
    private final String password;
    private final boolean allowUntrustedConnections;
    /**
     * Used as the wait limit on every Future.get in this class, so a slow server ends in
     * TimeoutException rather than an HTTP error status.
     */
    private final long connectionTimeoutInSeconds;

    /**
     * Null until the first admin request and again after any failed token fetch. It is read and
     * replaced only inside the synchronized getAccessToken and the refresh it calls, so the
     * refresh grant always sees a non-null pair.
     */
    private Tokens tokens;

    /**
     * Static, so requests carrying the admin token are serialized across all instances in the JVM,
     * not just per object. These methods take this lock first and the instance monitor second,
     * inside getAccessToken.
     */
    private static final Object KEYCLOAK_CALLS_LOCK = new Object();

    public KeycloakAdminClient(String serverUrl, String realm, String clientId, String username, String password, boolean allowUntrustedConnections, long connectionTimeoutInSeconds) {
        this.serverUrl = serverUrl;
        this.realm = realm;
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.allowUntrustedConnections = allowUntrustedConnections;
        this.connectionTimeoutInSeconds = connectionTimeoutInSeconds;

        // Starting at null makes the first getAccessToken perform a full password grant.
        this.tokens = null;
    }

    /**
     * Holds nothing to release, because every request opens and closes its own JAX-RS Client.
     */
    public void close() {
    }

    /**
     * Checks that the server URL, realm and admin credentials work by running a password grant,
     * with any failure surfacing as the thrown exception. The returned tokens are discarded, so
     * the cached pair is left as it was.
     */
    public void validate() throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("validate");

        _fetchTokens();
    }

    /**
     * Chooses the grant from the two expiry times, each checked with the 15-second margin of
     * Token.isExpired. Example: the refresh token has 30 minutes left and the access token 10
     * seconds, so the refresh grant runs. If the refresh token is within 15 seconds of expiry, a
     * full password grant runs whatever the access token's state.
     */
    private synchronized String getAccessToken() throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getAccessToken");

        try {
            if (tokens == null || tokens.getRefreshToken().isExpired()) {
                tokens = _fetchTokens();
            } else {
                if (tokens.getAccessToken().isExpired()) {
                    tokens = _fetchRefreshedTokens();
                }
            }
            return tokens.getAccessToken().getValue();
        } catch (Exception ex) {
            // Clearing the cache on any failure sends the next call back to the password grant
            // instead of reusing a pair that just failed. The catch rethrows unchanged, which
            // compiles because only the declared checked types can reach it.
            tokens = null;
            throw ex;
        }
    }

    /**
     * Obtains a new token pair through the OAuth2 password grant, using the admin user's
     * credentials and this object's client id. Only status 200 counts as success. A 404 becomes an
     * IOException naming the URL, and any other status becomes a KeycloakException carrying the
     * server's JSON error body.
     */
    private Tokens _fetchTokens() throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("_fetchTokens");

        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(allowUntrustedConnections);
            // Taken before sending, so expiry times are computed from a moment no later than when
            // the server issued the tokens, erring towards treating them as expired early.
            long requestTime = System.currentTimeMillis();

            Form form = new Form()
                    .param("username", username)
                    .param("password", password)
                    .param("grant_type", "password")
                    .param("client_id", clientId);

            WebTarget target = client.target(serverUrl + "/realms/" + realm + "/protocol/openid-connect/token");

            Future<Response> response = target
                    .request("application/x-www-form-urlencoded")
                    .accept("application/json")
                    .buildPost(Entity.form(form))
                    .submit(Response.class);

            // submit runs the POST asynchronously. Blocking here with a timeout turns a hung
            // server into TimeoutException, and transport failures arrive wrapped in
            // ExecutionException.
            Response r = response.get(connectionTimeoutInSeconds, TimeUnit.SECONDS);

            // Exactly 200 is required here, while the admin helpers accept the whole 2xx family.
            if (r.getStatus() != Response.Status.OK.getStatusCode()) {
                if (r.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                    throw new IOException("Not found: " + target.getUri());
                } else {
                    String respAsString = r.readEntity(String.class);
                    Map<String, Object> errorRespMap = JsonUtil.getInstance().jsonStringAsMap(respAsString);
                    throw new KeycloakException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_KEYCLOAK_GRANT_ACCESS_TOKEN", errorRespMap);
                }
            }

            return new Tokens(requestTime, r);
        } catch (ExecutionException ex) {
            Throwable causedExecutionException = ex.getCause();
            if (causedExecutionException instanceof ProcessingException) {
                ProcessingException processingException = (ProcessingException) causedExecutionException;
                Throwable causedProcessingException = processingException.getCause();
                if (causedProcessingException instanceof IOException) {
                    throw (IOException) causedProcessingException;
                } else if (causedProcessingException instanceof IllegalArgumentException) {
                    throw (IllegalArgumentException) causedProcessingException;
                }
            }
            throw ex;
        } finally {
            if (client != null) {
                // Runs on every path, including exceptions, because a fresh Client is built for
                // each request.
                client.close();
            }
        }
    }

    /**
     * Exchanges the cached refresh token for a new pair with the refresh_token grant.
     * Precondition: tokens is non-null, which getAccessToken ensures by calling this only in its
     * else branch. Unlike the password grant, every non-200 status, including 404, becomes a
     * KeycloakException, and ExecutionException is not unwrapped.
     */
    private Tokens _fetchRefreshedTokens() throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("_fetchRefreshedTokens");

        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(allowUntrustedConnections);
            long requestTime = System.currentTimeMillis();

            Form form = new Form()
                    .param("grant_type", "refresh_token")
                    .param("refresh_token", tokens.getRefreshToken().getValue())
                    .param("client_id", clientId);

            WebTarget target = client.target(serverUrl + "/realms/" + realm + "/protocol/openid-connect/token");

            Future<Response> response = target
                    .request("application/x-www-form-urlencoded")
                    .accept("application/json")
                    .buildPost(Entity.form(form))
                    .submit(Response.class);

            Response r = response.get(connectionTimeoutInSeconds, TimeUnit.SECONDS);

            if (r.getStatus() != Response.Status.OK.getStatusCode()) {
                String respAsString = r.readEntity(String.class);
                Map<String, Object> errorRespMap = JsonUtil.getInstance().jsonStringAsMap(respAsString);
                throw new KeycloakException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_KEYCLOAK_REFRESH_ACCESS_TOKEN", errorRespMap);
            }

            return new Tokens(requestTime, r);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Immutable token pair parsed from one token endpoint response body. Each token's absolute
     * expiry is requestTime plus the server's relative lifetime.
     */
    private static class Tokens {

        private final Token accessToken;
        private final Token refreshToken;

        public Tokens(long requestTime, Response r) throws IOException {
            String respAsString = r.readEntity(String.class);
            Map<String, Object> respMap = JsonUtil.getInstance().jsonStringAsMap(respAsString);

            // expires_in is in seconds, so it is scaled to milliseconds. Example: requestTime
            // 1,000,000 ms and expires_in 300 give an expiry of 1,300,000 ms. A missing expires_in
            // or refresh_expires_in leaves a null Number, and calling longValue on it throws
            // NullPointerException.
            this.accessToken = new Token((String) respMap.get("access_token"), requestTime + ((Number) respMap.get("expires_in")).longValue() * 1000);
            this.refreshToken = new Token((String) respMap.get("refresh_token"), requestTime + ((Number) respMap.get("refresh_expires_in")).longValue() * 1000);
        }

        public Token getAccessToken() {
            return accessToken;
        }

        public Token getRefreshToken() {
            return refreshToken;
        }

    }

    /**
     * A token string paired with its absolute expiry in epoch milliseconds.
     */
    private static class Token {

        private final String value;
        private final long expirationTimeInMillis;

        public Token(String value, long expirationTimeInMillis) {
            this.value = value;
            this.expirationTimeInMillis = expirationTimeInMillis;
        }

        public String getValue() {
            return value;
        }

        // counts as expired 15 seconds before the actual expiration time
        public boolean isExpired() {
            // With the 300-second example above (expiry 1,300,000 ms), this turns true once the
            // clock reaches 1,285,000 ms. That leaves a request time to reach the server before
            // the token actually lapses.
            return System.currentTimeMillis() + 15000L >= expirationTimeInMillis;
        }

    }

    /**
     * Shared GET path for every read. It appends queryParams to endpointUri, sends the request
     * with a bearer admin token, and returns the raw body for any 2xx status. Any other status
     * becomes an IOException whose message holds the status, the URL and the parsed error from
     * extractError. A null queryParams map adds nothing.
     */
    private String getJsonStringResponse(String endpointUri, Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getJsonStringResponse endpointUri=" + endpointUri + ", queryParams=" + queryParams);

        synchronized (KEYCLOAK_CALLS_LOCK) {

            Client client = null;
            try {
                client = RestWebServiceClientFactory.newClient(allowUntrustedConnections);

                UriBuilder uriBuilder = UriBuilder.fromUri(endpointUri);
                if (queryParams != null) {
                    for (String queryParamName : queryParams.keySet()) {
                        // Each value goes through UriBuilder.queryParam, which uses its string
                        // form, so Integer.MAX_VALUE and true are sent as their decimal and
                        // literal text.
                        Object queryParamValue = queryParams.get(queryParamName);
                        uriBuilder.queryParam(queryParamName, queryParamValue);
                    }
                }

                WebTarget target = client.target(uriBuilder);

                Invocation.Builder invocationBuilder = target.request("application/json");

                invocationBuilder.accept("application/json");
                // getAccessToken may make its own token request here. It runs while
                // KEYCLOAK_CALLS_LOCK is held, so no other admin call can interleave with a token
                // renewal.
                invocationBuilder.header("Authorization", "Bearer " + getAccessToken());

                Future<Response> response = invocationBuilder.buildGet().submit(Response.class);

                Response r = response.get(connectionTimeoutInSeconds, TimeUnit.SECONDS);

                // familyOf groups all 2xx codes, so 200 and 204 both pass.
                if (!Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
                    throw new IOException("Status " + r.getStatus() + " from " + target.getUri() + ": " + extractError(r));
                }

                return r.readEntity(String.class);
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        }
    }

    /**
     * Parses the body as a JSON array of objects, the shape the collection endpoints return.
     */
    private List<Map<String, Object>> getJsonListResponse(String endpointUri, Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getJsonListResponse endpointUri=" + endpointUri + ", queryParams=" + queryParams);

        String respAsString = getJsonStringResponse(endpointUri, queryParams);
        return JsonUtil.getInstance().jsonStringAsList(respAsString);
    }

    private Map<String, Object> getJsonMapResponse(String endpointUri, Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getJsonMapResponse endpointUri=" + endpointUri + ", queryParams=" + queryParams);

        String respAsString = getJsonStringResponse(endpointUri, queryParams);
        return JsonUtil.getInstance().jsonStringAsMap(respAsString);
    }

    /**
     * Reads the body once as a string before parsing, because a JAX-RS entity stream is consumed
     * by the first read. When the body is not JSON, the fallback map has error "unexpected" and
     * the raw text as error_description.
     */
    private Map<String, Object> extractError(Response r) {
        String respAsString = r.readEntity(String.class);

        try {
            return JsonUtil.getInstance().jsonStringAsMap(respAsString);
        } catch (Exception ex) {
            return MapUtil.mapOf("error", "unexpected", "error_description", respAsString);
        }
    }

    /**
     * PUT counterpart of getJsonStringResponse that reports failure by value: null for any 2xx
     * status and the extractError map otherwise. Callers therefore test for null instead of
     * catching, while transport errors, timeouts and token failures are still thrown.
     */
    private Map<String, Object> putJson(String endpointUri, String jsonBody) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("putJson endpointUri=" + endpointUri + ", jsonBody=...");

        synchronized (KEYCLOAK_CALLS_LOCK) {
            Client client = null;
            try {
                client = RestWebServiceClientFactory.newClient(allowUntrustedConnections);

                WebTarget target = client.target(endpointUri);

                Invocation.Builder invocationBuilder = target.request("application/json");

                invocationBuilder.accept("application/json");
                invocationBuilder.header("Authorization", "Bearer " + getAccessToken());

                Future<Response> response = invocationBuilder
                        .buildPut(Entity.json(jsonBody))
                        .submit(Response.class);

                Response r = response.get(connectionTimeoutInSeconds, TimeUnit.SECONDS);

                // A success response is returned as null without reading its body, so an empty 204
                // causes no parsing.
                if (Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
                    return null;
                } else {
                    return extractError(r);
                }
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        }
    }

    /**
     * Sends a bodiless request with the given HTTP method name, such as "DELETE" or "POST". It
     * gives the same result as putJson: null for 2xx, otherwise the error map.
     */
    private Map<String, Object> call(String httpMethod, String endpointUri) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("call httpMethod=" + httpMethod + ", endpointUri=" + endpointUri);

        synchronized (KEYCLOAK_CALLS_LOCK) {
            Client client = null;
            try {
                client = RestWebServiceClientFactory.newClient(allowUntrustedConnections);

                WebTarget target = client.target(endpointUri);

                Invocation.Builder invocationBuilder = target.request("application/json");

                invocationBuilder.accept("application/json");
                invocationBuilder.header("Authorization", "Bearer " + getAccessToken());

                Future<Response> response = invocationBuilder.build(httpMethod).submit(Response.class);

                Response r = response.get(connectionTimeoutInSeconds, TimeUnit.SECONDS);

                if (Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
                    return null;
                } else {
                    return extractError(r);
                }
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        }
    }

    /**
     * Lists the realms visible to the admin account, one parsed map per realm.
     */
    public List<Map<String, Object>> getRealms() throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getRealms");

        return getJsonListResponse(serverUrl + "/admin/realms", null);
    }

    public Map<String, Object> getRealm(String realm) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getRealm realm=" + realm);

        return getJsonMapResponse(serverUrl + "/admin/realms/" + realm, null);
    }

    public List<Map<String, Object>> getClients(String realm) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getClients realm=" + realm);

        return getJsonListResponse(serverUrl + "/admin/realms/" + realm + "/clients", null);
    }

    /**
     * Looks up a client through the clientId query parameter. It returns the entry only when
     * exactly one comes back, and null for zero or several matches. The id field of the result is
     * the internal id that the role endpoints expect.
     */
    public Map<String, Object> getClient(String realm, String clientId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getClient realm=" + realm + ", clientId=" + clientId);

        List<Map<String, Object>> foundClients = getJsonListResponse(serverUrl + "/admin/realms/" + realm + "/clients", MapUtil.mapOf("clientId", clientId));
        return foundClients != null && foundClients.size() == 1 ? foundClients.get(0) : null;
    }

    public List<Map<String, Object>> getUsers(String realm) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getUsers realm=" + realm);

        // Setting max to Integer.MAX_VALUE asks for all users in one response rather than a
        // bounded page.
        return getJsonListResponse(serverUrl + "/admin/realms/" + realm + "/users", MapUtil.mapOf("max", Integer.MAX_VALUE));
    }

    /**
     * Finds one user by username. The name is lowercased and sent with exact=true, then the
     * results are filtered again by a case-sensitive equals, so only entries whose stored username
     * equals the lowercased input survive. Example: input "JDoe" matches an entry with username
     * "jdoe" but not one stored as "JDoe". The method returns null unless exactly one entry
     * remains.
     */
    public Map<String, Object> getUserByUserName(String realm, String username) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getUserByUserName realm=" + realm + ", username=" + username);

        username = username != null ? username.toLowerCase() : null;

        List<Map<String, Object>> foundUsers = getJsonListResponse(serverUrl + "/admin/realms/" + realm + "/users", MapUtil.mapOf("username", username, "max", Integer.MAX_VALUE, "exact", true));

        List<Map<String, Object>> onlyUsersWithTheExactUsername = new ArrayList<>();

        if (foundUsers != null) {
            for (Map<String, Object> foundUser : foundUsers) {
                if (username.equals(foundUser.get("username"))) {
                    onlyUsersWithTheExactUsername.add(foundUser);
                }
            }
        }

        return onlyUsersWithTheExactUsername.size() == 1 ? onlyUsersWithTheExactUsername.get(0) : null;
    }

    public List<Map<String, Object>> getGroups(String realm) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getGroups realm=" + realm);

        // The same unbounded max as getUsers applies to the group listing.
        return getJsonListResponse(serverUrl + "/admin/realms/" + realm + "/groups", MapUtil.mapOf("max", Integer.MAX_VALUE));
    }

    /**
     * userId is the user's internal id, as read from the id field of a getUsers entry, not the
     * username.
     */
    public List<Map<String, Object>> getUserGroups(String realm, String userId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getUserGroups realm=" + realm + ", userId=" + userId);

        return getJsonListResponse(serverUrl + "/admin/realms/" + realm + "/users/" + userId + "/groups", MapUtil.mapOf("max", Integer.MAX_VALUE));
    }

    public List<Map<String, Object>> getRoles(String realm) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getRoles realm=" + realm);

        return getJsonListResponse(serverUrl + "/admin/realms/" + realm + "/roles", null);
    }

    /**
     * clientId here is a path segment, so it takes the client's internal id, as main passes the id
     * field. getClient, in contrast, takes the public clientId.
     */
    public List<Map<String, Object>> getRoles(String realm, String clientId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getRoles realm=" + realm + ", clientId=" + clientId);

        return getJsonListResponse(serverUrl + "/admin/realms/" + realm + "/clients/" + clientId + "/roles", null);
    }

    public List<Map<String, Object>> getUserRealmRoles(String realm, String userId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getUserRealmRoles realm=" + realm + ", userId=" + userId);

        // Reads the user's realm role mappings from the composite variant of the role-mapping
        // endpoint; the user is identified by internal id.
        return getJsonListResponse(serverUrl + "/admin/realms/" + realm + "/users/" + userId + "/role-mappings/realm/composite", null);
    }

    /**
     * clientId is the internal client id, as in getRoles(realm, clientId).
     */
    public List<Map<String, Object>> getUserClientRoles(String realm, String userId, String clientId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("getUserClientRoles realm=" + realm + ", userId=" + userId + ", clientId=" + clientId);

        return getJsonListResponse(serverUrl + "/admin/realms/" + realm + "/users/" + userId + "/role-mappings/clients/" + clientId + "/composite", null);
    }

    /**
     * Sets a new permanent password through the reset-password endpoint. It returns null on
     * success or the server's error map.
     */
    public Map<String, Object> updateUserPassword(String realm, String userId, String password) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("updateUserPassword realm=" + realm + ", userId=" + userId + ", password=...");

        // credential body: type "password", the new value and not temporary
        String jsonBody = JsonUtil.getInstance().convertPojoToJsonString(
                MapUtil.mapOf("type", "password", "temporary", false, "value", password)
        );

        return putJson(serverUrl + "/admin/realms/" + realm + "/users/" + userId + "/reset-password", jsonBody);
    }

    /**
     * Checks a user's password by attempting a password grant with the given client, independent
     * of the cached admin tokens and without taking KEYCLOAK_CALLS_LOCK. A null clientSecret sends
     * no client_secret field. The result is null for any 2xx status, otherwise the JSON error body
     * as a map. Tokens in a successful response are not read.
     */
    public Map<String, Object> checkUserPassword(String realm, String clientId, String clientSecret, String username, String password) throws InterruptedException, ExecutionException, TimeoutException, IOException, RestWebServiceClientInitException {
        LOG.info("checkUserPassword realm=" + realm + ", clientId=" + clientId + ", clientSecret=..., username=" + username + ", password=...");

        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(allowUntrustedConnections);

            Form form = new Form();
            form.param("username", username);
            form.param("password", password);
            form.param("grant_type", "password");
            form.param("client_id", clientId);
            if (clientSecret != null) {
                form.param("client_secret", clientSecret);
            }

            WebTarget target = client.target(serverUrl + "/realms/" + realm + "/protocol/openid-connect/token");

            Future<Response> response = target
                    .request("application/x-www-form-urlencoded")
                    .accept("application/json")
                    .buildPost(Entity.form(form))
                    .submit(Response.class);

            Response r = response.get(connectionTimeoutInSeconds, TimeUnit.SECONDS);

            // Unlike extractError, a non-JSON error body here is passed straight to
            // jsonStringAsMap, with no fallback map.
            return Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL) ? null : JsonUtil.getInstance().jsonStringAsMap(r.readEntity(String.class));

        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Ends a single session by its id. A null result means the server answered with a 2xx status.
     */
    public Map<String, Object> removeUserSession(String realm, String sessionId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("removeUserSession realm=" + realm + ", sessionId=" + sessionId);

        return call("DELETE", serverUrl + "/admin/realms/" + realm + "/sessions/" + sessionId);
    }

    /**
     * Ends all sessions of the user with this internal id, returning null on success.
     */
    public Map<String, Object> logoutUser(String realm, String userId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("logoutUser realm=" + realm + ", userId=" + userId);

        return call("POST", serverUrl + "/admin/realms/" + realm + "/users/" + userId + "/logout");
    }

    /**
     * Ends every session in the realm, returning null on success.
     */
    public Map<String, Object> logoutAll(String realm) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("logoutAll realm=" + realm);

        return call("POST", serverUrl + "/admin/realms/" + realm + "/logout-all");
    }

    /**
     * Returns null on success or the error map from putJson.
     */
    public Map<String, Object> updateUserLanguage(String realm, String userId, String language) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOG.info("updateUserLanguage realm=" + realm + ", userId=" + userId + ", language=" + language);

        // only the "locale" user attribute is sent
        String jsonBody = JsonUtil.getInstance().convertPojoToJsonString(
                MapUtil.mapOf("attributes", MapUtil.mapOf("locale", language))
        );

        return putJson(serverUrl + "/admin/realms/" + realm + "/users/" + userId, jsonBody);
    }

    /**
     * Manual walkthrough against a running server. It builds a client through
     * KeycloakAdminClientBuilder and prints the realms, plus the clients, users, groups and roles
     * of realm "bpc". It then checks one correct and one wrong password and resets a password. Any
     * exception is printed and ends the run.
     */
    public static void main(String[] args) {
        try {
            KeycloakAdminClient keycloakAdminClient = KeycloakAdminClientBuilder.builder()
                    .serverUrl("http://keycloak.example:8091/auth")
                    .realm("master")
                    .clientId("admin-cli")
                    .username("admin")
                    .password("<admin-password>")
                    .build();

            List<Map<String, Object>> realms = keycloakAdminClient.getRealms();
            System.out.println("\nrealms = " + realms);
            for (Map<String, Object> realm : realms) {
                System.out.println(realm.get("id"));
            }

            List<Map<String, Object>> clients = keycloakAdminClient.getClients("bpc");
            System.out.println("\n'bpc' realm clients = " + clients);
            // Internal id of the bpc-core client, captured from the listing because the role
            // endpoints below need it rather than the clientId.
            String idOfBpcCore = null;
            for (Map<String, Object> client : clients) {
                System.out.println(client.get("clientId") + " - " + client.get("id"));
                if ("bpc-core".equalsIgnoreCase((String) client.get("clientId"))) {
                    idOfBpcCore = (String) client.get("id");
                }
            }

            Map<String, Object> bpcCoreClient = keycloakAdminClient.getClient("bpc", "bpc-core");
            System.out.println("\n'bpc-core' client = " + bpcCoreClient);

            // Internal id of the test user, needed by the group, role and password calls below.
            String idOfTestUser = null;
            List<Map<String, Object>> users = keycloakAdminClient.getUsers("bpc");
            System.out.println("\n'bpc' realm users = " + users);
            for (Map<String, Object> user : users) {
                System.out.println(user.get("username") + " - " + user.get("firstName") + " " + user.get("lastName") + " - " + user.get("email") + " - " + user.get("id"));
                if ("jdoe".equalsIgnoreCase((String) user.get("username"))) {
                    idOfTestUser = (String) user.get("id");
                }
            }

            Map<String, Object> testUser = keycloakAdminClient.getUserByUserName("bpc", "jdoe");
            System.out.println("\njdoe = " + testUser);

            List<Map<String, Object>> groups = keycloakAdminClient.getGroups("bpc");
            System.out.println("\n'bpc' realm groups = " + groups);
            for (Map<String, Object> group : groups) {
                System.out.println(group.get("name") + " - " + group.get("id") + " - " + group.get("subGroups"));
            }

            List<Map<String, Object>> userGroups = keycloakAdminClient.getUserGroups("bpc", idOfTestUser);
            System.out.println("\ngroups 'jdoe' user = " + userGroups);
            for (Map<String, Object> group : userGroups) {
                System.out.println(group.get("name") + " - " + group.get("id") + " - " + group.get("subGroups"));
            }

            List<Map<String, Object>> realmRoles = keycloakAdminClient.getRoles("bpc");
            System.out.println("\n'bpc' realm roles = " + realmRoles);
            for (Map<String, Object> role : realmRoles) {
                System.out.println(role.get("name") + " - " + role.get("id"));
            }

            List<Map<String, Object>> clientRoles = keycloakAdminClient.getRoles("bpc", idOfBpcCore);
            System.out.println("\n'bpc-core' roles in 'bpc' realm = " + clientRoles);
            for (Map<String, Object> role : clientRoles) {
                System.out.println(role.get("name") + " - " + role.get("id"));
            }

            List<Map<String, Object>> userRealmRoles = keycloakAdminClient.getUserRealmRoles("bpc", idOfTestUser);
            for (Map<String, Object> userRole : userRealmRoles) {
                System.out.println(userRole.get("name") + " - " + userRole.get("id"));
            }

            List<Map<String, Object>> userClientRoles = keycloakAdminClient.getUserClientRoles("bpc", idOfTestUser, idOfBpcCore);
            for (Map<String, Object> userRole : userClientRoles) {
                System.out.println(userRole.get("name") + " - " + userRole.get("id"));
            }

            // checkUserPassword returns null when the grant succeeds, so null here means the
            // password was accepted.
            Map<String, Object> errorResp1 = keycloakAdminClient.checkUserPassword("bpc", "bpc-core", "<client-secret>", "jdoe", "<user-password>");
            if (errorResp1 == null) {
                System.out.println("Passwort passt");
            } else {
                System.out.println("Falsches Passwort: " + errorResp1);
            }

            Map<String, Object> errorResp2 = keycloakAdminClient.checkUserPassword("bpc", "bpc-core", "<client-secret>", "jdoe", "<wrong-password>");
            if (errorResp2 == null) {
                System.out.println("Passwort passt");
            } else {
                System.out.println("Falsches Passwort: " + errorResp2);
            }

            Map<String, Object> updateUserPasswordErrorResp = keycloakAdminClient.updateUserPassword("bpc", idOfTestUser, "<user-password>");
            if (updateUserPasswordErrorResp == null) {
                System.out.println("Passwort geändert");
            } else {
                System.out.println("Passwort wurde nicht geändert: " + updateUserPasswordErrorResp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
