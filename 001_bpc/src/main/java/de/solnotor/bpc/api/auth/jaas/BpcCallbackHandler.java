package de.solnotor.bpc.api.auth.jaas;

import javax.security.auth.callback.CallbackHandler;

/**
 * This interface combines JAAS callback handler and getter for the most important data for authentication / authorization.
 *
 */
public interface BpcCallbackHandler extends CallbackHandler {

    public void setUsername(String username);

    public void setTenant(String tenant);

    /**
     * Password is a char array so it can be overwritten after use, which a String cannot.
     */
    public void setPassword(char[] password);

    public String getUsername();

    public char[] getPassword();

    public String getTenant();

}
