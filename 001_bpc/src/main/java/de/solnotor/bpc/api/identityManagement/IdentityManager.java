/*
 * Declares operations to read, add, delete and update users, organisations, roles, rights and
 * passwords, plus destroy to end the connection. Every operation except destroy comes in two
 * overloads. One is marked deprecated for removal. The other takes the requesting UserSession as
 * its first parameter and otherwise has the same parameters. All operations except destroy declare
 * IdentityManagerException, so callers handle failures through that one type whichever
 * implementation is plugged in.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.List;
import java.util.Set;

/**
 * Interface which needs to be implemented for identity management of
 * users/organisations/roles/rights.
 */
public interface IdentityManager {

	/**
	 * Destroy identity management connection
	 */
	void destroy();

	/**
	 * Every session-less overload below is marked for removal in the same way; its paired overload
	 * only adds the UserSession in front.
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	User getUser(String userId) throws IdentityManagerException;

	/**
	 * requestingUserSession is the caller's session; userId separately names the user being looked
	 * up.
	 */
	User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	List<User> getUsers() throws IdentityManagerException;

	/**
	 * The only lookup returning a List; organisations, roles and rights come back as Sets.
	 */
	List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	Set<Organisation> getOrganisations() throws IdentityManagerException;

	/**
	 * The lookups without a userId take no filter at all, unlike the per-user lookups further
	 * down.
	 */
	Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	Set<Role> getRoles() throws IdentityManagerException;

	Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	Set<Right> getRights() throws IdentityManagerException;

	Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException;

	/**
	 * Per-user lookups take the user's ID as a plain string after the session.
	 */
	Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId)
			throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	Set<Role> getUserRoles(String userId) throws IdentityManagerException;

	Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	Set<Right> getUserRights(String userId) throws IdentityManagerException;

	Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	void addUser(String userId, String userPassword) throws IdentityManagerException;

	void addUser(UserSession requestingUserSession, String userId, String userPassword)
			throws IdentityManagerException;

	/**
	 * addUser has two session-less forms, one from a bare ID and one from a User object, and each
	 * has a session counterpart, giving four overloads in all.
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	void addUser(User user, String userPassword) throws IdentityManagerException;

	void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException;

	/**
	 * The user ID comes first and the organisation name second; addRole, addRight and their delete
	 * counterparts follow the same user-then-name order.
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	void addOrganisation(String userId, String orgName) throws IdentityManagerException;

	void addOrganisation(UserSession requestingUserSession, String userId, String orgName)
			throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	void addRole(String userId, String roleName) throws IdentityManagerException;

	void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException;

	/**
	 * Unlike addRole, the first argument here is an organisation name, not a user ID.
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException;

	void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName)
			throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	void addRight(String userId, String rightName) throws IdentityManagerException;

	void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	void deleteUser(String userId) throws IdentityManagerException;

	void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException;

	/**
	 * Mirrors addOrganisation: the user ID comes first, then the organisation name.
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	void deleteOrganisation(String userId, String orgName) throws IdentityManagerException;

	void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName)
			throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	void deleteRole(String userId, String roleName) throws IdentityManagerException;

	void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException;

	void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName)
			throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	void deleteRight(String userId, String rightName) throws IdentityManagerException;

	void deleteRight(UserSession requestingUserSession, String userId, String rightName)
			throws IdentityManagerException;

	/**
	 * updateUser has no password parameter; password changes go through updateUserPassword.
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	void updateUser(User user) throws IdentityManagerException;

	void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	void updateUserPassword(String userId, String userPassword) throws IdentityManagerException;

	void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword)
			throws IdentityManagerException;

	@Deprecated(since = "4.2", forRemoval = true)
	boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException;

	/**
	 * The only operation with a boolean result; it takes the plain password string alongside the
	 * user ID.
	 */
	boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword)
			throws IdentityManagerException;
}
