package de.solnotor.bpc.api.auth;

/**
 * BPC role that blocks frontend users from logging in.
 *
 */
public interface FrontendBlockerRole extends Role {

  /**
   * Role name whose holders are kept from logging in to the frontend.
   */
  static final String NAME = "bpcNoFrontend";

}
