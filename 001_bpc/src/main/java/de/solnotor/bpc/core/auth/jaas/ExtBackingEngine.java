package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.UserSession;

import org.apache.karaf.jaas.modules.BackingEngine;

/**
 * Private interface to extend {@link org.apache.karaf.jaas.modules.BackingEngine}
 * which contains more methods
 */
public interface ExtBackingEngine extends BackingEngine {

    /**
     * Both session methods take the token as an untyped Object, so its concrete type is left to
     * the implementation.
     */
    boolean checkSession(final Object sessionToken);

    UserSession getSession(final Object sessionToken);
}
