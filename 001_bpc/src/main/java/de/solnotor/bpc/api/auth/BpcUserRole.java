package de.solnotor.bpc.api.auth;

/**
 * BPC user role.
 */
public interface BpcUserRole extends Role {

  /**
   * Technical name of the regular user role, as passed to hasRole.
   */
  static final String NAME = "bpcuser";

}
