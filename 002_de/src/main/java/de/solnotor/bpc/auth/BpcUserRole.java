/*
 * User role named "bpcuser"; its constructor is package-private, so factories in this package
 * create it.
 */
package de.solnotor.bpc.auth;

public class BpcUserRole extends RoleImpl{

    public static String NAME = "bpcuser";

    BpcUserRole() {
        super(NAME);
    }
}
