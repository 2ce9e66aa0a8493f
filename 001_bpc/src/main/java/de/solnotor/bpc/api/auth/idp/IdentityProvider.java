package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;

/**
 * Central identity provider used to authenticate users and to create, check, update and end their
 * user sessions.
 */
public interface IdentityProvider {

  /**
   * Method to destroy connections, timers etc. 
   */
  void destroy();

  /**
   * Returns true if the given user session is created by this identity provider
   */
  boolean isOwner(UserSession userSession);

  /**
   * Checks the given user session if is it still valid. The user session will be updated by this IDP and
   * the given user session will be modified directly insted of creating a new session.
   * 
   * @param userSession
   * @param minTTL      Minimum time to live (in ms) that the Token has to have to be valid.
   * @return the updated result userSession if the session is still valid. Otherwise it will return null.
   * @throws IdentityProviderException if any communication or other problem occurred with the central identity provider
   */
  UserSession checkSession(UserSession userSession, long minTTL) throws IdentityProviderException;

  /**
   * Logins the given user against the central identity provider.
   * 
   * @param username
   * @param organisation
   * @param password
   * @return the new user session upon successful log in
   * @throws IdentityProviderException if any communication or other problem occurred with the central identity provider
   */
  UserSession login(String username, String organisation, String password) throws IdentityProviderException;
  
  /**
   * Verifies the given user credentials against the central identity provider.
   *
   * @param bpcCallbackHandler
   * @return the new user session upon successful log in
   * @throws IdentityProviderException if any communication or other problem occurred with the central identity provider
   */
  UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException;

  /**
   * Method to update an existing user session. In particular tokens or idp user ids have to be refreshed.
   * 
   * @param userSession  UserSession to refresh.
   * @param organisation Organization to refresh the organization of the user session.
   * @return the new updated user session upon success
   * @throws IdentityProviderException if any communication or other problem occurred with the central identity provider
   */
  UserSession updateSession(UserSession userSession, String organisation) throws IdentityProviderException;

  /**
   * Logs out a user session by the given session id
   * 
   * @param sessionId to invalidate
   * @throws IdentityProviderException if any communication or other problem occurred with the central identity provider
   */
  void logout(String sessionId) throws IdentityProviderException;

  /**
   * Returns true if the user password can be updated. This can be false for identity providers that do not provide
   * a password update mechanism.
   * 
   * @return true if the user password can be updated
   * @throws IdentityProviderException if any communication or other problem occurred with the central identity provider
   */
  boolean canUpdateUserPasswords() throws IdentityProviderException;
  
  /**
   * Updates the given password for the given user
   * 
   * @param username to change the password
   * @param oldPassword
   * @param newPassword
   * @throws IdentityProviderException if any communication or other problem occurred with the central identity provider
   */
  void updateUserPassword(String username, String oldPassword, String newPassword) throws IdentityProviderException;

  /**
   * Requests or creates a user session based on the given {@link UserSessionRequest}.
   * The {@link UserSessionRequest} object may contain any custom information which should be available inside the resulting
   * {@link UserSession} object.
   *
   * Note: The {@link UserSessionRequest} must not contain any sensitive information passed by client side requests
   * (since that may be used in a hijack scenario) (e.g. never use a client provided user name, group or role) .
   *
   * @param userSessionRequest Previously created {@link UserSessionRequest} object with all details to build and return a
   *                           {@link UserSession} object
   * @return the new user session upon success
   * @throws IdentityProviderException if any communication or other problem occurred with the central identity provider
   */
  UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException;

}
