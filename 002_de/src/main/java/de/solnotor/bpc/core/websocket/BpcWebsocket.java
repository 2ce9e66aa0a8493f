/*
 * Handles one browser websocket connection at a time. On connect it reads the session cookie named
 * by the "_core" module's identity provider and registers the socket with the client session
 * manager only if that session id is already known; otherwise it closes the socket with 1008. On
 * close it removes the socket under the same cookie value. Incoming text frames are parsed as a
 * JSON map, and those with an "event" key are fired as a local event and then broadcast. The core
 * module is looked up again on every connect and close.
 */
package de.solnotor.bpc.core.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.ObjectMapperPool;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class BpcWebsocket {

    private static final Logger LOG = Logger.getLogger(BpcWebsocket.class.getName());
    
    /**
     * Prefix put in front of a client event name to build the local event topic in onText.
     */
    public static final String CLIENT_EVENT_DOMAIN = "de/solnotor/bpc/client/";

    private final ClientSessionManager clientSessionManager;

    private final ModuleManager moduleManager;

    private final EventManager eventManager;

    public BpcWebsocket(ClientSessionManager clientSessionManager, ModuleManager moduleManager, EventManager eventManager) {
        LOG.info("BpcWebsocket clientSessionManager=..., moduleManager=..., eventManager=...");
        this.clientSessionManager = clientSessionManager;
        this.moduleManager = moduleManager;
        this.eventManager = eventManager;
    }

    @OnWebSocketConnect
    public void onOpen(Session session) {
        LOG.info("onOpen session=" + session);

        try {
            // The cast requires the module registered as "_core" to be a CoreModule, because its
            // identity provider names the session cookie.
            CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
            HttpCookie sessionCookie = getSessionCookie(session, coreModule.getIdentityProvider());
            // Both conditions must hold: a socket without the cookie, or with a value the manager
            // does not know, is closed and never added.
            if (sessionCookie != null && clientSessionManager.existsSession(sessionCookie.getValue())) {
                clientSessionManager.addSession(sessionCookie.getValue(), session);
            } else {
                // 1008 is the standard WebSocket close code for a policy violation.
                session.close(1008, "No valid session found");
            }
        } catch (ModuleNotFoundException ex) {
            // Without the core module the cookie name cannot be found, so the connection is
            // refused rather than left unregistered.
            session.close(1008, "Mandatory CoreModule not found");
        }

    }

    @OnWebSocketClose
    public void onClose(Session session, int statusCode, String reason) {
        LOG.info("onClose session=" + session);

        try {
            CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
            // The same cookie lookup as in onOpen gives the key the socket was added under;
            // sockets refused in onOpen have no entry to remove.
            HttpCookie sessionCookie = getSessionCookie(session, coreModule.getIdentityProvider());
            if (sessionCookie != null) {
                clientSessionManager.removeSession(sessionCookie.getValue(), session);
            }
        } catch (ModuleNotFoundException ex) {
            LOG.warning("Failed to remove a websocket session due to missing CoreModule.");
        }
    }

    @OnWebSocketError
    public void onWebSocketError(Throwable cause) {
        LOG.log(Level.INFO, "onError (can be correct when the websocket connection timed out)", cause);
    }

    @OnWebSocketMessage
    public void onText(Session session, String message) {
        LOG.info("onText: " + message);
        
        // The mapper is borrowed from a shared pool and handed back in the finally block on every
        // path.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();

        try {
            // Malformed JSON ends up in the IOException handler and the message is dropped after
            // logging.
            Map<String, Object> eventData = mapper.readValue(message, Map.class);
            // Messages without "event" are ignored. The local topic is the domain plus the event
            // name, e.g. "refresh" gives "de/solnotor/bpc/client/refresh". Locally only "data" is
            // passed on, while the whole map is broadcast.
            if (eventData.containsKey("event")) {
                eventManager.fireEvent(CLIENT_EVENT_DOMAIN + eventData.get("event"), DictionaryUtil.dictionaryOf("data", eventData.get("data")));
                // By the time broadcast() can throw ServiceNotFoundException, the local event has
                // already been fired.
                eventManager.broadcast().clientEvent(eventData);
            }
        } catch (ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, "Failed to broadcast the received message due to missing service.", ex);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to parse the JSON message.", ex);
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * Returns the first upgrade-request cookie whose name equals the identity provider's session
     * id name, or null when there is no provider or no match.
     */
    private HttpCookie getSessionCookie(Session session, IdentityProvider identityProvider) {
        if (identityProvider != null) {
            for (HttpCookie cookie : session.getUpgradeRequest().getCookies()) {
                if (cookie.getName().equals(identityProvider.getSessionIdName())) {
                    return cookie;
                }
            }
        }
        return null;
    }
    
}
