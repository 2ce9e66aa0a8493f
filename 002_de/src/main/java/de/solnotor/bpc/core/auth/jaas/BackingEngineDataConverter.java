/*
 * Turns what a Karaf JAAS BackingEngine reports (user, group and role principals) into the
 * application's User, Organisation and Role objects through their factories. Every role lookup,
 * for a user or a group, runs through getRolesOfPrincipal and asRoles, so both kinds of principal
 * share one conversion path. Most methods return an empty collection, or null in getUser, when the
 * engine is null instead of calling it. getUserRoles and getUserOrganisations can first check that
 * the user exists and throw IdentityManagerException if not. All methods are static and keep no
 * state.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.auth.User;
import de.solnotor.bpc.auth.UserFactory;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;

/*
converts datas provided by BackingEngine
*/
public class BackingEngineDataConverter {

    /**
     * Returns null when the engine or id is null or when lookupUser finds no principal, so callers
     * must handle null rather than an empty User.
     */
    public static User getUser(BackingEngine backingEngine, String userId) {
        User result = null;
        if ((backingEngine != null) && (userId != null)) {
            UserPrincipal userPrincipal = backingEngine.lookupUser(userId);
            if (userPrincipal != null) {
                result = UserFactory.getUser(userPrincipal);
            }
        }
        return result;
    }

    public static List<User> getUsers(BackingEngine backingEngine) {
        List<User> result = new ArrayList<>();
        if (backingEngine != null) {
            List<UserPrincipal> userPrincipals = backingEngine.listUsers();
            // Each listed principal becomes one User, in the engine's list order.
            for (UserPrincipal userPrincipal : userPrincipals) {
                result.add(UserFactory.getUser(userPrincipal));
            }
        }
        return result;
    }

    /**
     * Union of the roles held directly by any user and any group; entries the set sees as equal
     * under Role's equals and hashCode appear once.
     */
    public static Set<Role> getRoles(BackingEngine backingEngine) {
        Set<Role> result = new HashSet<>();
        if (backingEngine != null) {
            result.addAll(getRolesOfAllUsers(backingEngine));
            result.addAll(getRolesOfAllOrganisations(backingEngine));
        }
        return result;
    }

    private static Set<Role> getRolesOfAllUsers(BackingEngine backingEngine) {
        Set<Role> result = new HashSet<>();
        if (backingEngine != null) {
            // Asks listRoles once per listed user, so the cost grows with the number of users.
            List<UserPrincipal> userPrincipals = backingEngine.listUsers();
            for (UserPrincipal userPrincipal : userPrincipals) {
                result.addAll(getRolesOfUser(backingEngine, userPrincipal));
            }
        }
        return result;
    }

    private static Set<Role> getRolesOfAllOrganisations(BackingEngine backingEngine) {
        Set<Role> result = new HashSet<>();
        if (backingEngine != null) {
            Map<GroupPrincipal, String> groupPrincipalStringMap = backingEngine.listGroups();
            // Only the map's GroupPrincipal keys are used; the String values are ignored.
            for (GroupPrincipal groupPrincipal : groupPrincipalStringMap.keySet()) {
                result.addAll(getRolesOfOrganisation(backingEngine, groupPrincipal));
            }
        }
        return result;
    }


    public static Set<Role> getUserRoles(BackingEngine backingEngine, String userId, boolean checkIfUserExists) throws IdentityManagerException {
        // The principal is built from the raw id, so the existence check works only if
        // UserPrincipal equality matches the entries listUsers returns.
        UserPrincipal userPrincipal = new UserPrincipal(userId);
        // With the check off, an unknown id is not rejected and yields whatever listRoles returns
        // for it, for example an empty set.
        if (checkIfUserExists) {
            List<UserPrincipal> userPrincipals = backingEngine.listUsers();
            if (!userPrincipals.contains(userPrincipal)) {
                throw new IdentityManagerException(CoreErrorCode.IM_USER_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND", MapUtil.mapOf("user", userId));
            }
        }
        return getRolesOfUser(backingEngine, userPrincipal);
    }

    private static Set<Role> getRolesOfUser(BackingEngine backingEngine, UserPrincipal userPrincipal) {
        return getRolesOfPrincipal(backingEngine, userPrincipal);
    }

    private static Set<Role> getRolesOfOrganisation(BackingEngine backingEngine, GroupPrincipal groupPrincipal) {
        return getRolesOfPrincipal(backingEngine, groupPrincipal);
    }


    /**
     * Shared by the user and group paths; a null engine or principal gives an empty set instead of
     * a call to listRoles.
     */
    private static Set<Role> getRolesOfPrincipal(BackingEngine backingEngine, Principal principal) {
        Set<Role> result = new HashSet<>();
        if ((backingEngine != null) && (principal != null)) {
            List<RolePrincipal> rolePrincipals = backingEngine.listRoles(principal);
            result.addAll(asRoles(rolePrincipals));
        }
        return result;
    }


    /**
     * A null list yields an empty set; each RolePrincipal is mapped by RolesFactory.getRole.
     */
    public static Set<Role> asRoles(List<RolePrincipal> rolePrincipals) {
        Set<Role> result = new HashSet<>();
        if (rolePrincipals != null) {
            for (RolePrincipal rolePrincipal : rolePrincipals) {
                result.add(RolesFactory.getRole(rolePrincipal));
            }
        }
        return result;
    }

    public static Set<Organisation> getOrganisations(BackingEngine backingEngine) {
        Set<Organisation> result = new HashSet<>();
        if (backingEngine != null) {
            Map<GroupPrincipal, String> groupPrincipalStringMap = backingEngine.listGroups();
            for (GroupPrincipal groupPrincipal : groupPrincipalStringMap.keySet()) {
                result.add(OrganisationFactory.getOrganisation(groupPrincipal));
            }
        }
        return result;
    }


    public static Set<Organisation> getUserOrganisations(BackingEngine backingEngine, String userId, boolean checkIfUserExists) throws IdentityManagerException {
        UserPrincipal userPrincipal = new UserPrincipal(userId);
        // Same existence check and error as getUserRoles, with the user id passed as the "user"
        // parameter.
        if (checkIfUserExists) {
            List<UserPrincipal> userPrincipals = backingEngine.listUsers();
            if (!userPrincipals.contains(userPrincipal)) {
                throw new IdentityManagerException(CoreErrorCode.IM_USER_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND", MapUtil.mapOf("user", userId));
            }
        }
        return getOrganisationsOfUser(backingEngine, userPrincipal);
    }

    private static Set<Organisation> getOrganisationsOfUser(BackingEngine backingEngine, UserPrincipal userPrincipal) {
        Set<Organisation> result = new HashSet<>();
        if ((backingEngine != null) && (userPrincipal != null)) {
            // Uses the per-principal listGroups overload, unlike getOrganisations, which takes
            // every group from the map overload.
            List<GroupPrincipal> groupPrincipals = backingEngine.listGroups(userPrincipal);
            for (GroupPrincipal groupPrincipal : groupPrincipals) {
                result.add(OrganisationFactory.getOrganisation(groupPrincipal));
            }
        }
        return result;
    }

}
