/*
 * Stores the username, password and tenant of one login through its setters and hands them to JAAS
 * login modules when they call handle. The setters must run before handle, since handle passes the
 * current fields, or null for one not yet set. Any callback other than a name, password or tenant
 * callback aborts handling with an exception.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Callback handler holding the credentials of one login. It answers the name, password and tenant
 * callbacks of the JAAS login modules; any other callback is unsupported.
 */
public class BpcCallbackHandlerImpl implements BpcCallbackHandler {

    private String username;
    /**
     * Kept as given, not copied, so getPassword returns the very array the caller passed in, and
     * later changes to it show here.
     */
    private char[] password;
    private String tenant;

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are answered in array order, so those before an unsupported one are already
        // filled when the exception is thrown.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else if (callback instanceof TenantCallback) {
                ((TenantCallback) callback).setTenant(tenant);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    @Override
    public void setPassword(char[] password) {
        this.password = password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public char[] getPassword() {
        return password;
    }

    @Override
    public String getTenant() {
        return tenant;
    }
}
