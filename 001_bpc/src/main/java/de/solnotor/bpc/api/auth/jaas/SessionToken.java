package de.solnotor.bpc.api.auth.jaas;

/**
 * Represents a JAAS token which is generated on a successful login and will
 * be used for later successful locked method calls.
 *
 */
public interface SessionToken {

    /**
     * Returns the token value.
     *
     * @return The token value.
     */
    String get();

}
