/*
 * Role with the fixed name bpcNoFrontend, constructible only within this package.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.FrontendBlockerRole;

public class FrontendBlockerRoleImpl extends RoleImpl implements FrontendBlockerRole {

    FrontendBlockerRoleImpl() {
        super("bpcNoFrontend");
    }

}
