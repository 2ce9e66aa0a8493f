/*
 * Implements identity management against Keycloak on top of the inherited OIDC login, sending
 * user, group and role queries and changes to the Keycloak Admin API and turning the returned JSON
 * maps into User, Organisation and Role objects. Every overload without a requesting session
 * throws an unsupported-operation exception, and so do some session overloads; the working ones
 * first call addClientAccessTokenIfNecessary, then call the API with the session and wrap any
 * failure in an IdentityManagerException. A client-credentials access token, shared in a volatile
 * field, is fetched at construction and renewed on a daemon scheduler thread until destroy shuts
 * it down. Rights are handled only through the inherited fallback handler. impersonateUser
 * performs an OAuth token exchange to open a session for another user.
 */
package de.solnotor.bpc.core.auth.keycloak;

import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

// Keycloak als IdentityProvider auf Basis von OIDC, mit Benutzerverwaltung über die Keycloak Admin API
public class KeycloakIdentityProvider extends OidcIdentityProvider implements IdentityManager {
	private static final Logger LOGGER = LogManager.getLogger(KeycloakIdentityProvider.class);

	public static final String CONFIG_KEY = "keycloak";

	/**
	 * Read from the OIDC configuration. The id selects the client for client-role lookups, token
	 * exchange and the account-action URLs; the secret is sent only in the token-exchange form.
	 */
	private final String clientId;
	private final String clientSecret;

	/**
	 * Volatile because the scheduler thread writes it while request threads read it in
	 * addClientAccessTokenIfNecessary. It stays null if the first fetch fails, because it is
	 * assigned only after _fetchAccessToken returns, and a null value turns off token injection
	 * for API-key sessions.
	 */
	private volatile AccessToken clientAccessToken;
	/**
	 * Created in initClientAccessTokenRefreshScheduler and shut down either when the first fetch
	 * fails or in destroy.
	 */
	private ScheduledExecutorService scheduler;

	/**
	 * The superclass constructor runs first, so providerMetadata exists before the client token is
	 * fetched.
	 */
	public KeycloakIdentityProvider(BundleContext bundleContext, IdentityProviderConfiguration configuration, int sessionExpirationMinutes)
		throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
		super(bundleContext, configuration, sessionExpirationMinutes);
		clientId = configuration.getOidcClientId();
		clientSecret = configuration.getOidcClientSecret();

