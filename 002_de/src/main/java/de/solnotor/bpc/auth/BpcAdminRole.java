/*
 * Admin role with the fixed name "bpcadmin"; its package-private constructor means only code in
 * this package can create it.
 */
package de.solnotor.bpc.auth;

public class BpcAdminRole extends RoleImpl{

    public final static String NAME = "bpcadmin";

    BpcAdminRole() {
        super(NAME);
    }
}
