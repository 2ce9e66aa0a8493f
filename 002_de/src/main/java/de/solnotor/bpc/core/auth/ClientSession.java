/*
 * Defines what is kept per client: a session id and a second id, the attached user session, its
 * websocket connections with add, remove and close-all operations, and an inactivity check in
 * minutes.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.response.UserSession;

import java.util.ArrayList;

import org.eclipse.jetty.websocket.api.Session;
import org.jetbrains.annotations.NotNull;

/**
 * Contains the {@link UserSession} and the Websocket Session associated with it.
 */
public interface ClientSession {
    @NotNull
    ArrayList<Session> getWebsocketSessions();

    boolean isInactiveSinceMinutes(int minutes);

    String getSessionId();

    String getNonHijackableSessionId();

    UserSession getUserSession();


    void setUserSession(UserSession userSession);

    void addWebsocketSession(Session websocketSession);

    void removeWebsocketSession(Session websocketSession);

    void closeAndRemoveAllWebsocketSessions();
}
