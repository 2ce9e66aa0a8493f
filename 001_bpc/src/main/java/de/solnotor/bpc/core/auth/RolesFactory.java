/*
 * Maps role names to Role objects. The three built-in names are matched without regard to case,
 * and each returns one shared instance. Any other name gets a new RoleImpl, and getRoles applies
 * the same mapping to a whole collection.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Role;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RolesFactory {

    private static final Role BPC_ADMIN_ROLE = new BpcAdminRoleImpl();
    private static final Role BPC_USER_ROLE = new BpcUserRoleImpl();
    private static final Role FRONTEND_BLOCKER_ROLE = new FrontendBlockerRoleImpl();

    /**
     * roleName must not be null, because equalsIgnoreCase is called on it. For example, "BPCADMIN"
     * and "BpcAdmin" both return the shared admin instance.
     */
    public static Role getRole(String roleName) {
        if (roleName.equalsIgnoreCase("bpcadmin")) {
            return getBpcAdminRole();
        } else if (roleName.equalsIgnoreCase("bpcuser")) {
            return getBpcUserRole();
        } else if (roleName.equalsIgnoreCase("bpcNoFrontend")) {
            return getFrontendBlockerRole();
        }
        return new RoleImpl(roleName);
    }

    public static Role getRole(Principal principal) {
        return getRole(principal.getName());
    }

    public static Role getBpcAdminRole() {
        return BPC_ADMIN_ROLE;
    }

    public static Role getBpcUserRole() {
        return BPC_USER_ROLE;
    }

    public static Role getFrontendBlockerRole() {
        return FRONTEND_BLOCKER_ROLE;
    }

    /**
     * A null collection gives an empty set. Built-in names in any casing end up as one entry,
     * since they map to the same object.
     */
    public static Set<Role> getRoles(Collection<String> roleNames) {
        Set<Role> result = new HashSet<>();
        if (roleNames != null) {
            for (String roleName : roleNames) {
                result.add(RolesFactory.getRole(roleName));
            }
        }
        return result;
    }
}
