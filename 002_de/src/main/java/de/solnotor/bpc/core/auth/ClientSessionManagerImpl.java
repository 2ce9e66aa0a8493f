/*
 * Tracks client sessions in a concurrent map from session id to ClientSession, where each entry
 * may hold a UserSession and any number of websocket connections. Adding a new session id fires a
 * sessionAdded event. Removing one optionally logs out at the identity provider, deletes its
 * percolators, fires sessionRemoved and closes its websockets. Outgoing messages are written to
 * open websockets one at a time, with each send waiting up to 15 seconds; the role-targeted async
 * variants run that work on a three-thread pool. Incoming requests are mapped to sessions through
 * the identity provider's session cookie, then an apikey or X-APIKey header. The constructor
 * registers the catch-all event handler and starts the pool, and shutdownService releases them.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CatchAllBpcEventsHandler;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.percolators.PercolatorsManager;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.EventUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.elasticsearch.index.query.QueryBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Session registry and websocket dispatcher, exposed both as the ClientSessionManager API and as a
 * BpcService whose shutdownService is called on teardown.
 */
public class ClientSessionManagerImpl implements ClientSessionManager, BpcService {

  private static final Logger LOG = Logger.getLogger(ClientSessionManagerImpl.class.getName());

  /**
   * Used to register the catch-all event handler and later to borrow it back through its
   * registration reference.
   */
  private final BundleContext bundleContext;
  /**
   * Source of the "_core" module, which supplies the identity provider and the apiKeys setting.
   */
  private final ModuleManager moduleManager;

  /**
   * The trackers resolve services on each getService call, which throws ServiceNotFoundException
   * when the service is absent; callers catch that and log it.
   */
  private final BpcServicesTracker<EventManager> eventManagerTracker;
  private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
  private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

  /**
   * Keyed by the raw session id or API key as passed in; being a ConcurrentHashMap, it can be
   * iterated for sends while other threads add or remove sessions, and it rejects null keys.
   */
  private final Map<String, ClientSession> sessionMap;

  /**
   * Not final because shutdownService sets it to null after stopping the pool.
   */
  private ExecutorService executorService;

  /**
   * Kept so addBlacklistEventFilter can borrow the registered handler instance back from the
   * framework.
   */
  private ServiceRegistration<EventHandler> catchAllBpcEventsHandlerRegistration;

  public ClientSessionManagerImpl(BundleContext bundleContext, ModuleManager moduleManager) {
    LOG.info("ClientSessionManagerImpl");
    this.bundleContext = bundleContext;
    this.moduleManager = moduleManager;
    this.sessionMap = new ConcurrentHashMap<>();
    this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
    this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);

    // At most three async role sends run at once; further submissions wait in the pool's queue.
    this.executorService = Executors.newFixedThreadPool(3, new ThreadFactoryWithNamePrefix("bpc-core-websocket-notifications"));

    // The wildcard topic matches every event below de/solnotor/bpc. The registration is kept so
    // blacklist filters can later be added to this handler.
    this.catchAllBpcEventsHandlerRegistration = bundleContext.registerService(
      EventHandler.class,
      new CatchAllBpcEventsHandler(bundleContext, this, moduleManager),
      DictionaryUtil.dictionaryOf("event.topics", new String[]{"de/solnotor/bpc/*"}));
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public void shutdownService() {
    LOG.info("shutdownService");

    // The ids are copied into a set first so that removeSession can change the map while this loop
    // walks a fixed snapshot.
    Set<String> allSessionIDs = new HashSet<>(this.sessionMap.keySet());
    for (String sessionID : allSessionIDs) {
      removeSession(sessionID, true);
    }

    EventManager.unregisterAllEventHandler(this);
    BpcServicesTracker.stopAll(this);

    if (this.executorService != null) {
      this.executorService.shutdownNow();
      this.executorService = null;
    }
  }

