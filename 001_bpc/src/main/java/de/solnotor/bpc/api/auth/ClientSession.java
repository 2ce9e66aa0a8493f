package de.solnotor.bpc.api.auth;

import java.util.ArrayList;

import org.eclipse.jetty.websocket.api.Session;
import org.jetbrains.annotations.NotNull;

/**
 * Representation of the current user session.
 */
public interface ClientSession {

  /**
   * @return Returns the current session id.
   */
  String getSessionId();
  
  /**
   * @return Returns the current non hijackable session id.
   */
  String getNonHijackableSessionId();

  /**
   * @return Returns the {@link UserSession} object containing more information about connected user.
   */
  UserSession getUserSession();
  
  /**
   * Set the {@link UserSession} object containing more information about connected user. 
   * @param userSession
   */
  void setUserSession(UserSession userSession);

  /**
   * @return A list containing all Websocket sessions of this client.
   */
  @NotNull
  ArrayList<Session> getWebsocketSessions();

  /**
   * Checks if this client session was inactive for inactiveThresholdInMinutes minutes or more.
   *
   * @param inactiveThresholdInMinutes  Threshold to check if session is inactive.
   * @return Returns true if session was inactive for equal to or more than inactiveThresholdInMinutes minutes.
   */
  boolean isInactiveSinceMinutes(final int inactiveThresholdInMinutes);

  /**
   * Adds a Websocket session to this client.
   * 
   * @param websocketSession
   */
  void addWebsocketSession(Session websocketSession);

  /**
   * Removes a Websocket session from this client.
   * 
   * @param websocketSession
   */
  void removeWebsocketSession(Session websocketSession);

  /**
   * Closes and removes all Websocket sessions from this client.
   */
  void closeAndRemoveAllWebsocketSessions();

}
