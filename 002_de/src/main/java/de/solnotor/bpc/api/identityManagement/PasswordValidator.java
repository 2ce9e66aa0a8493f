package de.solnotor.bpc.api.identityManagement;

/**
 * This interface enables implementations to check on if a value is a valid password or
 * not.
 *
 */
public interface PasswordValidator {

    /**
     * Returns true, if the given value is a valid password.
     * @param value The value.
     * @return The password validity.
     */
    boolean isValid(String value);
}