  /**
   * Throws when the module manager cannot supply "_core"; every caller catches this and logs it or
   * turns it into an error code.
   */
  private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
    return (CoreModule) this.moduleManager.getModuleById("_core");
  }

  @Override
  public boolean existsSession(String sessionId) {
    LOG.finest("existsSession sessionId=...");
    return sessionId != null && this.sessionMap.containsKey(sessionId);
  }

  @Override
  public void addSession(String sessionId, Session websocketSession) {
    LOG.info("addSession sessionId=..., websocketSession=...");
    try {
      if (this.sessionMap.containsKey(sessionId)) {
        this.sessionMap.get(sessionId).addWebsocketSession(websocketSession);
      } else {
        ClientSession cs = new ClientSessionImpl(sessionId, null, websocketSession);
        ClientSession existing = this.sessionMap.putIfAbsent(sessionId, cs);
        if (existing != null) {
          existing.addWebsocketSession(websocketSession);
        } else {
          // If the event manager is missing, the session stays registered and only the failed
          // event is logged.
          this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/auth/sessionAdded", "SessionId", sessionId);
        }
      }
    } catch (ServiceNotFoundException ex) {
      LOG.log(Level.SEVERE, "Failed to fire add session event", ex);
    }
  }

  @Override
  public void addSession(String sessionId, UserSession userSession) {
    LOG.info("addSession sessionId=..., userSession=...");
    try {
      if (this.sessionMap.containsKey(sessionId)) {
        this.sessionMap.get(sessionId).setUserSession(userSession);
      } else {
        ClientSession cs = new ClientSessionImpl(sessionId, userSession, null);
        this.sessionMap.put(sessionId, cs);

        this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/auth/sessionAdded", "SessionId", sessionId);
      }
    } catch (ServiceNotFoundException ex) {
      LOG.log(Level.SEVERE, "Failed to fire add session event", ex);
    }
  }

  @Override
  public void removeAllSessions(boolean alsoInformIdentityProvider) {
    LOG.info("removeAllSessions");
    Set<String> clientSessionIDs = getAllSessions().stream().map(ClientSession::getSessionId).collect(Collectors.toSet());
    for (String clientSessionID : clientSessionIDs) {
      removeSession(clientSessionID, alsoInformIdentityProvider);
    }
  }

  @Override
  public void removeSession(String sessionId, boolean alsoInformIdentityProvider) {
    LOG.info("removeSession sessionId=..., alsoInformIdentityProvider=" + alsoInformIdentityProvider);
    try {
      ClientSession cSession = this.sessionMap.remove(sessionId);
      if (cSession != null) {
        // A logout failure is only logged, so local cleanup still goes ahead when the identity
        // provider is unreachable.
        if (alsoInformIdentityProvider) {
          try {
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            identityProvider.logout(sessionId);
          } catch (Exception ex) {
            LOG.warning("Failed to logout from identity provider: " + ex.getMessage());
          }
        }

        // The logout audit entry is written only for sessions that had an authenticated user; bare
        // websocket sessions leave no audit record.
        if (cSession.getUserSession() != null) {
          UserAuditLog.debug(cSession.getUserSession(), "UserLogout", "Logout");
        }

        // Percolator deletion failures are logged with the non-hijackable id rather than the raw
        // session id, and removal continues.
        try {
          this.percolatorsManagerTracker.getService().deletePercolators(sessionId);
        } catch (Exception ex) {
          LOG.log(Level.WARNING, "Failed to delete the related percolators of the session: " + cSession.getNonHijackableSessionId(), ex);
        }
        // The websockets are closed only after sessionRemoved has fired. If firing throws, they
        // are still closed before the outer catch logs it.
        try {
          this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/auth/sessionRemoved", "SessionId", sessionId);
        } finally {
          cSession.closeAndRemoveAllWebsocketSessions();
        }
      }
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Failed to remove session.", ex);
    }
  }

  @Override
  public void removeSession(String sessionId, Session websocketSession) {
    LOG.info("removeSession sessionId=..., websocketSession=...");
    if (websocketSession != null) {
      ClientSession clientSession = this.sessionMap.get(sessionId);
      if (clientSession != null) {
        if (websocketSession.isOpen()) {
          websocketSession.close();
        }
        clientSession.removeWebsocketSession(websocketSession);
      }
    }
  }

  @Override
  public int getSessionCount() {
    return this.sessionMap.size();
  }

  @Override
  public List<ClientSession> getAllSessions() {
    return new ArrayList<>(this.sessionMap.values());
  }

  @Override
  public Map<String, Object> getSessionsInfo() {
    // SimpleDateFormat is not thread-safe, so a new instance is made on each call instead of being
    // shared.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");
    Map<String, Object> result = new HashMap<>();
    // The count is read before the loop, so under concurrent changes it can differ from the number
    // of entries listed.
    result.put("count", getSessionCount());
    List<Map<String, Object>> sessionEntries = new ArrayList<>();
    for (ClientSession clientSession : this.sessionMap.values()) {
      Map<String, Object> sessionEntry = new HashMap<>();
      sessionEntry.put("sessionId", clientSession.getNonHijackableSessionId());
      UserSession userSession = clientSession.getUserSession();
      if (userSession != null) {
        sessionEntry.put("firstName", userSession.getFirstName());
        sessionEntry.put("lastName", userSession.getLastName());
        sessionEntry.put("email", userSession.getEmail());
        sessionEntry.put("loginName", userSession.getLoginName());
        sessionEntry.put("expirationTimestamp", userSession.getExpirationDate().getTime());
        sessionEntry.put("expirationDate", dateFormat.format(userSession.getExpirationDate()));
      }
      List<Map<String, Object>> websocketSessions = new ArrayList<>();
      for (Session websocketSession : clientSession.getWebsocketSessions()) {
        if (websocketSession != null) {
          Map<String, Object> websocketSessionMap = new HashMap<>();
          websocketSessionMap.put("remoteAddress", websocketSession.getRemoteAddress());
          websocketSessionMap.put("isOpen", websocketSession.isOpen());
          websocketSessions.add(websocketSessionMap);
        }
      }
      sessionEntry.put("websocketSessions", websocketSessions);
      sessionEntries.add(sessionEntry);
    }
    result.put("sessions", sessionEntries);
    return result;
  }

  @Override
  public void transferWebsocketConnections(UserSession fromUserSession, UserSession toUserSession) {
    LOG.info("transferWebsocketConnections fromUserSession=..., toUserSession=...");
    ClientSession fromClientSession = this.sessionMap.get(fromUserSession.getSessionId());
    ClientSession toClientSession = this.sessionMap.get(toUserSession.getSessionId());
    if (fromClientSession != null && toClientSession != null) {
      ArrayList<Session> websocketSessions = fromClientSession.getWebsocketSessions();
      for (Session websocketSession : websocketSessions) {
        toClientSession.addWebsocketSession(websocketSession);

        fromClientSession.removeWebsocketSession(websocketSession);
      }
    }
  }

  @Override
  public int getOpenWebsocketConnectionsCount() {
    LOG.info("getOpenWebsocketConnectionsCount");
    int cnt = 0;

    for (ClientSession clientSession : this.sessionMap.values()) {
      for (Session websocketSession : clientSession.getWebsocketSessions()) {
        if (websocketSession != null && websocketSession.isOpen()) {
          cnt = cnt + 1;
        }
      }
    }

    return cnt;
  }

  /**
   * Blocks the calling thread until the frame is sent or 15 seconds pass. Failures are logged,
   * never thrown, so one bad socket does not stop the caller's loop. Because callers send one
   * after another, a session with three stalled sockets can hold its caller for up to 45 seconds.
   */
  private void sendWebsocketMessage(Session websocketSession, String message) {
    LOG.info("sendWebsocketMessage websocketSession=" + websocketSession + ", message=...");
    RemoteEndpoint remote = websocketSession.getRemote();

    Future<Void> future = null;
    try {
      future = remote.sendStringByFuture(message);
      future.get(15, TimeUnit.SECONDS);   // wait for send to complete.
    } catch (ExecutionException | InterruptedException ex) {
      LOG.log(Level.SEVERE, "Websocket send failed.", ex);
      // Restores the interrupt flag that was cleared by catching InterruptedException, so pool
      // threads and other callers can still see it.
      if (ex instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
    } catch (TimeoutException ex) {
      LOG.log(Level.SEVERE, "Websocket send timed out.", ex);
      // Cancelling the timed-out future stops it from completing later on a connection the caller
      // has already given up on.
      if (future != null) {
        future.cancel(true);
      }
    }
  }

  @Override
  public void sendByWebsocket(String sessionId, String message) {
    LOG.info("sendByWebsocket sessionId=..., message=...");
    ClientSession cSession = this.sessionMap.get(sessionId);
    if (cSession != null) {
      for (Session websocketSession : cSession.getWebsocketSessions()) {
        if (websocketSession != null && websocketSession.isOpen()) {
          LOG.info("sendByWebsocket: Message to " + cSession.getNonHijackableSessionId() + " is on the way: " + message);
          sendWebsocketMessage(websocketSession, message);
        } else {
          LOG.info("sendByWebsocket: Websocket session of user session " + cSession.getNonHijackableSessionId() + " is closed, removing it.");
          cSession.removeWebsocketSession(websocketSession);
        }
      }
    } else {
      LOG.warning("sendByWebsocket: Session not found?");
    }
  }

  @Override
  public void sendToUserRolesByWebsocket(String[] userRoles, String message) {
    LOG.info("sendToUserRolesByWebsocket userRoles=" + (userRoles == null ? userRoles : Arrays.toString(userRoles)) + ", message=...");
    if (userRoles != null) {
      for (ClientSession clientSession : this.sessionMap.values()) {
        UserSession userSession = clientSession.getUserSession();
        if (userSession != null) {
          for (String userRole : userRoles) {
            if (userSession.hasRole(userRole)) {
              sendByWebsocket(userSession.getSessionId(), message);
              break;
            }
          }
        }
      }
    }
  }

  @Override
  public void sendToUserRolesByWebsocketAsync(String[] userRoles, String eventTopic, Map<String, Object> info) {
    LOG.info("sendToUserRolesByWebsocketAsync userRoles=" + (userRoles == null ? userRoles : Arrays.toString(userRoles)) + ", eventTopic=" + eventTopic + ", info=" + info);
    sendToUserRolesByWebsocketAsync(userRoles, eventTopic, Collections.singletonList(info));
  }

  @Override
  public void sendToUserRolesByWebsocketAsync(String[] userRoles, String eventTopic, List<Map<String, Object>> infos) {
    LOG.info("sendToUserRolesByWebsocketAsync userRoles=" + (userRoles == null ? userRoles : Arrays.toString(userRoles)) + ", eventTopic=" + eventTopic + ", infos=" + infos);
    this.executorService.submit(new Runnable() {
      @Override
      public void run() {
        try {
          Map<String, Object> m = new HashMap<>();
          m.put("data", infos);

          // The payload map holds only the "data" key, and the topic becomes the event's topic in
          // the JSON message.
          String message = EventUtil.eventAsJsonString(new Event(eventTopic, m));
          sendToUserRolesByWebsocket(userRoles, message);
        } catch (JsonProcessingException ex) {
          LOG.log(Level.SEVERE, "Sending message by Websocket failed. Could not convert the given infos object to JSON.", ex);
        }
      }
    });
  }

  @Override
  public void broadcastMessage(String message) {
    LOG.info("broadcastMessage message=...");
    for (ClientSession cSession : this.sessionMap.values()) {
      for (Session websocketSession : cSession.getWebsocketSessions()) {
        if (websocketSession.isOpen()) {
          sendWebsocketMessage(websocketSession, message);
        } else {
          LOG.info("broadcastMessage: Websocket session of user session " + cSession.getNonHijackableSessionId() + " is closed, removing it.");
          cSession.removeWebsocketSession(websocketSession);
        }
      }
    }
  }

  @Override
  public void broadcastMessage(String message, WebsocketRecipients websocketRecipients) {
    LOG.info("broadcastMessage message=..., websocketRecipients=" + websocketRecipients);
    for (ClientSession clientSession : this.sessionMap.values()) {
      UserSession userSession = clientSession.getUserSession();

      if (userSession != null) {
        // mustSend starts false, so the first check always runs; the same guard shape keeps the
        // three blocks symmetric.
        boolean mustSend = false;

        if (!mustSend) {
          for (String user : websocketRecipients.getUsers()) {
            if (user.equalsIgnoreCase(userSession.getLoginName())) {
              mustSend = true;
              break;
            }
          }
        }

        if (!mustSend) {
          for (String role : websocketRecipients.getRoles()) {
            if (userSession.hasRole(role)) {
              mustSend = true;
              break;
            }
          }
        }

        if (!mustSend) {
          for (String organization : websocketRecipients.getOrganizations()) {
            if (userSession.hasOrganisation(organization)) {
              mustSend = true;
              break;
            }
          }
        }

        if (mustSend) {
          sendByWebsocket(userSession.getSessionId(), message);
        }
      }
    }
  }

  @Override
  public void addBlacklistEventFilter(EventFilter eventFilter) {
    ServiceReference<EventHandler> catchAllBpcEventsHandlerReference = this.catchAllBpcEventsHandlerRegistration.getReference();
    try {
      CatchAllBpcEventsHandler catchAllBpcEventsHandler = (CatchAllBpcEventsHandler) bundleContext.getService(catchAllBpcEventsHandlerReference);
      catchAllBpcEventsHandler.addBlacklistFilter(eventFilter);
    } finally {
      bundleContext.ungetService(catchAllBpcEventsHandlerReference);
    }
  }

  @Override
  public String getSessionId(HttpHeaders httpHeaders) {
    LOG.info("getSessionId httpHeaders=...");
    if (httpHeaders == null) {
      return null;
    }
    String sessionId = null;
    try {
      String sessionIdName = getCoreModule().getIdentityProvider().getSessionIdName();
      Map<String, Cookie> cookies = httpHeaders.getCookies();
      Cookie cookie = cookies.get(sessionIdName);
      if (cookie != null) {
        sessionId = cookie.getValue();
        LOG.info("Found sessionId");
      } else {
        LOG.warning("No session cookie found");

        List<String> apiKeyHeader = httpHeaders.getRequestHeader("apikey");
        if (apiKeyHeader != null && apiKeyHeader.size() > 0) {
          sessionId = apiKeyHeader.get(0);
        }
      }
    } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
      LOG.log(Level.SEVERE, "Failed to get the session id", ex);
    }
    return sessionId;
  }

  /**
   * Servlet requests return null when no cookies were sent, which yields an empty map here; for
   * duplicate cookie names, the last one wins.
   */
  private Map<String, javax.servlet.http.Cookie> convertCookiesArrayToMap(javax.servlet.http.Cookie[] cookies) {
    Map<String, javax.servlet.http.Cookie> result = new HashMap<>();
    if (cookies != null) {
      for (javax.servlet.http.Cookie cookie : cookies) {
        result.put(cookie.getName(), cookie);
      }
    }
    return result;
  }

  @Override
  public String getSessionId(HttpServletRequest httpServletRequest) {
    LOG.info("getSessionId httpServletRequest=...");
    if (httpServletRequest == null) {
      return null;
    }
    String sessionId = null;
    try {
      String sessionIdName = getCoreModule().getIdentityProvider().getSessionIdName();
      Map<String, javax.servlet.http.Cookie> cookies = convertCookiesArrayToMap(httpServletRequest.getCookies());
      javax.servlet.http.Cookie cookie = cookies.get(sessionIdName);
      if (cookie != null) {
        sessionId = cookie.getValue();
        LOG.info("Found sessionId");
      } else {
        LOG.warning("No session cookie found");

        sessionId = httpServletRequest.getHeader("apikey");
      }
    } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
      LOG.log(Level.SEVERE, "Failed to get the session id", ex);
    }
    return sessionId;
  }

  @Override
  public String getSessionIdFromNonHijackableSessionId(String nonHijackableSessionId) {
    if (!StringUtil.isNullOrEmpty(nonHijackableSessionId)) {
      for (ClientSession clientSession : this.sessionMap.values()) {
        if (nonHijackableSessionId.equals(clientSession.getNonHijackableSessionId())) {
          return clientSession.getSessionId();
        }
      }
    }
    return null;
  }


  /**
   * Reads the "X-APIKey" header, which is separate from the "apikey" header that getSessionId
   * falls back to. Only the first value counts.
   */
  public String getAPIKey(HttpHeaders httpHeaders) {
    LOG.info("getAPIKey");
    if (httpHeaders == null) {
      return null;
    }
    String apiKey = null;

    List<String> apiKeyHeader = httpHeaders.getRequestHeader("X-APIKey");
    if (apiKeyHeader != null && apiKeyHeader.size() > 0) {
      apiKey = apiKeyHeader.get(0);
    }

    return apiKey;
  }

  /**
   * Looks the key up in the core module's "apiKeys" setting, which must be a map of key to
   * properties. The key must be present and valid, and now must lie between issuedOn and
   * expiresOn. For example, an issuedOn of tomorrow gives CORE_ERROR_APIKEY_NOT_ACTIVE. Every
   * failure is thrown as an APIKeyException carrying a code.
   */
  private APIKeySession getAPIKeySession(String apiKey) throws APIKeyException {
    LOG.info("getAPIKeySession apiKey=...");

    try {
      Object apiKeysObject = getCoreModule().getConfiguration().getSetting("apiKeys").getValue();
      if (!(apiKeysObject instanceof Map)) {
        throw new APIKeyException(apiKey, "CORE_ERROR_APIKEY_WRONG_CONFIGURATION");
      }
      Map<String, Map<String, Object>> apiKeys = (Map<String, Map<String, Object>>) apiKeysObject;
      if (!apiKeys.containsKey(apiKey)) {
        throw new APIKeyException(apiKey, "CORE_ERROR_APIKEY_NOT_FOUND");
      }

      APIKeySession apiKeySession = new APIKeySession(apiKey, apiKeys.get(apiKey));
      if (!apiKeySession.isValid()) {
        throw new APIKeyException(apiKey, "CORE_ERROR_APIKEY_WRONG_CONFIGURATION");
      }

      ZonedDateTime currentDateTime = ZonedDateTime.now();
      // Both bounds are inclusive, because only strictly before issuedOn or strictly after
      // expiresOn is rejected.
      if (currentDateTime.isBefore(apiKeySession.getIssuedOnAsDate())) {
        throw new APIKeyException(apiKey, "CORE_ERROR_APIKEY_NOT_ACTIVE");
      }
      if (currentDateTime.isAfter(apiKeySession.getExpiresOnAsDate())) {
        throw new APIKeyException(apiKey, "CORE_ERROR_APIKEY_IS_EXPIRED");
      }
      return apiKeySession;
    } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
      throw new APIKeyException(apiKey, "CORE_ERROR_APIKEY_UNEXPECTED_EXCEPTION", ex);
    }
  }

  @Override
  public UserSession getUserSession(HttpHeaders httpHeaders) throws APIKeyException {
    LOG.info("getUserSession");
    UserSession userSession = null;
    if (userSession == null) {
      String apiKey = getAPIKey(httpHeaders);
      if (apiKey != null) {
        if (this.sessionMap.containsKey(apiKey)) {
          userSession = this.sessionMap.get(apiKey).getUserSession();

          LOG.info("Found a user session with this key");
        }
        if (userSession == null) {
          userSession = getAPIKeySession(apiKey);
        }
        LOG.info("session found with API key");
      }
    }

    if (userSession == null) {
      String sessionId = getSessionId(httpHeaders);
      if (sessionId != null) {
        if (this.sessionMap.containsKey(sessionId)) {
          userSession = this.sessionMap.get(sessionId).getUserSession();
        }
        if (userSession == null) {
          LOG.warning("No session found for the given id.");
        } else {
          LOG.info("User session found");
        }
      }
    }

    return userSession;
  }

  @Override
  public boolean setElasticSearchQueryBuilder(String sessionId, String componentId, String customId, ElasticsearchService es, String elasticSearchIndex, QueryBuilder queryBuilder) {
    LOG.info("setElasticSearchQueryBuilder sessionId:..., componentId:" + componentId + ", customId:" + customId);
    if (sessionId != null && this.sessionMap.containsKey(sessionId)) {
      long startTimeCreatePercolator = System.currentTimeMillis();
      try {
        String serverUUID = coreBundleConfigurationTracker.getService().getServerUUID();

        return this.percolatorsManagerTracker.getService().registerPercolator(serverUUID, sessionId, componentId, customId, es, elasticSearchIndex, queryBuilder);
      } catch (ServiceNotFoundException ex) {
        LOG.log(Level.SEVERE, "Failed to register the query as a percolator.", ex);
        return false;
      } finally {
        // Runs in finally, so the elapsed time is logged whether registration succeeded or a
        // missing service made it return false.
        LOG.info("Time to create/update the percolator: " + (System.currentTimeMillis() - startTimeCreatePercolator) + " ms");
      }
    } else {
      LOG.warning("Could not create/update percolator due to unknown session id.");
      return false;
    }
  }

}
