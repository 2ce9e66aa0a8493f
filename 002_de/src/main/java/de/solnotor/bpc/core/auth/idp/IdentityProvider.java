/*
 * Declares what an identity provider offers: checking, creating, updating and ending user
 * sessions, optional password changes guarded by canUpdateUserPasswords, and a generic
 * requestUserSession taking a UserSessionRequest. Login comes in two forms, by name, password and
 * organisation or through a BpcCallbackHandler. Every method except destroy and getSessionIdName
 * can throw IdentityProviderException.
 */
package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.core.exception.IdentityProviderException;

public interface IdentityProvider {
        
        // Local Login
        void destroy();
        UserSession checkSession(final UserSession userSession, long revalidationInterval) throws IdentityProviderException;
        UserSession login(final String username, final String password, final String organisation) throws IdentityProviderException;
        UserSession login(final BpcCallbackHandler cbh) throws IdentityProviderException;
        UserSession updateSession(final UserSession userSession, final String organisation) throws IdentityProviderException;
        void logout(final String loginName) throws IdentityProviderException;
        String getSessionIdName();
        
        // Password change
        boolean canUpdateUserPasswords() throws IdentityProviderException;
        void updateUserPassword(final String loginName, final String oldPassword, final String newPassword) throws IdentityProviderException;
        
        // Generic access to IdP
        UserSession requestUserSession(final UserSessionRequest request) throws IdentityProviderException;

}
