/*
 * Maps role names to Role objects. The three built-in roles are recognised by name regardless of
 * case, and any other name is wrapped in a plain RoleImpl. Every call creates a new object.
 */
package de.solnotor.bpc.auth;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RolesFactory {

    /**
     * Matching ignores case, so "BPCADMIN" yields a BpcAdminRole that carries the constant
     * "bpcadmin" rather than the spelling passed in; a null name throws NullPointerException.
     */
    public static Role getRole(String roleName) {
        if(roleName.equalsIgnoreCase(BpcAdminRole.NAME)){
            return getBpcAdminRole();
        }else if(roleName.equalsIgnoreCase(BpcUserRole.NAME)){
            return getBpcUserRole();
        }else if(roleName.equalsIgnoreCase(FrontendBlockerRole.NAME)){
            return getFrontendBlockerRole();
        }else {
            return new RoleImpl(roleName);
        }
    }

    public static Role getRole(Principal rolePrincipal) {
        return getRole(
                rolePrincipal.getName()
        );
    }

    public static Role getBpcAdminRole(){
        return new BpcAdminRole();
    }

    public static Role getBpcUserRole(){
        return new BpcUserRole();
    }

    public static Role getFrontendBlockerRole(){
        return new FrontendBlockerRole();
    }

    public static Set<Role> getRoles(Collection<String> roleNames) {
        Set<Role> result = new HashSet<>();
        // A null collection returns an empty set; each name goes through getRole, so the built-in
        // roles are detected here as well.
        if (roleNames != null) {
            for (String roleName : roleNames) {
                result.add(getRole(roleName));
            }
        }
        return result;
    }
}
