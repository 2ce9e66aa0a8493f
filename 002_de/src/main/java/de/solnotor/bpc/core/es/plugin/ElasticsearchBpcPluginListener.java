/*
 * Keeps a Jetty websocket connection to the es-bpc-plugin and relays messages both ways between it
 * and the OSGi event system. run() registers the inner socket as an event handler, opens the
 * connection and then blocks until the socket counts down its close latch on close or error; the
 * finally block then unregisters the handler, stops the client and releases the service trackers.
 * Inbound frames are parsed by their text prefix and refired as OSGi events or pushed to frontend
 * client sessions. Outbound events are turned into prefixed frames and sent synchronously. The
 * manager receives every connection state change and any recorded errors.
 */
package de.solnotor.bpc.core.es.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.es.plugin.ElasticsearchBpcPluginManager.WebsocketState;
import de.solnotor.bpc.core.es.plugin.response.BroadcastMessage;
import de.solnotor.bpc.core.es.plugin.response.ClusterMessage;
import de.solnotor.bpc.core.es.plugin.response.IndexOperation;
import de.solnotor.bpc.core.es.plugin.response.ServerStateInfo;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Main class to handle the websocket connection to the elasticsearch-bpc-plugin.
 * 
 */
public class ElasticsearchBpcPluginListener implements Runnable {
	private static final Logger LOG = Logger.getLogger(ElasticsearchBpcPluginListener.class.getName());

	public static final String RETRY_INTERVAL_IN_SECONDS_PROPERTY_NAME = "de.solnotor.bpc.core.es-bpc-plugin.retryInterval";

	private final BundleContext bundleContext;

	/**
	 * Created anew on each run() and read by the socket's callbacks, so they are only usable while
	 * a connection attempt is in progress.
	 */
	private BpcServicesTracker<EventManager> eventManagerTracker;
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

	private ElasticsearchBpcPluginManager elasticsearchBpcPluginManager;

	/**
	 * Non-null only while run() is setting up or waiting on a connection; the finally block in
	 * run() sets it back to null.
	 */
	private WebSocketClient websocketClient = null;

	public ElasticsearchBpcPluginListener(BundleContext bundleContext, ElasticsearchBpcPluginManager elasticsearchBpcPluginManager) {
		this.bundleContext = bundleContext;
		this.elasticsearchBpcPluginManager = elasticsearchBpcPluginManager;
	}

	/**
	 * Stops the current client, which releases the latch wait in run() indirectly once the socket
	 * is closed; any stop failure is only logged.
	 */
	public void destroy() {
		LOG.info("destroy");
		try {
			websocketClient.stop();
			websocketClient = null;
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Could not stop the websocket connection", e);
		}
	}

