package de.solnotor.bpc.api.auth.idp;

/**
 * Interface to validate a given password.
 */
public interface PasswordValidator {
  
  /**
   * Returns true if the given password is accepted by this validator.
   */
  public boolean isValid(String password);

}
