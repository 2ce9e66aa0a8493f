/*
 * Reads and changes users, groups, clients and role mappings through the Keycloak admin REST
 * endpoints of the realm named in an OIDC discovery URL. Every public method builds its admin base
 * URL with getServerUrlFromOidcDiscoveryUrl, and each sends its request through KeycloakApi, which
 * adds the session's access token and serializes the calls. Methods that take a userId treat it as
 * a username: getKeycloakUserIdByUsername first runs an exact, lowercased username search and then
 * puts the internal id from that result into the endpoint path. Such methods therefore make two
 * requests and throw UserNotFoundException when the search does not find exactly one user.
 */
package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeycloakAdminApi {
	private static final Logger LOGGER = LogManager.getLogger(KeycloakAdminApi.class);

	/**
	 * Passed as the "max" query parameter so that list requests are not cut short by the server's
	 * default page size; lists longer than one million entries are still truncated.
	 */
	private static final int MAX_ENTITY_GET_VALUE = 1000000;


	/**
	 * @param oidcDiscoveryUrl URL to auth server idp
	 * @param userSession      session of the calling user
	 * @param clientId         client ID to search for
	 * @return realm client json or null if not found
	 */
	public static Map<String, Object> getClient(String oidcDiscoveryUrl, UserSession userSession, String clientId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		// Keycloak matches the clientId query parameter against the client's public clientId; the
		// result carries the internal "id" that the client path segments need.
		LOGGER.info("getClient oidcDiscoveryUrl={}, userSession={}, clientId={}", oidcDiscoveryUrl, userSession, clientId);
		final List<Map<String, Object>> foundClients = KeycloakApi.doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients"
																					  , MapUtil.mapOf("clientId", clientId)
		);
		// A null list, zero matches or several matches all give null, so callers cannot tell these
		// cases apart.
		return foundClients != null && foundClients.size() == 1 ? foundClients.get(0) : null;
	}


	public static List<Map<String, Object>> getUsers(String oidcDiscoveryUrl, UserSession userSession) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("getUsers oidcDiscoveryUrl={}, userSession={}", oidcDiscoveryUrl, userSession);
		return KeycloakApi.doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users"
											  , MapUtil.mapOf("max", MAX_ENTITY_GET_VALUE)
		);
	}

	/**
	 * Pages through users in full representation: "first" is the zero-based offset and "max" the
	 * page size. For example, offset 20 with limit 10 returns the 21st to 30th users.
	 */
	public static List<Map<String, Object>> getUsers(String oidcDiscoveryUrl, UserSession userSession, long offset, long limit) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("getUsers oidcDiscoveryUrl={}, userSession={}, offset={}, limit={}", oidcDiscoveryUrl, userSession, offset, limit);
		return KeycloakApi.doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users"
				, MapUtil.mapOf("briefRepresentation", false, "first", offset, "max", limit)
		);
	}


	public static Map<String, Object> getUserByUserName(String oidcDiscoveryUrl, UserSession userSession, String username) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("getUserByUserName oidcDiscoveryUrl={}, userSession={}, username={}", oidcDiscoveryUrl, userSession, username);
		// The username is lowercased before the search, so a mixed-case argument can still match
		// the stored username.
		username = username != null ? username.toLowerCase() : null;

		final List<Map<String, Object>> foundUsers = getUsersByByFilter(oidcDiscoveryUrl, userSession, MapUtil.mapOf("username", username));
		// Only an exact single hit counts as found; an empty result gives null.
		return foundUsers.size() == 1 ? foundUsers.get(0) : null;
	}


	public static List<Map<String, Object>> getGroups(String oidcDiscoveryUrl, UserSession userSession) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("getGroups oidcDiscoveryUrl={}, userSession={}", oidcDiscoveryUrl, userSession);
		return KeycloakApi.doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/groups"
											  , MapUtil.mapOf("max", MAX_ENTITY_GET_VALUE)
		);
	}


	public static List<Map<String, Object>> getUserGroups(String oidcDiscoveryUrl, UserSession userSession, String userId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException, UserNotFoundException {
		LOGGER.info("getUserGroups oidcDiscoveryUrl={}, userSession={}, userId={}", oidcDiscoveryUrl, userSession, userId);
		// The userId is resolved to the internal Keycloak id before the groups URL is built, so an
		// unknown username throws UserNotFoundException without any groups request being sent.
		return KeycloakApi.doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/groups"
											  , MapUtil.mapOf("max", MAX_ENTITY_GET_VALUE)
		);
	}


	public static List<Map<String, Object>> getRealmRoles(String oidcDiscoveryUrl, UserSession userSession) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("getRealmRoles oidcDiscoveryUrl={}, userSession={}", oidcDiscoveryUrl, userSession);
		return KeycloakApi.doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/roles"
											  , null
		);
	}


	public static List<Map<String, Object>> getClientRoles(String oidcDiscoveryUrl, UserSession userSession, String clientId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("getClientRoles oidcDiscoveryUrl={}, userSession={}, clientId={}", oidcDiscoveryUrl, userSession, clientId);
		// The public clientId has to be translated to the internal id first; when getClient finds
		// no single match, requireNonNull throws NullPointerException before the roles request is
		// made.
		final String keycloakInternalClientId = (String) Objects.requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).get("id");

		return KeycloakApi.doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/clients/" + keycloakInternalClientId + "/roles"
											  , null
		);
	}


	public static List<Map<String, Object>> getUserRealmRoles(String oidcDiscoveryUrl, UserSession userSession, String userId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException, UserNotFoundException {
		LOGGER.info("getUserRealmRoles oidcDiscoveryUrl={}, userSession={}, userId={}", oidcDiscoveryUrl, userSession, userId);
		// The "composite" endpoint returns the realm roles mapped directly to the user together
		// with those reached through composite roles and groups.
		return KeycloakApi.doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/role-mappings/realm/composite"
											  , null
		);
	}


	public static List<Map<String, Object>> getUserClientRoles(String oidcDiscoveryUrl, UserSession userSession, String userId, String clientId) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException, UserNotFoundException {
		LOGGER.info("getUserClientRoles oidcDiscoveryUrl={}, userSession={}, userId={}, clientId={}", oidcDiscoveryUrl, userSession, userId, clientId);
		// Same client lookup as getClientRoles, so a client without a single match throws
		// NullPointerException here, before the user is looked up.
		final String keycloakInternalClientId = (String) Objects.requireNonNull(getClient(oidcDiscoveryUrl, userSession, clientId)).get("id");

		return KeycloakApi.doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/role-mappings/clients/" + keycloakInternalClientId + "/composite"
											  , null
		);
	}


	public static void updateUser(String oidcDiscoveryUrl, UserSession userSession, String userId, String firstName, String lastName, String email) throws UserNotFoundException, KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOGGER.info("updateUser oidcDiscoveryUrl={}, userSession={}, userId={}, firstName={}, lastName={}, email={}", oidcDiscoveryUrl, userSession, userId, firstName, lastName, email);
		// The PUT body holds only first name, last name and email; the user's other fields are not
		// part of this request.
		KeycloakApi.doPutRequest(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId), null
								 , MapUtil.mapOf("firstName", firstName, "lastName", lastName, "email", email)
		);
	}


	public static void updateUserAttributes(String oidcDiscoveryUrl, UserSession userSession, String userId, Map<String, Object> userAttributes) throws UserNotFoundException, KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOGGER.info("updateUserAttributes oidcDiscoveryUrl={}, userSession={}, userId={}, userAttributes={}", oidcDiscoveryUrl, userSession, userId, userAttributes);
		// The user is fetched in full here, not just its id, because its current name and email
		// have to go back in the PUT body next to the new attributes.
		final Map<String, Object> user = getUserByUserName(oidcDiscoveryUrl, userSession, userId);
		if (user == null) {
			throw new UserNotFoundException(userId);
		}
		// firstName, lastName and email are copied from the fetched user, so this call only
		// replaces the attribute map and leaves the other three values as they were.
		KeycloakApi.doPutRequest(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + user.get("id"), null
								 , MapUtil.mapOf("attributes", userAttributes, "firstName", user.get("firstName"), "lastName", user.get("lastName"), "email", user.get("email"))
		);
	}


	public static void updateUserPassword(String oidcDiscoveryUrl, UserSession userSession, String userId, String newUserPassword) throws UserNotFoundException, KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOGGER.info("updateUserPassword oidcDiscoveryUrl={}, userSession={}, userId={}, newUserPassword=*", oidcDiscoveryUrl, userSession, userId);
		// The credential is sent with temporary false, so the new password counts as a normal
		// password rather than a one-time one; the password is masked in the log line.
		KeycloakApi.doPutRequest(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId) + "/reset-password", null
								 , MapUtil.mapOf("value", newUserPassword, "type", "password", "temporary", false)
		);
	}


	public static void deleteUser(String oidcDiscoveryUrl, UserSession userSession, String userId) throws UserNotFoundException, KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOGGER.info("deleteUser oidcDiscoveryUrl={}, userSession={}, userId={}", oidcDiscoveryUrl, userSession, userId);
		// Deletion goes by the internal id, so the username lookup runs first and an unknown user
		// throws before anything is deleted.
		KeycloakApi.doDeleteRequest(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users/" + getKeycloakUserIdByUsername(oidcDiscoveryUrl, userSession, userId), null);
	}


	public static void createUser(String oidcDiscoveryUrl, UserSession userSession, String userId, String firstName, String lastName, String email, String password) throws UserNotFoundException, KeycloakException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOGGER.info("createUser oidcDiscoveryUrl={}, userSession={}, userId={}, firstName={}, lastName={}, email={}, password=*", oidcDiscoveryUrl, userSession, userId, firstName, lastName, email);
		// The user is created enabled, with one non-temporary password credential in the same
		// request; the password is masked in the log line.
		KeycloakApi.doPostRequest(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users", null
								  , MapUtil.mapOf("username", userId, "firstName", firstName, "lastName", lastName, "email", email, "enabled", true, "credentials", ListUtil.listOf(MapUtil.mapOf("type", "password", "value", password, "temporary", false)))
		);
	}


	private static String getKeycloakUserIdByUsername(String oidcDiscoveryUrl, UserSession userSession, String userId) throws KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException, UserNotFoundException {
		// Delegates to getUserByUserName, so a missing user and an ambiguous match both lead to
		// UserNotFoundException.
		final Map<String, Object> user = getUserByUserName(oidcDiscoveryUrl, userSession, userId);

		if (user != null) {
			return (String) user.get("id");
		} else {
			throw new UserNotFoundException(userId);
		}
	}


	private static List<Map<String, Object>> getUsersByByFilter(String oidcDiscoveryUrl, UserSession userSession, Map<String, Object> filter) throws KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOGGER.info("getUsersByByFilter oidcDiscoveryUrl={}, userSession=..., filter={}", oidcDiscoveryUrl, filter);
		// Starts from defaults for an exact search with a high limit; putAll then lets the
		// caller's filter override any key with the same name.
		final Map<String, Object> userFiler = MapUtil.mapOf("max", MAX_ENTITY_GET_VALUE, "exact", true);
		userFiler.putAll(filter);

		return KeycloakApi.doGetRequestAsList(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/users"
												, userFiler
		);
	}


	/**
	 * Inserts "admin" before the realms segment. For example,
	 * base/realms/demo/.well-known/openid-configuration becomes base/admin/realms/demo; the
	 * callers append paths such as "/users" to this. Throws StringIndexOutOfBoundsException when
	 * "/realms/" is absent.
	 */
	static String getServerUrlFromOidcDiscoveryUrl(String oidcDiscoveryUrl) {
		return oidcDiscoveryUrl.substring(0, oidcDiscoveryUrl.indexOf("/realms/"))
				+ "/admin/realms/" + KeycloakApi.getRealmFromOidcDiscoveryUrl(oidcDiscoveryUrl);
	}
}
