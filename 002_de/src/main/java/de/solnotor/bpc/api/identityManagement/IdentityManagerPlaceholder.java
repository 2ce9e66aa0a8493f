/*
 * Stands in for a real identity store with one shared instance that holds no state: every
 * operation logs its own name at FINEST and then, apart from destroy, throws
 * IdentityManagerException with the IM_UNSUPPORTED_OPERATION code and a message key naming that
 * operation. Callers obtain it through getInstance, and since nothing is ever stored, calls can
 * come in any order and a refused call leaves nothing changed.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.User;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Placeholder implementation for the IdentityManager interface.
 * Every operation except destroy throws an unsupported operation error.
 */
public class IdentityManagerPlaceholder implements IdentityManager {
    /**
     * Logs only at FINEST, so these traces appear only when this logger is configured to that
     * level; each entry carries just the method name, never the user id or password passed in.
     */
    private static final Logger LOG = Logger.getLogger(IdentityManagerPlaceholder.class.getName());

    /**
     * Created eagerly when the class is initialised, so getInstance needs no locking and returns
     * the same object on every call.
     */
    private static final IdentityManagerPlaceholder instance = new IdentityManagerPlaceholder();

    /**
     * Private so that code outside this class cannot create further instances and must go through
     * getInstance.
     */
    private IdentityManagerPlaceholder() {
    }

    public static IdentityManagerPlaceholder getInstance() {
        LOG.log(Level.FINEST, "getInstance");
        return instance;
    }

    @Override
    public void destroy() {
        // Only logs; there is nothing to release, so repeated calls are harmless and later calls
        // to other methods behave exactly as before.
        LOG.log(Level.FINEST, "destroy");
    }

    @Override
    public User getUser(String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUser");
        // Each throw uses the same IM_UNSUPPORTED_OPERATION code and only the message key differs,
        // so code that needs to know which operation was refused must read the message, not the
        // code.
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED");
    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUsers");
        // Throws rather than returning an empty list, so callers cannot mistake this placeholder
        // for a store that simply has no users.
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED");
    }

    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        LOG.log(Level.FINEST, "getOrganisations");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED");
    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        LOG.log(Level.FINEST, "getRoles");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED");
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        LOG.log(Level.FINEST, "getRights");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUserOrganisations");
        // Refuses the per-user lookups the same way whatever the userId, so an unknown or null id
        // yields the same error as a known one.
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED");
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUserRoles");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED");
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUserRights");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED");
    }

    @Override
    public void addUser(String userId, String userPassword) throws IdentityManagerException {
        LOG.log(Level.FINEST, "addUser");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        LOG.log(Level.FINEST, "addUser");
        // Both addUser overloads throw the same message key, so the error alone does not tell
        // which overload was called.
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        LOG.log(Level.FINEST, "addOrganisation");
        // The message key for this method speaks of adding a user to an organisation, not of
        // creating an organisation, matching the userId and orgName parameters.
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void addRole(String userId, String roleName) throws IdentityManagerException {
        LOG.log(Level.FINEST, "addRole");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        LOG.log(Level.FINEST, "addOrganisationRole");
        // Organisation-level role changes are refused with their own key, distinct from the
        // per-user addRole key above.
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        LOG.log(Level.FINEST, "addRight");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
    }

    @Override
    public void deleteUser(String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "deleteUser");
        // Each delete method mirrors an add method with a matching DELETE key, so paired add and
        // delete calls fail in the same way.
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        LOG.log(Level.FINEST, "deleteOrganisation");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteRole(String userId, String roleName) throws IdentityManagerException {
        LOG.log(Level.FINEST, "deleteRole");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        LOG.log(Level.FINEST, "deleteOrganisationRole");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        LOG.log(Level.FINEST, "deleteRight");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {
        LOG.log(Level.FINEST, "updateUser");
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
    }

    @Override
    public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {
        LOG.log(Level.FINEST, "updateUserPassword");
        // Refused without reading the password argument at all.
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
    }

    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
        LOG.log(Level.FINEST, "checkUserPassword");
        // Never returns a boolean: every password check against this placeholder ends in the
        // exception, so a caller that only handles true and false will see the exception instead.
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
    }

}
