package de.solnotor.bpc.api.auth;

/**
 * BPC admin role.
 */
public interface BpcAdminRole extends Role {

  /**
   * Technical role name; hasRole and hasAnyRole in UserSession take names like this one.
   */
  static final String NAME = "bpcadmin";
}
