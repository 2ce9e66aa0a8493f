/*
 * Implements every IdentityManager operation by logging the method name at debug level and then
 * throwing IdentityManagerUnsupportedOperationException, so no user, organisation, role, right or
 * password data is ever read or written. The deprecated and session-based overloads of each
 * operation throw with the same string, and no argument is looked at, the UserSession included.
 * getInstance hands out one shared instance, created on the first call and kept in a static field
 * until destroySingleton clears it. destroy only logs and leaves that field alone.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Placeholder IdentityManager which rejects every operation as unsupported.
 */
public class IdentityManagerPlaceholder implements IdentityManager {
	/**
	 * Shared debug logger; each method logs only its own name, never its arguments, so the
	 * passwords given to addUser or checkUserPassword are not written to the log.
	 */
	private static final Logger LOGGER = LogManager.getLogger(IdentityManagerPlaceholder.class);

	/**
	 * Null until the first getInstance call, and null again after destroySingleton.
	 */
	private static IdentityManagerPlaceholder instance = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private IdentityManagerPlaceholder() {
	}

	/**
	 * Returns the stored instance, or creates one when the field is null; after destroySingleton
	 * the next call builds a new object, and references taken earlier are no longer the one
	 * returned.
	 */
	public static IdentityManagerPlaceholder getInstance() {
		// Logged on every call, not only when an instance is created.
		LOGGER.debug("getInstance");
		if (instance == null) {
			instance = new IdentityManagerPlaceholder();
		}
		return instance;
	}

	/**
	 * Resets the singleton, so the next call of {@link #getInstance()} creates a
	 * new instance.
	 */
	public static void destroySingleton() {
		// destroy is not called on the old instance; the reference is simply dropped.
		instance = null;
	}

	@Override
	public void destroy() {
		// There is nothing to release, so the call only logs; the singleton field stays set until
		// destroySingleton.
		LOGGER.debug("destroy");
	}

	@Override
	public User getUser(String userId) throws IdentityManagerException {
		LOGGER.debug("getUser");
		// The userId is never checked, so a null or unknown ID gets this same exception rather
		// than a lookup error.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED");
	}

	@Override
	public User getUser(UserSession userSession, String userId) throws IdentityManagerException {
		LOGGER.debug("getUser");
		// The session is ignored; a null session gives the same exception as the deprecated
		// overload.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED");
	}

	@Override
	public List<User> getUsers() throws IdentityManagerException {
		LOGGER.debug("getUsers");
		// Declared to return a List but never returns, so callers never get an empty list from
		// here and must handle the exception instead.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED");
	}

