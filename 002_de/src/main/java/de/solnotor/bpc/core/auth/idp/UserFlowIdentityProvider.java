/*
 * Extends IdentityProvider with URI-based login steps: it builds authentication request and logout
 * URIs, turns a response URI back into a UserSession, and gives the redirect URI to use afterwards
 * for a session id.
 */
package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.exception.IdentityProviderException;

import java.net.URI;

public interface UserFlowIdentityProvider extends IdentityProvider {
        
        URI createAuthenticationRequestURI(final String organisation) throws IdentityProviderException;
        
        UserSession checkAuthenticationResponse(URI requestUri) throws IdentityProviderException;
        
        URI createLogoutURI(final UserSession userSession, String redirectUri) throws IdentityProviderException;
        
        URI getPostAuthenticationRedirectUri(String sessionId);
        
}
