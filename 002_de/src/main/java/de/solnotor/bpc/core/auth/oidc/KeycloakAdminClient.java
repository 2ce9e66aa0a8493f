/*
 * Wraps an identity server's admin REST API and its OpenID Connect token endpoint in blocking
 * methods that return parsed JSON as maps and lists. Each admin lookup or change builds a URL
 * under serverUrl and goes through getJsonStringResponse, putJson or call. Those three hold a lock
 * shared by all instances, ask getAccessToken for a bearer token, and open and close one JAX-RS
 * client per request. The only mutable state is the Tokens pair held by getAccessToken: a password
 * grant fills it, a refresh grant renews it once the access token nears expiry, and any failure
 * clears it. Read methods throw on a non-success status, while write, logout and password-check
 * methods return null on success and an error map otherwise.
 */
package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

public class KeycloakAdminClient {

    private final static Logger LOG = Logger.getLogger(KeycloakAdminClient.class.getName());

    /**
     * Base URL that every token and admin path is appended to, so it must not end with a slash or
     * the paths get a double one.
     */
    private final String serverUrl;
    /**
     * Realm used only for the admin account's own token requests; the admin methods take their
     * target realm as a parameter instead.
     */
    private final String realm;
    private final String clientId;
    private final String username;
    private final String password;
    /**
     * Passed on to RestWebServiceClientFactory each time a client is created.
     */
    private final boolean allowUntrustedConnections;
    /**
     * Upper bound, in seconds, for each single Future.get on a response; when it passes, a
     * TimeoutException goes to the caller.
     */
    private final long connectionTimeoutInSeconds;

    /**
     * Current access/refresh pair for the admin account, null until the first getAccessToken call
     * and again after any failed fetch; read and replaced only inside the synchronized
     * getAccessToken.
     */
    private Tokens tokens;

    /**
     * Serializes the admin requests to Keycloak.
     */
    private static final Object KEYCLOAK_CALLS_LOCK = new Object();

    /**
     * Stores the settings without any network call, so wrong credentials or an unreachable server
     * only show up on the first request or on validate.
     */
    public KeycloakAdminClient(
        String serverUrl,
        String realm,
        String clientId,
        String username,
        String password,
        boolean allowUntrustedConnections,
        long connectionTimeoutInSeconds) {
        this.serverUrl = serverUrl;
        this.realm = realm;
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.allowUntrustedConnections = allowUntrustedConnections;
        this.connectionTimeoutInSeconds = connectionTimeoutInSeconds;
        this.tokens = null;
    }

    /**
     * Holds nothing to release, since every request method opens its own client and closes it in a
     * finally block.
     */
    public void close() {

    }

    /**
     * Runs a password grant to prove that the server, realm and credentials work, throwing the
     * same exceptions a real request would. The token pair it gets back is not stored.
     */
    public void validate() throws InterruptedException, ExecutionException, NoSuchAlgorithmException, KeyManagementException, TimeoutException, KeycloakException, IOException {
        LOG.info("validate");
        _fetchTokens();
    }

    /**
     * Returns a bearer token that is valid for at least the 15 second margin checked by
     * Token.isExpired, renewing the cached pair as needed. It is synchronized on the instance, and
     * the request methods call it while already holding the static lock, so the locks are always
     * taken in that order.
     */
    private synchronized String getAccessToken() throws KeyManagementException, NoSuchAlgorithmException, InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException {
        LOG.info("getAccessToken");

        try {
            // A missing pair or an expired refresh token needs a full password grant, because a
            // refresh grant needs a live refresh token.
            if (this.tokens == null || this.tokens.getRefreshToken().isExpired()) {
                this.tokens = _fetchTokens();
            } else if (this.tokens.getAccessToken().isExpired()) {
                this.tokens = _fetchRefreshedTokens();
            }

            return this.tokens.getAccessToken().getValue();
        } catch (Exception ex) {
            this.tokens = null;
            throw ex;
        }
    }

