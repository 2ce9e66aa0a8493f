/*
 * Contract for the registry of client sessions. It covers finding session ids from requests,
 * cookies or a non-hijackable form, and looking up user sessions by id or by custom data. It also
 * attaches websocket connections, removes sessions and sends messages over websockets to one
 * session, to holders of given roles or to everyone.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.eclipse.jetty.websocket.api.Session;

public interface ClientSessionManager {

    boolean existsSession(String sessionId);

    @Deprecated(since = "4.1.21, 4.2.9", forRemoval = true)
    String getSessionId(HttpHeaders headers);
    /**
     * Together with the deprecated HttpHeaders variant above, there are three sources for the
     * session id: a servlet request, a cookie list or JAX-RS headers.
     */
    String getSessionId(HttpServletRequest request);
    String getSessionId(List<HttpCookie> cookies);

    /**
     * A pair that converts between a plain session id and its non-hijackable counterpart.
     */
    String getSessionIdFromNonHijackableSessionId(String nonHijackableSessionId);
    String getNonHijackableSessionIdFromSessionId(String sessionId);

    UserSession getUserSession(String sessionId);

    @Deprecated(since = "4.1.21, 4.2.9", forRemoval = true)
    UserSession getUserSession(HttpHeaders headers) throws APIKeyException;
    UserSession getUserSession(HttpServletRequest request) throws APIKeyException;

    /**
     * Both return a list, so several sessions may match one key/value pair; one searches the
     * regular custom data, the other the sensitive custom data.
     */
    List<UserSession> findUserSessionByCustomData(String sessionCustomDataKey, Object sessionCustomDataValue);
    List<UserSession> findUserSessionBySensitiveCustomData(String sessionCustomDataKey, Object sessionCustomDataValue);

    /**
     * One overload attaches a websocket connection to a session id; the other registers a user
     * session under a request session id.
     */
    void addSession(String sessionId, Session websocketSession);
    void addSession(String requestSessionId, UserSession userSession);
    /**
     * The overloads without an IdentityProvider declare ModuleNotFoundException and
     * ServiceNotFoundException, while those taking one declare neither.
     */
    void removeAllSessions(boolean userHasLoggedOut) throws ModuleNotFoundException, ServiceNotFoundException;
    void removeAllSessions(boolean userHasLoggedOut, IdentityProvider identityProvider);
    void removeSession(String sessionId, boolean userHasLoggedOut) throws ModuleNotFoundException, ServiceNotFoundException;
    void removeSession(String sessionId, boolean userHasLoggedOut, IdentityProvider identityProvider);

    /**
     * Takes a websocket connection instead of a logout flag, unlike the removeSession overloads
     * above.
     */
    void removeSession(String sessionId, Session websocketSession);

    int getSessionCount();

    List<ClientSession> getAllSessions();

    void transferWebsocketConnections(UserSession oldUserSession, UserSession newUserSession);

    int getOpenWebsocketConnectionsCount();

    void sendByWebsocket(ClientSession clientSession, String message);
    void sendByWebsocket(String sessionId, String message);

    void sendToUserRolesByWebsocket(Set<String> roleNames, String message);
    /**
     * The async variants take either one variables map or a list of them.
     */
    void sendToUserRolesByWebsocketAsync(Set<String> roleNames, String message, Map<String, Object> variables);
    void sendToUserRolesByWebsocketAsync(Set<String> roleNames, String message, List<Map<String, Object>> variables);

    void broadcastMessage(String message);

    /**
     * The second overload limits the broadcast to the given WebsocketRecipients.
     */
    void broadcastMessage(String message, WebsocketRecipients recipients);

    void addBlacklistEventFilter(EventFilter eventFilter);
}
