/*
 * Keeps an in-memory registry that maps a session id, or an API key, to a client session holding a
 * user session and its websocket connections. Compound map operations run under one shared lock,
 * while slow work runs after the lock is released: identity-provider logout, firing events,
 * closing sockets and sending messages. Messages are sent one websocket at a time, and each send
 * waits up to 15 seconds. Requests are resolved to a user session from the X-APIKey header first
 * and then from the configured session cookie. Online-user events fire when a login's websocket
 * total reaches one or zero, or when its last session is removed.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CatchAllBpcEventsHandler;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.core.apikey.APIKeysModule;
import de.solnotor.bpc.core.apikey.APIKeys;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.utils.EventUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Serves as the client session manager and also as a service with a shutdown hook. All state lives
 * in sessionMap, the executor and the event registration set up in the constructor.
 */
public class ClientSessionManagerImpl implements ClientSessionManager, BpcService {

    private final static Logger LOGGER = LogManager.getLogger(ClientSessionManagerImpl.class);

    /**
     * This lock is static, so it is shared by every instance. It guards check-then-act sequences
     * such as containsKey followed by get, which the concurrent map alone would not make atomic.
     * It is only taken through synchronized blocks, which are reentrant, so the
     * fireOnlineUserUpdate helpers can take it again while a caller already holds it.
     */
    private final static Object SESSIONS_LOCK = new Object();

    private final BundleContext bundleContext;
    private final ModuleManager moduleManager;
    private final CoreBundleConfiguration coreBundleConfiguration;

    /**
     * The event manager is looked up through this tracker each time an event is fired. getService
     * throws ServiceNotFoundException when none is available, and every caller here catches or
     * declares that.
     */
    private final BpcServicesTracker<EventManager> eventManagerTracker;

    /**
     * Maps the session id (or an API key) to the related {@link ClientSession}.
     */
    private final Map<String, ClientSession> sessionMap;
    /**
     * This field is not final because shutdownService sets it to null after stopping the pool.
     */
    private ExecutorService executorService;

    /**
     * The catch-all handler gets a reference to this manager and to the module manager.
     * eventRegistration subscribes it to all bpc events until unregisterAllEventHandler is called
     * in shutdownService.
     */
    private final CatchAllBpcEventsHandler catchAllBpcEventsHandler;
    private final EventRegistration eventRegistration;