    /**
     * Runs the resource-owner password grant for the configured admin account and turns the JSON
     * reply into a Tokens pair. Only status 200 counts as success here, while the admin calls
     * accept any 2xx status.
     */
    private Tokens _fetchTokens() throws NoSuchAlgorithmException, KeyManagementException, InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException {
        LOG.info("_fetchTokens");

        Client client = null;

        try {
            client = RestWebServiceClientFactory.getClient(this.allowUntrustedConnections);

            // The time is taken before sending, so expiry times computed from it fall slightly
            // before the server's own and the cache never outlives the real tokens.
            long requestTime = System.currentTimeMillis();
            Form form = new Form()
                    .param("username", username)
                    .param("password", password)
                    .param("grant_type", "password")
                    .param("client_id", clientId);

            WebTarget target = client.target(serverUrl + "/realms/" + realm + "/protocol/openid-connect/token");
            Future<Response> response = target.request(MediaType.APPLICATION_FORM_URLENCODED)
                    .accept(MediaType.APPLICATION_JSON)
                    .buildPost(Entity.form(form))
                    .submit(Response.class);

            // Blocks for the reply; a connection failure arrives wrapped in an ExecutionException
            // and is unwrapped in the catch below.
            Response r = response.get(connectionTimeoutInSeconds, TimeUnit.SECONDS);
            if (r.getStatus() != Response.Status.OK.getStatusCode()) {
                // A 404 usually has no JSON error body, so it becomes an IOException naming the
                // URL instead of being parsed.
                if (r.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                    throw new IOException("Not found: " + target.getUri());
                }
                String respAsString = r.readEntity(String.class);
                Map<String, Object> errorRespMap = JsonUtil.getInstance().jsonStringAsMap(respAsString);
                // Any other non-200 status is parsed as a JSON error body and carried in the
                // KeycloakException, so the caller gets the server's error fields.
                throw new KeycloakException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_KEYCLOAK_GRANT_ACCESS_TOKEN", errorRespMap);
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
            // The null check covers a failure inside getClient itself, before any client exists.
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Trades the cached refresh token for a new pair. Unlike _fetchTokens, it has no 404 case and
     * no unwrapping, so connection failures reach the caller still wrapped in an
     * ExecutionException.
     */
    private Tokens _fetchRefreshedTokens() throws NoSuchAlgorithmException, KeyManagementException, InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException {
        LOG.info("_fetchRefreshedTokens");
        Client client = null;
        try {
            client = RestWebServiceClientFactory.getClient(this.allowUntrustedConnections);

            long requestTime = System.currentTimeMillis();
            Form form = new Form()
                    .param("grant_type", "refresh_token")
                    .param("refresh_token", this.tokens.getRefreshToken().getValue())
                    .param("client_id", clientId);

            WebTarget target = client.target(serverUrl + "/realms/" + realm + "/protocol/openid-connect/token");
            Future<Response> response = target.request(MediaType.APPLICATION_FORM_URLENCODED)
                    .accept(MediaType.APPLICATION_JSON)
                    .buildPost(Entity.form(form))
                    .submit(Response.class);

            Response r = response.get(connectionTimeoutInSeconds, TimeUnit.SECONDS);
            if (r.getStatus() != Response.Status.OK.getStatusCode()) {
                // Every non-200 status, 404 included, is parsed as a JSON error body here.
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
     * Immutable pair built from one token-endpoint reply, with absolute expiry times in epoch
     * milliseconds.
     */
    private static class Tokens {
        private final Token accessToken;
        private final Token refreshToken;

        /**
         * Reads the whole body as a string and parses it as JSON. The expires_in and
         * refresh_expires_in fields are seconds, so with expires_in 300 and requestTime 1000000
         * the access token expires at 1000000 + 300 * 1000 = 1300000. A missing expiry field makes
         * the Number cast yield null and the unboxing throw a NullPointerException.
         */
        public Tokens(long requestTime, Response r) throws IOException {
            String respAsString = r.readEntity(String.class);
            Map<String, Object> respMap = JsonUtil.getInstance().jsonStringAsMap(respAsString);
            accessToken = new Token(
                    (String) respMap.get("access_token"),
                    requestTime + ((Number) respMap.get("expires_in")).longValue() * 1000);
            refreshToken = new Token(
                    (String) respMap.get("refresh_token"),
                    requestTime + ((Number) respMap.get("refresh_expires_in")).longValue() * 1000);
        }

        public Token getAccessToken() {
            return accessToken;
        }

        public Token getRefreshToken() {
            return refreshToken;
        }
    }

    /**
     * One token value with its absolute expiry time in epoch milliseconds.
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

        /**
         * Treats a token as expired 15 seconds early so it cannot lapse while a request is in
         * flight. With expiry at 1300000 this turns true once the clock reaches 1285000, since
         * 1285000 + 15000 >= 1300000.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() + 15 * 1000 >= this.expirationTimeInMillis;
        }
    }

    /**
     * Sends an authenticated GET and returns the raw body on any 2xx status. Any other status
     * becomes an IOException that carries the status, the URL and the parsed error.
     */
    private String getJsonStringResponse(String endpointUri, Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getJsonStringResponse endpointUri=" + endpointUri + ", queryParams=" + queryParams);

        // The lock is static, so admin requests from every instance in the JVM run one at a time,
        // each including any token renewal it triggers.
        synchronized (KEYCLOAK_CALLS_LOCK) {
            Client client = null;
            try {
                client = RestWebServiceClientFactory.getClient(this.allowUntrustedConnections);

                UriBuilder uriBuilder = UriBuilder.fromUri(endpointUri);
                // A null map means no query string; each entry's value goes to
                // UriBuilder.queryParam as an Object, so numbers and booleans become query text.
                if (queryParams != null) {
                    for (String queryParamName : queryParams.keySet()) {
                        Object queryParamValue = queryParams.get(queryParamName);
                        uriBuilder.queryParam(queryParamName, queryParamValue);
                    }
                }

                WebTarget target = client.target(uriBuilder);
                Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
                invocationBuilder.accept(MediaType.APPLICATION_JSON);
                // The token is fetched right before sending, so a renewal happens here inside the
                // static lock and the header carries the token current at that moment.
                invocationBuilder.header("Authorization", "Bearer " + this.getAccessToken());
                Future<Response> response = invocationBuilder
                        .buildGet()
                        .submit(Response.class);

                Response r = response.get(this.connectionTimeoutInSeconds, TimeUnit.SECONDS);
                // Any 2xx family counts as success, so replies such as 200 or 204 both fall
                // through to reading the body.
                if (!Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
                    throw new IOException("Status " + r.getStatus() + " for " + target.getUri() + ": " + extractError(r));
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
     * Parses the GET body as a JSON array for the list endpoints; non-array JSON would fail inside
     * JsonUtil.
     */
    private List<Map<String, Object>> getJsonListResponse(String endpointUri, Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getJsonListResponse endpointUri=" + endpointUri + ", queryParams=" + queryParams);

        String respAsString = this.getJsonStringResponse(endpointUri, queryParams);
        return JsonUtil.getInstance().jsonStringAsList(respAsString);
    }

    /**
     * Parses the GET body as a single JSON object for endpoints that return one resource.
     */
    private Map<String, Object> getJsonMapResponse(String endpointUri, Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getJsonMapResponse endpointUri=" + endpointUri + ", queryParams=" + queryParams);

        String respAsString = this.getJsonStringResponse(endpointUri, queryParams);
        return JsonUtil.getInstance().jsonStringAsMap(respAsString);
    }

    /**
     * Reads the error body once and returns its JSON fields, or, when the body is not JSON, a map
     * with error "unexpected" and the raw text as error_description. The response entity cannot be
     * read a second time afterwards.
     */
    private Map<String, Object> extractError(Response r) {
        String respAsString = r.readEntity(String.class);
        try {
            return JsonUtil.getInstance().jsonStringAsMap(respAsString);
        } catch (Exception ex) {
            // body is not JSON, return it as a generic error
            return MapUtil.mapOf("error", "unexpected", "error_description", respAsString);
        }
    }

    /**
     * Sends an authenticated PUT with the given JSON text, under the same static lock and token
     * handling as the GET path. It returns null on any 2xx status and the error map otherwise, so
     * a non-null result means failure rather than a reply.
     */
    private Map<String, Object> putJson(String endpointUri, String jsonBody) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("putJson endpointUri=" + endpointUri + ", jsonBody=...");

        synchronized (KEYCLOAK_CALLS_LOCK) {
            Client client = null;
            try {
                client = RestWebServiceClientFactory.getClient(this.allowUntrustedConnections);

                WebTarget target = client.target(endpointUri);
                Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
                invocationBuilder.accept(MediaType.APPLICATION_JSON);
                invocationBuilder.header("Authorization", "Bearer " + this.getAccessToken());
                Future<Response> response = invocationBuilder
                        .buildPut(Entity.json(jsonBody))
                        .submit(Response.class);

                Response r = response.get(this.connectionTimeoutInSeconds, TimeUnit.SECONDS);
                if (Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
                    return null;
                }
                return extractError(r);
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        }
    }

    /**
     * Sends a body-less authenticated request with any HTTP method name, used for DELETE and POST
     * actions. It returns null on any 2xx status and the extracted error map otherwise.
     */
    private Map<String, Object> call(String httpMethod, String endpointUri) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("call httpMethod=" + httpMethod + ", endpointUri=" + endpointUri);

        synchronized (KEYCLOAK_CALLS_LOCK) {
            Client client = null;
            try {
                client = RestWebServiceClientFactory.getClient(this.allowUntrustedConnections);

                WebTarget target = client.target(endpointUri);
                Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
                invocationBuilder.accept(MediaType.APPLICATION_JSON);
                invocationBuilder.header("Authorization", "Bearer " + this.getAccessToken());
                Future<Response> response = invocationBuilder
                        .build(httpMethod)
                        .submit(Response.class);

                Response r = response.get(this.connectionTimeoutInSeconds, TimeUnit.SECONDS);
                if (Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
                    return null;
                }
                return extractError(r);
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        }
    }

    /**
     * Lists every realm visible to the admin account, one map per realm.
     */
    public List<Map<String, Object>> getRealms() throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getRealms");
        return this.getJsonListResponse(this.serverUrl + "/admin/realms", null);
    }

    /**
     * The realm parameter shadows the field, so this reads any named realm rather than the one the
     * admin logs in to.
     */
    public Map<String, Object> getRealm(String realm) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getRealm realm=" + realm);
        return this.getJsonMapResponse(this.serverUrl + "/admin/realms/" + realm, null);
    }

    public List<Map<String, Object>> getClients(String realm) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getClients realm=" + realm);
        return this.getJsonListResponse(this.serverUrl + "/admin/realms/" + realm + "/clients", null);
    }

    /**
     * Filters the realm's clients by the clientId query parameter and returns a match only when
     * exactly one comes back; zero or several matches both give null.
     */
    public Map<String, Object> getClient(String realm, String clientId) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getClient realm=" + realm + ", clientId=" + clientId);
        List<Map<String, Object>> foundClients = this.getJsonListResponse(this.serverUrl + "/admin/realms/" + realm + "/clients", MapUtil.mapOf("clientId", clientId));
        return foundClients != null && foundClients.size() == 1 ? foundClients.get(0) : null;
    }

    /**
     * Passes max as Integer.MAX_VALUE so the page limit sent to the server is as high as an int
     * allows.
     */
    public List<Map<String, Object>> getUsers(String realm) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getUsers realm=" + realm);
        return this.getJsonListResponse(this.serverUrl + "/admin/realms/" + realm + "/users", MapUtil.mapOf("max", Integer.MAX_VALUE));
    }

    /**
     * Lowercases the name, asks for exact matches, and still checks each result's username
     * locally, returning a user only if exactly one matches. For "TestUser" the query and the
     * check use "testuser", and a reply of "testuser" and "testuser2" leaves the single exact hit.
     * A null username is passed as null and then fails at the equals call once any user is
     * returned.
     */
    public Map<String, Object> getUserByUserName(String realm, String username) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getUserByUserName realm=" + realm + ", username=" + username);
        username = username != null ? username.toLowerCase() : null;

        List<Map<String, Object>> foundUsers = this.getJsonListResponse(this.serverUrl + "/admin/realms/" + realm + "/users", MapUtil.mapOf("username", username, "max", Integer.MAX_VALUE, "exact", true));
        List<Map<String, Object>> onlyUsersWithTheExactUsername = new ArrayList<>();
        if (foundUsers != null) {
            for (Map<String, Object> foundUser : foundUsers) {
                // Calling equals on the searched name keeps a result whose username field is
                // missing or not a string from counting as a match.
                if (username.equals(foundUser.get("username"))) {
                    onlyUsersWithTheExactUsername.add(foundUser);
                }
            }
        }
        return onlyUsersWithTheExactUsername.size() == 1 ? onlyUsersWithTheExactUsername.get(0) : null;
    }

    /**
     * Lists the realm's groups with the same maximal page size as getUsers.
     */
    public List<Map<String, Object>> getGroups(String realm) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getGroups realm=" + realm);
        return this.getJsonListResponse(this.serverUrl + "/admin/realms/" + realm + "/groups", MapUtil.mapOf("max", Integer.MAX_VALUE));
    }

    /**
     * userId is the user's id field, such as getUsers returns, not the username.
     */
    public List<Map<String, Object>> getUserGroups(String realm, String userId) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getUserGroups realm=" + realm + ", userId=" + userId);
        return this.getJsonListResponse(this.serverUrl + "/admin/realms/" + realm + "/users/" + userId + "/groups", MapUtil.mapOf("max", Integer.MAX_VALUE));
    }

    /**
     * Lists the roles defined at realm level.
     */
    public List<Map<String, Object>> getRoles(String realm) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getRoles realm=" + realm);
        return this.getJsonListResponse(this.serverUrl + "/admin/realms/" + realm + "/roles", null);
    }

    /**
     * The path segment takes the client's id field, as the main method passes it, rather than the
     * clientId looked up by getClient.
     */
    public List<Map<String, Object>> getRoles(String realm, String clientId) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getRoles realm=" + realm + ", clientId=" + clientId);
        return this.getJsonListResponse(this.serverUrl + "/admin/realms/" + realm + "/clients/" + clientId + "/roles", null);
    }

