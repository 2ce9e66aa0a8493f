/*
 * Tracks one client's login: a caller-supplied session id, a random second id made at
 * construction, the current user session and the websocket connections opened for it. Adds and
 * removes keep a three-way state in step with the connection list. setWebsocketSessionState
 * records when the last connection went away, and isInactiveSinceMinutes compares that moment
 * against the clock. All list and state access synchronizes on one static lock, which is shared by
 * every instance.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.jetbrains.annotations.NotNull;

public class ClientSessionImpl implements ClientSession {

    private static final Logger LOGGER = LogManager.getLogger(ClientSessionImpl.class);

    private final String sessionId;
    private final String nonHijackableSessionId;
    private UserSession userSession;
    /**
     * Epoch millis at which the state became AllWebsocketSessionsAreGone; it is -1 in the other
     * two states.
     */
    private long timesMillisSinceNoWebsocketSessionsExist;

    final private List<Session> websocketSessions;
    private WebsocketSessionState websocketSessionState;

    /**
     * A session that never had a connection is never reported inactive, so only going from some
     * connections to none starts the inactivity clock.
     */
    enum WebsocketSessionState {
        NeverHadAWebsocketSession,
        ThereAreWebsocketSessions,
        AllWebsocketSessionsAreGone;
    }

    public ClientSessionImpl(String sessionId, UserSession userSession) {
        this.sessionId = sessionId;
        this.nonHijackableSessionId = UUIDGenerator.randomUUID();
        this.userSession = userSession;
        this.websocketSessions = new ArrayList<>();
        this.setWebsocketSessionState(WebsocketSessionState.NeverHadAWebsocketSession);
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public String getNonHijackableSessionId() {
        return this.nonHijackableSessionId;
    }

    @Override
    public UserSession getUserSession() {
        return this.userSession;
    }

    @Override
    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }

    /**
     * Equality and hash use only sessionId, so two instances with the same id but different user
     * sessions or connections compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientSessionImpl that = (ClientSessionImpl) o;
        return sessionId.equals(that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId);
    }

    private static final Object WEBSOCKET_SESSIONS_LOCK = new Object();

    @Override
    @NotNull
    public ArrayList<Session> getWebsocketSessions() {
        synchronized (WEBSOCKET_SESSIONS_LOCK) {
            // Returns a copy, so callers can iterate or close sessions without holding the lock
            // and without seeing later changes.
            return new ArrayList<>(websocketSessions);
        }
    }

    @Override
    public boolean isInactiveSinceMinutes(int minutes) {
        synchronized (WEBSOCKET_SESSIONS_LOCK) {
            return switch (websocketSessionState) {
                case NeverHadAWebsocketSession, ThereAreWebsocketSessions -> false;
                case AllWebsocketSessionsAreGone -> {
                    // Example: the last connection is gone at 1,000,000 ms and minutes is 5, which
                    // gives 1,000,000 + 300,000; the session counts as inactive once the clock
                    // passes 1,300,000 ms.
                    yield timesMillisSinceNoWebsocketSessionsExist + TimeUnit.MINUTES.toMillis(minutes) < System.currentTimeMillis();
                }
            };
        }
    }

    @Override
    public void addWebsocketSession(final Session websocketSession) {
        synchronized (WEBSOCKET_SESSIONS_LOCK) {
            if (websocketSession != null) {
                websocketSessions.add(websocketSession);
                // Adding any connection resets the timestamp to -1, which cancels a running
                // inactivity countdown.
                this.setWebsocketSessionState(WebsocketSessionState.ThereAreWebsocketSessions);
            }
        }
    }

    @Override
    public void removeWebsocketSession(final Session websocketSession) {
        synchronized (WEBSOCKET_SESSIONS_LOCK) {
            // An empty list leaves the state untouched, so a session that never had a connection
            // stays NeverHadAWebsocketSession.
            if (websocketSession != null && !websocketSessions.isEmpty()) {
                if (websocketSessions.remove(websocketSession)) {
                    LOGGER.info("WebsocketSession found and removed: {}", websocketSession);
                } else {
                    LOGGER.warn("WebsocketSession to remove NOT found: {}", websocketSession);
                }
                // This is checked even when the remove missed, but only with a list that was
                // non-empty on entry, so the timestamp is set by the call that empties it.
                if (websocketSessions.isEmpty()) {
                    this.setWebsocketSessionState(WebsocketSessionState.AllWebsocketSessionsAreGone);
                }
            }
        }
    }

    @Override
    public void closeAndRemoveAllWebsocketSessions() {
        LOGGER.info("closeAndRemoveAllWebsocketSessions");
        synchronized (WEBSOCKET_SESSIONS_LOCK) {
            // With no connections nothing changes, so a NeverHadAWebsocketSession session is not
            // put into the inactivity countdown.
            if (!websocketSessions.isEmpty()) {
                for (Session websocketSession : websocketSessions) {
                    // Only open connections are closed, and the list is cleared after the loop
                    // rather than during it.
                    if (websocketSession != null && websocketSession.isOpen()) {
                        websocketSession.close();
                    }
                }
                websocketSessions.clear();
                this.setWebsocketSessionState(WebsocketSessionState.AllWebsocketSessionsAreGone);
            }
        }
    }

    private void setWebsocketSessionState(final WebsocketSessionState state) {
        this.websocketSessionState = state;
        if (state == WebsocketSessionState.AllWebsocketSessionsAreGone) {
            timesMillisSinceNoWebsocketSessionsExist = System.currentTimeMillis();
        } else {
            timesMillisSinceNoWebsocketSessionsExist = -1;
        }
    }

}
