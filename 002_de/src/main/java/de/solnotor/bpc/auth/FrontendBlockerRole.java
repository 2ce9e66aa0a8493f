/*
 * Role named "bpcNoFrontend"; its package-private constructor limits creation to this package, for
 * example to RolesFactory.
 */
package de.solnotor.bpc.auth;

public class FrontendBlockerRole extends RoleImpl{

    public static String NAME = "bpcNoFrontend";

    FrontendBlockerRole() {
        super(NAME);
    }
}
