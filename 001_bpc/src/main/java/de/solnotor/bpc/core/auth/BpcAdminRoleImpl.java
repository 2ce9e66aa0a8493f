package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.BpcAdminRole;

/**
 * Package-private constructor; the name matches init()'s case-insensitive "bpcadmin" lookup.
 */
public class BpcAdminRoleImpl extends RoleImpl implements BpcAdminRole {

    /**
     * Use {@link de.solnotor.bpc.core.auth.RolesFactory#getBpcAdminRole()} to get a BpcAdminRole instance.
     */
    BpcAdminRoleImpl() {
        super("bpcadmin");
    }
}
