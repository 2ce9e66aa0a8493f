package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.BpcUserRole;

/**
 * Package-private constructor; the name matches init()'s case-insensitive "bpcuser" lookup.
 */
public class BpcUserRoleImpl extends RoleImpl implements BpcUserRole {

    /**
     * Use {@link de.solnotor.bpc.core.auth.RolesFactory#getBpcUserRole()} to get a BpcUserRole instance.
     */
    BpcUserRoleImpl() {
        super("bpcuser");
    }
}