		// A failed fetch here is logged and not thrown, so construction still succeeds without a
		// client token.
		initClientAccessToken();
	}

	@Override
	public void destroy() {
		LOGGER.info("destroy");
		// shutdownNow drops the pending renewal task, so no fetch runs after the parent has
		// released its resources.
		if (scheduler != null && !scheduler.isShutdown())
			scheduler.shutdownNow();
		super.destroy();
	}

	@Override
	public User getUser(String userId) throws IdentityManagerException {
		LOGGER.warn("getUser deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}


	/**
	 * Looks the user up by user name. A null result becomes UserNotFoundException.
	 * IdentityManagerException passes through after logging; any other exception is wrapped with
	 * the user id as the "user" parameter.
	 */
	@Override
	public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
		try {
			// Must run before the Admin API call that receives this session, so an API-key session
			// carries the client token by then.
			addClientAccessTokenIfNecessary(requestingUserSession);
			Map<String, Object> user = KeycloakAdminApi.getUserByUserName(
				providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, userId);
			if (user == null)
				throw new UserNotFoundException(userId);
			return getUser(user);
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to get the user '" + userId + "'.", ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to get the user '" + userId + "'.", ex);
			throw new IdentityManagerException(
				CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
				"CORE_ERROR_IDENTITY_PROVIDER_GET_USER",
				MapUtil.mapOf("user", userId),
				ex);
		}
	}

	@Override
	public List<User> getUsers() throws IdentityManagerException {
		LOGGER.warn("getUsers deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Chooses between a single request and paged requests using a system property; both paths
	 * return users in the order the API sends them.
	 */
	@Override
	public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
		LOGGER.info("getUsers requestingUserSession={}", requestingUserSession);
		try {
			addClientAccessTokenIfNecessary(requestingUserSession);
			// Boolean.parseBoolean gives true only for "true" in any letter case; an unset
			// property or any other value selects pagination.
			boolean fetchAllKeycloakUsersWithOneCall = Boolean.parseBoolean(System.getProperty(
				"bpc.fetch.all.keycloak.users.with.one.call", "false"));
			if (fetchAllKeycloakUsersWithOneCall) {
				return getAllUsersWithOneCall(requestingUserSession);
			} else {
				return getAllUsersByUsingPagination(requestingUserSession);
			}
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to get the users.", ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to get the users.", ex);
			throw new IdentityManagerException(
				CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
				"CORE_ERROR_IDENTITY_PROVIDER_GET_USERS",
				ex);
		}
	}

	/**
	 * Fetches the whole user list in one request; a null response yields an empty list.
	 */
	private List<User> getAllUsersWithOneCall(UserSession requestingUserSession)
		throws KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException,
		TimeoutException, IdentityProviderException {
		LOGGER.debug("getAllUsersWithOneCall requestingUserSession={}", requestingUserSession);
		addClientAccessTokenIfNecessary(requestingUserSession);
		List<User> result = new ArrayList<>();
		List<Map<String, Object>> users = KeycloakAdminApi.getUsers(
			providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession);
		if (users != null)
			for (Map<String, Object> user : users)
				result.add(getUser(user));
		return result;
	}

	/**
	 * Requests pages of at most limit users, starting at offset 0, and appends them to the result
	 * until a page shows that the list has ended.
	 */
	private List<User> getAllUsersByUsingPagination(UserSession requestingUserSession)
		throws KeycloakException, IOException, ExecutionException, InterruptedException, RestWebServiceClientInitException,
		TimeoutException, IdentityProviderException {
		LOGGER.debug("getAllUsersByUsingPagination requestingUserSession={}", requestingUserSession);
		addClientAccessTokenIfNecessary(requestingUserSession);
		List<User> result = new ArrayList<>();
		boolean receivedAllUsers = false;
		int offset = 0;
		// A non-numeric property value makes parseInt throw NumberFormatException, which getUsers
		// wraps as an IdentityManagerException.
		int limit = Integer.parseInt(System.getProperty("bpc.fetch.all.keycloak.users.limit", "250"));
		do {
			List<Map<String, Object>> users = KeycloakAdminApi.getUsers(
				providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, offset, limit);
			if (users != null && !users.isEmpty()) {
				for (Map<String, Object> user : users)
					result.add(getUser(user));
				// The offset advances only after a non-empty page; an empty or null page ends the
				// loop in the check below.
				offset += limit;
			}
			// A short page means there are no more users. With limit 250 and 520 users the offsets
			// are 0, 250 and 500 and the last page has 20, so there are three calls. With exactly
			// 500 users the third call at offset 500 returns an empty page and ends the loop.
			if (users == null || users.isEmpty() || users.size() < limit)
				receivedAllUsers = true;
		} while (!receivedAllUsers);
		return result;
	}

	/**
	 * Walks the group tree depth-first and flattens every group and every nested "subGroups" entry
	 * into the same set. Null lists are skipped at each level.
	 */
	private void addKeycloakGroupsAsOrganisations(Set<Organisation> result, List<Map<String, Object>> groups, Map<String, Object> parentGroup) {
		if (groups != null)
			for (Map<String, Object> group : groups) {
				result.add(getOrganisation(group, parentGroup));

				// recursive
				List<Map<String, Object>> subGroups = (List<Map<String, Object>>) group.get("subGroups");
				// A group with no "subGroups" key ends the recursion on that branch.
				if (subGroups != null)
					addKeycloakGroupsAsOrganisations(result, subGroups, group);
			}
	}

	@Override
	public Set<Organisation> getOrganisations() throws IdentityManagerException {
		LOGGER.warn("getOrganisations deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Loads the realm's groups and flattens them into organisations; a null group list yields an
	 * empty set.
	 */
	@Override
	public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {
		LOGGER.info("getOrganisations requestingUserSession={}", requestingUserSession);
		Set<Organisation> result = new HashSet<>();
		try {
			addClientAccessTokenIfNecessary(requestingUserSession);
			List<Map<String, Object>> groups = KeycloakAdminApi.getGroups(
				providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession);
			addKeycloakGroupsAsOrganisations(result, groups, null);
			return result;
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to get the organisations.", ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to get the organisations.", ex);
			throw new IdentityManagerException(
				CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
				"CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS",
				ex);
		}
	}

	@Override
	public Set<Role> getRoles() throws IdentityManagerException {
		LOGGER.warn("getRoles deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Realm roles and client roles are fetched separately, so one failing source does not hide the
	 * roles from the other. The token injection is outside the try blocks.
	 */
	@Override
	public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
		LOGGER.info("getRoles requestingUserSession={}", requestingUserSession);
		addClientAccessTokenIfNecessary(requestingUserSession);
		KeycloakRolesCollector rolesCollector = new KeycloakRolesCollector();

		// realm roles
		Exception realmRolesException = null;
		try {
			List<Map<String, Object>> realmRoles = KeycloakAdminApi.getRealmRoles(
				providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession);
			// Realm and client roles go into one collector, so their union is returned.
			rolesCollector.addFromKeycloakResponse(realmRoles);
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to get the realm-roles.", ex);
			realmRolesException = ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to get the realm-roles.", ex);
			realmRolesException = new IdentityManagerException(
				CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
				"CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES",
				ex);
		}

		// client roles
		Exception clientRolesException = null;
		try {
			List<Map<String, Object>> clientRoles = KeycloakAdminApi.getClientRoles(
				providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, clientId);
			rolesCollector.addFromKeycloakResponse(clientRoles);
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to get the roles.", ex);
			clientRolesException = ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to get the roles.", ex);
			clientRolesException = new IdentityManagerException(
				CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
				"CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES",
				ex);
		}

		// The call fails only when both sources failed, and then the realm-role error is thrown.
		// If just one fails, the roles from the other are returned and the error appears only in
		// the log. The cast holds because both variables are only ever assigned
		// IdentityManagerException instances.
		if (realmRolesException != null && clientRolesException != null)
			throw (IdentityManagerException) realmRolesException;

		return rolesCollector.asSet();
	}

	@Override
	public Set<Right> getRights() throws IdentityManagerException {
		LOGGER.warn("getRights deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Keycloak rights are not read from the Admin API; the inherited fallback handler answers when
	 * one is set, otherwise an unsupported exception is thrown.
	 */
	@Override
	public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
		LOGGER.info("getRights requestingUserSession={}", requestingUserSession);
		addClientAccessTokenIfNecessary(requestingUserSession);
		if (unsupportedIdentityProviderOperationsFallbackHandler != null)
			return unsupportedIdentityProviderOperationsFallbackHandler.getRights();
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
	}

	@Override
	public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
		LOGGER.warn("getUserOrganisations deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Returns the groups of one user, flattened with their subgroups as by getOrganisations.
	 */
	@Override
	public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException {
		LOGGER.info("getUserOrganisations requestingUserSession={}, userId={}", requestingUserSession, userId);
		Set<Organisation> result = new HashSet<>();
		try {
			addClientAccessTokenIfNecessary(requestingUserSession);
			List<Map<String, Object>> userGroups = KeycloakAdminApi.getUserGroups(
				providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, userId);
			addKeycloakGroupsAsOrganisations(result, userGroups, null);
			return result;
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to get the user groups.", ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to get the user groups.", ex);
			throw new IdentityManagerException(
				CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
				"CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS",
				MapUtil.mapOf("user", userId),
				ex);
		}
	}

	@Override
	public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
		LOGGER.warn("getUserRoles deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Unlike getRoles, a failure in either the realm or the client lookup fails the whole call.
	 */
	@Override
	public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {
		LOGGER.info("getUserRoles requestingUserSession={}, userId={}", requestingUserSession, userId);
		try {
			addClientAccessTokenIfNecessary(requestingUserSession);
			KeycloakRolesCollector rolesCollector = new KeycloakRolesCollector();

			// realm roles
			List<Map<String, Object>> userRealmRoles = KeycloakAdminApi.getUserRealmRoles(
				providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, userId);
			rolesCollector.addFromKeycloakResponse(userRealmRoles);

			// client roles
			List<Map<String, Object>> userClientRoles = KeycloakAdminApi.getUserClientRoles(
				providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, userId, clientId);
			rolesCollector.addFromKeycloakResponse(userClientRoles);

			return rolesCollector.asSet();
		} catch (Exception ex) {
			throw new IdentityManagerException(
				CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
				"CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES",
				MapUtil.mapOf("user", userId),
				ex);
		}
	}

	@Override
	public Set<Right> getUserRights(String userId) throws IdentityManagerException {
		LOGGER.warn("getUserRights deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Uses no token injection, since only the fallback handler is consulted.
	 */
	@Override
	public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {
		LOGGER.info("getUserRights requestingUserSession={}, userId={}", requestingUserSession, userId);
		if (unsupportedIdentityProviderOperationsFallbackHandler != null)
			return unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(userId);
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
	}

	/**
	 * Maps the Keycloak user JSON onto UserFactory arguments, passing "username" for the first
	 * two. A non-string value in any field throws ClassCastException, which the callers wrap.
	 */
	private User getUser(Map<String, Object> user) {
		return UserFactory.getUser(
			(String) user.get("username"),
			(String) user.get("username"),
			(String) user.get("firstName"),
			(String) user.get("lastName"),
			(String) user.get("email"));
	}

	/**
	 * Builds the organisation from the group's "name" alone.
	 */
	private Organisation getOrganisation(Map<String, Object> group, Map<String, Object> parentGroup) {
		return OrganisationFactory.getOrganisation(
			(String) group.get("name"));
	}

	@Override
	public void addUser(String userId, String userPassword) throws IdentityManagerException {
		LOGGER.warn("addUser deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Builds a User from the id alone and delegates to the session overload below.
	 */
	@Override
	public void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
		addUser(requestingUserSession, UserFactory.getUser(userId), userPassword);
	}

	@Override
	public void addUser(User user, String userPassword) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	/**
	 * Creates the user from its user name, name parts, email and initial password. Write failures
	 * use IDENTITY_PROVIDER_API_ERROR, while the read methods use IDENTITY_PROVIDER_CONFIG.
	 */
	@Override
	public void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException {
		try {
			addClientAccessTokenIfNecessary(requestingUserSession);
			KeycloakAdminApi.createUser(providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, user.getUserName(),
				user.getFirstName(), user.getLastName(), user.getEmail(), userPassword);
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to create the user " + user, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to create the user " + user, ex);
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
		}
	}

	@Override
	public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void addRight(String userId, String rightName) throws IdentityManagerException {
		LOGGER.warn("addRight deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Delegates to the fallback handler when one is set. The return skips the unsupported throw,
	 * and any handler exception is wrapped with IM_EXCEPTION.
	 */
	@Override
	public void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
		if (unsupportedIdentityProviderOperationsFallbackHandler != null)
			try {
				unsupportedIdentityProviderOperationsFallbackHandler.addRight(userId, rightName);
				return;
			} catch (Exception e) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", e);
			}
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
	}

	@Override
	public void addRole(String userId, String roleName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
	}

	@Override
	public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
	}

	@Override
	public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteUser(String userId) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
	}

	/**
	 * Removes the user through the Admin API; errors are passed on or wrapped as in addUser.
	 */
	@Override
	public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
		try {
			addClientAccessTokenIfNecessary(requestingUserSession);
			KeycloakAdminApi.deleteUser(providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, userId);
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to delete the user " + userId, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to delete the user " + userId, ex);
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER", ex);
		}
	}

	@Override
	public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteRole(String userId, String roleName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
	}

	@Override
	public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
	}

	@Override
	public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteRight(String userId, String rightName) throws IdentityManagerException {
		LOGGER.warn("deleteRight deprecated");
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Follows the same fallback pattern as addRight.
	 */
	@Override
	public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
		if (unsupportedIdentityProviderOperationsFallbackHandler != null)
			try {
				unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(userId, rightName);
				return;
			} catch (Exception e) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", e);
			}
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
	}

	@Override
	public void updateUser(User user) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
	}

	/**
	 * Passes user.getId() as the identifier, while addUser passes the user name; only the first
	 * name, last name and email are sent.
	 */
	@Override
	public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
		try {
			addClientAccessTokenIfNecessary(requestingUserSession);
			KeycloakAdminApi.updateUser(providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, user.getId(),
				user.getFirstName(), user.getLastName(), user.getEmail());
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to update the user " + user.getId(), ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to update the user " + user.getId(), ex);
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", ex);
		}
	}

	@Override
	public void updateUserPassword(String userName, String userPassword) throws IdentityManagerException {
		LOGGER.info("updateUserPassword userName={}, userPassword=...", userName);
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Sets a new password for the given user id through the Admin API.
	 */
	@Override
	public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
		try {
			addClientAccessTokenIfNecessary(requestingUserSession);

			// set a new password for the user
			KeycloakAdminApi.updateUserPassword(providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, userId, userPassword);
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to update the user password for" + userId, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to update the user password for" + userId, ex);
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", ex);
		}
	}

	@Override
	public boolean checkUserPassword(String userName, String userPassword) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
	}

	@Override
	public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
	}

	/**
	 * Exchanges the access token of the requesting user for tokens of the given user (token exchange)
	 * and creates a new session for that user.
	 */
	public UserSession impersonateUser(UserSession requestingUserSession, HttpServletRequest req, String userName) throws IdentityManagerException {
		// Logs neither the request nor the token, only the target user name.
		LOGGER.info("impersonateUser req=..., currentUserAccessToken=..., userName={}", userName);
		Client client = null;
		try {
			// Refreshes the requesting session's tokens before its access token is read from the
			// sensitive data. If that map has no "oidc.accessToken" entry, toString throws
			// NullPointerException, which the generic catch wraps.
			refreshTokensWithFocusOnExpiredAccessToken(requestingUserSession);
			String currentUserAccessToken = requestingUserSession.getSensitiveCustomData().get("oidc.accessToken").toString();
			// Unlike the other methods, this one derives the discovery URL from the current
			// request URL, so the lookup and the token endpoint below use the same issuer.
			Map<String, Object> user = KeycloakAdminApi.getUserByUserName(
				providerMetadata.getOidcDiscoveryUrl(req.getRequestURL().toString()),
				requestingUserSession,
				userName);
			if (user == null)
				throw new UserNotFoundException(userName);
			// The exchange needs Keycloak's internal user id rather than the user name.
			String keycloakUserId = (String) user.get("id");

			// Execute the Token Exchange
			OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(req.getRequestURL().toString());
			// The client is closed in the finally block on every path, including errors.
			client = RestWebServiceClientFactory.newClient(false);
			WebTarget target = client.target(oidcProviderMetadata.getTokenEndpointURI());
			// Uses the standard token-exchange grant with the requester's access token as
			// subject_token, and asks for tokens for the looked-up user through requested_subject,
			// authenticating with this client's id and secret.
			Form form = new Form()
				.param("client_id", clientId)
				.param("client_secret", clientSecret)
				.param("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange")
				.param("subject_token", currentUserAccessToken)
				.param("scope", "openid")
				.param("requested_subject", keycloakUserId);

			// execute token-request
			Future<Response> response = target.request("application/x-www-form-urlencoded")
				.accept("application/json")
				.buildPost(Entity.form(form))
				.submit(Response.class);

			// retrieve and process the response
			Response r = response.get(30, TimeUnit.SECONDS);
			// The body is read and parsed before the status check, so error responses can supply
			// their message.
			String respAsString = r.readEntity(String.class);
			Map<String, Object> respMap = JsonUtil.getInstance().jsonStringAsMap(respAsString);

			// failed?
			if (!Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
				if (respMap.containsKey("error_description"))
					throw new Exception((String) respMap.get("error_description"));
				else
					throw new Exception((String) respMap.get("error"));
			}

			// The cast holds when the JSON is a token response; if the parser returns another
			// response type, the ClassCastException is wrapped by the generic catch.
			OIDCTokenResponse oidcTokenResponse = (OIDCTokenResponse) OIDCTokenResponseParser.parse(new JSONObject(respMap));

			// Builds the impersonated user's session from the exchanged tokens with the inherited
			// session factory.
			return createUserSession(oidcTokenResponse, oidcProviderMetadata);
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to impersonate user '{}'.", userName, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to impersonate user '{}'.", userName, ex);
			throw new IdentityManagerException(
				CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
				"CORE_ERROR_IDENTITY_PROVIDER_IMPERSONATE_USER",
				MapUtil.mapOf("user", userName, "error", ex.getMessage()),
				ex);
		} finally {
			if (client != null)
				client.close();
		}
	}

	/**
	 * Stores the language as the "locale" attribute through the Account API; the value is wrapped
	 * in a one-element list.
	 */
	public void updateUserLanguage(UserSession requestingUserSession, String userId, String language) throws IdentityManagerException {
		try {
			addClientAccessTokenIfNecessary(requestingUserSession);
			KeycloakAccountApi.updateUserAttributes(
				providerMetadata.getBuggyOidcDiscoveryUrl(), requestingUserSession, userId, MapUtil.mapOf("locale", ListUtil.listOf(language)));
		} catch (IdentityManagerException ex) {
			LOGGER.error("Failed to update the user " + userId, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Failed to update the user " + userId, ex);
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", ex);
		}
	}

	/**
	 * Appends a Keycloak required-action parameter to the authorization endpoint for the request's
	 * issuer. For an endpoint E the result is
	 * E?client_id=<clientId>&response_type=code&scope=openid+profile&kc_action=UPDATE_PROFILE.
	 */
	public String getUpdateProfileUrl(String requestUrl) throws IdentityProviderException {
		return getAuthorizationEndpointURI(requestUrl)
			+ "?client_id=" + clientId
			+ "&response_type=code&scope=openid+profile&kc_action=UPDATE_PROFILE";
	}

	/**
	 * Same construction as getUpdateProfileUrl, with the UPDATE_PASSWORD action.
	 */
	public String getUpdatePasswordUrl(String requestUrl) throws IdentityProviderException {
		return getAuthorizationEndpointURI(requestUrl)
			+ "?client_id=" + clientId
			+ "&response_type=code&scope=openid+profile&kc_action=UPDATE_PASSWORD";
	}

	/**
	 * Same construction, with the CONFIGURE_TOTP action.
	 */
	public String getConfigureTotpUrl(String requestUrl) throws IdentityProviderException {
		return getAuthorizationEndpointURI(requestUrl)
			+ "?client_id=" + clientId
			+ "&response_type=code&scope=openid+profile&kc_action=CONFIGURE_TOTP";
	}

	/**
	 * Obtain the access token for the client, which allows sessions using the BPC-API-Key to access the Keycloak API.
	 * The token is renewed shortly before it expires.
	 */
	private void initClientAccessToken() {
		try {
			// The scheduler must exist before the fetch, because fetchAccessTokenForClient
			// schedules the next renewal on it.
			initClientAccessTokenRefreshScheduler();
			fetchAccessTokenForClient();
		} catch (IdentityProviderException e) {
			LOGGER.warn("Could not fetch access token for the client. Accessing Keycloak API with BPC-API-Key won't be possible.", e);
			// Without a first token there is nothing to renew, so the thread is stopped and
			// clientAccessToken stays null.
			if (scheduler != null && !scheduler.isShutdown())
				scheduler.shutdownNow();
		}
	}

	private void initClientAccessTokenRefreshScheduler() {
		LOGGER.info("initClientAccessTokenRefreshScheduler");
		// Creates the scheduler only while no client token is held; its single thread is a daemon
		// so it never keeps the JVM alive, and hashCode in the name tells instances apart.
		if (clientAccessToken == null)
			scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "ClientAccessTokenRenewalThread-" + hashCode());
				t.setDaemon(true);
				return t;
			});
	}

	/**
	 * Obtains a token with the OAuth client-credentials grant, stores it in the shared field, then
	 * schedules its own renewal.
	 */
	private AccessToken fetchAccessTokenForClient() throws IdentityProviderException {
		LOGGER.info("fetchAccessTokenForClient");
		clientAccessToken = _fetchAccessToken(new ClientCredentialsGrant(), providerMetadata.getBuggyOIDCProviderMetadataForRequestUrl()).getOIDCTokens().getAccessToken();
		long lifetimeInSeconds = clientAccessToken.getLifetime();
		// Renewal is set one second before expiry: a 300-second lifetime gives a delay of 299
		// seconds.
		long tokenRefreshDelayInSeconds = lifetimeInSeconds - 1;
		LOGGER.info("Schedule client token refresh after {} seconds", tokenRefreshDelayInSeconds);
		// The scheduled task calls this same method, so every successful fetch schedules the next
		// one. If a fetch throws inside the scheduler, it is logged and tried again after the same
		// delay.
		scheduler.schedule(() -> renewAccessTokenForClient(tokenRefreshDelayInSeconds), tokenRefreshDelayInSeconds, TimeUnit.SECONDS);
		return clientAccessToken;
	}

	/**
	 * Runs on the scheduler thread; the delay it passes on is the one the previous fetch derived
	 * from its token's lifetime.
	 */
	private void renewAccessTokenForClient(long retryDelayInSeconds) {
		try {
			fetchAccessTokenForClient();
		} catch (IdentityProviderException e) {
			LOGGER.warn("Could not renew access token for the client. Retrying in {} seconds.", retryDelayInSeconds, e);
			scheduler.schedule(() -> renewAccessTokenForClient(retryDelayInSeconds), retryDelayInSeconds, TimeUnit.SECONDS);
		}
	}

	/**
	 * Add the client-access-token only if the user uses the BPC-API-Key and has the corresponding role (bpcadmin or IDENTITY_MANAGER_ADMIN).
	 * The adding can happen before each access to the IdentityManager.
	 */
	private void addClientAccessTokenIfNecessary(final UserSession userSession) {
		// Only API-key sessions are changed, and only after a client token has been fetched; other
		// sessions keep their own OIDC token untouched.
		if (clientAccessToken != null && userSession instanceof APIKeySession) {
			// Holding either role is enough.
			final Set<String> neededRoles = Set.of("bpcadmin", "IDENTITY_MANAGER_ADMIN");
			if (userSession.hasAnyRole(neededRoles)) {
				LOGGER.info("Inject client access token to enable API-Key to access Keycloak API.");
				// Overwrites the session's "oidc.accessToken" on each call, so the session always
				// gets the token that is current at that moment.
				userSession.getSensitiveCustomData().put("oidc.accessToken", clientAccessToken);
			} else {
				LOGGER.info("Don't inject client access token to enable API-Key. Missing one of these roles: {}", neededRoles);
			}
		}
	}

	/**
	 * Sammelt die Rollen aus den Keycloak-Antworten in einem Set
	 */
	private static class KeycloakRolesCollector {
		/**
		 * Duplicate roles, for example a role that appears in both responses, collapse according
		 * to Role equality.
		 */
		private final Set<Role> roles = new HashSet<>();

		/**
		 * A null response adds nothing.
		 */
		public void addFromKeycloakResponse(List<Map<String, Object>> keycloakRoles) {
			if (keycloakRoles != null)
				for (Map<String, Object> keycloakRole : keycloakRoles)
					roles.add(createRole(keycloakRole));
		}

		private Role createRole(Map<String, Object> keycloakRole) {
			return RolesFactory.getRole(
				(String) keycloakRole.get("name"));
		}

		/**
		 * Returns the internal set itself, not a copy.
		 */
		public Set<Role> asSet() {
			return roles;
		}

	}

	/**
	 * Resolves the provider metadata for the given request URL, so the endpoint matches the host
	 * the request came through.
	 */
	private String getAuthorizationEndpointURI(String requestUrl) throws IdentityProviderException {
		OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl);
		return oidcProviderMetadata.getAuthorizationEndpointURI().toString();
	}

}