	/**
	 * Blocks the calling thread for the whole life of one connection, so it is meant to run on its
	 * own thread and to be called again for each reconnect attempt.
	 */
	@Override
	public void run() {
		LOG.info("run");

		// A second call while a connection is live returns at once rather than opening a parallel
		// connection.
		if(websocketClient != null && websocketClient.isRunning()) {
			LOG.info("Nothing to do ... there is already a running websocket connection.");
			return;
		}
		// A client that exists but is not running is left over from an earlier attempt; it is
		// stopped before a new one is built.
		if(websocketClient != null) {
			LOG.warning("Should not happen ... previously used websocket client is in state: " + websocketClient.getState());
			try {
				websocketClient.stop();
				websocketClient = null;
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Failed to stop an old/previously used websocket client.", ex);
			}
		}

		// One socket per run: its close latch can only be released once, so it cannot be reused
		// for a reconnect.
		ElasticsearchBpcPluginSocket socket = new ElasticsearchBpcPluginSocket(bundleContext);

		// register the event handler for the websocket messages which should be send to the elasticsearch-bpc-plugin
		ServiceRegistration<EventHandler> msgEventHandlerRegistration = bundleContext.registerService(EventHandler.class, socket, DictionaryUtil.dictionaryOf(EventConstants.EVENT_TOPIC, new String[] { 
				// Topic for messages which should be send to all clients, which are connected to the same elasticsearch-bpc-plugin instance (maybe "multiple" BPC servers).
				"de/solnotor/es-bpc-plugin-send-broadcast-message",
				// Topic for server state info messages
				"de/solnotor/es-bpc-plugin-send-state-info-message",
				// Topic for percolator hits
				"de/solnotor/es-bpc-plugin-send-percolator-hit-message",
				// Topic for backend module loaded
				"de/solnotor/bpc/core/backendModuleLoaded",
				// Topic for backend module unloaded
				"de/solnotor/bpc/core/backendModuleUnloaded",
				"de/solnotor/es-bpc-plugin"
						}));
		// Nothing is connected yet at this point, so returning here leaves no client or trackers
		// to clean up.
		if(msgEventHandlerRegistration == null) {
			LOG.log(Level.SEVERE, "No websocket connection established. Could not register the event handler!");
			return;
		}

		LOG.info("Establishing Websocket connection");
		try {
			// get all necessary bpc services
			eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
			moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
			clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);

			websocketClient = new WebSocketClient();
			websocketClient.start();
			websocketClient.setConnectTimeout(5000);
			websocketClient.setStopTimeout(5000);
			websocketClient.setMaxIdleTimeout(0); // infinity

			// The URL lookup can throw, and a failure lands in the Throwable catch, which sets the
			// ERROR state.
			URI elasticsearchBpcPluginWebsocketURI = new URI(elasticsearchBpcPluginManager.getElasticsearchBpcPluginWebsocketUrl());
			ClientUpgradeRequest request = new ClientUpgradeRequest();
			websocketClient.connect(socket, elasticsearchBpcPluginWebsocketURI, request);
			LOG.info("Connecting to : " + elasticsearchBpcPluginWebsocketURI);

			// Returns only after onClose or onError counts down the latch, so the finally block
			// runs after the connection has ended.
			socket.await();
			LOG.info("Websocket client stopped");
		} catch (InterruptedException ex) {
			LOG.info("The websocket connection has been interrupted. Maybe just the core bundle stopped.");
			this.elasticsearchBpcPluginManager.setWebsocketState(WebsocketState.DISCONNECTED);
			return;
		}
		catch (Throwable t) {
			LOG.log(Level.SEVERE, "Could not establish the websocket connection", t);
			this.elasticsearchBpcPluginManager.addError("Could not establish the websocket connection.", t);
			this.elasticsearchBpcPluginManager.setWebsocketState(WebsocketState.ERROR);
			return;
		} finally{
			// unregister the event handler for the sended websocket messages
			try {
				msgEventHandlerRegistration.unregister();
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "Could not unregister the message event handler", e);
			}
			// destroy every running activity
			if(this.websocketClient != null) {
				try {
					this.websocketClient.stop();
					this.websocketClient = null;
				} catch (Exception e) {
					LOG.log(Level.WARNING, "Could not stop the websocket connection", e);
				}
			}
			// Runs on every exit path, including the early returns in both catch blocks, after the
			// event handler is unregistered so no event reaches a closed socket.
			BpcServicesTracker.stopAll(this);
		}
	}

	/**
	 * Text frames larger than 256 KiB (262144 characters) are refused by Jetty before onMessage is
	 * called.
	 */
	@WebSocket(maxTextMessageSize = 256 * 1024)
	public class ElasticsearchBpcPluginSocket extends AsyncEventHandler {
		/**
		 * Count of 1: the first close or error releases run(), and any later countDown has no
		 * effect.
		 */
		private final CountDownLatch closeLatch = new CountDownLatch(1);
		private Session session;
		/**
		 * Volatile because Jetty callbacks write it while event threads read it in
		 * sendMessageSync.
		 */
		private volatile RemoteEndpoint remote;

		public ElasticsearchBpcPluginSocket(BundleContext bundleContext) {
			super(bundleContext);
		}

		/**
		 * Timed variant of await(); returns false if the connection is still open when the timeout
		 * ends.
		 */
		public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
			return closeLatch.await(duration, unit);
		}

		public void await() throws InterruptedException {
			closeLatch.await();
		}

		/**
		 * The session and its remote endpoint are stored first, so outbound sends can work by the
		 * time CONNECTED is reported.
		 */
		@OnWebSocketConnect
		public void onConnect(Session session) {
			LOG.info(getClass().getSimpleName() + ".onConnect: " + session);
			this.session = session;
			this.remote = this.session.getRemote();

			elasticsearchBpcPluginManager.setWebsocketState(WebsocketState.CONNECTED);
		}

		/**
		 * Clearing remote here makes later sendMessageSync calls drop their message instead of
		 * writing to a closed session.
		 */
		@OnWebSocketClose
		public void onClose(int statusCode, String reason) {
			LOG.info(getClass().getSimpleName() + ".onClose: " + statusCode + " - " + reason);
			this.session = null;
			this.remote = null;
			this.closeLatch.countDown(); // trigger latch

			elasticsearchBpcPluginManager.setWebsocketState(WebsocketState.DISCONNECTED);
		}

		/**
		 * Dispatches on the text prefix; the prefixes checked here all differ, so at most one
		 * branch handles a given frame, and frames with no known prefix are ignored after logging.
		 */
		@OnWebSocketMessage
		public void onMessage(String msg) {
			LOG.info(getClass().getSimpleName() + ".onMessage: " + msg);
			try {
				if(StringUtil.isNullOrEmpty(msg)) {
					return;
				}
				if(msg.startsWith("WebsocketMessageForFrontendSession:::")) {
					String msgContent = msg.substring("WebsocketMessageForFrontendSession:::".length());
					// For "WebsocketMessageForFrontendSession:::abc:::{"k":1}" this gives
					// sessionId "abc" and json {"k":1}; a frame with no second ":::" makes indexOf
					// return -1, substring throws, and the outer catch logs it.
					String sessionId = msgContent.substring(0, msgContent.indexOf(":::"));
					String json = msgContent.substring((sessionId + ":::").length());
					try {
						ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
						// "ALL" in any letter case sends to every client session; a named session
						// that no longer exists is silently dropped.
						if(sessionId.equalsIgnoreCase("ALL")) {
							clientSessionManager.broadcastMessage(json);
						} else {
							if(clientSessionManager.existsSession(sessionId)) {
								clientSessionManager.sendByWebsocket(sessionId, json);
							}
						}
					} catch (ServiceNotFoundException ex) {
						LOG.log(Level.SEVERE, "Failed to process the WebSocket message due to missing service.", ex);
					}
				}
				if(msg.startsWith("BroadcastMessage:::")) {
					try {
						String msgContent = msg.substring("BroadcastMessage:::".length());
						try {
							BroadcastMessage broadcastMessage = JsonUtil.getInstance().convertJsonStringToPojo(msgContent, BroadcastMessage.class);
							LOG.finest("es-bpc-plugin response (BroadcastMessage): " + broadcastMessage);
							if(broadcastMessage != null) {

								if(BroadcastMessage.BroadcastType.ClientEvent.name().equals(broadcastMessage.getType())) {
									// A ClientEvent's data map gives the topic suffix under
									// "event"; for event "x" the topic is
									// "de/solnotor/bpc/client/x", carrying the "data" value.
									Map<String, Object> eventData = (Map<String, Object>) broadcastMessage.getData();
									eventManagerTracker.getService().fireEvent("de/solnotor/bpc/client/" + eventData.get("event"), DictionaryUtil.dictionaryOf("data", eventData.get("data")));
								} else {
									eventManagerTracker.getService().fireEvent("de/solnotor/es-bpc-plugin", "BroadcastMessage", broadcastMessage);
								}
							}
						} catch (IOException e) {
							// Content that is not valid JSON for a BroadcastMessage is still
							// delivered, as the raw string under a separate property name.
							LOG.log(Level.INFO, "Could not convert the broadcast message to a POJO. Processing as plain text.", e);
							eventManagerTracker.getService().fireEvent("de/solnotor/es-bpc-plugin", "PlainTextBroadcastMessage", msgContent);
						}
					} catch (ServiceNotFoundException ex) {
						LOG.log(Level.SEVERE, "Failed to fire the WebSocket broadcast message event.", ex);
					}
				}
				// Unlike the broadcast branch, a failed lookup or parse here is also recorded in
				// the manager's error list.
				if(msg.startsWith("IndexOperation:::")) {
					String msgContent = msg.substring("IndexOperation:::".length());
					try {
						IndexOperation indexOperation = JsonUtil.getInstance().convertJsonStringToPojo(msgContent, IndexOperation.class);
						LOG.finest("es-bpc-plugin response (IndexOperation): " + indexOperation);
						if(indexOperation != null) {
							eventManagerTracker.getService().fireEvent("de/solnotor/es-bpc-plugin", "IndexOperation", indexOperation);
						}
					} catch (ServiceNotFoundException ex) {
						LOG.log(Level.SEVERE, "Failed to fire the Index operation event", ex);
						elasticsearchBpcPluginManager.addError("Failed to get the EventManager service", ex);
					} catch (IOException ex) {
						LOG.log(Level.SEVERE, "Could not convert the index operation JSON to a POJO", ex);
						elasticsearchBpcPluginManager.addError("Could not convert the index operation JSON to a POJO", ex);
					}
				}
				if(msg.startsWith("IndexDeleted:::")) {
					String index = msg.substring("IndexDeleted:::".length());
					if(index.length() > 0) {
						try {
							// the alias is the index name without its trailing "_<number>" suffix
							Pattern p = Pattern.compile("(.+)_\\d+");
							Matcher m = p.matcher(index);
							// For "orders_3" the alias is "orders"; for "a_b_12" the greedy group
							// gives "a_b"; a name with no "_<digits>" suffix, such as "orders",
							// fires no event.
							if(m.matches()) {
								String alias = m.group(1);
								eventManagerTracker.getService().fireEvent("de/solnotor/es-bpc-plugin", "IndexDeleted", MapUtil.mapOf("index", index, "alias", alias));
							}
						} catch (ServiceNotFoundException ex) {
							LOG.log(Level.SEVERE, "Failed to fire the Index deleted event", ex);
						}

					}
				}
				// Handled like IndexOperation: a null parse result fires nothing, and failures are
				// both logged and added to the manager's errors.
				if(msg.startsWith("ClusterMessage:::")) {
					String msgContent = msg.substring("ClusterMessage:::".length());
					try {
						ClusterMessage clusterMessage = JsonUtil.getInstance().convertJsonStringToPojo(msgContent, ClusterMessage.class);
						LOG.finest("es-bpc-plugin response (ClusterMessage): " + clusterMessage);
						if(clusterMessage != null) {
							eventManagerTracker.getService().fireEvent("de/solnotor/es-bpc-plugin", "ClusterMessage", clusterMessage);
						}
					} catch (ServiceNotFoundException ex) {
						LOG.log(Level.SEVERE, "Failed to fire the cluster message event", ex);
						elasticsearchBpcPluginManager.addError("Failed to get the EventManager service", ex);
					} catch (IOException e) {
						LOG.log(Level.SEVERE, "Could not convert the cluster message JSON to a POJO", e);
						elasticsearchBpcPluginManager.addError("Could not convert the cluster message JSON to a POJO", e);
					}
				}
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, "Failed to process the received websocket message from the es-bpc-plugin.", t);
			}
		}

		/**
		 * Releases run() just as a close does, but leaves session and remote as they are and does
		 * not change the manager's state.
		 */
		@OnWebSocketError
		public void onError(Throwable cause) {
			LOG.log(Level.SEVERE, getClass().getSimpleName() + ".onError", cause);
			closeLatch.countDown(); // trigger latch
		}

		/**
		 * Turns each handled event into one outbound frame; a "msg" property that is neither a
		 * String nor the expected message type sends nothing.
		 */
		@Override
		public void processEvent(Event event) {
			LOG.info(getClass().getSimpleName() + ".processEvent" + " event=" + event);
			// A String msg is sent as is, with no JSON check, while a BroadcastMessage object is
			// serialized first; both get the same routing prefix.
			if(event.getTopic().equals("de/solnotor/es-bpc-plugin-send-broadcast-message")) {
				Object msgObject = event.getProperty("msg");
				if (msgObject instanceof String) {
					sendMessageSync("[BROADCAST_TO_ALL_EXCEPT_SENDER]BroadcastMessage:::" + msgObject);
				} else if (msgObject instanceof BroadcastMessage) {
					try {
						sendMessageSync("[BROADCAST_TO_ALL_EXCEPT_SENDER]BroadcastMessage:::" + JsonUtil.getInstance().convertPojoToJsonString(msgObject));
					} catch (JsonProcessingException ex) {
						LOG.log(Level.SEVERE, getClass().getSimpleName() + ".processEvent : Could not convert the BroadcastMessage object to JSON.", ex);
					}
				}
			}
			if(event.getTopic().equals("de/solnotor/es-bpc-plugin-send-state-info-message")) {
				Object msgObject = event.getProperty("msg");
				if (msgObject instanceof String) {
					sendMessageSync("ServerStateInfo:::" + msgObject);
				} else if (msgObject instanceof ServerStateInfo) {
					try {
						sendMessageSync("ServerStateInfo:::" + JsonUtil.getInstance().convertPojoToJsonString(msgObject));
					} catch (JsonProcessingException ex) {
						LOG.log(Level.SEVERE, getClass().getSimpleName() + ".processEvent : Could not convert the ServerStateInfo object to JSON.", ex);
					}
				}
			}
			// The module list is resent whenever a backend module is loaded or unloaded, and when
			// an event on the plugin topic reports CONNECTED, so the plugin gets the full list
			// after each connect.
			if(event.getTopic().equals("de/solnotor/bpc/core/backendModuleLoaded") || event.getTopic().equals("de/solnotor/bpc/core/backendModuleUnloaded")
					|| (event.getTopic().equals("de/solnotor/es-bpc-plugin") && event.getProperty("WebsocketState") == WebsocketState.CONNECTED)) {
				try {
					ModuleManager moduleManager = moduleManagerTracker.getService();
					List<Map<String, Object>> moduleInfos = new ArrayList<>();
					for(de.solnotor.bpc.api.Module m : moduleManager.getLoadedModules().values()) {
						Map<String, Object> moduleInfoMap = new HashMap<String, Object>();
						moduleInfoMap.put("id", m.getModuleId());
						moduleInfoMap.put("version", m.getModuleBundle().getVersion().toString());
						moduleInfos.add(moduleInfoMap);
					}
					sendMessageSync("ServerLoadedModules:::" + JsonUtil.getInstance().convertPojoToJsonString(moduleInfos));
				} catch (JsonProcessingException ex) {
					LOG.log(Level.SEVERE, getClass().getSimpleName() + ".processEvent : Failed not convert the server loaded modules list to JSON.", ex);
				} catch (ServiceNotFoundException ex) {
					LOG.log(Level.WARNING, getClass().getSimpleName() + ".processEvent : Failed to inform the es-bpc-plugin about my loaded modules.", ex);
				}
			}
			if(event.getTopic().equals("de/solnotor/es-bpc-plugin-send-percolator-hit-message")) {
				// For serverUUID "s1", sessionId "abc" and jsonMsg "{}" the frame is
				// "[BROADCAST_TO]s1:::WebsocketMessageForFrontendSession:::abc:::{}", which uses
				// the same format onMessage parses; a missing property is written as the text
				// "null".
				String serverUUID = (String) event.getProperty("serverUUID");
				String sessionId = (String) event.getProperty("sessionId");
				String jsonMsg = (String) event.getProperty("jsonMsg");
				sendMessageSync("[BROADCAST_TO]" + serverUUID + ":::WebsocketMessageForFrontendSession:::" +
						sessionId + ":::" + jsonMsg);
			}
		}

		/**
		 * Blocks the caller for up to 15 seconds per message; every failure is logged and none is
		 * thrown, so callers cannot tell whether the send worked.
		 */
		private void sendMessageSync(String msg) {
			LOG.info(getClass().getSimpleName() + ".sendMessageSync msg=" + msg);
			// Reads the volatile field once, so a concurrent onClose cannot null it between the
			// check and the send.
			final RemoteEndpoint remote = this.remote;
			if (remote == null) {
				LOG.warning(getClass().getSimpleName() + ".sendMessageSync : No connected websocket session, the message is not sent: " + msg);
				return;
			}
			Future<Void> fut = null;
			try {
				fut = remote.sendStringByFuture(msg);
				fut.get(15, TimeUnit.SECONDS); // wait for max. 15 seconds for the send result
			} catch (ExecutionException | InterruptedException e) {
				LOG.log(Level.SEVERE, getClass().getSimpleName() + ".sendMessageSync : Could not send the websocket message: " + msg, e);
			} catch (TimeoutException e) {
				LOG.log(Level.SEVERE, getClass().getSimpleName() + ".sendMessageSync : Timeout (15 seconds) while sending the websocket message: " + msg, e);
				if(fut != null) {
					fut.cancel(true);
				}
			}
		}
	}
}
