/*
 * Connects the application's identity-management interface to an OIDC identity server's admin API.
 * User, group and role lookups and edits go through static KeycloakAdminApi calls, each given the
 * stored root URL and the requesting user's session. Overloads without a session, and some session
 * overloads that forward to them, throw unsupported-operation exceptions. Rights operations are
 * passed to the inherited fallback handler when one is set. Admin-call failures are logged, then
 * rethrown unchanged if already an IdentityManagerException, otherwise wrapped with an error key.
 * The class also impersonates users through an OAuth token exchange and builds account-action URLs
 * from the provider metadata chosen for a request URL.
 */
package de.solnotor.bpc.core.auth.oidc;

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
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.osgi.framework.BundleContext;

/**
 * Inherits from the OIDC provider the provider metadata, the fallback handler, token refresh and
 * session creation. The admin and impersonation features are added here on top of them.
 */
public class KeycloakIdentityProvider extends OidcIdentityProvider implements IdentityManager {

	private final static Logger LOG = Logger.getLogger(KeycloakIdentityProvider.class.getName());
	
	public static final String CONFIG_KEY = "keycloak";

	/**
	 * Only the generic OIDC keys are checked here. Even so, the constructor still needs a non-null
	 * client_id entry, because it calls toString on it.
	 */
	public static void checkKeycloakConfiguration(Map<String, Object> configuration) {
		OidcIdentityProvider.checkOidcConfiguration(configuration);
	}

	/**
	 * Identifies this application to the identity server. It is sent in the token-exchange form,
	 * used to select client roles and placed in the account-action URLs.
	 */
	private final String clientId;

	/**
	 * Holds null when the configuration has no client_secret. It is only sent as a form parameter
	 * during impersonation.
	 */
	private final String clientSecret;

	/**
	 * Holds the root URL given to the constructor. It is the first argument of every
	 * KeycloakAdminApi call in this class.
	 */
	private final String oidcDiscoveryUrl;
	
	public KeycloakIdentityProvider(
		BundleContext bundleContext, String bpcRootUrl, Map<String, Object> configuration, int sessionExpirationMinutes
	) throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
		
		super(bundleContext, bpcRootUrl, configuration, sessionExpirationMinutes);

		// A missing client_id raises a NullPointerException here, after the superclass has already
		// been set up.
		this.clientId = configuration.get("client_id").toString();

		// Optional: an absent secret is kept as null instead of failing.
		this.clientSecret = configuration.get("client_secret") != null ? configuration.get("client_secret").toString() : null;

