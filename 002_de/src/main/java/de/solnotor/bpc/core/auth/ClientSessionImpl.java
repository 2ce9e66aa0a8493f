/*
 * Tracks one client's user session together with its websocket connections, and measures how long
 * the client has had none. Every change to the websocket list happens under a lock and then
 * updates a timestamp. That timestamp is set when the list becomes empty and reset to -1 when the
 * list gains an entry. isInactiveSinceMinutes compares the timestamp with the current time.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.response.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.Session;
import org.jetbrains.annotations.NotNull;

/**
 * Contains the {@link UserSession} and the Websocket Session associated with it.
 */
public class ClientSessionImpl implements ClientSession {
    private static final Logger LOG = Logger.getLogger(ClientSessionImpl.class.getName());

    private final String sessionId;

    /**
     * Random secret id, generated once per client session.
     */
    private final String nonHijackableSessionId;

    private UserSession userSession;

    //region Inactivity check
    private long timesMillisSinceNoWebsocketSessionsExist;

    /**
     * Static, so this one lock is shared by every client session, not only this instance.
     */
    private static final Object WEBSOCKET_SESSIONS_LOCK = new Object();
    /**
     * Contains no null entries, since both the constructor and addWebsocketSession skip null.
     */
    private final List<Session> websocketSessions;


    {
        // -1 means "not empty since", so the constructor starts the inactivity timer
        timesMillisSinceNoWebsocketSessionsExist = -1;
    }
    //endregion

    public ClientSessionImpl(String sessionId, UserSession userSession, Session websocketSession) {
        this.sessionId = sessionId;
        this.nonHijackableSessionId = UUID.randomUUID().toString();
        this.userSession = userSession;
        this.websocketSessions = new ArrayList<>();
        if (websocketSession != null)
            websocketSessions.add(websocketSession);

        updateTimeMillisSinceNoWebsocketSessionsExist();
    }


    public String getSessionId() {
        return sessionId;
    }

    public String getNonHijackableSessionId() {
        return nonHijackableSessionId;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }

    @NotNull
    public ArrayList<Session> getWebsocketSessions() {

        // A copy is returned so callers can iterate without holding the lock.
        synchronized (WEBSOCKET_SESSIONS_LOCK) {
            return new ArrayList<>(websocketSessions);
        }
    }

    /**
     * True only while the list is empty and a timestamp is set. With minutes 30 and the list empty
     * since time t, it becomes true once the clock passes t + 1,800,000 ms.
     */
    public boolean isInactiveSinceMinutes(int minutes) {


        synchronized (WEBSOCKET_SESSIONS_LOCK) {
            if (websocketSessions.isEmpty() && timesMillisSinceNoWebsocketSessionsExist != -1) {
                return timesMillisSinceNoWebsocketSessionsExist + TimeUnit.MINUTES.toMillis(minutes) < System.currentTimeMillis();
            }

            return false;
        }
    }


    public void addWebsocketSession(Session websocketSession) {
        synchronized (WEBSOCKET_SESSIONS_LOCK) {
            if (websocketSession != null)
                websocketSessions.add(websocketSession);
            updateTimeMillisSinceNoWebsocketSessionsExist();
        }
    }


    public void removeWebsocketSession(Session websocketSession) {
        synchronized (WEBSOCKET_SESSIONS_LOCK) {
            // Removal uses equals; the timestamp is updated whether or not the session was found.
            if (websocketSessions.remove(websocketSession)) {
                LOG.info("WebsocketSession found and removed: " + websocketSession);
            } else {
                LOG.warning("WebsocketSession to remove NOT found: " + websocketSession);
            }
            updateTimeMillisSinceNoWebsocketSessionsExist();
        }
    }

    /**
     * Open sessions are closed before the list is cleared, and then the inactivity timer starts
     * now unless it was already running.
     */
    public void closeAndRemoveAllWebsocketSessions() {
        LOG.info("closeAndRemoveAllWebsocketSessions");

        synchronized (WEBSOCKET_SESSIONS_LOCK) {
            for (Session websocketSession : websocketSessions) {
                if (websocketSession != null && websocketSession.isOpen()) {
                    websocketSession.close();
                }
            }
            websocketSessions.clear();
            updateTimeMillisSinceNoWebsocketSessionsExist();
        }
    }

    /**
     * Keeps the earliest time the list became empty, since repeated calls while it is empty leave
     * the value unchanged. Callers hold the lock, except the constructor, which runs before the
     * object is returned.
     */
    private void updateTimeMillisSinceNoWebsocketSessionsExist() {
        if (websocketSessions.isEmpty()) {
            if (timesMillisSinceNoWebsocketSessionsExist == -1) {
                timesMillisSinceNoWebsocketSessionsExist = System.currentTimeMillis();
            }
        } else {
            timesMillisSinceNoWebsocketSessionsExist = -1;
        }
    }
}
