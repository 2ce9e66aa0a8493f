/*
 * Accepts browser websocket connections and admits only those whose cookie-derived session id is
 * known to the ClientSessionManager and whose request passes IP pinning. On connect, allowedToOpen
 * gates the socket, and an admitted socket is registered under its session id. On close it is
 * removed under the same id. Each text message is parsed with a pooled ObjectMapper; 'ping' events
 * are dropped, and any other message with an 'event' key is fired locally under
 * CLIENT_EVENT_DOMAIN and then broadcast as a client event.
 */
package de.solnotor.bpc.core.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.auth.IpPinningService;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;

@WebSocket
public class BpcWebsocket {

    private static final Logger LOGGER = LogManager.getLogger(BpcWebsocket.class);

    /**
     * The received event name is appended directly to this prefix, so the trailing slash is what
     * separates the two.
     */
    public static final String CLIENT_EVENT_DOMAIN = "de/solnotor/bpc/client/";

    private final ClientSessionManager clientSessionManager;
    private final EventManager eventManager;
    private final IpPinningService ipPinningService;

    public BpcWebsocket(final ClientSessionManager clientSessionManager, final EventManager eventManager, final IpPinningService ipPinningService) {
        LOGGER.info("BpcWebsocket clientSessionManager=..., eventManager=..., ipPinningService=...");
        this.clientSessionManager = clientSessionManager;
        this.eventManager = eventManager;
        this.ipPinningService = ipPinningService;
    }

    /**
     * Checks in order: a session id must be found in the upgrade request cookies, the
     * ClientSessionManager must know it, and, when the servlet request is reachable, the IP
     * pinning service must accept it for that user session. If the servlet request cannot be
     * obtained, the pinning check is skipped and the connection is allowed. Any exception,
     * including an APIKeyException from the user session lookup, yields false.
     */
    private boolean allowedToOpen(final Session websocketSession) {
        LOGGER.debug("allowedToOpen websocketSession={}", websocketSession);

        try {
            final var sessionId = getSessionId(websocketSession);

            if (sessionId == null) {
                return false;
            }

            if (!this.clientSessionManager.existsSession(sessionId)) {
                return false;
            }

            final var httpServletRequest = getHttpServletRequest(websocketSession);

            if (httpServletRequest == null) {
                LOGGER.error("Skipping the IP pinning check. Was not able to get the http servlet request from the websocket session. " +
                        "Please inform the BPC developers that there is something broken, maybe due to a Karaf update. Thanks!");

                return true;
            }

            final var userSession = this.clientSessionManager.getUserSession(httpServletRequest);

            return this.ipPinningService.isValidRequest(httpServletRequest, userSession);
        } catch (APIKeyException ex) {
            LOGGER.error("Failed to get the API key related user session.", ex);
            return false;
        } catch (Exception ex) {
            LOGGER.error("Failed to check if it is allowed to open a websocket connection.", ex);
            return false;
        }

    }

    @OnWebSocketConnect
    public void onOpen(final Session session) {
        LOGGER.info("onOpen session={}", session);

        if (allowedToOpen(session)) {
            final var sessionId = getSessionId(session);

            // The session id is resolved again from the same cookies; the null check keeps a
            // missing id out of addSession.
            if (sessionId != null)
                this.clientSessionManager.addSession(sessionId, session);
        } else {
            // POLICY_VIOLATION (1008) tells the client that the connection was refused rather than
            // broken.
            session.close(StatusCode.POLICY_VIOLATION, "No valid session found");
        }
    }

    @OnWebSocketClose
    public void onClose(final Session session, final int statusCode, final String reason) {
        LOGGER.info("onClose session={}, statusCode={}, reason={}", session, statusCode, reason);

        // The id is recomputed from the cookies exactly as onOpen did, and the socket itself is
        // passed along with the id.
        final var sessionId = getSessionId(session);

        if (sessionId != null)
            this.clientSessionManager.removeSession(sessionId, session);
    }

    @OnWebSocketError
    public void onWebSocketError(Throwable cause) {
        LOGGER.info("onError (can be correct when the websocket connection timed out)", cause);
    }

    @OnWebSocketMessage
    public void onText(final Session session, final String message) {
        LOGGER.info("onText session={}, message={}", session, message);

        // The pooled mapper must go back through restore in the finally block, which also runs on
        // the early return for ping events.
        final var mapper = ObjectMapperPool.getInstance().take();

        try {
            // A JSON text of null yields a null map. JSON that is not an object, such as [1],
            // fails with an IOException that is logged below.
            final var eventData = (Map<String, Object>) mapper.readValue(message, Map.class);

            // The 'ping' event from the frontend is neither fired locally nor broadcasted.
            if (isPingEventFromFrontend(eventData)) {
                LOGGER.info("Ignoring the websocket 'ping' event from frontend. Gets not broad casted to other frontends and not to other active/active servers.");
                return;
            }

            // Messages without an 'event' key are ignored; for example {"data":1} is neither fired
            // nor broadcast.
            if (eventData != null && eventData.containsKey("event")) {
                // For {"event":"refresh"} the local event is "de/solnotor/bpc/client/refresh". Only
                // the ServiceNotFoundException and IOException below are caught; other runtime
                // exceptions propagate.
                this.eventManager.fireEvent(CLIENT_EVENT_DOMAIN + eventData.get("event"), "data", eventData.get("data"));
                // The broadcast carries the whole parsed map, not only the data field.
                this.eventManager.broadcast().clientEvent(eventData);
            }
        } catch (ServiceNotFoundException e) {
            LOGGER.error("Failed to broadcast the received message due to missing service.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to parse the JSON message.", e);
        } finally {
            if (mapper != null)
                ObjectMapperPool.getInstance().restore(mapper);
        }
    }

    /**
     * Returns null for a null socket; registration and removal both depend on this same cookie
     * lookup.
     */
    private String getSessionId(final Session websocketSession) {
        if (websocketSession != null) {
            final var httpCookies = websocketSession.getUpgradeRequest().getCookies();
            return this.clientSessionManager.getSessionId(httpCookies);
        }

        return null;
    }

    /**
     * The session must not be null, because its upgrade request is read unchecked. A null result
     * means the request did not arrive through Jetty's servlet upgrade path.
     */
    public static HttpServletRequest getHttpServletRequest(final Session session) {
        final var upgradeRequest = session.getUpgradeRequest();

        // Only the Jetty servlet upgrade request gives access to the HTTP servlet request.
        if (upgradeRequest instanceof ServletUpgradeRequest) {
            return ((ServletUpgradeRequest) upgradeRequest).getHttpServletRequest();
        }

        return null;
    }

    /**
     * This method checks if the given event data is a ping from the frontend.
     *
     * @param eventData The event data to check.
     * @return true, if the event data is a ping from the frontend, otherwise false.
     */
    private boolean isPingEventFromFrontend(final Map<String, Object> eventData) {
        LOGGER.debug("isPingEventFromFrontend eventData={}", eventData);

        // The event name is compared case-insensitively against a hard coded 'ping'.
        final String PING_EVENT_NAME = "ping";

        if (eventData != null && eventData.containsKey("event")) {
            final var eventNameObject = eventData.get("event");

            // A non-string event value, such as {"event":42}, is not a ping and falls through to
            // false.
            if (eventNameObject instanceof String) {
                final var eventName = (String) eventNameObject;
                return PING_EVENT_NAME.equalsIgnoreCase(eventName);
            }
        }

        return false;
    }
}