    /**
     * The handler is registered as the last step, so every field is already assigned before an
     * incoming event can reach code that uses this manager.
     */
    public ClientSessionManagerImpl(final BundleContext bundleContext, final ModuleManager moduleManager, final CoreBundleConfiguration coreBundleConfiguration) {
        LOGGER.info("ClientSessionManagerImpl");
        this.bundleContext = bundleContext;
        this.moduleManager = moduleManager;
        this.coreBundleConfiguration = coreBundleConfiguration;
        // A ConcurrentHashMap accepts no null keys or values. Lookups with a null id are therefore
        // guarded explicitly in most methods.
        this.sessionMap = new ConcurrentHashMap<>();
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        // Three named worker threads carry all sendToUserRolesByWebsocketAsync jobs. Jobs beyond
        // three wait in the pool's queue.
        this.executorService = Executors.newFixedThreadPool(3, new ThreadFactoryWithNamePrefix("bpc-core-websocket-notifications"));

        this.catchAllBpcEventsHandler = new CatchAllBpcEventsHandler(this, moduleManager);
        this.eventRegistration = new EventRegistration(bundleContext);
        this.eventRegistration.forAllBpcEvents(this.catchAllBpcEventsHandler);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        try {
            // If the core module cannot be found, the exception is caught and logged. The
            // remaining shutdown steps still run.
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            removeAllSessions(true, identityProvider);
        } catch (final Exception ex) {
            LOGGER.warn("Failed to remove all user sessions", ex);
        }

        eventRegistration.unregisterAllEventHandler();

        BpcServicesTracker.stopAll(this);

        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
    }

    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        // Looks the core module up by the fixed id "_core" and casts the result. The lookup
        // exceptions are passed on to the caller.
        return (CoreModule) moduleManager.getModuleById("_core");
    }

    @Override
    public boolean existsSession(String sessionId) {
        LOGGER.debug("existsSession sessionId=...");
        synchronized (SESSIONS_LOCK) {
            // The null check must come first, because containsKey on a ConcurrentHashMap throws
            // NullPointerException for a null key.
            return sessionId != null && sessionMap.containsKey(sessionId);
        }
    }

    @Override
    public void addSession(String sessionId, Session websocketSession) {
        LOGGER.info("addSession sessionId=..., websocketSession=...");
        synchronized (SESSIONS_LOCK) {
            if (sessionMap.containsKey(sessionId)) {
                ClientSession clientSession = sessionMap.get(sessionId);
                clientSession.addWebsocketSession(websocketSession);

                final UserSession userSession = clientSession.getUserSession();
                if (userSession != null && userSession.getLoginName() != null) {
                    // This check runs after the add, so the count includes the new socket.
                    // Example: a login with no other websockets reaches a total of 1 and the event
                    // fires; a second tab makes the total 2 and no event fires.
                    fireOnlineUserUpdateEventOnAddedWs(userSession.getLoginName());
                }
            } else {
                LOGGER.warn("There is something wrong, a websocket session cannot be added for an not existing client session: ...");
            }
        }
    }

    @Override
    public void addSession(String sessionId, UserSession userSession) {
        LOGGER.info("addSession sessionId=..., userSession=...");
        try {
            // Do the lock around ClientSession creation only
            boolean sessionAdded = false;
            synchronized (SESSIONS_LOCK) {
                if (sessionMap.containsKey(sessionId)) {
                    sessionMap.get(sessionId).setUserSession(userSession);
                } else {
                    ClientSession cs = new ClientSessionImpl(sessionId, userSession);
                    sessionMap.put(sessionId, cs);
                    sessionAdded = true;
                }
            }

            if (sessionAdded) {
                // The event is fired after the lock is released, so other threads are not blocked
                // while the event manager runs its handlers.
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/auth/sessionAdded", "SessionId", sessionId);
            }
        } catch (final ServiceNotFoundException ex) {
            LOGGER.error("Failed to fire add session event", ex);
        }
    }

    @Override
    public void removeAllSessions(boolean alsoInformIdentityProvider) throws ModuleNotFoundException, ServiceNotFoundException {
        LOGGER.info("removeAllSessions alsoInformIdentityProvider={}", alsoInformIdentityProvider);
        final IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
        removeAllSessions(alsoInformIdentityProvider, identityProvider);
    }

    @Override
    public void removeAllSessions(boolean alsoInformIdentityProvider, final IdentityProvider identityProvider) {
        LOGGER.info("removeAllSessions alsoInformIdentityProvider={}, identityProvider=...", alsoInformIdentityProvider);
        Set<ClientSession> removedClientSessions = new HashSet<>();
        synchronized (SESSIONS_LOCK) {
            // The loop removes entries while it iterates, so it works over a copy of the key set.
            final Set<String> clientSessionIDs = new HashSet<>(sessionMap.keySet());
            for (final String clientSessionID : clientSessionIDs) {
                final ClientSession removedClientSession = sessionMap.remove(clientSessionID);
                if (removedClientSession != null) {
                    removedClientSessions.add(removedClientSession);
                }
            }
        }

        for (final ClientSession removedClientSession : removedClientSessions) {
            try {
                cleanupRemovedSession(removedClientSession, alsoInformIdentityProvider, identityProvider);
            } catch (final Exception ex) {
                LOGGER.error("Failed to remove session.", ex);
            }
        }
    }

    @Override
    public void removeSession(String sessionId, boolean alsoInformIdentityProvider) throws ModuleNotFoundException, ServiceNotFoundException {
        LOGGER.info("removeSession sessionId=..., alsoInformIdentityProvider={}", alsoInformIdentityProvider);
        final IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
        removeSession(sessionId, alsoInformIdentityProvider, identityProvider);
    }

    @Override
    public void removeSession(String sessionId, boolean alsoInformIdentityProvider, final IdentityProvider identityProvider) {
        LOGGER.info("removeSession sessionId=..., alsoInformIdentityProvider={}, identityProvider=...", alsoInformIdentityProvider);
        final ClientSession removedClientSession;
        synchronized (SESSIONS_LOCK) {
            removedClientSession = sessionMap.remove(sessionId);
        }

        if (removedClientSession != null) {
            try {
                cleanupRemovedSession(removedClientSession, alsoInformIdentityProvider, identityProvider);
            } catch (final Exception ex) {
                LOGGER.error("Failed to remove session.", ex);
            }
        }
    }

    /**
     * The session is already out of sessionMap when this runs. The order is: identity provider
     * logout (any Throwable is only logged), audit entry, sessionRemoved event, online-user
     * update, websocket close. If the event manager is missing, the exception skips the
     * online-user update; the websockets are still closed.
     */
    private void cleanupRemovedSession(final ClientSession clientSession, final boolean alsoInformIdentityProvider, final IdentityProvider identityProvider) throws ServiceNotFoundException {
        LOGGER.info("cleanupRemovedSession clientSession={}, alsoInformIdentityProvider={}, identityProvider=...", clientSession, alsoInformIdentityProvider);
        final String clientSessionId = clientSession.getSessionId();
        // When no identity provider is passed, the logout is skipped even if
        // alsoInformIdentityProvider is true.
        if (alsoInformIdentityProvider && identityProvider != null) {
            try {
                identityProvider.logout(clientSessionId);
            } catch (final Throwable ex) {
                LOGGER.warn("Failed to logout from identity provider: " + ex.getMessage());
            }
        }

        final UserSession userSession = clientSession.getUserSession();
        if (userSession != null) {
            UserAuditLog.debug(userSession, "UserLogout", "Logout");
        }
        try {
            eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/auth/sessionRemoved", "SessionId", clientSessionId);

            // The session was removed from the map before this runs, so a count of zero means it
            // was the last session of this login. Example: a login open in two browsers fires
            // nothing on the first logout and fires the update on the second.
            if (userSession != null && userSession.getLoginName() != null) {
                fireOnlineUserUpdateEventOnLogout(userSession.getLoginName());
            }
        } finally {
            clientSession.closeAndRemoveAllWebsocketSessions();
        }
    }

    @Override
    public void removeSession(String sessionId, Session websocketSession) {
        LOGGER.info("removeSession sessionId=..., websocketSession=...");
        if (websocketSession != null) {
            synchronized (SESSIONS_LOCK) {
                final ClientSession clientSession = sessionMap.get(sessionId);
                if (clientSession != null) {
                    if (websocketSession.isOpen()) {
                        websocketSession.close();
                    }
                    clientSession.removeWebsocketSession(websocketSession);

                    final UserSession userSession = clientSession.getUserSession();
                    if (userSession != null && userSession.getLoginName() != null) {
                        // Example: a login has two websockets across its sessions. Closing one
                        // leaves a total of 1 and no event fires; closing the last leaves 0 and
                        // the update is fired.
                        fireOnlineUserUpdateEventOnRemovedWs(userSession.getLoginName());
                    }
                }
            }
        }
    }

    @Override
    public int getSessionCount() {
        synchronized (SESSIONS_LOCK) {
            return sessionMap.size();
        }
    }

    @Override
    public List<ClientSession> getAllSessions() {
        synchronized (SESSIONS_LOCK) {
            // Returns a copied list, so callers can iterate it without holding the lock. The
            // ClientSession objects inside the list are the live ones.
            return new ArrayList<>(sessionMap.values());
        }
    }

    @Override
    public void transferWebsocketConnections(UserSession fromUserSession, UserSession toUserSession) {
        LOGGER.info("transferWebsocketConnections fromUserSession=..., toUserSession=...");
        synchronized (SESSIONS_LOCK) {
            final ClientSession fromClientSession = sessionMap.get(fromUserSession.getSessionId());
            final ClientSession toClientSession = sessionMap.get(toUserSession.getSessionId());
            if (fromClientSession != null && toClientSession != null) {
                final ArrayList<Session> websocketSessions = fromClientSession.getWebsocketSessions();
                for (final Session websocketSession : websocketSessions) {
                    toClientSession.addWebsocketSession(websocketSession);
                    fromClientSession.removeWebsocketSession(websocketSession);
                }
            }
        }
    }

    @Override
    public int getOpenWebsocketConnectionsCount() {
        LOGGER.info("getOpenWebsocketConnectionsCount");
        int cnt = 0;
        synchronized (SESSIONS_LOCK) {
            for (final ClientSession clientSession : sessionMap.values()) {
                for (Session websocketSession : clientSession.getWebsocketSessions()) {
                    if (websocketSession != null && websocketSession.isOpen()) {
                        cnt++;
                    }
                }
            }
        }
        return cnt;
    }

    /**
     * Blocks the calling thread for up to 15 seconds per message. On timeout the future is
     * cancelled. Send failures are only logged, and an interruption restores the thread's
     * interrupt flag. No exception reaches the caller. Example: four recipients, each with one
     * stalled socket, can hold a broadcast for about 4 × 15 = 60 seconds.
     */
    private void sendWebsocketMessage(final Session websocketSession, final String message) {
        LOGGER.info("sendWebsocketMessage websocketSession={}, message=...", websocketSession);
        final RemoteEndpoint remote = websocketSession.getRemote();
        Future<Void> future = null;
        try {
            future = remote.sendStringByFuture(message);
            future.get(15, TimeUnit.SECONDS);
        } catch (final ExecutionException | InterruptedException ex) {
            LOGGER.error("Websocket send failed.", ex);
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } catch (final TimeoutException ex) {
            LOGGER.error("Websocket send timed out.", ex);
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    @Override
    public void sendByWebsocket(String sessionId, final String message) {
        LOGGER.info("sendByWebsocket sessionId=..., message=...");
        Set<ClientSession> relatedClientSessions = new HashSet<>();
        synchronized (SESSIONS_LOCK) {
            final ClientSession clientSession = sessionMap.get(sessionId);
            if (clientSession != null) {
                relatedClientSessions.add(clientSession);
            } else {
                LOGGER.warn("sendByWebsocket: Session ... not found?");
            }
        }
        sendByWebsocket(relatedClientSessions, message);
    }

    private void sendByWebsocket(Set<ClientSession> clientSessions, final String message) {
        LOGGER.info("sendByWebsocket clientSessions={}, message=...", clientSessions);
        if (clientSessions != null) {
            for (ClientSession clientSession : clientSessions) {
                sendByWebsocket(clientSession, message);
            }
        }
    }

    @Override
    public void sendByWebsocket(ClientSession clientSession, final String message) {
        LOGGER.info("sendByWebsocket clientSession={}, message=...", clientSession);
        if (clientSession != null) {
            clientSession.getSessionId();
            for (final Session websocketSession : clientSession.getWebsocketSessions()) {
                if (websocketSession != null && websocketSession.isOpen()) {
                    LOGGER.info("sendByWebsocket: Message to sessionId=... is on the way: " + message);
                    sendWebsocketMessage(websocketSession, message);
                } else {
                    LOGGER.info("sendByWebsocket: Websocket session of user session=... is closed, removing it.");
                    clientSession.removeWebsocketSession(websocketSession);
                }
            }
        }
    }

    @Override
    public void sendToUserRolesByWebsocket(Set<String> userRoles, final String message) {
        LOGGER.info("sendToUserRolesByWebsocket userRoles={}, message=...", userRoles);
        Set<ClientSession> relatedClientSessions = new HashSet<>();
        synchronized (SESSIONS_LOCK) {
            for (final ClientSession clientSession : sessionMap.values()) {
                final UserSession userSession = clientSession.getUserSession();
                if (userSession != null && userRoles != null && userSession.hasAnyRole(userRoles)) {
                    relatedClientSessions.add(clientSession);
                }
            }
        }

        sendByWebsocket(relatedClientSessions, message);
    }

    @Override
    public void sendToUserRolesByWebsocketAsync(Set<String> userRoles, String eventTopic, Map<String, Object> info) {
        LOGGER.info("sendToUserRolesByWebsocketAsync userRoles={}, eventTopic={}, info={}", userRoles, eventTopic, info);
        sendToUserRolesByWebsocketAsync(userRoles, eventTopic, Collections.singletonList(info));
    }

    @Override
    public void sendToUserRolesByWebsocketAsync(Set<String> userRoles, String eventTopic, List<Map<String, Object>> infos) {
        LOGGER.info("sendToUserRolesByWebsocketAsync userRoles={}, eventTopic={}, infos={}", userRoles, eventTopic, infos);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final String message = EventUtil.eventAsJsonString(new Event(eventTopic, MapUtil.mapOf("data", infos)));
                    sendToUserRolesByWebsocket(userRoles, message);
                } catch (final JsonProcessingException ex) {
                    LOGGER.error("Sending message by Websocket failed. Could not convert the given infos object to JSON.", ex);
                }
            }
        });
    }

    @Override
    public void broadcastMessage(final String message) {
        LOGGER.info("broadcastMessage message=...");
        Set<ClientSession> relatedClientSessions = new HashSet<>();
        synchronized (SESSIONS_LOCK) {
            for (final ClientSession clientSession : sessionMap.values()) {
                relatedClientSessions.add(clientSession);
            }
        }
        sendByWebsocket(relatedClientSessions, message);
    }

    @Override
    public void broadcastMessage(final String message, final WebsocketRecipients websocketRecipients) {
        LOGGER.info("broadcastMessage message=..., websocketRecipients={}", websocketRecipients);
        final Set<ClientSession> relatedClientSessions = new HashSet<>();
        synchronized (SESSIONS_LOCK) {
            for (final ClientSession clientSession : sessionMap.values()) {
                final UserSession userSession = clientSession.getUserSession();
                if (userSession != null) {
                    boolean mustSend = false;

                    if (!mustSend) {
                        for (final String user : websocketRecipients.getUsers()) {
                            if (user.equalsIgnoreCase(userSession.getLoginName())) {
                                mustSend = true;
                                break;
                            }
                        }
                    }

                    if (!mustSend && userSession.hasAnyRole(websocketRecipients.getRoles())) {
                        mustSend = true;
                    }

                    if (!mustSend && userSession.hasAnyOrganisation(websocketRecipients.getOrganizations())) {
                        mustSend = true;
                    }

                    if (mustSend) {
                        relatedClientSessions.add(clientSession);
                    }
                }
            }
        }
        sendByWebsocket(relatedClientSessions, message);
    }

    @Override
    public void addBlacklistEventFilter(EventFilter eventFilter) {
        // The filter is handed to the catch-all handler, which processes all bpc events.
        catchAllBpcEventsHandler.addBlacklistFilter(eventFilter);
    }

    @Override
    public String getSessionId(final HttpHeaders httpHeaders) {
        LOGGER.info("getSessionId httpHeaders=...");
        if (httpHeaders != null) {
            Map<String, Cookie> cookies = httpHeaders.getCookies();
            if (cookies != null) {
                final String bpcCookieName = coreBundleConfiguration.getCookieName();
                Cookie cookie = cookies.get(bpcCookieName);
                if (cookie != null) {
                    return cookie.getValue();
                }
            }
        }

        return null;
    }

    @Override
    public String getSessionId(HttpServletRequest httpServletRequest) {
        LOGGER.info("getSessionId httpServletRequest=...");
        String sessionId = null;
        if (httpServletRequest != null) {
            javax.servlet.http.Cookie[] cookies = httpServletRequest.getCookies();
            if (cookies != null) {
                final String bpcCookieName = coreBundleConfiguration.getCookieName();
                for (final javax.servlet.http.Cookie cookie : cookies) {
                    if (cookie != null && cookie.getName().equals(bpcCookieName)) {
                        sessionId = cookie.getValue();
                        if (existsSession(sessionId)) {
                            break;
                        }
                    }
                }
            }
        }
        return sessionId;
    }

    @Override
    public String getSessionId(List<HttpCookie> httpCookies) {
        LOGGER.info("getSessionId httpCookies=...");
        String sessionId = null;
        if (httpCookies != null) {
            final String bpcCookieName = this.coreBundleConfiguration.getCookieName();
            for (final HttpCookie cookie : httpCookies) {
                if (cookie != null && cookie.getName().equals(bpcCookieName)) {
                    sessionId = cookie.getValue();
                    if (this.existsSession(sessionId)) {
                        break;
                    }
                }
            }
        }
        return sessionId;
    }

    @Override
    public String getSessionIdFromNonHijackableSessionId(final String nonHijackableSessionId) {
        if (!StringUtil.isNullOrEmpty(nonHijackableSessionId)) {
            synchronized (SESSIONS_LOCK) {
                for (final ClientSession clientSession : this.sessionMap.values()) {
                    if (nonHijackableSessionId.equals(clientSession.getNonHijackableSessionId())) {
                        return clientSession.getSessionId();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getNonHijackableSessionIdFromSessionId(final String sessionId) {
        // Returns null for a null or empty id and for an unknown id.
        if (StringUtil.isNullOrEmpty(sessionId)) {
            return null;
        } else {
            synchronized (SESSIONS_LOCK) {
                final ClientSession session = sessionMap.get(sessionId);
                if (session == null) {
                    return null;
                }
                return session.getNonHijackableSessionId();
            }
        }
    }

    /**
     * The value of the {@code X-APIKey} header.
     *
     * @param httpHeaders The headers of the HTTP request.
     * @return String
     */
    private String getAPIKey(HttpHeaders httpHeaders) {
        LOGGER.info("getAPIKey httpHeaders=...");
        if (httpHeaders != null) {
            final List<String> apiKeyHeader = httpHeaders.getRequestHeader("X-APIKey");
            // When the header is sent more than once, only its first value is used.
            if (apiKeyHeader != null && apiKeyHeader.size() > 0) {
                return apiKeyHeader.get(0);
            }
        }
        return null;
    }

    /**
     * The value of the {@code X-APIKey} header.
     *
     * @param httpServletRequest The HTTP request.
     * @return String
     */
    private String getAPIKey(HttpServletRequest httpServletRequest) {
        LOGGER.info("getAPIKey httpServletRequest=...");
        if (httpServletRequest != null) {
            // Per the Servlet API, getHeader returns the first value when the header appears more
            // than once, and null when it is absent.
            return httpServletRequest.getHeader("X-APIKey");
        }
        return null;
    }

    /**
     * A session for a given API key.
     *
     * @param apikey The API key from the request.
     * @return The session of the configured, valid, active and not expired API key.
     */
    private APIKeySession createAPIKeySession(String apikey) throws APIKeyException {
        LOGGER.info("createAPIKeySession apikey=...");
        try {
            // The API keys are read from the instances of the 'apikeys' module on every call. The checks run
            // in the order not found, invalid configuration, inactive, expired, and the first one
            // that fails sets the error code. Lookup failures are reported as an unexpected API
            // key error.
            final APIKeys apiKeys = ((APIKeysModule) moduleManager.getModuleById(APIKeysModule.MODULE_ID)).getAPIKeys();
            APIKey apiKey = apiKeys.getAPIKey(apikey);
            if (apiKey == null) {
                throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_NOT_FOUND");
            } else if (!apiKey.isValid()) {
                throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_WRONG_CONFIGURATION");
            } else if (apiKey.isNotActive()) {
                throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_NOT_ACTIVE");
            } else if (apiKey.isExpired()) {
                throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_IS_EXPIRED");
            } else {
                // The new session is returned to the caller but never put into sessionMap, so each
                // request with such a key builds a fresh session.
                return new APIKeySession(apiKey);
            }
        } catch (final ModuleNotFoundException ex) {
            throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_UNEXPECTED_EXCEPTION", ex);
        }
    }

    @Override
    public UserSession getUserSession(String sessionId) {
        LOGGER.info("getUserSession sessionId=...");
        if (StringUtil.isNullOrEmpty(sessionId)) {
            return null;
        }

        final ClientSession clientSession = sessionMap.get(sessionId);
        if (clientSession == null) {
            return null;
        } else {
            return clientSession.getUserSession();
        }
    }

    @Override
    public UserSession getUserSession(HttpHeaders httpHeaders) throws APIKeyException {
        LOGGER.info("getUserSession httpHeaders=...");
        // Both the API key and the cookie id are extracted before the lookup. The API key takes
        // precedence when both are present.
        return getUserSession(getAPIKey(httpHeaders), getSessionId(httpHeaders));
    }

    @Override
    public UserSession getUserSession(HttpServletRequest httpServletRequest) throws APIKeyException {
        LOGGER.info("getUserSession httpServletRequest=...");
        return getUserSession(getAPIKey(httpServletRequest), getSessionId(httpServletRequest));
    }

    @Override
    public List<UserSession> findUserSessionByCustomData(final String key, final Object value) {
        final List<UserSession> resultList = new ArrayList<>();
        synchronized (SESSIONS_LOCK) {
            for (final ClientSession clientSession : sessionMap.values()) {
                final Map<String, Object> customData = clientSession.getUserSession().getCustomData();
                if (customData.containsKey(key) && customData.get(key).equals(value)) {
                    resultList.add(clientSession.getUserSession());
                }
            }
        }
        return resultList;
    }

    @Override
    public List<UserSession> findUserSessionBySensitiveCustomData(final String key, final Object value) {
        final List<UserSession> resultList = new ArrayList<>();
        synchronized (SESSIONS_LOCK) {
            for (final ClientSession clientSession : sessionMap.values()) {
                final Map<String, Object> sensitiveCustomData = clientSession.getUserSession().getSensitiveCustomData();
                if (sensitiveCustomData.containsKey(key) && sensitiveCustomData.get(key).equals(value)) {
                    resultList.add(clientSession.getUserSession());
                }
            }
        }
        return resultList;
    }

    /**
     * Used to find a user session, first by the API key, then by the session id.
     *
     * @param apiKey    The value of the {@code X-APIKey} header. Can be {@code null} if there was no {@code X-APIKey} header in the request.
     * @param sessionId The session id, e.g. extracted from a cookie. Can be {@code null} if this information is not provided.
     * @return The user session found for the API key or the session id, or {@code null}.
     */
    private UserSession getUserSession(final String apiKey, final String sessionId) throws APIKeyException {
        LOGGER.info("getUserSession apiKey=..., sessionId=...");
        UserSession userSession = null;

        if (userSession == null && apiKey != null) {
            synchronized (SESSIONS_LOCK) {
                if (sessionMap.containsKey(apiKey)) {
                    userSession = sessionMap.get(apiKey).getUserSession();
                    LOGGER.info("Found a user session with this key");
                }
            }

            // A key that is not registered in the map goes through the API key checks. A rejected
            // key throws instead of falling back to the cookie session. After this block,
            // userSession is therefore never null, so the session id is only used when no API key
            // was sent.
            if (userSession == null) {
                userSession = createAPIKeySession(apiKey);
            }
            LOGGER.info("session found with API key=...");
        }

        if (userSession == null && sessionId != null) {
            synchronized (SESSIONS_LOCK) {
                if (sessionMap.containsKey(sessionId)) {
                    userSession = sessionMap.get(sessionId).getUserSession();
                }
            }

            if (userSession == null) {
                LOGGER.warn("No session found for id '...'.");
            } else {
                LOGGER.info("User session found ...");

                // Tokens are only refreshed for sessions found by session id. Sessions obtained
                // through an API key skip this step.
                refreshTokensWhenPossibleAndNecessary(userSession);
            }
        }

        return userSession;
    }

    /**
     * Refreshes only when the core module's identity provider is an OidcIdentityProvider. Any
     * failure, including a missing core module, is logged, and the caller still gets the session.
     */
    private void refreshTokensWhenPossibleAndNecessary(final UserSession userSession) {
        LOGGER.info("refreshTokensWhenPossibleAndNecessary userSession=...");
        try {
            final IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (identityProvider instanceof OidcIdentityProvider) {
                ((OidcIdentityProvider) identityProvider).refreshTokensWithFocusOnExpiredAccessToken(userSession);
            }
        } catch (final Exception ex) {
            LOGGER.warn("Failed to refresh the OIDC tokens of the user session.", ex);
        }
    }

    private void fireOnlineUserUpdateEvent() {
        try {
            // The event carries an empty property map, so listeners learn only that the set of
            // online users changed.
            this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/collaboration/onlineUsersUpdated", new HashMap());
        } catch (ServiceNotFoundException e) {
            LOGGER.error("Failed to fire online users updated event", e);
        }
    }

    /**
     * Sums the websockets of all client sessions whose login name equals the given one. The
     * comparison is case-sensitive. The event fires only when the total is exactly 1, meaning the
     * socket just added is that login's only one.
     */
    private void fireOnlineUserUpdateEventOnAddedWs(final String userLoginName) {
        synchronized (SESSIONS_LOCK) {
            int wsCount = sessionMap.values()
                    .stream()
                    .filter(s -> s.getUserSession() != null && userLoginName.equals(s.getUserSession().getLoginName()))
                    .map(s -> s.getWebsocketSessions().size())
                    .reduce(0, Integer::sum);

            if (wsCount == 1) {
                fireOnlineUserUpdateEvent();
            }
        }
    }

    /**
     * Runs after the socket was removed and fires only when the login has no websockets left in
     * any of its sessions.
     */
    private void fireOnlineUserUpdateEventOnRemovedWs(final String userLoginName) {
        synchronized (SESSIONS_LOCK) {
            int wsCount = sessionMap.values()
                    .stream()
                    .filter(s -> s.getUserSession() != null && userLoginName.equals(s.getUserSession().getLoginName()))
                    .map(s -> s.getWebsocketSessions().size())
                    .reduce(0, Integer::sum);

            if (wsCount == 0) {
                fireOnlineUserUpdateEvent();
            }
        }
    }

    /**
     * Counts the client sessions left for the login, not its websockets. The event fires only when
     * none remain.
     */
    private void fireOnlineUserUpdateEventOnLogout(final String userLoginName) {
        synchronized (SESSIONS_LOCK) {
            long sessionCount = sessionMap.values()
                    .stream()
                    .filter(s -> s.getUserSession() != null && userLoginName.equals(s.getUserSession().getLoginName()))
                    .count();

            if (sessionCount == 0) {
                fireOnlineUserUpdateEvent();
            }
        }
    }
}
