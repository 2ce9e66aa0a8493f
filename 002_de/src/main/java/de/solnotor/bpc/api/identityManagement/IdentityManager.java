/*
 * Declares the operations an identity store must offer: reads of users, organisations, roles and
 * rights, either all of them or those linked to one user id, writes that link or unlink a user
 * with an organisation, role or right and an organisation with a role, and password update and
 * check. Every method except destroy declares IdentityManagerException, so callers handle store
 * failures through one exception type; IdentityManagerPlaceholder implements all of them by
 * throwing it.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.User;

import java.util.List;
import java.util.Set;

public interface IdentityManager {

    void destroy();

    User getUser(String userId) throws IdentityManagerException;

    /**
     * Users come back as a List while organisations, roles and rights come back as Sets, so only
     * the user listing may carry an order or repeated entries.
     */
    List<User> getUsers() throws IdentityManagerException;

    Set<Organisation> getOrganisations() throws IdentityManagerException;

    Set<Role> getRoles() throws IdentityManagerException;

    Set<Right> getRights() throws IdentityManagerException;

    Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException;

    Set<Role> getUserRoles(String userId) throws IdentityManagerException;

    Set<Right> getUserRights(String userId) throws IdentityManagerException;

    void addUser(String userId, String userPassword) throws IdentityManagerException;

    void addUser(User user, String userPassword) throws IdentityManagerException;

    void addOrganisation(String userId, String orgName) throws IdentityManagerException;

    void addRole(String userId, String roleName) throws IdentityManagerException;

    void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException;

    void addRight(String userId, String rightName) throws IdentityManagerException;

    void deleteUser(String userId) throws IdentityManagerException;

    void deleteOrganisation(String userId, String orgName) throws IdentityManagerException;

    void deleteRole(String userId, String roleName) throws IdentityManagerException;

    void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException;

    void deleteRight(String userId, String rightName) throws IdentityManagerException;

    void updateUser(User user) throws IdentityManagerException;

    void updateUserPassword(String userId, String userPassword) throws IdentityManagerException;

    boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException;

}