		this.oidcDiscoveryUrl = bpcRootUrl;
	}

	@Override
	public void destroy() {
		
		LOG.info("destroy");
		
		// Must run last so that the superclass can release its own resources.
		super.destroy();
	}

	@Override
	public User getUser(String userId) throws IdentityManagerException {
		
		LOG.warning("getUser deprecated");
		
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}
	
	/**
	 * The userId argument is looked up as a user name, not as an internal id. A null lookup result
	 * becomes a UserNotFoundException, which then goes through one of the catch blocks below.
	 */
	@Override
	public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {

		try {
			Map<String, Object> user = KeycloakAdminApi.getUserByUserName(this.oidcDiscoveryUrl, requestingUserSession, userId);

			// A null map means the admin API found no user with that name.
			if (user == null)
				throw new UserNotFoundException(userId);
			else
				return getUser(user);
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the user '" + userId + "'.", ex);

			throw ex;
		}
		catch (Exception ex) {

			LOG.log(Level.SEVERE, "Failed to get the user '" + userId + "'.", ex);
			
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", MapUtil.mapOf("user", (Object) userId), ex);
		}
	}

	@Override
	public List<User> getUsers() throws IdentityManagerException {
		
		LOG.warning("getUsers deprecated");
		
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}
	
	/**
	 * A null user list gives an empty result, not an error. Each returned map is turned into a
	 * User by the private getUser(Map).
	 */
	@Override
	public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
		
		LOG.info("getUsers requestingUserSession=" + requestingUserSession);

		List<User> result = new ArrayList<>();
		
		try {
			List<Map<String, Object>> users = KeycloakAdminApi.getUsers(this.oidcDiscoveryUrl, requestingUserSession);
			
			// A null response is treated the same as an empty list.
			if (users != null) {
				
				for (Map<String, Object> user : users) {
					
					result.add(getUser(user));
				}
			}

			return result;
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the users.", ex);

			throw ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the users.", ex);
			
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", ex);
		}
	}
	
	/**
	 * Walks the group tree depth first, adding each group before its sub-groups. For example, A
	 * with children B and C, where B has child D, is added in the order A, B, D, C. Because the
	 * result is a Set, whether two groups with the same name collapse depends on Organisation
	 * equality.
	 */
	@SuppressWarnings("unchecked")
	private void addKeycloakGroupsAsOrganisations(Set<Organisation> result, List<Map<String, Object>> groups, Map<String, Object> parentGroup) {
		
		if (groups != null) {
			
			for (Map<String, Object> group : groups) {
				
				result.add(getOrganisation(group, parentGroup));
				
				// A group with no subGroups entry ends the recursion for that branch.
				List<Map<String, Object>> subGroups = (List<Map<String, Object>>) group.get("subGroups");
				if (subGroups != null) {
					
					// The current group is passed as the parent of its children. getOrganisation
					// does not use that parent, so the hierarchy itself is not kept in the result.
					addKeycloakGroupsAsOrganisations(result, subGroups, group);
				}
			}
		}
	}

	@Override
	public Set<Organisation> getOrganisations() throws IdentityManagerException {
		
		LOG.warning("getOrganisations deprecated");
		
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}
	
	@Override
	public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {

		LOG.info("getOrganisations requestingUserSession=" + requestingUserSession);
		
		Set<Organisation> result = new HashSet<>();

		try {
			List<Map<String, Object>> groups = KeycloakAdminApi.getGroups(this.oidcDiscoveryUrl, requestingUserSession);
			// Top-level groups have no parent, so null is passed.
			addKeycloakGroupsAsOrganisations(result, groups, null);

			return result;
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the organisations.", ex);

			throw ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the organisations.", ex);
			
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS", ex);
		}
	}
	
	@Override
	public Set<Role> getRoles() throws IdentityManagerException {
		
		LOG.warning("getRoles deprecated");
		
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Collects roles from several admin responses into one set, so realm and client roles with the
	 * same name end up as one Role if RolesFactory returns equal instances.
	 */
	private static class KeycloakRolesCollector {
		
		private final Set<Role> roles = new HashSet<>();
		
		public KeycloakRolesCollector() {
		}
		
		/**
		 * A null response list is ignored, which lets a caller add an optional response without
		 * checking it first.
		 */
		public void addFromKeycloakResponse(List<Map<String, Object>> keycloakRoles) {
			
			if (keycloakRoles != null) {
				
				for (Map<String, Object> keycloakRole : keycloakRoles) {
					
					roles.add(createRole(keycloakRole));
				}
			}
		}
		
		/**
		 * Only the role's name field is read; every other attribute of the response map is
		 * dropped.
		 */
		private Role createRole(Map<String, Object> keycloakRole) {
			
			return RolesFactory.getRole((String) keycloakRole.get("name"));
		}
		
		/**
		 * Returns the internal set itself, so later additions to the collector would show in it.
		 */
		public Set<Role> asSet() {
			
			return this.roles;
		}
	}
	
	/**
	 * Returns all roles that are known to this identity provider instance.
	 * 
	 * @return The {@link Role} instances for all known roles.
	 * @throws IdentityManagerException
	 */
	@Override
	public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
		
		LOG.info("getRoles requestingUserSession=" + requestingUserSession);
		
		KeycloakRolesCollector rolesCollector = new KeycloakRolesCollector();
		
		// These two variables remember failures without aborting, so that the client-role request
		// still runs when the realm-role request fails.
		Exception realmRolesException = null;
		Exception clientRolesException = null;
		
		try {
			// If realm roles fail but client roles succeed, the caller gets only the client roles
			// and no exception, and the other way round.
			List<Map<String, Object>> realmRoles = KeycloakAdminApi.getRealmRoles(this.oidcDiscoveryUrl, requestingUserSession);
			rolesCollector.addFromKeycloakResponse(realmRoles);
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the realm-roles.", ex);

			realmRolesException = ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the realm-roles.", ex);

			realmRolesException = new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES", ex);
		}

		try {
			// Client roles are looked up for this provider's own clientId only.
			List<Map<String, Object>> clientRoles = KeycloakAdminApi.getClientRoles(this.oidcDiscoveryUrl, requestingUserSession, this.clientId);
			rolesCollector.addFromKeycloakResponse(clientRoles);
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the roles.", ex);

			clientRolesException = ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the roles.", ex);

			clientRolesException = new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES", ex);
		}
		
		// If we would return an empty list when an exception is thrown, it could be misleading.
		// We are only throwing an exception when both requests fail.
		// This solution is not ideal, but better than mixing the return of an empty list with an exception, in our opinion.
		if (realmRolesException != null && clientRolesException != null) {
			
			// When both requests fail, the realm-role exception is thrown and the client-role
			// exception is only logged. The cast holds because both catch branches store an
			// IdentityManagerException.
			throw (IdentityManagerException) realmRolesException;
		}
		
		return rolesCollector.asSet();
	}

	@Override
	public Set<Right> getRights() throws IdentityManagerException {
		
		LOG.warning("getRights deprecated");
		
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}
	
	@Override
	public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
		
		LOG.info("getRights requestingUserSession=" + requestingUserSession);

		// The identity server does not supply rights here, so they come from the fallback handler
		// if one is configured.
		if (this.unsupportedIdentityProviderOperationsFallbackHandler != null) {
			
			return this.unsupportedIdentityProviderOperationsFallbackHandler.getRights();
		}
		else {
			
			throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
		}
	}
	
	@Override
	public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {

		LOG.warning("getUserOrganisations deprecated");
		
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}
	
	@Override
	public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException {

		LOG.info("getUserOrganisations requestingUserSession=" + requestingUserSession + ", userId=" + userId);

		Set<Organisation> result = new HashSet<>();

		try {
			// The user's groups are flattened into organisations the same way as the global group
			// list, sub-groups included.
			List<Map<String, Object>> userGroups = KeycloakAdminApi.getUserGroups(this.oidcDiscoveryUrl, requestingUserSession, userId);
			addKeycloakGroupsAsOrganisations(result, userGroups, null);

			return result;
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the user groups.", ex);

			throw ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to get the user groups.", ex);

			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS", MapUtil.mapOf("user", (Object) userId), ex);
		}
	}

	@Override
	public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
		
		LOG.warning("getUserRoles deprecated");
		
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}
	
	/**
	 * Unlike getRoles, both requests share one try block, so any failure aborts the whole call and
	 * no partial result is returned.
	 */
	@Override
	public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {

		LOG.info("getUserRoles requestingUserSession=" + requestingUserSession + ", userId=" + userId);
		
		try {
			KeycloakRolesCollector rolesCollector = new KeycloakRolesCollector();
			
			List<Map<String, Object>> userRealmRoles = KeycloakAdminApi.getUserRealmRoles(this.oidcDiscoveryUrl, requestingUserSession, userId);
			rolesCollector.addFromKeycloakResponse(userRealmRoles);
			
			List<Map<String, Object>> userClientRoles = KeycloakAdminApi.getUserClientRoles(this.oidcDiscoveryUrl, requestingUserSession, userId, this.clientId);
			rolesCollector.addFromKeycloakResponse(userClientRoles);

			return rolesCollector.asSet();
		}
		catch (Exception ex) {
			
			// Every exception, including an IdentityManagerException from the admin API, is
			// wrapped here with the user as a message property.
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES", MapUtil.mapOf("user", (Object) userId), ex);
		}
	}

	@Override
	public Set<Right> getUserRights(String userId) throws IdentityManagerException {
		
		LOG.warning("getUserRights deprecated");
		
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}
	
	@Override
	public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {
		
		LOG.info("getUserRights requestingUserSession=" + requestingUserSession + ", userId=" + userId);

		if (this.unsupportedIdentityProviderOperationsFallbackHandler != null) {
			
			return this.unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(userId);
		}
		else {
			
			throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
		}
	}

	/**
	 * The username value fills the first three factory arguments. Missing keys give null values,
	 * while a non-String value causes a ClassCastException.
	 */
	private User getUser(Map<String, Object> user) {
		
		return UserFactory.getUser((String) user.get("username"), (String) user.get("username"), (String) user.get("username"), (String) user.get("firstName"), (String) user.get("lastName"), (String) user.get("email"));
	}
	
	/**
	 * Only the group name is used; the parentGroup argument has no effect on the Organisation that
	 * is built.
	 */
	private Organisation getOrganisation(Map<String, Object> group, Map<String, Object> parentGroup) {
		
		return OrganisationFactory.getOrganisation((String) group.get("name"));
	}

	@Override
	public void addUser(String userId, String userPassword) throws IdentityManagerException {
		
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}
	
	/**
	 * Forwards to the session-less overload, so this always throws an unsupported-operation
	 * exception.
	 */
	@Override
	public void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
	
		addUser(userId, userPassword);
	}
	
	@Override
	public void addUser(User user, String userPassword) throws IdentityManagerException {
		
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}
	
	/**
	 * The user is created by user name, unlike updateUser, which addresses the user by getId.
	 */
	@Override
	public void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException {
		
		try {
			KeycloakAdminApi.createUser(this.oidcDiscoveryUrl, requestingUserSession, user.getUserName(), user.getFirstName(), user.getLastName(), user.getEmail(), userPassword);
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to create the user " + user, ex);

			throw ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to create the user " + user, ex);
			
			// Wrapped failures here use the API-error code, while the read methods above use the
			// config code.
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
		}
	}

	@Override
	public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
		
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
	}
	
	@Override
	public void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
		
		addOrganisation(userId, orgName);
	}

	@Override
	public void addRight(String userId, String rightName) throws IdentityManagerException {
		
		// Rights are kept by the fallback handler. Any exception it throws, including an
		// IdentityManagerException, is wrapped with the IM_EXCEPTION code.
		if (this.unsupportedIdentityProviderOperationsFallbackHandler != null) {
			
			try {
				this.unsupportedIdentityProviderOperationsFallbackHandler.addRight(userId, rightName);
			}
			catch (Exception e) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", e);
			}
		}
		else {
			
			throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
		}
	}
	
	/**
	 * The session is ignored; the result depends only on whether a fallback handler is present.
	 */
	@Override
	public void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
		
		addRight(userId, rightName);
	}

	@Override
	public void addRole(String userId, String roleName) throws IdentityManagerException {
		
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
	}

	@Override
	public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
		
		addRole(userId, roleName);
	}
	
	@Override
	public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
		
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
		
		addOrganisationRole(orgName, roleName);
	}
	
	@Override
	public void deleteUser(String userId) throws IdentityManagerException {
		
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
	}
	
	/**
	 * Errors follow the same pattern as the other admin calls: known exceptions pass through and
	 * others are wrapped as API errors.
	 */
	@Override
	public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
		
		try {
			KeycloakAdminApi.deleteUser(this.oidcDiscoveryUrl, requestingUserSession, userId);
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to delete the user " + userId, ex);

			throw ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to delete the user " + userId, ex);
			
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER", ex);
		}
	}
	
	@Override
	public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
		
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
	}
	
	@Override
	public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
		
		deleteOrganisation(userId, orgName);
	}
	
	@Override
	public void deleteRole(String userId, String roleName) throws IdentityManagerException {
		
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
	}
	
	@Override
	public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
		
		deleteRole(userId, roleName);
	}
	
	@Override
	public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
		
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
	}
	
	@Override
	public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
		
		deleteOrganisationRole(orgName, roleName);
	}
	
	@Override
	public void deleteRight(String userId, String rightName) throws IdentityManagerException {
		
		// Same rule as addRight: the fallback handler is used if present, and its failures are
		// wrapped with IM_EXCEPTION.
		if (this.unsupportedIdentityProviderOperationsFallbackHandler != null) {
			
			try {
				this.unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(userId, rightName);
			}
			catch (Exception e) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", e);
			}
		}
		else {
			
			throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
		}
	}
	
	@Override
	public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
		
		deleteRight(userId, rightName);
	}

	@Override
	public void updateUser(User user) throws IdentityManagerException {
		
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
	}
	
	/**
	 * The user is addressed by getId here, and only first name, last name and e-mail are sent.
	 */
	@Override
	public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
		
		try {
			KeycloakAdminApi.updateUser(this.oidcDiscoveryUrl, requestingUserSession, user.getId(), user.getFirstName(), user.getLastName(), user.getEmail());
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to update the user " + user.getId(), ex);

			throw ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to update the user " + user.getId(), ex);
			
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", ex);
		}
	}

	/**
	 * Turns an identity-server error response into a message key plus message properties. The
	 * props map is the caller's defaultMessageProps, changed in place, so the caller must pass a
	 * mutable map.
	 */
	private static class KeycloakErrorResponseProcessor {
		
		private String message;
		
		private Map<String, Object> props;

		public KeycloakErrorResponseProcessor(String defaultMessage, Map<String, Object> defaultMessageProps, Map<String, Object> keycloakErrorResp) {
			
			LOG.info("KeycloakErrorResponseProcessor defaultMessage=" + defaultMessage + ", defaultMessageProps=" + defaultMessageProps + ", keycloakErrorResp=" + keycloakErrorResp);

			this.message = defaultMessage;
			this.props = defaultMessageProps;
			
			// Only one "error" property is set, chosen in this order: error_description, then
			// error, then errorMessage. If none of these is present, a fixed pointer to the logs
			// is used instead.
			if (keycloakErrorResp != null) {
				
				if (keycloakErrorResp.containsKey("error_description")) {
					
					props.put("error", keycloakErrorResp.get("error_description"));
				}
				else if (keycloakErrorResp.containsKey("error")) {
					
					props.put("error", keycloakErrorResp.get("error"));
				}
				else if (keycloakErrorResp.containsKey("errorMessage")) {
					
					props.put("error", keycloakErrorResp.get("errorMessage"));
				}
				else {
					
					LOG.severe("Please inform the BPC developers that the Keycloak error response has been changed. Received error response: " + keycloakErrorResp);
					
					props.put("error", "Keycloak error can be found in the BPC logs.");
				}
			}
			else {
				
				// A null response still leaves an "error" key in the props, with a null value.
				props.put("error", null);
			}

			// This second check runs separately from the one above. For a known password-policy
			// error, error_description may have filled the "error" property while "error" supplies
			// the key.
			if (keycloakErrorResp != null && keycloakErrorResp.containsKey("error")) {

				String errorKey = (String) keycloakErrorResp.get("error");
				
				//`Keys` must match Keycloak properties
				//`Values` are the expected number of dynamic parts within the error description
				final Map<String, Object> knownErrorKeys = MapUtil.mapOf(
					"invalidPasswordMinLengthMessage", 1
					, "invalidPasswordMinLowerCaseCharsMessage", 1
					, "invalidPasswordMinDigitsMessage", 1
					, "invalidPasswordMinUpperCaseCharsMessage", 1
					, "invalidPasswordMinSpecialCharsMessage", 1
					, "invalidPasswordNotUsernameMessage", 0
					, "invalidPasswordNotEmailMessage", 0
					, "invalidPasswordRegexPatternMessage", 0
					, "invalidPasswordHistoryMessage", 1
					, "invalidPasswordBlacklistedMessage", 0
					, "invalidPasswordGenericMessage", 0
				);
				
				// Unknown error keys leave the message as defaultMessage.
				if (knownErrorKeys.containsKey(errorKey)) {
					
					// For example, defaultMessage M with error invalidPasswordMinLengthMessage
					// gives the message M.KEYCLOAK.invalidPasswordMinLengthMessage.
					this.message = defaultMessage + ".KEYCLOAK." + errorKey;

					// The -1 default cannot be reached here, because containsKey was checked
					// above. Keys mapped to 0 never add a value property.
					int numberOfUsedDynamicParams = MapUtil.getValueAsInt(knownErrorKeys, errorKey, -1);

					if (numberOfUsedDynamicParams == 1 && keycloakErrorResp.containsKey("error_description")) {

						// For example, a description saying the minimum length is 8 gives the
						// value "8". Every digit in the text is joined together, so "1 of 12"
						// would give "112".
						String errorDescription = (String) keycloakErrorResp.get("error_description");
						
						//extract number => no translation of digits or any cross-checks for correctness!
						final String strippedNonDigits = errorDescription.replaceAll("\\D+", "");
						
						// A description with no digits adds no value property.
						if (!StringUtil.isNullOrEmpty(strippedNonDigits)) {

							props.put("value", strippedNonDigits);
						}
					}
				}
			}
		}

		public String getMessage() {
			return this.message;
		}

		public Map<String, Object> getProps() {
			return this.props;
		}
	}
	
	/**
	 * Only the user name is logged; the password is deliberately replaced by dots.
	 */
	@Override
	public void updateUserPassword(String userName, String userPassword) throws IdentityManagerException {
		
		LOG.info("updateUserPassword userName=" + userName + ", userPassword=...");

		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Updates the password of the user with the given user ID. 
	 * 
	 * @param requestingUserSession The user session of the requesting user.
	 * @param userId The ID of the user whose password shall be updated.
	 * @param userPassword The new user password.
	 * @throws IdentityManagerException
	 */
	@Override
	public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {

		try {
			// The userId is passed straight to the admin API with the new password; this class
			// does not check the password itself.
			KeycloakAdminApi.updateUserPassword(this.oidcDiscoveryUrl, requestingUserSession, userId, userPassword);
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to update the user password for" + userId, ex);

			throw ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to update the user password for" + userId, ex);
			
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", ex);
		}
	}

	@Override
	public boolean checkUserPassword(String userName, String userPassword) throws IdentityManagerException {
		
		LOG.info("checkUserPassword userName=" + userName + ", userPassword=...");
		
		throw new IdentityManagerUnsupportedOperationException("no longer supported");
	}

	/**
	 * Forwards to the session-less overload, so this always throws an unsupported-operation
	 * exception.
	 */
	@Override
	public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
		
		return checkUserPassword(userId, userPassword);
	}

	/**
	 * Swaps the requesting user's access token for tokens of another user through the OAuth
	 * token-exchange grant, and returns a new session built from them. The requesting session must
	 * hold an oidc.accessToken entry in its sensitive data.
	 */
	public UserSession impersonateUser(UserSession requestingUserSession, HttpServletRequest req, String userName) throws IdentityManagerException {
		
		LOG.info("impersonateUser req=..., currentUserAccessToken=..., userName=" + userName);

		Client client = null;

		try {
			// This inherited call runs before the access token is read, so the exchange uses the
			// token as it stands after that call.
			refreshTokensWithFocusOnExpiredAccessToken(requestingUserSession);
			
			//The current user's access token is used for the swap.
			//Keycloak supports "token exchange" that, simply stated, allows swapping the current user's valid access token (without further authentication).
			String currentUserAccessToken = requestingUserSession.getSensitiveCustomData().get("oidc.accessToken").toString();
			
			// The exchange needs the target's internal id, not the user name, so the user is
			// looked up first.
			Map<String, Object> user = KeycloakAdminApi.getUserByUserName(this.oidcDiscoveryUrl, requestingUserSession, userName);

			if (user == null)
				throw new UserNotFoundException(userName);
			
			String keycloakUserId = (String) user.get("id");
			
			// The token endpoint comes from the metadata chosen for this request's URL, not from a
			// fixed address.
			OIDCProviderMetadata oidcProviderMetadata = this.providerMetadata.getOIDCProviderMetadataForRequestUrl(req.getRequestURL().toString());
			
			client = RestWebServiceClientFactory.newClient(false);
	        WebTarget target = client.target(oidcProviderMetadata.getTokenEndpointURI());
	        // requested_subject names the user to impersonate, and subject_token is the caller's
	        // own token, which the server uses to authorize the swap.
	        Form form = new Form()
	        	.param("client_id", this.clientId)
	        	.param("client_secret", this.clientSecret)
				.param("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange")
				.param("subject_token", currentUserAccessToken)
				.param("scope", "openid")
				.param("requested_subject", keycloakUserId);
	        // The request is sent asynchronously but waited on at once. A TimeoutException after
	        // 30 seconds ends up in the generic catch block and is wrapped there.
	        Future<Response> response = target
				.request("application/x-www-form-urlencoded")
				.accept("application/json")
				.buildPost(Entity.form(form)).submit(Response.class);
			Response r = response.get(30, TimeUnit.SECONDS);
			String respAsString = r.readEntity(String.class);
			// The body is parsed as JSON before the status is checked, so error responses can also
			// supply their messages.
			Map<String, Object> respMap = JsonUtil.getInstance().jsonStringAsMap(respAsString);
			
			// For a non-2xx status, error_description is used as the exception message if present,
			// otherwise error. The message then reaches the wrapped exception as its "error"
			// property.
			if (!Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
				
				if (respMap.containsKey("error_description"))
					throw new Exception((String) respMap.get("error_description"));
				
				throw new Exception((String) respMap.get("error"));
			}

			// Only successful responses get here. They are parsed as an OIDC token response and
			// turned into a new session by the inherited createUserSession.
			OIDCTokenResponse oidcTokenResponse = (OIDCTokenResponse) OIDCTokenResponseParser.parse(new JSONObject(respMap));
            return createUserSession(oidcTokenResponse, oidcProviderMetadata);
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to impersonate user '" + userName + "'.", ex);
			
			throw ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to impersonate user '" + userName + "'.", ex);
			
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_IMPERSONATE_USER", MapUtil.mapOf("user", (Object) userName, "error", (Object) ex.getMessage() ), ex);
		}
		finally {
			// The client is closed on every path, including failures before or after the request.
			if (client != null)
				client.close();
		}
	}

	public void updateUserLanguage(UserSession requestingUserSession, String userId, String language) throws IdentityManagerException {

		try {
			// Locale is stored as a user attribute whose value is a one-element list holding the
			// given language.
			KeycloakAdminApi.updateUserAttributes(this.oidcDiscoveryUrl, requestingUserSession, userId, MapUtil.mapOf("locale", ListUtil.listOf(language)));
		}
		catch (IdentityManagerException ex) {
			
			LOG.log(Level.SEVERE, "Failed to update the user " + userId, ex);

			throw ex;
		}
		catch (Exception ex) {
			
			LOG.log(Level.SEVERE, "Failed to update the user " + userId, ex);
			
			throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", ex);
		}
	}
	
	public String getUpdateProfileUrl(String requestUrl) throws IdentityProviderException {

		// Builds the authorization-endpoint URL with kc_action=UPDATE_PROFILE. For example,
		// endpoint E and client id c give
		// E?client_id=c&response_type=code&scope=openid+profile&kc_action=UPDATE_PROFILE.
		return getAuthorizationEndpointURI(requestUrl) + "?client_id=" + clientId + "&response_type=code&scope=openid+profile&kc_action=UPDATE_PROFILE";
	}

	public String getUpdatePasswordUrl(String requestUrl) throws IdentityProviderException {

		// Same as the profile URL except for the action: UPDATE_PASSWORD.
		return getAuthorizationEndpointURI(requestUrl) + "?client_id=" + clientId + "&response_type=code&scope=openid+profile&kc_action=UPDATE_PASSWORD";
	}

	public String getConfigureTotpUrl(String requestUrl) throws IdentityProviderException {

		// Same as the profile URL except for the action: CONFIGURE_TOTP.
		return getAuthorizationEndpointURI(requestUrl) + "?client_id=" + clientId + "&response_type=code&scope=openid+profile&kc_action=CONFIGURE_TOTP";
	}

	private String getAuthorizationEndpointURI(String requestUrl) throws IdentityProviderException {

		// The metadata is chosen by request URL, so the endpoint can differ from one incoming
		// request URL to another.
		OIDCProviderMetadata oidcProviderMetadata = this.providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl);
		
		return oidcProviderMetadata.getAuthorizationEndpointURI().toString();
	}
}
