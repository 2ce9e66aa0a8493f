/*
 * Maintains a single client websocket connection from this server to the os-bpc-plugin and bridges
 * it with the local OSGi event bus in both directions. run() registers the local event handlers,
 * opens the connection to the URL the OpenSearchBpcPluginManager supplies, and then blocks until
 * the socket's latch is released by a close or error callback; its finally block unregisters the
 * handlers, stops the client and stops the service trackers. Incoming text frames are parsed by
 * WebsocketMessageFactory and dispatched by exact message class to a processor, which re-fires
 * them as local events or forwards them to frontend client sessions. Handlers turn local events on
 * the registered topics into outgoing messages on the same socket, either waiting up to 15 seconds
 * for the send or not waiting at all. Connection state changes and errors are reported to the
 * plugin manager as they happen.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.BroadcastImpl;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModuleDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageFactory;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobDeleteWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobScheduleWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupSnapshotCreatedInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexCreatedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexDeletedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexOperationWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.WebsocketMessageForFrontendSession;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.osgi.service.event.Event;

/**
 * Connects to the os-bpc-plugin websocket.
 */
public class OpenSearchBpcPluginListener implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchBpcPluginListener.class);

    /**
     * Name of the property to get the interval in seconds to wait for a retry after a failed websocket connection.
     * Default is {@link #RETRY_INTERVAL_IN_SECONDS_DEFAULT_VALUE}.
     */
    public static final String RETRY_INTERVAL_IN_SECONDS_PROPERTY_NAME = "de.solnotor.bpc.core.os-bpc-plugin.retryInterval";
    public static final int RETRY_INTERVAL_IN_SECONDS_DEFAULT_VALUE = 5;

    /**
     * Used for the per-run EventRegistration and for every service tracker built in run().
     */
    private final BundleContext bundleContext;

    /**
     * run() creates the trackers anew at the start of each connection attempt and stops them at
     * its end. Processors and handlers read services through getService() and catch the
     * ServiceNotFoundException it can throw, instead of holding service references across runs.
     */
    private BpcServicesTracker<EventManager> eventManagerTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Supplies the websocket URL and receives every state change and error entry produced by this
     * listener and its socket callbacks.
     */
    private final OpenSearchBpcPluginManager openSearchBpcPluginManager;
    /**
     * Non-null from the moment run() builds a client until run() or destroy() stops it. run() uses
     * it to tell whether a connection from an earlier call is still active.
     */
    private WebSocketClient websocketClient = null;

    /**
     * Only stores its collaborators. Nothing connects until run() is called.
     */
    public OpenSearchBpcPluginListener(BundleContext bundleContext,
                                       OpenSearchBpcPluginManager openSearchBpcPluginManager) {
        this.bundleContext = bundleContext;
        this.openSearchBpcPluginManager = openSearchBpcPluginManager;
    }

    /**
     * Stops the current client, if there is one. The field is cleared only when stop() succeeds.
     * If stop() throws, the next run() still finds the client and either returns, when it reports
     * running, or tries to stop it again.
     */
    public void destroy() {
        LOGGER.info("destroy");

        if (this.websocketClient != null) {
            try {
                this.websocketClient.stop();
                this.websocketClient = null;
            } catch (Exception e) {
                LOGGER.warn("Could not stop the websocket connection", e);
            }
        }
    }

    @Override
    public void run() {
        LOGGER.info("run");

        // A running client means an earlier run() is still connected or connecting. This call then
        // returns before any handler is registered, so a second connection and a duplicate set of
        // handlers are never created.
        if (this.websocketClient != null) {
            if (this.websocketClient.isRunning()) {
                LOGGER.info("Nothing to do ... there is already a running websocket connection.");
                return;
            } else {
                // A client that exists but is not running is stopped and dropped so that a fresh
                // one can be built below. If that stop throws, the error is logged and the field
                // is overwritten by the new client anyway.
                LOGGER.warn("Should not happen ... previously used websocket client is in state: {}", this.websocketClient.getState());
                try {
                    this.websocketClient.stop();
                    this.websocketClient = null;
                } catch(Exception ex) {
                    LOGGER.error("Failed to stop an old/previously used websocket client.", ex);
                }
            }
        }

        // A new socket per run owns the close latch and the remote endpoint. Every handler
        // registered below holds this instance, so their outgoing messages go only over the
        // connection opened by this run.
        OpenSearchBpcPluginSocket socket = new OpenSearchBpcPluginSocket();

        // Handlers are registered before the connection opens. An event that arrives before
        // onConnect finds no remote endpoint, so its message is dropped with a warning instead of
        // queued. The finally block removes all of these registrations on every exit path.
        EventRegistration eventRegistration = new EventRegistration(bundleContext);
        // The seven os-bpc-plugin-send-* topics carry payloads that other code wants delivered to
        // the plugin. Each handler checks or casts its event properties and wraps them in the
        // matching outgoing message type.
        eventRegistration.forEventTopic(
                "de/solnotor/os-bpc-plugin-send-broadcast-message-to-all",
                new SendBroadcastMessageToAllEventHandler(socket)
        );
        eventRegistration.forEventTopic(
                "de/solnotor/os-bpc-plugin-send-broadcast-message",
                new SendBroadcastMessageEventHandler(socket)
        );
        eventRegistration.forEventTopic(
                "de/solnotor/os-bpc-plugin-send-state-info-message",
                new SendStateInfoMessageEventHandler(socket)
        );
        eventRegistration.forEventTopic(
                "de/solnotor/os-bpc-plugin-send-percolator-hit-message",
                new SendPercolatorHitMessageEventHandler(socket)
        );
        eventRegistration.forEventTopic(
                "de/solnotor/os-bpc-plugin-send-replicationjob-stats-message",
                new SendReplicationJobStatsMessageEventHandler(socket)
        );
        eventRegistration.forEventTopic(
                "de/solnotor/os-bpc-plugin-send-backupjob-infos-message",
                new SendBackupJobInfosMessageEventHandler(socket)
        );
        eventRegistration.forEventTopic(
                "de/solnotor/os-bpc-plugin-send-backup-created-info-message",
                new SendBackupCreatedInfoMessageEventHandler(socket)
        );
        // One handler type serves module loads, module unloads and the plugin-websocket-connected
        // event. Each of these sends the full current list of loaded modules rather than a change,
        // so the plugin's view is rebuilt completely every time.
        eventRegistration.forAnyBackendModuleLoadedEvents(
                new LoadedModulesChangedEventHandler(socket)
        );
        eventRegistration.forAnyBackendModuleUnloadedEvents(
                new LoadedModulesChangedEventHandler(socket)
        );
        eventRegistration.forOpenSearchPluginWebsocketConnectedEvents(
                new LoadedModulesChangedEventHandler(socket)
        );
        // The four replication job state topics lead to acknowledgement messages that echo the job
        // id, server UUID and transaction id from the event. All four are sent without waiting.
        eventRegistration.forEventTopic(
                "de/solnotor/bpc/core/replication/job/state/stopped",
                new ReplicationJobStoppedEventHandler(socket)
        );
        eventRegistration.forEventTopic(
                "de/solnotor/bpc/core/replication/job/state/started",
                new ReplicationJobStartedEventHandler(socket)
        );
        eventRegistration.forEventTopic(
                "de/solnotor/bpc/core/replication/job/state/forcedStarted",
                new ReplicationJobForcedStartedEventHandler(socket)
        );
        eventRegistration.forEventTopic(
                "de/solnotor/bpc/core/replication/job/state/restarted",
                new ReplicationJobRestartedEventHandler(socket)
        );

        LOGGER.info("Establishing Websocket connection");

        try {
            // The trackers are built inside the try block, so a failure here reaches the Throwable
            // branch and still passes through the finally block that stops them again.
            this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
            this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
            this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
            this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
            this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);

            // Jetty requires the client to be started before connect() is called.
            this.websocketClient = new WebSocketClient();
            this.websocketClient.start();

            // Connect timeout is 10000 ms, so 10 seconds. A max idle timeout of 0 is treated by
            // Jetty as no idle timeout, so a quiet connection is not closed for inactivity.
            this.websocketClient.setConnectTimeout(10000);
            this.websocketClient.setMaxIdleTimeout(0);

            // A malformed URL throws URISyntaxException here. The Throwable branch then records
            // the error and sets DISCONNECTED_DUE_TO_ERROR.
            URI openSearchBpcPluginWebsocketURI = new URI(openSearchBpcPluginManager.getOpenSearchBpcPluginWebsocketUrl());
            ClientUpgradeRequest request = new ClientUpgradeRequest();

            // connect() returns a Future that is not awaited. The outcome arrives through the
            // socket's onConnect or onError callback, and both of them set the manager's websocket
            // state.
            this.websocketClient.connect(socket, openSearchBpcPluginWebsocketURI, request);

            LOGGER.info("Connecting to : {}", openSearchBpcPluginWebsocketURI);

            // Blocks this thread for the whole life of the connection, until onClose or onError
            // counts the latch down. Interrupting this thread ends the wait through the
            // InterruptedException branch.
            socket.await();

            // On this normal path run() sets no state itself, because the callback that released
            // the latch has already set DISCONNECTED or DISCONNECTED_DUE_TO_ERROR.
            LOGGER.info("Websocket client stopped");
        } catch (InterruptedException ex) {
            LOGGER.info("The websocket connection has been interrupted. Maybe just the core bundle stopped.");

            // An interrupt is reported as a plain DISCONNECTED with no error entry, unlike the
            // Throwable branch below.
            this.openSearchBpcPluginManager.setWebsocketState(OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED);

            return;
        } catch (Throwable t) {
            LOGGER.error("Could not establish the websocket connection", t);

            // Covers every other failure of the setup above, such as starting the client, building
            // the URI or connecting. The error entry and state make the failure visible through
            // the manager.
            this.openSearchBpcPluginManager.addError("Could not establish the websocket connection.", t);
            this.openSearchBpcPluginManager.setWebsocketState(OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED_DUE_TO_ERROR);

            return;
        } finally {

            // The finally block runs on all three exits, including the early returns in the catch
            // blocks. Unregistering the handlers first stops new events from reaching the socket
            // of this run.
            eventRegistration.unregisterAllEventHandler();

            // Unlike destroy(), the inner finally clears the field even when stop() throws. A
            // later run() therefore always builds a fresh client instead of meeting this one
            // again.
            if (this.websocketClient != null) {
                try {
                    this.websocketClient.stop();
                } catch (Exception e) {
                    LOGGER.warn("Could not stop the websocket connection", e);
                } finally {
                    this.websocketClient = null;
                }
            }

            // Comes last, after the handlers are unregistered and the client is stopped. Those two
            // are the sources of the calls that read the service trackers through the processors
            // and handlers.
            BpcServicesTracker.stopAll(this);
        }
    }

    /**
     * Text frames are limited to 256 * 1024 = 262144 characters by Jetty for this endpoint.
     */
    @WebSocket(maxTextMessageSize = 256 * 1024)
    public class OpenSearchBpcPluginSocket {
        /**
         * Counts down from 1, and both onClose and onError release it. A countDown() on a latch
         * already at zero has no further effect, so it does not matter if both callbacks fire.
         */
        private final CountDownLatch closeLatch;
        /**
         * Keyed by the exact runtime class of an incoming message and filled once in the
         * constructor. Each key is paired with a processor for that same type, which is what makes
         * the unchecked cast in onMessage hold.
         */
        private final Map<Class<? extends WebsocketMessage>, WebsocketMessageProcessor<? extends WebsocketMessage>> websocketMessageProcessors =
                new HashMap<>();

        /**
         * Written only by the Jetty callbacks. Outgoing sends read remote instead.
         */
        private Session session;
        /**
         * Volatile because event handler threads read it while Jetty callback threads set and
         * clear it. A null value means there is no connected session, and the send methods check
         * for that.
         */
        private volatile RemoteEndpoint remote;

        public OpenSearchBpcPluginSocket() {
            this.closeLatch = new CountDownLatch(1);
            this.initializeWebsocketMessageProcessors();
        }

        /**
         * Returns true if the latch was released within the given time, and false on timeout.
         */
        public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
            return this.closeLatch.await(duration, unit);
        }

        public void await() throws InterruptedException {
            this.closeLatch.await();
        }

        /**
         * Storing the remote endpoint here is what makes outgoing sends possible. The CONNECTED
         * state is set only after the endpoint is in place.
         */
        @OnWebSocketConnect
        public void onConnect(Session session) {
            LOGGER.info("{}.onConnect: {}", this.getClass().getSimpleName(), session);
            this.session = session;
            this.remote = this.session.getRemote();

            openSearchBpcPluginManager.setWebsocketState(OpenSearchBpcPluginManager.WebsocketState.CONNECTED);
        }

        @OnWebSocketClose
        public void onClose(int statusCode, String reason) {
            LOGGER.info("{}.onClose: {} - {}", this.getClass().getSimpleName(), statusCode, reason);
            // The endpoint is cleared before the latch is released, so sends that happen after a
            // close are dropped with a warning instead of written to a closed session.
            this.session = null;
            this.remote = null;
            this.closeLatch.countDown();

            openSearchBpcPluginManager.setWebsocketState(OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED);
        }

        @OnWebSocketError
        public void onError(Throwable cause) {
            LOGGER.error("{}.onError", this.getClass().getSimpleName(), cause);
            this.session = null;
            this.remote = null;
            // Releasing the latch here as well ends run()'s wait even when no onClose follows the
            // error.
            this.closeLatch.countDown();

            // The manager receives both an error entry with the cause and the
            // DISCONNECTED_DUE_TO_ERROR state, while onClose reports only DISCONNECTED.
            openSearchBpcPluginManager.addError("Closing websocket session due to received transport error.", cause);
            openSearchBpcPluginManager.setWebsocketState(OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED_DUE_TO_ERROR);
        }

        /**
         * Each message type is registered once and in no particular order, because the map lookup
         * depends only on the key. A type with no entry here is logged as an error when it
         * arrives.
         */
        private void initializeWebsocketMessageProcessors() {
            LOGGER.info("{}.initializeWebsocketMessageProcessors", this.getClass().getSimpleName());

            // Frontend session messages are delivered to local client sessions rather than fired
            // as events.
            this.websocketMessageProcessors.put(
                    WebsocketMessageForFrontendSession.class,
                    new WebsocketMessageForFrontendSessionProcessor()
            );
            this.websocketMessageProcessors.put(
                    BroadcastWebsocketMessage.class,
                    new BroadcastWebsocketMessageProcessor()
            );
            this.websocketMessageProcessors.put(
                    IndexOperationWebsocketMessage.class,
                    new IndexOperationWebsocketMessageProcessor()
            );
            this.websocketMessageProcessors.put(
                    IndexDeletedWebsocketMessage.class,
                    new IndexDeletedWebsocketMessageProcessor()
            );
            this.websocketMessageProcessors.put(
                    IndexCreatedWebsocketMessage.class,
                    new IndexCreatedWebsocketMessageProcessor()
            );
            // The string is the event property name under topic "de/solnotor/os-bpc-plugin" and
            // carries the received message as its value. Subscribers select by this name, so
            // renaming it disconnects them.
            this.websocketMessageProcessors.put(
                    SetAsMasterServerWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("SetAsMasterServer")
            );
            // Like SetAsMasterServer, each of the action and request messages below is re-fired
            // unchanged under its own property name. Processing them does not send any reply over
            // the websocket.
            this.websocketMessageProcessors.put(
                    ReplicationJobStopActionWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("StopReplicationJobAction")
            );
            this.websocketMessageProcessors.put(
                    ReplicationJobStartActionWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("StartReplicationJobAction")
            );
            this.websocketMessageProcessors.put(
                    ReplicationJobForcedStartWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("ForcedStartOfReplicationJobAction")
            );
            this.websocketMessageProcessors.put(
                    ReplicationJobRestartWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("RestartOfReplicationJobAction")
            );
            this.websocketMessageProcessors.put(
                    RefreshLookupJoinsOfReplicationJobWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("RefreshLookupJoinsOfReplicationJobAction")
            );
            this.websocketMessageProcessors.put(
                    RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("RefreshLookupJoinsOfAllReplicationJobsAction")
            );
            this.websocketMessageProcessors.put(
                    ClearLookupJoinCachesOfReplicationJobsWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("ClearLookupJoinCachesOfReplicationJobsAction")
            );
            this.websocketMessageProcessors.put(
                    ReplicationJobStatsRequestWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("GetReplicationJobStatsAction")
            );
            this.websocketMessageProcessors.put(
                    BackupJobInfosRequestWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("GetBackupJobInfosAction")
            );
            this.websocketMessageProcessors.put(
                    BackupJobDeleteWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("DeleteBackupJobAction")
            );
            this.websocketMessageProcessors.put(
                    BackupJobStartWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("StartBackupJobAction")
            );
            this.websocketMessageProcessors.put(
                    BackupJobScheduleWebsocketMessage.class,
                    new SimpleEventFiringWebsocketMessageProcessor<>("ScheduleBackupJobAction")
            );
        }

        @SuppressWarnings("unchecked")
        @OnWebSocketMessage
        public void onMessage(String msg) {
            LOGGER.info("{}.onMessage: {}", this.getClass().getSimpleName(), msg);

            try {
                // The raw text is logged at info level before parsing, so every frame, including
                // one the factory cannot map, appears in the log.
                WebsocketMessage websocketMessage = WebsocketMessageFactory.create(msg);
                // A null from the factory is dropped quietly, with no error log and no processor
                // call.
                if (websocketMessage == null) {
                    return;
                }

                LOGGER.debug("{}: os-bpc-plugin onMessage: {}", this.getClass().getSimpleName(), websocketMessage);

                // The lookup uses getClass(), so it matches only the exact class: a subclass of a
                // registered type finds no processor unless it has its own entry.
                WebsocketMessageProcessor<WebsocketMessage> websocketMessageProcessor =
                        (WebsocketMessageProcessor<WebsocketMessage>) this.websocketMessageProcessors.get(websocketMessage.getClass());
                if (websocketMessageProcessor != null) {
                    websocketMessageProcessor.process(websocketMessage);
                } else {
                    LOGGER.error("{}: Could not find a WebsocketMessageProcessor for class {}", this.getClass().getSimpleName(), websocketMessage.getClass());
                }
            } catch (Throwable t) {
                // Catches every failure from parsing or from a processor, including runtime
                // exceptions such as a NullPointerException. A failure then costs only that one
                // message and never leaves this Jetty callback.
                LOGGER.error("Failed to process the received websocket message from the os-bpc-plugin.", t);
            }
        }

        // This may block ...
        private void sendWebsocketMessageSync(WebsocketMessage websocketMessage) {
            LOGGER.info("{}.sendWebsocketMessageSync websocketMessage=...", this.getClass().getSimpleName());
            String msg;

            // The message is serialized before the endpoint check, so a serialization failure is
            // logged even while disconnected.
            try {
                msg = websocketMessage.getMessageToSend();
            } catch(WebsocketMessageException ex) {
                LOGGER.error(this.getClass().getSimpleName() + ".sendWebsocketMessageSync : Failed to get the message to send.", ex);
                return;
            }

            // Reads the volatile field once into a local, so the null check and the send below use
            // the same endpoint even if onClose clears the field in between.
            final RemoteEndpoint remote = this.remote;
            if (remote == null) {
                LOGGER.warn("{}.sendWebsocketMessageSync : No connected websocket session, the message is not sent: {}", this.getClass().getSimpleName(), msg);
                return;
            }

            Future<Void> fut = null;
            try {
                // Waits at most 15 seconds for the frame to be sent, so the event thread calling
                // this blocks for up to that long per message. ExecutionException wraps a failure
                // of the send itself.
                fut = remote.sendStringByFuture(msg);
                fut.get(15, TimeUnit.SECONDS);
            } catch(ExecutionException|InterruptedException e) {
                LOGGER.error(this.getClass().getSimpleName() + ".sendWebsocketMessageSync : Could not send the websocket message: " + msg, e);
            } catch(TimeoutException e) {
                LOGGER.error(this.getClass().getSimpleName() + ".sendWebsocketMessageSync : Timeout (15 seconds) while sending the websocket message: " + msg, e);
                // On timeout the pending send is cancelled with interruption allowed, and the
                // message counts as not sent.
                if (fut != null) {
                    fut.cancel(true);
                }
            }
        }

        /**
         * Same serialization and endpoint checks as the synchronous variant, but without waiting
         * for the send.
         */
        private void sendWebsocketMessageAsync(WebsocketMessage websocketMessage) {
            LOGGER.info("{}.sendWebsocketMessageAsync websocketMessage=...", this.getClass().getSimpleName());
            String msg;

            try {
                msg = websocketMessage.getMessageToSend();
            } catch(WebsocketMessageException ex) {
                LOGGER.error(this.getClass().getSimpleName() + ".sendWebsocketMessageAsync : Failed to get the message to send.", ex);
                return;
            }

            final RemoteEndpoint remote = this.remote;
            if (remote == null) {
                LOGGER.warn("{}.sendWebsocketMessageAsync : No connected websocket session, the message is not sent: {}", this.getClass().getSimpleName(), msg);
                return;
            }

            // The returned future is not kept, so the calling thread returns at once and the
            // outcome of the send is not checked here.
            remote.sendStringByFuture(msg);
        }
    }

    /* -----------
     * Processors
     * ----------- */
    private interface WebsocketMessageProcessor<T extends WebsocketMessage> {
        /**
         * Called on the Jetty callback thread that delivered the message. Any exception it throws
         * is caught and logged by onMessage.
         */
        void process(T websocketMessage);
    }

    /**
     * Forwards the whole received message object as the value of eventPropertyName on topic
     * "de/solnotor/os-bpc-plugin". This lets one class serve every message type that needs no
     * conversion.
     */
    private class SimpleEventFiringWebsocketMessageProcessor<T extends WebsocketMessage>
        implements WebsocketMessageProcessor<T> {

        private final String eventPropertyName;

        public SimpleEventFiringWebsocketMessageProcessor(String eventPropertyName) {
            this.eventPropertyName = eventPropertyName;
        }

        @Override
        public void process(T websocketMessage) {
            LOGGER.info("{}.process websocketMessage=... ({})", this.getClass().getSimpleName(), this.eventPropertyName);

            try {
                eventManagerTracker.getService().fireEvent(
                        "de/solnotor/os-bpc-plugin",
                        eventPropertyName,
                        websocketMessage
                );
            } catch(ServiceNotFoundException ex) {
                LOGGER.error("{}: Failed to fire the received websocket message as os-bpc-plugin event with the property name '{}'.",
                            this.getClass().getSimpleName(),
                            eventPropertyName,
                            ex);
                // A missing EventManager loses this message: it is logged and recorded on the
                // manager, with no retry.
                openSearchBpcPluginManager.addError("Failed to get the EventManager service", ex);
            }
        }
    }

    /**
     * Delivers a JSON payload from the plugin to local frontend client sessions through the
     * ClientSessionManager.
     */
    private class WebsocketMessageForFrontendSessionProcessor
            implements WebsocketMessageProcessor<WebsocketMessageForFrontendSession> {

        @Override
        public void process(WebsocketMessageForFrontendSession websocketMessage) {
            LOGGER.info("{}.process websocketMessage=...", this.getClass().getSimpleName());

            try {
                String sessionId = websocketMessage.getSessionId();
                String json = websocketMessage.getMessage();

                ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();

                // "ALL", in any letter case, sends the payload to every client session, while any
                // other value is treated as one session id. A null session id throws
                // NullPointerException here, which onMessage catches and logs.
                if (sessionId.equalsIgnoreCase("ALL")) {
                    clientSessionManager.broadcastMessage(json);
                } else {
                    clientSessionManager.sendByWebsocket(sessionId, json);
                }
            } catch(ServiceNotFoundException ex) {
                LOGGER.error("{}: Failed to process the WebSocket message due to missing service.",
                            this.getClass().getSimpleName(),
                            ex);
                openSearchBpcPluginManager.addError("Failed to get the ClientSessionManager service", ex);
            }
        }
    }

    /**
     * Splits broadcasts by type: ClientEvent broadcasts become client events, and every other type
     * is re-fired whole under "BroadcastMessage".
     */
    private class BroadcastWebsocketMessageProcessor
            implements WebsocketMessageProcessor<BroadcastWebsocketMessage> {

        @Override
        public void process(BroadcastWebsocketMessage websocketMessage) {
            LOGGER.info("{}.process websocketMessage=...", this.getClass().getSimpleName());

            try {
                // ClientEvent broadcasts are re-fired as client events. For example, the data
                // {"event":"foo","data":x} fires topic "de/solnotor/bpc/client/foo" with x as
                // "data". A missing "event" entry gives the suffix "null".
                if (websocketMessage.isType(BroadcastImpl.BroadcastType.ClientEvent.name())) {
                    Map<String, Object> eventData = websocketMessage.getData();

                    eventManagerTracker.getService().fireEvent(
                            "de/solnotor/bpc/client/" + eventData.get("event"),
                            "data",
                            eventData.get("data")
                    );
                } else {
                    // Every broadcast type other than ClientEvent goes out as the complete message
                    // object, leaving it to subscribers to read the type and data.
                    eventManagerTracker.getService().fireEvent(
                            "de/solnotor/os-bpc-plugin",
                            "BroadcastMessage",
                            websocketMessage
                    );
                }
            } catch(ServiceNotFoundException ex) {
                LOGGER.error("{}: Failed to process the WebSocket message due to missing service.",
                            this.getClass().getSimpleName(),
                            ex);
                openSearchBpcPluginManager.addError("Failed to get the EventManager service", ex);
            }
        }
    }

    /**
     * Fires only the inner IndexOperationDTO, not the websocket message around it.
     */
    private class IndexOperationWebsocketMessageProcessor
            implements WebsocketMessageProcessor<IndexOperationWebsocketMessage> {

        @Override
        public void process(IndexOperationWebsocketMessage websocketMessage) {
            LOGGER.info("{}.process websocketMessage=...", this.getClass().getSimpleName());

            try {
                IndexOperationDTO indexOperation = websocketMessage.getIndexOperation();
                // A message without an index operation is dropped without any log.
                if (indexOperation != null) {
                    eventManagerTracker.getService().fireEvent(
                            "de/solnotor/os-bpc-plugin",
                            "IndexOperation",
                            indexOperation
                    );
                }
            } catch(ServiceNotFoundException ex) {
                LOGGER.error("{}: Failed to process the WebSocket message due to missing service.",
                            this.getClass().getSimpleName(),
                            ex);
                openSearchBpcPluginManager.addError("Failed to get the EventManager service", ex);
            }
        }
    }

    /**
     * Reports a deleted index along with the alias that OpenSearchService derives from its name.
     */
    private class IndexDeletedWebsocketMessageProcessor
            implements WebsocketMessageProcessor<IndexDeletedWebsocketMessage> {

        @Override
        public void process(IndexDeletedWebsocketMessage websocketMessage) {
            LOGGER.info("{}.process websocketMessage=...", this.getClass().getSimpleName());

            try {
                String index = websocketMessage.getIndexName();
                // Index names ending in "_creation_lock" are skipped. For example,
                // "orders_creation_lock" fires nothing, while "orders" fires an IndexDeleted
                // event. A null name is skipped as well.
                if (index != null && !index.endsWith("_creation_lock")) {
                    // The alias is resolved before the event is fired, so a missing
                    // OpenSearchService lands in the catch below and no event is fired at all.
                    String aliasOfBpcIndex = openSearchServiceTracker.getService().aliasFromBpcIndexName(index);
                    eventManagerTracker.getService().fireEvent(
                            "de/solnotor/os-bpc-plugin",
                            "IndexDeleted",
                            MapUtil.mapOf(
                                    "index", index,
                                    "aliasOfBpcIndex", aliasOfBpcIndex
                            )
                    );
                }
            } catch(ServiceNotFoundException ex) {
                LOGGER.error("{}: Failed to process the WebSocket message due to missing service.",
                            this.getClass().getSimpleName(),
                            ex);
                openSearchBpcPluginManager.addError("Failed to get the EventManager service", ex);
            }
        }
    }

    /**
     * Registered so that IndexCreated messages reach a processor instead of the "could not find a
     * WebsocketMessageProcessor" error log. Processing them has no effect beyond the info log.
     */
    private class IndexCreatedWebsocketMessageProcessor
            implements WebsocketMessageProcessor<IndexCreatedWebsocketMessage> {

        @Override
        public void process(IndexCreatedWebsocketMessage websocketMessage) {
            LOGGER.info("{}.process websocketMessage=...", this.getClass().getSimpleName());

            // NOP ... there is nothing to do yet.
        }
    }

    /* --------
     * Handlers
     * -------- */
    private abstract class AbstractPluginRelatedEventHandler extends AbstractEventHandler {
        /**
         * The socket of the run that registered this handler. Sends go only to that connection,
         * even after a later run creates a new socket.
         */
        private final OpenSearchBpcPluginSocket socket;

        protected AbstractPluginRelatedEventHandler(OpenSearchBpcPluginSocket socket) {
            this.socket = socket;
        }

        /**
         * Blocks the event thread for up to 15 seconds, per the socket's synchronous send.
         */
        protected void sendWebsocketMessageSync(WebsocketMessage websocketMessage) {
            this.socket.sendWebsocketMessageSync(websocketMessage);
        }

        protected void sendWebsocketMessageAsync(WebsocketMessage websocketMessage) {
            this.socket.sendWebsocketMessageAsync(websocketMessage);
        }
    }

    /**
     * Handles "send-broadcast-message-to-all" by wrapping a BroadcastWebsocketMessage in a to-all
     * envelope.
     */
    private class SendBroadcastMessageToAllEventHandler extends AbstractPluginRelatedEventHandler {
        public SendBroadcastMessageToAllEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            Object msgObject = event.getProperty("msg");
            // An event whose "msg" property is missing or of another type is ignored without any
            // log.
            if (msgObject instanceof BroadcastWebsocketMessage) {
                BroadcastWebsocketMessage broadcastWebsocketMessage = (BroadcastWebsocketMessage) msgObject;

                try {
                    // The envelope constructor can throw WebsocketMessageException, which is
                    // caught and logged below, so nothing is sent.
                    WebsocketMessage broadcastToAllWebsocketMessage =
                            new BroadcastToAllWebsocketMessage(broadcastWebsocketMessage);

                    sendWebsocketMessageSync(broadcastToAllWebsocketMessage);
                } catch(WebsocketMessageException ex) {
                    LOGGER.error(this.getClass().getSimpleName() + ".processEvent : Failed to send a broadcast to all websocket message.", ex);
                }
            }
        }
    }

    /**
     * Despite the topic name without "except", this handler wraps the message in a
     * BroadcastToAllExceptSenderWebsocketMessage.
     */
    private class SendBroadcastMessageEventHandler extends AbstractPluginRelatedEventHandler {
        public SendBroadcastMessageEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            Object msgObject = event.getProperty("msg");
            if (msgObject instanceof BroadcastWebsocketMessage) {
                BroadcastWebsocketMessage broadcastWebsocketMessage = (BroadcastWebsocketMessage) msgObject;

                try {
                    WebsocketMessage broadcastToAllExceptSenderWebsocketMessage =
                            new BroadcastToAllExceptSenderWebsocketMessage(broadcastWebsocketMessage);

                    sendWebsocketMessageSync(broadcastToAllExceptSenderWebsocketMessage);
                } catch(WebsocketMessageException ex) {
                    LOGGER.error(this.getClass().getSimpleName() + ".processEvent : Failed to send a broadcast websocket message.", ex);
                }
            }
        }
    }

    /**
     * Sends a ServerStateInfoDTO from the "msg" property synchronously. Any other type is ignored
     * without a log.
     */
    private class SendStateInfoMessageEventHandler extends AbstractPluginRelatedEventHandler {
        public SendStateInfoMessageEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            Object msgObject = event.getProperty("msg");
            if (msgObject instanceof ServerStateInfoDTO) {
                ServerStateInfoDTO serverStateInfoDTO = (ServerStateInfoDTO) msgObject;
                WebsocketMessage serverStateInfoWebsocketMessage = new ServerStateInfoWebsocketMessage(serverStateInfoDTO);

                sendWebsocketMessageSync(serverStateInfoWebsocketMessage);
            }
        }
    }

    /**
     * Rebuilds and sends the complete list of loaded modules each time it runs.
     */
    private class LoadedModulesChangedEventHandler extends AbstractPluginRelatedEventHandler {
        public LoadedModulesChangedEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            try {
                ModuleManager moduleManager = moduleManagerTracker.getService();

                LoadedModulesDTO serverLoadedModules = new LoadedModulesDTO();
                for (de.solnotor.bpc.api.Module module : moduleManager.getLoadedModules().values()) {
                    // Each module becomes its id plus its bundle version as text. For example, a
                    // module "reports" in a bundle of version 1.2.0 becomes
                    // LoadedModuleDTO("reports", "1.2.0").
                    serverLoadedModules.addLoadedModule(new LoadedModuleDTO(module.getModuleId(), module.getModuleBundle().getVersion().toString()));
                }

                WebsocketMessage serverLoadedModulesWebsocketMessage = new ServerLoadedModulesWebsocketMessage(serverLoadedModules);

                sendWebsocketMessageSync(serverLoadedModulesWebsocketMessage);
            } catch(ServiceNotFoundException ex) {
                // Without a ModuleManager the plugin is not told about this server's modules. This
                // is logged only as a warning and is not recorded as an error on the manager.
                LOGGER.warn(this.getClass().getSimpleName() + ".processEvent : Failed to inform the os-bpc-plugin about my loaded modules.", ex);
            }
        }
    }

    /**
     * Sends a percolator hit for one frontend session, either to one named server or to all of
     * them.
     */
    private class SendPercolatorHitMessageEventHandler extends AbstractPluginRelatedEventHandler {
        public SendPercolatorHitMessageEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            try {
                // The three properties are cast to String. A value of another type throws
                // ClassCastException, which this catch does not handle, so it propagates out of
                // processEvent.
                String serverUUID = (String) event.getProperty("serverUUID");
                String sessionId = (String) event.getProperty("sessionId");
                String jsonMsg = (String) event.getProperty("jsonMsg");

                WebsocketMessage wmToSend;
                // A non-empty serverUUID targets that single server. For example, "s1" gives
                // BroadcastToWebsocketMessage([s1], ...). A null or empty value broadcasts to all
                // servers instead. Both forms carry the same session id and JSON payload.
                if (!StringUtil.isNullOrEmpty(serverUUID)) {
                    wmToSend = new BroadcastToWebsocketMessage(
                            List.of(serverUUID),
                            new WebsocketMessageForFrontendSession(
                                sessionId,
                                jsonMsg
                            )
                    );
                } else {
                    wmToSend = new BroadcastToAllWebsocketMessage(
                            new WebsocketMessageForFrontendSession(
                                sessionId,
                                jsonMsg
                            )
                    );
                }

                sendWebsocketMessageSync(wmToSend);
            } catch(WebsocketMessageException ex) {
                LOGGER.error(this.getClass().getSimpleName() + ".processEvent : Failed not create the websocket message instances for the percolators hit message.", ex);
            }
        }
    }

    /**
     * Answers a stats exchange by echoing the event's communicationId together with the stats DTO
     * in the response message.
     */
    private class SendReplicationJobStatsMessageEventHandler extends AbstractPluginRelatedEventHandler {
        public SendReplicationJobStatsMessageEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            String communicationId = (String) event.getProperty("communicationId");
            Object msgObject = event.getProperty("replicationJobStats");

            // A missing stats property, or one of another type, sends nothing, including no empty
            // response.
            if (msgObject instanceof ReplicationJobsWithRuntimeStatsFromServerDTO) {
                ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobsWithRuntimeStatsFromServerDTO
                        = (ReplicationJobsWithRuntimeStatsFromServerDTO) msgObject;
                WebsocketMessage replicationJobResponseWebsocketMessage
                        = new ReplicationJobStatsResponseWebsocketMessage(communicationId, replicationJobsWithRuntimeStatsFromServerDTO);

                // Sent without waiting, so the event thread is not held by the websocket write.
                sendWebsocketMessageAsync(replicationJobResponseWebsocketMessage);
            }
        }
    }

    /**
     * Acknowledges a stopped replication job. Null properties pass through as null into the
     * message.
     */
    private class ReplicationJobStoppedEventHandler extends AbstractPluginRelatedEventHandler {
        public ReplicationJobStoppedEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            String replicationJobId = (String) event.getProperty("replicationJobId");
            String serverUUID = (String) event.getProperty("serverUUID");
            String transactionId = (String) event.getProperty("transactionId");
            WebsocketMessage acknowledgementWebsocketMessage = new ReplicationJobStopAcknowledgementWebsocketMessage(
                    replicationJobId,
                    serverUUID,
                    transactionId
            );

            sendWebsocketMessageAsync(acknowledgementWebsocketMessage);
        }
    }

    /**
     * Same shape as the stop acknowledgement, for the started state.
     */
    private class ReplicationJobStartedEventHandler extends AbstractPluginRelatedEventHandler {
        public ReplicationJobStartedEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            String replicationJobId = (String) event.getProperty("replicationJobId");
            String serverUUID = (String) event.getProperty("serverUUID");
            String transactionId = (String) event.getProperty("transactionId");
            WebsocketMessage acknowledgementWebsocketMessage = new ReplicationJobStartAcknowledgementWebsocketMessage(
                    replicationJobId,
                    serverUUID,
                    transactionId
            );

            sendWebsocketMessageAsync(acknowledgementWebsocketMessage);
        }
    }

    /**
     * Same shape as the stop acknowledgement, for a forced start.
     */
    private class ReplicationJobForcedStartedEventHandler extends AbstractPluginRelatedEventHandler {
        public ReplicationJobForcedStartedEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            String replicationJobId = (String) event.getProperty("replicationJobId");
            String serverUUID = (String) event.getProperty("serverUUID");
            String transactionId = (String) event.getProperty("transactionId");
            WebsocketMessage acknowledgementWebsocketMessage = new ReplicationJobForcedStartAcknowledgementWebsocketMessage(
                    replicationJobId,
                    serverUUID,
                    transactionId
            );

            sendWebsocketMessageAsync(acknowledgementWebsocketMessage);
        }
    }

    /**
     * Same shape as the stop acknowledgement, for a restart.
     */
    private class ReplicationJobRestartedEventHandler extends AbstractPluginRelatedEventHandler {
        public ReplicationJobRestartedEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            String replicationJobId = (String) event.getProperty("replicationJobId");
            String serverUUID = (String) event.getProperty("serverUUID");
            String transactionId = (String) event.getProperty("transactionId");
            WebsocketMessage acknowledgementWebsocketMessage = new ReplicationJobRestartAcknowledgementWebsocketMessage(
                    replicationJobId,
                    serverUUID,
                    transactionId
            );

            sendWebsocketMessageAsync(acknowledgementWebsocketMessage);
        }
    }

    /**
     * Echoes the communicationId with the backup job infos in a response sent without waiting.
     */
    private class SendBackupJobInfosMessageEventHandler extends AbstractPluginRelatedEventHandler {
        public SendBackupJobInfosMessageEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            String communicationId = (String) event.getProperty("communicationId");
            Object msgObject = event.getProperty("backupJobInfos");

            // The property is cast without a type check: null is passed on as a null DTO, while a
            // value of another type throws ClassCastException out of processEvent.
            WebsocketMessage backupJobInfosResponseWebsocketMessage
                    = new BackupJobInfosResponseWebsocketMessage(communicationId, (BackupJobInfosDTO) msgObject);
            sendWebsocketMessageAsync(backupJobInfosResponseWebsocketMessage);
        }
    }

    /**
     * Reports a created backup snapshot, or the failure that replaced it, under the event's
     * communicationId.
     */
    private class SendBackupCreatedInfoMessageEventHandler extends AbstractPluginRelatedEventHandler {
        public SendBackupCreatedInfoMessageEventHandler(OpenSearchBpcPluginSocket socket) {
            super(socket);
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());

            String communicationId = (String) event.getProperty("communicationId");
            Object msgObject = event.getProperty("backupSnapshotInfo");
            // Converts an exception from the event, if there is one, into the map form of an error
            // response.
            Map<String,Object> exceptionAsResponseMap = exceptionAsResponseMap(event.getProperty("exception"));

            BackupSnapshotInfoDTO backupSnapshotInfoDTO;
            // An exception takes precedence over any snapshot info in the event. Its response map
            // becomes the snapshot DTO through the DTO's factory method.
            if (exceptionAsResponseMap != null) {
                backupSnapshotInfoDTO = BackupSnapshotInfoDTO.createForExceptionAsResponseMap(exceptionAsResponseMap);
            } else {
                // Reached when there is no exception, or when the ErrorResponseService was
                // missing. In either case the event's snapshot info is cast and sent as it is,
                // possibly null.
                backupSnapshotInfoDTO = (BackupSnapshotInfoDTO) msgObject;
            }

            WebsocketMessage backupSnapshotCreatedInfoWebsocketMessage
                    = new BackupSnapshotCreatedInfoWebsocketMessage(communicationId, backupSnapshotInfoDTO);
            sendWebsocketMessageAsync(backupSnapshotCreatedInfoWebsocketMessage);
        }

        /**
         * Returns null for a missing or non-Exception value, and also when the
         * ErrorResponseService cannot be found, so the caller falls back to the snapshot info.
         */
        private Map<String,Object> exceptionAsResponseMap(Object exceptionObject) {
            if (exceptionObject instanceof Exception) {
                Exception exception = (Exception) exceptionObject;

                try {
                    ErrorResponseService errorResponseService = errorResponseServiceTracker.getService();
                    // try-with-resources closes the Response once asMap has read it, and before
                    // the map is returned.
                    try (Response responseForException = errorResponseService.responseForException(exception)) {
                        return errorResponseService.asMap(responseForException);
                    }
                } catch(ServiceNotFoundException ex) {
                    LOGGER.error("Failed to get the ErrorResponseService to serialize an exception to be sent to the os-bpc-plugin.", ex);
                }
            }

            return null;
        }
    }
}
