/*
 * Wraps a session token, whose string form is returned by get.
 */
package de.solnotor.bpc.auth;

public interface SessionToken {

    String get();
}
