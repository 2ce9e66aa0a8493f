/*
 * Wraps the Keycloak Admin REST API as static calls for reading clients, users, groups and roles
 * and for creating, updating and deleting users. Each public method turns the OIDC discovery URL
 * into the realm's admin base URL. Where a path needs Keycloak's internal user id, it first looks
 * the user up by an exact, lowercased username search. Every request then passes through callApi,
 * which holds one class-wide lock, builds and closes its own JAX-RS client, sends the session's
 * access token as a Bearer header, waits at most 60 seconds and turns any non-2xx status into a
 * KeycloakException. GET results are parsed from a JSON array into a list of maps.
 */
package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JacksonJsonProvider;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Calls the Keycloak Rest API for retrieving or modifying the users and groups.
 */
public class KeycloakAdminApi {

	private final static Logger LOG = Logger.getLogger(KeycloakAdminApi.class.getName());

	/**
	 * Shared by every callApi invocation, so at most one Keycloak request from this class is in
	 * flight at a time. Other threads block here for up to the full 60-second wait of the running
	 * call.
	 */
	private static final Object KEYCLOAK_CALLS_LOCK = new Object();

	/**
	 * Searches /clients by the public clientId. It returns the match only when exactly one client
	 * comes back, and null when there are none, several, or the parsed list is null.
	 */
	public static Map<String, Object> getClient(String oidcDiscoveryUrl, UserSession userSession, String clientId)
			throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {

		LOG.info("getClient oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", clientId=" + clientId);

		final List<Map<String, Object>> foundClients = doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients",
				MapUtil.mapOf("clientId", clientId));

		// getClientRoles and getUserClientRoles wrap this result in requireNonNull, so a missing
		// client surfaces there as a NullPointerException.
		return foundClients != null && foundClients.size() == 1 ? foundClients.get(0) : null;
	}

	public static List<Map<String, Object>> getUsers(String oidcDiscoveryUrl, UserSession userSession)
			throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("getUsers oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession);
		// A max of Integer.MAX_VALUE asks the server for all users at once, so no page limit cuts
		// the list.
		return doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users", MapUtil.mapOf("max", Integer.MAX_VALUE));
	}


	public static Map<String, Object> getUserByUserName(String oidcDiscoveryUrl, UserSession userSession, String username)
			throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("getUserByUserName oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", username=" + username);
		// The username is lowercased before the exact search; for example "JDoe" is searched as
		// "jdoe". A null username is passed on as null.
		username = username != null ? username.toLowerCase() : null;
		List<Map<String, Object>> foundUsers = getUsersByByFilter(oidcDiscoveryUrl, userSession, MapUtil.mapOf("username", username));
		// Returns a user only when exactly one record matches; zero matches or several give null.
		return foundUsers.size() == 1 ? foundUsers.get(0) : null;
	}

	public static List<Map<String, Object>> getGroups(String oidcDiscoveryUrl, UserSession userSession)
			throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("getGroups oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession);
		return doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups", MapUtil.mapOf("max", Integer.MAX_VALUE));
	}

	/**
	 * @param userId BPC userId (Keycloak username)
	 */
	public static List<Map<String, Object>> getUserGroups(String oidcDiscoveryUrl, UserSession userSession, String userId)
			throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException, UserNotFoundException {
		LOG.info("getUserGroups  oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", userId=" + userId);
		// The internal id is resolved while the URL string is built, before this GET is sent. That
		// is a separate locked request, and it throws UserNotFoundException if the username has no
		// unique match.
		return doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/"
						+ getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/groups",
				MapUtil.mapOf("max", Integer.MAX_VALUE));
	}

	public static List<Map<String, Object>> getRealmRoles(String oidcDiscoveryUrl, UserSession userSession)
			throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("getRealmRoles oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession);
		return doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/roles", null);
	}