    /**
     * Lists the realm-level roles mapped to the user.
     */
    public List<Map<String, Object>> getUserRealmRoles(String realm, String userId) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getUserRealmRoles realm=" + realm + ", userId=" + userId);
        return this.getJsonListResponse(this.serverUrl + "/admin/realms/" + realm + "/users/" + userId + "/role-mappings/realm", null);
    }

    /**
     * Uses the composite role-mapping path for the client, with the client's id field as the last
     * segment.
     */
    public List<Map<String, Object>> getUserClientRoles(String realm, String userId, String clientId) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("getUserClientRoles realm=" + realm + ", userId=" + userId + ", clientId=" + clientId);
        return this.getJsonListResponse(this.serverUrl + "/admin/realms/" + realm + "/users/" + userId + "/role-mappings/clients/" + clientId + "/composite", null);
    }

    /**
     * Sets a permanent password by sending a credential object with type "password" and temporary
     * false. It returns null on success or the server's error map.
     */
    public Map<String, Object> updateUserPassword(String realm, String userId, String password) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("updateUserPassword realm=" + realm + ", userId=" + userId + ", password=...");
        String jsonBody = JsonUtil.getInstance().convertPojoToJsonString(
                MapUtil.mapOf("type", "password", "temporary", Boolean.FALSE, "value", password)
        );
        return this.putJson(this.serverUrl + "/admin/realms/" + realm + "/users/" + userId + "/reset-password", jsonBody);
    }

    /**
     * Checks a user's credentials with a password grant against any realm and client, separately
     * from the admin account and its cached tokens. It does not take the static lock, and the
     * tokens from a successful grant are thrown away. client_secret is sent only when it is
     * non-null, for public clients.
     */
    public Map<String, Object> checkUserPassword(String realm, String clientId, String clientSecret, String username, String password) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException {
        LOG.info("checkUserPassword realm=" + realm + ", clientId=" + clientId + ", clientSecret=..., username=" + username + ", password=...");
        Client client = null;

        try {
            client = RestWebServiceClientFactory.getClient(this.allowUntrustedConnections);

            Form form = new Form();
            form.param("username", username);
            form.param("password", password);
            form.param("grant_type", "password");
            form.param("client_id", clientId);
            if (clientSecret != null) {
                form.param("client_secret", clientSecret);
            }

            WebTarget target = client.target(serverUrl + "/realms/" + realm + "/protocol/openid-connect/token");
            Future<Response> response = target.request(MediaType.APPLICATION_FORM_URLENCODED)
                    .accept(MediaType.APPLICATION_JSON)
                    .buildPost(Entity.form(form))
                    .submit(Response.class);

            Response r = response.get(this.connectionTimeoutInSeconds, TimeUnit.SECONDS);
            // Success is any 2xx status and gives null. Otherwise the body is parsed as JSON and
            // returned, so a wrong password shows up as a map of error fields, not as an
            // exception.
            return Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)
                    ? null
                    : JsonUtil.getInstance().jsonStringAsMap(r.readEntity(String.class));
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Ends one session by its id through a DELETE and returns null on success or the error map.
     */
    public Map<String, Object> removeUserSession(String realm, String sessionId) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("removeUserSession realm=" + realm + ", sessionId=" + sessionId);
        return this.call("DELETE", this.serverUrl + "/admin/realms/" + realm + "/sessions/" + sessionId);
    }

    /**
     * Ends all sessions of one user through a POST and returns null on success or the error map.
     */
    public Map<String, Object> logoutUser(String realm, String userId) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("logoutUser realm=" + realm + ", userId=" + userId);
        return this.call("POST", this.serverUrl + "/admin/realms/" + realm + "/users/" + userId + "/logout");
    }

    /**
     * Ends every session in the realm through a POST and returns null on success or the error map.
     */
    public Map<String, Object> logoutAll(String realm) throws InterruptedException, ExecutionException, TimeoutException, NoSuchAlgorithmException, KeyManagementException, IOException, KeycloakException {
        LOG.info("logoutAll realm=" + realm);
        return this.call("POST", this.serverUrl + "/admin/realms/" + realm + "/logout-all");
    }

    /**
     * Runs one lookup of each kind against a server, printing the results. Ids found in earlier
     * lists (the client and the test user) feed the later role, group and password calls, so a
     * missing entry leaves them null.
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

            // This first admin call triggers the password grant, and later calls reuse or refresh
            // the cached pair.
            List<Map<String, Object>> realms = keycloakAdminClient.getRealms();
            System.out.println("\nrealms = " + realms);
            for (Map<String, Object> realm : realms) {
                System.out.println(realm.get("id"));
            }

            List<Map<String, Object>> clients = keycloakAdminClient.getClients("bpc");
            System.out.println("\n'bpc' realm clients = " + clients);
            String idOfBpcCore = null;
            for (Map<String, Object> client : clients) {
                System.out.println(client.get("clientId") + " - " + client.get("id"));
                if ("bpc-core".equalsIgnoreCase((String) client.get("clientId"))) {
                    idOfBpcCore = (String) client.get("id");
                }
            }

            Map<String, Object> bpcCoreClient = keycloakAdminClient.getClient("bpc", "bpc-core");
            System.out.println("\n'bpc-core' client = " + bpcCoreClient);

            String idOfTestUser = null;
            List<Map<String, Object>> users = keycloakAdminClient.getUsers("bpc");
            System.out.println("\n'bpc' realm users = " + users);
            for (Map<String, Object> user : users) {
                System.out.println(user.get("username") + " - " + user.get("firstName") + " " + user.get("lastName") + " - " + user.get("email") + " - " + user.get("id"));
                if ("testuser".equalsIgnoreCase((String) user.get("username"))) {
                    idOfTestUser = (String) user.get("id");
                }
            }

            Map<String, Object> testUser = keycloakAdminClient.getUserByUserName("bpc", "testuser");
            System.out.println("\ntestuser = " + testUser);

            List<Map<String, Object>> groups = keycloakAdminClient.getGroups("bpc");
            System.out.println("\n'bpc' realm groups = " + groups);
            for (Map<String, Object> group : groups) {
                System.out.println(group.get("name") + " - " + group.get("id") + " - " + group.get("subGroups"));
            }

            List<Map<String, Object>> userGroups = keycloakAdminClient.getUserGroups("bpc", idOfTestUser);
            System.out.println("\ngroups 'testuser' user = " + userGroups);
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

            // Checks a correct and then a wrong password; a null result means the grant succeeded.
            Map<String, Object> errorResp1 = keycloakAdminClient.checkUserPassword("bpc", "bpc-core", "<client-secret>", "testuser", "<password>");
            if (errorResp1 == null) {
                System.out.println("Passwort passt");
            } else {
                System.out.println("Falsches Passwort: " + errorResp1);
            }

            Map<String, Object> errorResp2 = keycloakAdminClient.checkUserPassword("bpc", "bpc-core", "<client-secret>", "testuser", "<wrong-password>");
            if (errorResp2 == null) {
                System.out.println("Passwort passt");
            } else {
                System.out.println("Falsches Passwort: " + errorResp2);
            }

            // Resets the test user's password; a null result means the PUT returned a 2xx status.
            Map<String, Object> updateUserPasswordErrorResp = keycloakAdminClient.updateUserPassword("bpc", idOfTestUser, "<password>");
            if (updateUserPasswordErrorResp == null) {
                System.out.println("Passwort geändert");
            } else {
                System.out.println("Passwort wurde nicht geändert: " + updateUserPasswordErrorResp);
            }
        } catch (Exception ex) {
            // Any exception from any step ends the run here with a printed stack trace.
            ex.printStackTrace();
        }
    }
}
