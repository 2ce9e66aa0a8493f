/*
 * Karaf JAAS backing engine extended with a check of a session token and a lookup of that token's
 * UserSession.
 */
package de.solnotor.bpc.auth;

import de.solnotor.bpc.api.response.UserSession;

import org.apache.karaf.jaas.modules.BackingEngine;

public interface ExtBackingEngine extends BackingEngine {
    boolean checkSession(Object token);

    UserSession getSession(Object token);
}