	public static List<Map<String, Object>> getClientRoles(String oidcDiscoveryUrl, UserSession userSession, String clientId)
			throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("getClientRoles oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", clientId=" + clientId);

		// Keycloak addresses client roles by the client's internal "id", not by the clientId given
		// here, so a lookup request comes first.
		String keycloakInternalClientId = (String) Objects.requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).get("id");
		return doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients/" + keycloakInternalClientId + "/roles",
				null);
	}

	/**
	 * @param userId
	 *            BPC userId (Keycloak username)
	 */
	public static List<Map<String, Object>> getUserRealmRoles(String oidcDiscoveryUrl, UserSession userSession, String userId)
			throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException, UserNotFoundException {
		LOG.info("getUserRealmRoles oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", userId=" + userId);
		// The composite endpoint is used, so realm roles the user holds indirectly through
		// composite roles are part of the result.
		return doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/"
										+ getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/role-mappings/realm/composite",
				null);
	}

	/**
	 * @param userId
	 *            BPC userId (Keycloak username)
	 */
	public static List<Map<String, Object>> getUserClientRoles(String oidcDiscoveryUrl, UserSession userSession, String userId, String clientId)
			throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException, UserNotFoundException {
		LOG.info("getUserClientRoles oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", userId=" + userId + ", clientId=" + clientId);
		// One call makes three sequential requests: the client lookup, then the user lookup while
		// the URL is built, then the role-mapping GET.
		String keycloakInternalClientId = (String) Objects.requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).get("id");

		return doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/"
										+ getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/role-mappings/clients/"
										+ keycloakInternalClientId + "/composite",
				null);
	}


	public static void updateUser(String oidcDiscoveryUrl, UserSession userSession, String userId, String firstName, String lastName, String email)
			throws UserNotFoundException, KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOG.info("updateUser oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", userId=" + userId + ", firstName=" + firstName
				+ ", lastName=" + lastName + ", email=" + email);
		// Only firstName, lastName and email are sent in the PUT body, and they are always sent
		// together.
		doPutRequest(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/"
								+ getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId), null,
				MapUtil.mapOf("firstName", firstName, "lastName", lastName, "email", email));
	}

	public static void updateUserAttributes(String oidcDiscoveryUrl, UserSession userSession, String userId, Map<String, Object> userAttributes)
			throws UserNotFoundException, KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOG.info("updateUserAttributes oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", userId=" + userId + ", userAttributes="
				+ userAttributes);
		// First name, last name and email are taken from the user addressed by userId. They are
		// sent together with the attributes.
		Map<String, Object> user = getUserByUserName(oidcDiscoveryUrl, userSession, userId);
		// The user map is fetched here rather than through getKeycloakUserIdByUsername, so one
		// lookup supplies both the id and the current name and email fields.
		if (user == null) {
			throw new UserNotFoundException(userId);
		}
		// The existing first name, last name and email go into the PUT body beside the new
		// attributes. As a result, only the attributes change in content.
		doPutRequest(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/"
								+ user.get("id"), null,
				MapUtil.mapOf("attributes", userAttributes,
						"firstName", user.get("firstName"),
						"lastName", user.get("lastName"),
						"email", user.get("email")));
	}

	public static void updateUserPassword(String oidcDiscoveryUrl, UserSession userSession, String userId, String newUserPassword)
			throws UserNotFoundException, KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		// The new password is logged only as "*".
		LOG.info("updateUserPassword oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", userId=" + userId + ", newUserPassword=*");
		// The credential is marked non-temporary, so Keycloak does not require the user to change
		// it at the next login.
		doPutRequest(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/"
								+ getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/reset-password", null,
				MapUtil.mapOf("value", newUserPassword, "type", "password", "temporary", false));
	}

	/**
	 * @param userId BPC userId (Keycloak username)
	 */
	public static void deleteUser(String oidcDiscoveryUrl, UserSession userSession, String userId)
			throws UserNotFoundException, KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOG.info("deleteUser oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", userId=" + userId);
		// The internal id is resolved first, so an unknown userId ends in UserNotFoundException
		// before any DELETE is sent.
		doDeleteRequest(userSession,
				getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId), null);
	}


	/**
	 * @param userId BPC userId (Keycloak username)
	 */
	public static void createUser(String oidcDiscoveryUrl, UserSession userSession, String userId, String firstName,
								  String lastName, String email, String password)
			throws UserNotFoundException, KeycloakException, ExecutionException, InterruptedException,
			RestWebServiceClientInitException, TimeoutException {
		LOG.info("createUser oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", userId=" + userId + ", firstName=" + firstName
				+ ", lastName=" + lastName + ", email=" + email + ", password=*");

		// The POST creates an enabled user with one non-temporary password credential. userId is
		// sent as the username exactly as given, without the lowercasing that lookups apply.
		doPostRequest(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users", null,
				MapUtil.mapOf("username", userId, "firstName", firstName, "lastName", lastName, "email", email,
						"enabled", true, "credentials", ListUtil.listOf(MapUtil.mapOf("type", "password", "value", password, "temporary", false))));
	}


	/**
	 * Calls the keycloak endpoint "/admin/realms/realm_name/users" for getting the keycloak user Id for a BPC userId.
	 *
	 * @param userId BPC userId (Keycloak username).
	 * @return Returns Keycloak user id (uuid)
	 * @throws KeycloakException             On any error.
	 * @throws RestWebServiceClientInitException If the underlying http client could not be instanciated.
	 */
	private static String getKeycloakUserIdByUsername(String oidcDiscoveryUrl, UserSession userSession, String userId)
			throws KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException, UserNotFoundException {

		// Goes through getUserByUserName, so the same lowercasing and exact, single-match rule
		// apply to every id resolution.
		Map<String, Object> user = getUserByUserName(oidcDiscoveryUrl, userSession, userId);

		if (user != null) {
			return (String) user.get("id");
		} else {
			throw new UserNotFoundException(userId);
		}
	}


	/**
	 * Builds the /users query from a base of max=Integer.MAX_VALUE and exact=true. Any key in the
	 * caller's filter replaces the base entry with the same name.
	 */
	private static List<Map<String, Object>> getUsersByByFilter(String oidcDiscoveryUrl, UserSession userSession, Map<String, Object> filter)
			throws KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOG.info("getUserByUserNameByFilter  oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", userSession=" + userSession + ", filter=" + filter);
		// exact=true makes Keycloak match the username filter exactly instead of as a substring.
		// Without it, "ann" could also return "joanne" and break the single-match rule.
		Map<String, Object> userFiler = MapUtil.mapOf("max", Integer.MAX_VALUE, "exact", true);
		userFiler.putAll(filter);
		return doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users", userFiler);
	}

	/**
	 * Calculates the url path of the Keycloak Admin API for the realm and idp url.
	 */
	private static String getServerUrlFromOidcDiscoveryUrl(String oidcDiscoveryUrl) {
		// Keeps everything before "/realms/" and inserts "/admin". For example,
		// "<base>/realms/demo/.well-known/openid-configuration" becomes
		// "<base>/admin/realms/demo". If "/realms/" is absent, indexOf returns -1 and substring
		// throws StringIndexOutOfBoundsException.
		return oidcDiscoveryUrl.substring(0, oidcDiscoveryUrl.indexOf("/realms/")) + "/admin/realms/" + getRealmFromOidcDiscoveryUrl(oidcDiscoveryUrl);
	}

	private static String getRealmFromOidcDiscoveryUrl(String oidcDiscoveryUrl) {
		// The realm is the text between "/realms/" (8 characters skipped) and "/.well-known/".
		// Both markers must be present, or substring throws.
		return oidcDiscoveryUrl.substring(oidcDiscoveryUrl.indexOf("/realms/") + "/realms/".length(), oidcDiscoveryUrl.indexOf("/.well-known/"));
	}

	/**
	 * Helper method to do a REST Get call.
	 *
	 * @param endpointUri URI of the REST service
	 * @return The JSON result of the Rest Service call.
	 */
	private static List<Map<String, Object>> doGetRequestAsList(UserSession userSession, String endpointUri, Map<String, Object> queryParams)
			throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("doGetRequestAsList endpointUri=" + endpointUri + ", queryParams=" + queryParams);
		final String respAsString = doGetRequest(userSession, endpointUri, queryParams);
		// The response body must be a JSON array; each element becomes one map in the returned
		// list.
		return JsonUtil.getInstance().jsonStringAsList(respAsString);
	}

	/**
	 * Helper method to do a REST Get call.
	 *
	 * @param endpointUri URI of the REST service
	 * @return The JSON result of the Rest Service call.
	 */
	private static String doGetRequest(UserSession userSession, String endpointUri, Map<String, Object> queryParams)
			throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("doGetRequest endpointUri=" + endpointUri + ", queryParams=" + queryParams);
		return callApi(userSession, endpointUri, queryParams, "GET", null);
	}


	/**
	 * Helper method to do a REST Put call.
	 *
	 * @param endpointUri URI of the REST service
	 * @param jsonBody    the json body to send to endpoint
	 * @return Raw response body as string
	 */
	private static String doPutRequest(UserSession userSession, String endpointUri, Map<String, Object> queryParams, Map<String, Object> jsonBody)
			throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("doPutRequest endpointUri=" + endpointUri + ", queryParams=" + queryParams + ", jsonBody=*");
		// Entity.json serializes the map with the JacksonJsonProvider that callApi registers on
		// its client.
		return callApi(userSession, endpointUri, queryParams, "PUT", Entity.json(jsonBody));
	}

	/**
	 * Helper method to do a REST Delete call.
	 *
	 * @param endpointUri URI of the REST service
	 * @return Raw response body as string
	 */
	private static String doDeleteRequest(UserSession userSession, String endpointUri, Map<String, Object> queryParams)
			throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("doDeleteRequest endpointUri=" + endpointUri + ", queryParams=" + queryParams);
		return callApi(userSession, endpointUri, queryParams, "DELETE", null);
	}


	/**
	 * Helper method to do a REST Post call.
	 *
	 * @param endpointUri URI of the REST service
	 * @param jsonBody    the json body to send to endpoint
	 * @return Raw response body as string
	 */
	private static String doPostRequest(UserSession userSession, String endpointUri, Map<String, Object> queryParams, Map<String, Object> jsonBody)
			throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("doPutRequest endpointUri=" + endpointUri + ", queryParams=" + queryParams + ", jsonBody=*");
		// The raw response body is returned, but createUser ignores it.
		return callApi(userSession, endpointUri, queryParams, "POST", Entity.json(jsonBody));
	}

	private static String callApi(UserSession userSession, String endpointUri, Map<String, Object> queryParams, String method, Entity<?> body)
			throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
		LOG.info("callApi endpointUri=" + endpointUri + ", queryParams=" + queryParams + ", method=" + method);

		// The client is created, used and closed entirely inside the lock, so clients are never
		// shared between threads.
		synchronized (KEYCLOAK_CALLS_LOCK) {
			Client client = null;
			try {
				// A fresh client is made for every request and closed in the finally block, even
				// when the request times out or fails.
				client = RestWebServiceClientFactory.newClient(false);
				client.register(JacksonJsonProvider.class);

				UriBuilder uriBuilder = UriBuilder.fromUri(endpointUri);
				// A null map adds no query string. Otherwise each entry becomes one parameter, for
				// example max=2147483647&exact=true&username=jdoe, in the map's iteration order.
				if (queryParams != null) {
					for (String queryParamName : queryParams.keySet()) {
						Object queryParamValue = queryParams.get(queryParamName);
						uriBuilder.queryParam(queryParamName, queryParamValue);
					}
				}
				WebTarget target = client.target(uriBuilder);

				Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
				invocationBuilder.accept(MediaType.APPLICATION_JSON);
				// The access token is read from the session's sensitive custom data under
				// "oidc.accessToken" and sent as a Bearer token, so Keycloak applies that user's
				// admin permissions.
				invocationBuilder.header(HttpHeaders.AUTHORIZATION, "Bearer " + userSession.getSensitiveCustomData().get("oidc.accessToken"));

				// The request is submitted asynchronously and then awaited for up to 60 seconds.
				// On expiry, get throws TimeoutException, which propagates to the caller.
				Future<Response> response = invocationBuilder.build(method, body).submit(Response.class);
				// TODO Timeout configurable?
				Response r = response.get(60, TimeUnit.SECONDS);

				// Any status outside 2xx is logged together with its body. A 403 maps to
				// IDENTITY_PROVIDER_FORBIDDEN with the URL as a value; any other status, such as
				// 404 or 500, maps to IDENTITY_PROVIDER_API_ERROR.
				if (!Response.Status.Family.SUCCESSFUL.equals(r.getStatusInfo().getFamily())) {
					LOG.warning("Error Status=" + r.getStatus() + " Response: " + r.readEntity(String.class));
					if (Response.Status.FORBIDDEN.getStatusCode() == r.getStatus()) {
						throw new KeycloakException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN, "CORE_ERROR_IDENTITY_PROVIDER_API_FORBIDDEN",
								MapUtil.mapOf("url", endpointUri));
					} else {
						throw new KeycloakException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_API_ERROR");
					}
				}

				// For a successful response the body is read as a string. GET callers parse it;
				// PUT, POST and DELETE callers discard it.
				final String responseAsString = r.readEntity(String.class);
				LOG.info("callApi response status: " + r.getStatus());
				// The body is logged only at FINEST, because it can contain user records.
				LOG.finest("callApi response body:" + responseAsString);

				return responseAsString;
			} finally {
				// client stays null when newClient throws, so close is skipped in that case.
				if (client != null) {
					client.close();
				}
			}
		}
	}
}