	@Override
	public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
		LOGGER.debug("getUsers");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED");
	}

	@Override
	public Set<Organisation> getOrganisations() throws IdentityManagerException {
		LOGGER.debug("getOrganisations");
		// getOrganisations, getRoles and getRights each throw with their own string, so the
		// exception shows which lookup was tried.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED");
	}

	@Override
	public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {
		LOGGER.debug("getOrganisations");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED");
	}

	@Override
	public Set<Role> getRoles() throws IdentityManagerException {
		LOGGER.debug("getRoles");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED");
	}

	@Override
	public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
		LOGGER.debug("getRoles");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED");
	}

	@Override
	public Set<Right> getRights() throws IdentityManagerException {
		LOGGER.debug("getRights");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
	}

	@Override
	public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
		LOGGER.debug("getRights");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
	}

	@Override
	public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
		LOGGER.debug("getUserOrganisations");
		// Every per-user lookup throws before userId is used, so known and unknown users give the
		// same result.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED");
	}

	@Override
	public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId)
			throws IdentityManagerException {
		LOGGER.debug("getUserOrganisations");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED");
	}

	@Override
	public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
		LOGGER.debug("getUserRoles");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED");
	}

	@Override
	public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {
		LOGGER.debug("getUserRoles");
		// Same string as the deprecated getUserRoles; the session and user ID are not read.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED");
	}

	@Override
	public Set<Right> getUserRights(String userId) throws IdentityManagerException {
		LOGGER.debug("getUserRights");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED");
	}

	@Override
	public Set<Right> getUserRights(UserSession requestingUserSession, String userId)
			throws IdentityManagerException {
		LOGGER.debug("getUserRights");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED");
	}

	@Override
	public void addUser(String userId, String userPassword) throws IdentityManagerException {
		LOGGER.debug("addUser");
		// All four addUser overloads share one string, so the exception does not tell which form
		// was called.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	@Override
	public void addUser(UserSession requestingUserSession, String userId, String userPassword)
			throws IdentityManagerException {
		LOGGER.debug("addUser");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	@Override
	public void addUser(User user, String userPassword) throws IdentityManagerException {
		LOGGER.debug("addUser");
		// The User object is not read; passing null still ends in the unsupported-operation
		// exception.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	@Override
	public void addUser(UserSession requestingUserSession, User user, String userPassword)
			throws IdentityManagerException {
		LOGGER.debug("addUser");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	@Override
	public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
		LOGGER.debug("addOrganisation");
		// The string speaks of adding a user to an organisation, which matches the
		// userId-then-orgName parameters.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void addOrganisation(UserSession requestingUserSession, String userId, String orgName)
			throws IdentityManagerException {
		LOGGER.debug("addOrganisation");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");

	}

	@Override
	public void addRole(String userId, String roleName) throws IdentityManagerException {
		LOGGER.debug("addRole");
		// addRole and addRight use separate strings, so the exception shows whether a role or a
		// right was being added.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
	}

	@Override
	public void addRole(UserSession requestingUserSession, String userId, String roleName)
			throws IdentityManagerException {
		LOGGER.debug("addRole");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
	}

	@Override
	public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
		LOGGER.debug("addOrganisationRole");
		// Organisation-level role changes use their own string, distinct from the user-level
		// addRole one.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName)
			throws IdentityManagerException {
		LOGGER.debug("addOrganisationRole");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");

	}

	@Override
	public void addRight(String userId, String rightName) throws IdentityManagerException {
		LOGGER.debug("addRight");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
	}

	@Override
	public void addRight(UserSession requestingUserSession, String userId, String rightName)
			throws IdentityManagerException {
		LOGGER.debug("addRight");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
	}

	@Override
	public void deleteUser(String userId) throws IdentityManagerException {
		LOGGER.debug("deleteUser");
		// Deletion fails like every other call, so nothing is removed; callers must treat the
		// exception as a failed delete.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
	}

	@Override
	public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
		LOGGER.debug("deleteUser");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
	}

	@Override
	public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
		LOGGER.debug("deleteOrganisation");
		// Same string for both overloads; neither the user ID nor the organisation name is checked
		// before throwing.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName)
			throws IdentityManagerException {
		LOGGER.debug("deleteOrganisation");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteRole(String userId, String roleName) throws IdentityManagerException {
		LOGGER.debug("deleteRole");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
	}

	@Override
	public void deleteRole(UserSession requestingUserSession, String userId, String roleName)
			throws IdentityManagerException {
		LOGGER.debug("deleteRole");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
	}

	@Override
	public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
		LOGGER.debug("deleteOrganisationRole");
		// Organisation-level role removal has its own string, distinct from the user-level
		// deleteRole one.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName)
			throws IdentityManagerException {
		LOGGER.debug("deleteOrganisationRole");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteRight(String userId, String rightName) throws IdentityManagerException {
		LOGGER.debug("deleteRight");
		// Like addRight, both overloads throw before rightName is looked at.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
	}

	@Override
	public void deleteRight(UserSession requestingUserSession, String userId, String rightName)
			throws IdentityManagerException {
		LOGGER.debug("deleteRight");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
	}

	@Override
	public void updateUser(User user) throws IdentityManagerException {
		LOGGER.debug("updateUser");
		// No change is applied; the passed User is left untouched.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
	}

	@Override
	public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
		LOGGER.debug("updateUser");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
	}

	@Override
	public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {
		LOGGER.debug("updateUserPassword");
		// The new password is discarded without being stored or logged.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
	}

	@Override
	public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword)
			throws IdentityManagerException {
		LOGGER.debug("updateUserPassword");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
	}

	@Override
	public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
		LOGGER.debug("checkUserPassword");
		// Never returns true or false; every call ends in the exception, so callers cannot read
		// the result as a rejected password.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
	}

	@Override
	public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword)
			throws IdentityManagerException {
		LOGGER.debug("checkUserPassword");
		// Same string as the deprecated overload; the session, ID and password are all ignored.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
	}
}
