package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * A user flow identity provider manages the user flow e.g. for login and logout.
 *
 */
public interface UserFlowIdentityProvider extends IdentityProvider {

    /**
     * Creates the authentication request URI.
     *
     * @param targetURI The target URI to which to redirect after the user has logged in.
     * @return The authentication request URI.
     * @throws IdentityProviderException If the authentication request URI could not be created.
     */
    URI createAuthenticationRequestURI(String targetURI) throws IdentityProviderException;

    /**
     * Creates the authentication request URI with the given redirect.
     *
     * @param redirectURI Accept a redirect after a successful login and redirect to this URI.
     * @return The authentication request URI.
     * @throws IdentityProviderException If the authentication request URI could not be created.
     */
    URI createAuthenticationRequestURIWithRedirect(String redirectURI) throws IdentityProviderException;

    /**
     * Checks the authentication response by validating it and retrieve the user information by
     * requesting the user groups and roles until the roles could be resolved and a new session
     * could be created.
     *
     * @param uri The URI used for requesting the user information.
     * @return The user session or null if the user could not be authorized.
     * @throws IdentityProviderException If the user session could not be created for the given parameters.
     */
    UserSession checkAuthenticationResponse(URI uri) throws IdentityProviderException;

    /**
     * Creates the logout URI which logs out the given user session.
     *
     * @param userSession The user session to log out from the server.
     * @param request     The HTTP servlet request to get the post logout redirect URI from.
     * @return The logout URI which logs out the given user session.
     * @throws IdentityProviderException If the given user session cannot be logged out.
     */
    URI createLogoutURI(UserSession userSession, HttpServletRequest request) throws IdentityProviderException;

    /**
     * Returns the post authentication redirect URI.
     *
     * @param defaultRedirectURI The default redirect URI which should be used if there is no custom redirect URI stored.
     * @return The post authentication redirect URI.
     */
    URI getPostAuthenticationRedirectUri(String defaultRedirectURI);
}
