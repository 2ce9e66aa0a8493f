/*
 * Runs the process-monitoring module: it tracks the platform services it needs, remembers
 * Elasticsearch queries per client session for websocket updates, and tags, cancels and recognises
 * cancelled Elasticsearch searches by an X-Opaque-Id header. A session-based search id prefix from
 * createSearchIdPrefix goes into getRequestOptionsWithXOpaqueIdHeader together with a timestamp,
 * and cancelRunningSearchTasks later matches that same header to cancel older searches with the
 * same prefix. A scheduled background checker copies each module instance's Elasticsearch index
 * mappings into the instance's column settings once a minute. The checker is started by
 * setModuleBundle, stopped by destroy, and stopped or restarted by maintenance-mode events, which
 * are acknowledged every time. A service tracker attaches this module's setting validator to each
 * ModuleManager service that appears and detaches it when the service goes away.
 */
package de.solnotor.bpc.module.monitor;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.service.CollaborationService;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;

import org.apache.http.HttpEntity;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksRequest;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksResponse;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.ResponseListener;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.TaskId;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The constructor publishes the object through a static field, so exactly one MonitorModule is
 * expected at a time; setModuleBundle must be called before any method that uses a service
 * tracker, because the trackers are created there.
 */
public class MonitorModule extends AbstractInstantiableModule {

    private final static Logger LOG = Logger.getLogger(MonitorModule.class.getName());

    public static final String MODULE_ID = "monitor";
    public static final String SETTING_MAX_RESULT_WINDOW = "monitor_data_view_limit";
    public static final String SETTING_MAX_DATA_COUNT = "monitor_data_count_limit";
    public static final String SETTING_QUERY_BUFFER_LIMIT_IN_MB = "monitor_query_buffer_limit_in_mb";

    /**
     * Set by the constructor and cleared by destroy, so getInstance returns null before
     * construction and after teardown.
     */
    private static MonitorModule instance;
    /**
     * A single worker thread runs the queued query registrations one at a time in the order they
     * were submitted, so a newer query for the same session cannot be overtaken by an older one.
     */
    private ExecutorService registerSearchQueriesQueue;
    /**
     * Null whenever the mapping check is not running; it is only read and written inside the
     * synchronized start and stop methods.
     */
    private ScheduledExecutorService checkForMappingUpdatesExecutorService;

    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<CollaborationService> collaborationServiceTracker;
    private BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
    private BpcServicesTracker<EventManager> eventManagerTracker;
    private ServiceTracker moduleManagerTracker;
    private ServiceRegistration maintenanceModeChangedEventHandler;
    /**
     * One validator object is shared by every ModuleManager the tracker sees, so
     * removeSettingValidator receives the same reference that setSettingValidator was given.
     */
    private MonitorModuleInstanceSettingValidator monitorModuleInstanceSettingValidator;

    public MonitorModule(final ModuleManager moduleManager) {
        super(moduleManager);
        LOG.info("********** MonitorModule **********");
        MonitorModule.instance = this;
        // The executor exists from construction on, before any bundle or service is known, so
        // registrations can be queued as soon as requests arrive.
        this.registerSearchQueriesQueue = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-monitor-register-search-queries"));
        this.monitorModuleInstanceSettingValidator = new MonitorModuleInstanceSettingValidator();
    }

    public static MonitorModule getInstance() {
        return instance;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        // The steps below run in order: service trackers first, then the ModuleManager tracker,
        // then the event handler, and the mapping check last, because the check needs the
        // CoreBundleService tracker to decide whether it may start.
        super.setModuleBundle(moduleBundle);

        // Called before the trackers are created again below, so a repeated call with a new bundle
        // starts from fresh trackers.
        BpcServicesTracker.stopAll(this);

        this.elasticsearchServiceTracker = new BpcServicesTracker(moduleBundle.getBundleContext(), ElasticsearchService.class);
        this.elasticsearchServiceTracker.start();

        this.clientSessionManagerTracker = new BpcServicesTracker(moduleBundle.getBundleContext(), ClientSessionManager.class);
        this.clientSessionManagerTracker.start();

        this.collaborationServiceTracker = new BpcServicesTracker(moduleBundle.getBundleContext(), CollaborationService.class);
        this.collaborationServiceTracker.start();

        this.coreBundleServiceTracker = new BpcServicesTracker(moduleBundle.getBundleContext(), CoreBundleService.class);
        this.coreBundleServiceTracker.start();

        this.eventManagerTracker = new BpcServicesTracker(moduleBundle.getBundleContext(), EventManager.class);
        this.eventManagerTracker.start();

        // Closing the earlier tracker first keeps a second call from leaving two trackers that
        // both attach the validator.
        if (this.moduleManagerTracker != null) {
            this.moduleManagerTracker.close();
        }
        this.moduleManagerTracker = new ModuleManagerServiceTracker(moduleBundle.getBundleContext());
        this.moduleManagerTracker.open();

        // Unregistering the earlier handler first keeps a repeated call from reacting to each
        // maintenance event twice.
        if (this.maintenanceModeChangedEventHandler != null) {
            this.maintenanceModeChangedEventHandler.unregister();
        }
        // The handler only receives events on the maintenance-mode acknowledge topic; it reads an
        // "enabled" flag from them and stops or starts the mapping check.
        this.maintenanceModeChangedEventHandler = moduleBundle.getBundleContext().registerService(
                EventHandler.class.getName(),
                new MaintenanceModeChangedEventHandler(),
                DictionaryUtil.dictionaryOf(new Object[]{
                    EventConstants.EVENT_TOPIC, new String[] {"de/solnotor/bpc/core/maintenanceMode/acknowledge"}
        }));

        // If maintenance mode is already on, the check is not started here and first runs when an
        // event reports maintenance mode switched off. If CoreBundleService is missing, the
        // failure is only logged and the check likewise waits for such an event.
        try {
            if (!this.coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
                startCheckingForIndexMappingUpdates();
            }
        } catch (ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, "Failed to start the check for index mapping updates.", ex);
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        if (registerSearchQueriesQueue != null) {
            // shutdown, unlike shutdownNow, still runs registrations that were already queued; it
            // only refuses new ones.
            registerSearchQueriesQueue.shutdown();
            registerSearchQueriesQueue = null;
        }

        // Stopped before the trackers are closed, so a running check does not look up services
        // that are being removed.
        stopCheckingForIndexMappingUpdates();

        BpcServicesTracker.stopAll(this);
        if (this.moduleManagerTracker != null) {
            this.moduleManagerTracker.close();
        }

        if (this.maintenanceModeChangedEventHandler != null) {
            this.maintenanceModeChangedEventHandler.unregister();
            this.maintenanceModeChangedEventHandler = null;
        }

        // Cleared last, so getInstance still returns this object while the teardown above runs.
        instance = null;
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Process Monitoring";
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Settings are read from a JSON file inside this module's bundle, so getModuleBundle must
        // already be set when this is called.
        final ModuleConfiguration defaultConfiguration = ModuleConfigurationBuilder.newInstance().withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_module_settings.json")
                .build();
        return defaultConfiguration;
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return MonitorModuleInstance.class;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // The instance id is left null here; the result is a template rather than the
        // configuration of any one instance.
        final ModuleConfiguration defaultInstanceConfiguration = ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_instance_settings.json")
                .build();
        return defaultInstanceConfiguration;
    }

    /**
     * Each call wraps the currently tracked service in a new Elasticsearch object. A missing
     * service becomes an unchecked IllegalStateException, which the mapping checker catches to
     * skip a run.
     */
    public Elasticsearch getElasticsearch() {
        LOG.info("getElasticsearch");

        try {
            return new Elasticsearch((ElasticsearchService) this.elasticsearchServiceTracker.getService());
        } catch (ServiceNotFoundException e) {
            throw new IllegalStateException("Elasticsearch service is not available at the moment.");
        }
    }

    /**
     * The session id is looked up on the calling thread, because only that thread has the request
     * headers. The call on the ClientSessionManager is handed to the single-thread queue, so this
     * method returns before the query is stored. A missing ClientSessionManager is passed to the
     * caller as ServiceNotFoundException.
     */
    public void keepElasticsearchQueryForWebsocketUpdates(HttpHeaders httpHeaders, final String componentId,
            final String customId, final ElasticsearchService es, final String elasticSearchIndex, final QueryBuilder queryBuilder) throws ServiceNotFoundException {

        LOG.info("keepElasticsearchQueryForWebsocketUpdates(httpHeaders=..., componentId=" + componentId + ", customId=" + customId
                + ", es=..., elasticSearchIndex=" + elasticSearchIndex + ", queryBuilder=" + queryBuilder + ")");

        final ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
        final String sessionId = clientSessionManager.getSessionId(httpHeaders);

        if (sessionId != null) {
            registerSearchQueriesQueue.submit(new Runnable() {
                @Override
                public void run() {
                    clientSessionManager.setElasticSearchQueryBuilder(sessionId, componentId, customId, es, elasticSearchIndex, queryBuilder);
                }
            });
        } else {
            // Without a session id there is nothing to key the query by, so it is dropped and only
            // a warning remains.
            LOG.warning("No session id found in the request headers. There must be something wrong.");
        }
    }

    /**
     * Creates a searchIdPrefix for a elasticsearch task.
     *
     * @param httpHeaders The http headers of the client.
     * @param componentId The component id.
     * @param customId An custom id which can be used to identify the search.
     * @return The search id prefix which can be used to identify a elasticsearch
     * task.
     */
    public String createSearchIdPrefix(HttpHeaders httpHeaders, String componentId, String customId) {
        // The id parts are joined with "@@@": session "s1", component "grid" and custom id "q"
        // give "s1@@@grid@@@q". A null componentId or customId appears as the text "null".
        LOG.info("createSearchIdPrefix httpHeaders=..., componentId=" + componentId + ", customId=" + customId);
        String result = null;

        try {
            final ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
            final String sessionId = clientSessionManager.getSessionId(httpHeaders);
            if (sessionId != null) {
                result = sessionId + "@@@" + componentId + "@@@" + customId;
            }
        } catch (Exception ex) {
            // Every failure, including a missing ClientSessionManager, is turned into a null
            // result. cancelRunningSearchTasks treats a null prefix as nothing to cancel.
            LOG.log(Level.SEVERE, "Failed to create the searchIdPrefix.", ex);
        }

        return result;
    }

    /**
     * Put the searchIdPrefix in the X-Opaque-Id request header. This allows
     * identifying a elasticsearch task related to the particular search. In
     * addition to that we set a buffer limit for incoming responses.
     *
     * @param searchIdPrefix The search id prefix.
     * @param timestamp The creation timestamp. In some cases the client session
     * sends more identical queries with different search parameters. This avoid
     * the situation when older queries interfere with the newer one.
     * @return Request options which should be passed to the performRequest()
     * method.
     */
    public RequestOptions getRequestOptionsWithXOpaqueIdHeader(String searchIdPrefix, long timestamp) {
        LOG.info("getRequestOptionsWithXOpaqueIdHeader searchIdPrefix=" + searchIdPrefix + ", timestamp=" + timestamp);
        // The setting is in megabytes and defaults to 100, giving 1024 * 1024 * 100 = 104857600
        // bytes. Responses larger than this buffer are rejected by the Elasticsearch client.
        final int queryBufferLimitInBytes = 1024 * 1024 * getConfiguration().getSettingValue(MonitorModule.SETTING_QUERY_BUFFER_LIMIT_IN_MB).asInt(100);
        final RequestOptions.Builder requestOptionsBuilder = RequestOptions.DEFAULT.toBuilder();
        requestOptionsBuilder.setHttpAsyncResponseConsumerFactory(
                new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(queryBufferLimitInBytes));
        // Without a prefix the request still gets the buffer limit but no X-Opaque-Id, so
        // cancelRunningSearchTasks can never match or cancel it.
        if (searchIdPrefix != null) {
            // The header value is the prefix plus "@@@" plus the timestamp, for example
            // "s1@@@grid@@@q@@@200". cancelRunningSearchTasks reads the timestamp back from behind
            // the last "@@@".
            requestOptionsBuilder.addHeader("X-Opaque-Id", searchIdPrefix + "@@@" + timestamp);
        }
        return requestOptionsBuilder.build();
    }

    /**
     * Cancels search task(s) of elasticsearch BPC related search tasks asynchronously.
     *
     * @param es The elasticsearch service.
     * @param searchIdPrefix The searchIdPrefix which identifies the search, category of search, etc.
     * @param currentTimestamp The current timestamp. This routine cancels not all search tasks for the
     * searchIdPrefix .. only ones with an older timestamp.
     */
    public void cancelRunningSearchTasks(Elasticsearch es, String searchIdPrefix, long currentTimestamp) {
        LOG.info("cancelRunningSearchTasks es=..., searchIdPrefix="+searchIdPrefix+", currentTimestamp="+currentTimestamp);

        // the given searchIdPrefix can not identify any elasticsearch tasks so we return immediately
        if (searchIdPrefix == null) {
            return;
        }

        try {
            // fetch the currently running search tasks
            String tasksEndpoint = "/_tasks";
            // group_by=none makes the response a flat "tasks" list, which is the shape the parser
            // below reads; detailed=false keeps the task descriptions short, and
            // wait_for_completion=false returns without waiting for the tasks to finish.
            tasksEndpoint += "?group_by=none";
            tasksEndpoint += "&detailed=false";
            tasksEndpoint += "&wait_for_completion=false";
            // URLEncoder turns ':' into %3A and '/' into %2F and leaves '*' as it is, so the
            // filter reaches the server as the wildcard for all search actions.
            tasksEndpoint += "&actions=" + URLEncoder.encode("indices:data/read/search*","UTF-8");
            final Request searchTasksRequest = new Request("GET", tasksEndpoint);
            // The task list is fetched asynchronously, so this method returns at once and all
            // matching and cancelling happen on the client's callback thread.
            es.getClient().getLowLevelClient().performRequestAsync(searchTasksRequest, new ResponseListener() {

                @Override
                public void onSuccess(Response searchTasksResponse) {
                    InputStream inputStream = null;
                    try {
                        // fetch the response
                        inputStream = searchTasksResponse.getEntity().getContent();
                        ObjectMapper mapper = new ObjectMapper();
                        // Parsed into plain maps and lists without a typed model, so each field
                        // below is cast by hand.
                        final Map resp = mapper.readValue(inputStream, Map.class);
                        final List<Map<String, Object>> tasks = (List) resp.get("tasks");
                        if (tasks != null && !tasks.isEmpty()) {
                            for (Map<String, Object> task : tasks) {
                                // only top level tasks, child tasks are skipped
                                if (!task.containsKey("parent_task_id")) {
                                    // A cancel request needs both the node id and the numeric task
                                    // id; the id is read as a Number because the JSON parser may
                                    // return an Integer or a Long.
                                    final String nodeId = (String) task.get("node");
                                    final long taskId = ((Number) task.get("id")).longValue();
                                    final Map headers = (Map) task.get("headers");
                                    if (headers != null && headers.containsKey("X-Opaque-Id")) {
                                        final String opaqueId = (String) headers.get("X-Opaque-Id");
                                        // "@@@" is added to the prefix before matching, so prefix
                                        // "s1@@@grid@@@q" matches "s1@@@grid@@@q@@@100" but not
                                        // "s1@@@grid@@@qq@@@100".
                                        if (opaqueId.startsWith(searchIdPrefix + "@@@")) {
                                            // With opaqueId "s1@@@grid@@@q@@@100", the text after
                                            // the last "@@@" is "100". A suffix that is not a
                                            // number throws here; that ends the loop over the
                                            // remaining tasks and is logged by the catch below.
                                            final long oldTimestamp = Long.parseLong(opaqueId.substring(opaqueId.lastIndexOf("@@@") + "@@@".length()));
                                            // Only strictly older timestamps are cancelled: with
                                            // current 200, a task tagged 100 is cancelled and one
                                            // tagged 200, the request being made now, keeps
                                            // running.
                                            if (oldTimestamp < currentTimestamp) {
                                                // cancel the old search tasks with the same searchIdPrefix
                                                final CancelTasksRequest cancelRequest = new CancelTasksRequest();
                                                cancelRequest.setTaskId(new TaskId(nodeId, taskId));
                                                // The cancel operation is not need to be synchronous. We can just fire the request and do not care.
                                                es.getClient().tasks().cancelAsync(cancelRequest, RequestOptions.DEFAULT, new ActionListener<CancelTasksResponse>() {

                                                    @Override
                                                    public void onResponse(CancelTasksResponse cancelTasksResponse) {
                                                        LOG.info("Task cancellation response received: "+cancelTasksResponse.getTasks());
                                                    }

                                                    @Override
                                                    public void onFailure(Exception ex) {
                                                        LOG.log(Level.SEVERE, "Task cancellation failed.", ex);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Failed to cancel BPC search tasks.", ex);
                    } finally {
                        // The response stream is closed on every path, and an error while closing
                        // is ignored because the result has already been used or given up.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ex) {}
                        }
                    }
                }

                @Override
                public void onFailure(Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to fetch the BPC related search tasks.", ex);
                }
            });

        } catch (Exception ex) {
            // Reached only by failures before the asynchronous call starts, such as encoding the
            // actions filter or submitting the request.
            LOG.log(Level.SEVERE, "Failed to cancel old search tasks with the searchIdPrefix '"+searchIdPrefix+"'", ex);
        }
    }

    /**
     * Returns true only when the exception is an ElasticsearchStatusException that has a
     * suppressed ResponseException whose JSON body has an error.root_cause entry of type
     * task_cancelled_exception (case ignored). Callers can use this to tell a cancellation by
     * cancelRunningSearchTasks apart from a real failure.
     */
    public boolean isTaskCancelledException(Exception ex) {
        if (ex instanceof ElasticsearchStatusException) {
            final ElasticsearchStatusException esse = (ElasticsearchStatusException)ex;
            final Throwable[] suppressedExceptions = esse.getSuppressed();
            if (suppressedExceptions != null) {
                for (Throwable suppressedException : suppressedExceptions) {
                    if (suppressedException instanceof ResponseException) {
                        // we have to parse the response message to find what the suppressed exception really is
                        final ResponseException responseException = (ResponseException)suppressedException;
                        try {
                            final HttpEntity httpEntity = responseException.getResponse().getEntity();
                            // The cause is only visible in the HTTP body, shaped like
                            // {"error":{"root_cause":[{"type":"task_cancelled_exception",...}]}},
                            // so the body is parsed as JSON here.
                            final Map<String, Object> stringObjectMap = JsonUtil.getInstance().jsonInputStreamAsMap(httpEntity.getContent());
                            if (stringObjectMap.containsKey("error")) {
                                final Map errorMap = (Map)stringObjectMap.get("error");
                                if (errorMap.containsKey("root_cause")) {
                                    final List rootCauses = (List)errorMap.get("root_cause");
                                    for (Object rootCause : rootCauses) {
                                        if (rootCause instanceof Map) {
                                            final Map rootCauseMap = (Map)rootCause;
                                            final String rootCauseType = (String)rootCauseMap.get("type");
                                            final String rootCauseReason = (String)rootCauseMap.get("reason");
                                            if ("task_cancelled_exception".equalsIgnoreCase(rootCauseType)) {
                                                // we found the exception we searched for
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A body that is not in this shape is logged and skipped, and the loop
                            // goes on with the next suppressed exception, so a parse failure
                            // yields false rather than an exception.
                            LOG.log(Level.WARNING, "Failed to parse the Elasticsearch response exception (" + ex
                                    + "). Maybe Elasticsearch changed the way they return them now.", e);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike getElasticsearch, a missing service is passed on to the caller as the checked
     * ServiceNotFoundException.
     */
    public CollaborationService getCollaborationService() throws ServiceNotFoundException {
        return this.collaborationServiceTracker.getService();
    }

    /**
     * Synchronized together with the stop method because setModuleBundle, destroy and the event
     * handler thread can call them at the same time. Calling it again while the check is running
     * does nothing, so no second schedule is created.
     */
    private synchronized void startCheckingForIndexMappingUpdates() {
        LOG.info("startCheckingForIndexMappingUpdates");

        if (this.checkForMappingUpdatesExecutorService == null) {
            this.checkForMappingUpdatesExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-monitor-mapping-updates"));
            // The first run starts immediately, and each later run starts 60 seconds after the
            // previous one has finished, so runs never overlap.
            this.checkForMappingUpdatesExecutorService.scheduleWithFixedDelay(new ElasticsearchMappingChecker(), 0l, 60, TimeUnit.SECONDS);
        }
    }

    private synchronized void stopCheckingForIndexMappingUpdates() {
        LOG.info("stopCheckingForIndexMappingUpdates");

        if (this.checkForMappingUpdatesExecutorService != null) {
            // shutdownNow also interrupts a check that is running, and setting the field to null
            // lets a later start create a new executor.
            this.checkForMappingUpdatesExecutorService.shutdownNow();
            this.checkForMappingUpdatesExecutorService = null;
        }
    }

    /**
     * Scheduled at a fixed delay by startCheckingForIndexMappingUpdates; each run compares every
     * module instance's data and history index mappings with the copies kept in its settings.
     */
    private class ElasticsearchMappingChecker implements Runnable {

        @Override
        public void run() {
            try {
                checkForIndexMappingUpdates();
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Exception while checking for index mapping updates.", t);
            }
        }

        public void checkForIndexMappingUpdates() {
            LOG.info("checkForIndexMappingUpdates");
            // Takes the module instances once per run; instances created later are picked up by
            // the next run, 60 seconds later.
            final Map<String, ModuleInstance> moduleInstances = getModuleInstances();
            for (String moduleInstanceId : moduleInstances.keySet()) {
                LOG.info(moduleInstanceId + ": checkForIndexMappingUpdates");

                // we can not do anything if the module instance not exists or it has no configuration
                final ModuleInstance moduleInstance = moduleInstances.get(moduleInstanceId);
                if (moduleInstance == null) {
                    continue;
                }
                final ModuleConfiguration moduleInstanceConfiguration = moduleInstance.getConfiguration();
                if (moduleInstanceConfiguration == null) {
                    continue;
                }

                // The data index and the history index are checked in separate try blocks, so a
                // failure on one still lets the other be updated.
                try {
                    checkForIndexMappingUpdates(moduleInstance, moduleInstanceConfiguration, "data_index", "column_list");
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, moduleInstanceId + ": Failed to update the 'column_list' setting.", ex);
                }
                try {
                    checkForIndexMappingUpdates(moduleInstance, moduleInstanceConfiguration, "data_historyIndex", "column_historyList");
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, moduleInstanceId + ": Failed to update the 'column_historyList' setting.", ex);
                }
            }
        }

        private void checkForIndexMappingUpdates(ModuleInstance moduleInstance, ModuleConfiguration moduleInstanceConfiguration,
                String indexSettingName, String relatedTargetSettingName) throws SettingException {

            LOG.info("checkForIndexMappingUpdates moduleInstance=" + moduleInstance + ", moduleInstanceConfiguration=..., indexSettingName="
                    + indexSettingName + ", relatedTargetSettingName=" + relatedTargetSettingName);

            // based on the given moduleInstance object we can not do anything
            if (moduleInstance == null || moduleInstanceConfiguration == null) {
                return;
            }

            // Fetched anew for each index check, so a service that disappears between the data and
            // history checks only skips the second one.
            final Elasticsearch es;
            try {
                es = getElasticsearch();
            } catch (Exception ex) {
                LOG.warning(moduleInstance.getModuleId() + ": Skipping check for index mapping updates ... Elasticsearch service is not available at the moment");
                return;
            }

            // get the current monitor instance index mapping object
            final Setting relatedTargetSetting = moduleInstanceConfiguration.getSetting(relatedTargetSettingName);
            final Map currentMonitorInstanceIndexMapping = (Map) relatedTargetSetting.getValue();

            // get the elasticsearch index name related to the monitor instance
            final String esIndex = moduleInstanceConfiguration.getSettingValue(indexSettingName).asString("").toLowerCase();

            // if the current monitor instance has no index specified then we do not have anything to do
            if (StringUtil.isNullOrEmpty(esIndex)) {
                // ... but we still have to nullify the unused monitor instance index mapping field
                if (currentMonitorInstanceIndexMapping != null) {
                    ((SimpleSettingImpl) relatedTargetSetting).setValue(null);
                    moduleInstanceConfiguration.addSetting(relatedTargetSetting, true);
                }
                LOG.info(moduleInstance.getModuleId() + ": esIndex '" + esIndex + "' is not set");
                return;
            }

            // get the mapping of the elasticsearch index related to the monitor instance
            final Map elasticsearchIndexMapping = es.getIndexMapping(esIndex);

            // no need to continue the check for mapping updates if the current monitor instance tries to use a non existing elasticsearch index
            if (elasticsearchIndexMapping == null) {
                // ... but we still have to nullify the already existing monitor instance index mapping field
                if (currentMonitorInstanceIndexMapping != null) {
                    ((SimpleSettingImpl) relatedTargetSetting).setValue(null);
                    moduleInstanceConfiguration.addSetting(relatedTargetSetting, true);
                }
                LOG.warning("Checking for index mapping updates not possible. The monitor instance '" + moduleInstance.getModuleId()
                        + "' uses an non existing Elasticsearch index '" + esIndex + "' in the config field '" + relatedTargetSettingName
                        + "'.");
                return;
            }

            // check if the current elasticsearch index mapping is the same as the one which was monitored for monitor instance
            if (elasticsearchIndexMapping.equals(currentMonitorInstanceIndexMapping)) {
                LOG.info(moduleInstance.getModuleId() + ": No index mapping change detected for index '" + esIndex + "'");
            } else {
                LOG.info(moduleInstance.getModuleId() + ": Mapping change detected for index '" + esIndex + "'");

                // the current elasticsearch index mapping differs ... time to update the monitored field of the module instance
                ((SimpleSettingImpl) relatedTargetSetting).setValue(elasticsearchIndexMapping);
                moduleInstanceConfiguration.addSetting(relatedTargetSetting, true);
            }
        }
    }

    /**
     * Receives maintenance-mode acknowledge events. Enabling maintenance mode stops the mapping
     * check and disabling it starts the check again.
     */
    private class MaintenanceModeChangedEventHandler implements EventHandler {

        @Override
        public void handleEvent(Event event) {
            // A missing or non-Boolean "enabled" property fails on the cast or on unboxing in the
            // if below; the catch logs it and no start or stop happens.
            final Boolean maintenanceModeEnabled = (Boolean)event.getProperty("enabled");
            LOG.info("maintenanceModeEnabled? " + maintenanceModeEnabled);

            try {
                if (maintenanceModeEnabled) {
                    stopCheckingForIndexMappingUpdates();
                } else {
                    startCheckingForIndexMappingUpdates();
                }
            } catch(Exception ex) {
                LOG.log(Level.SEVERE, "Failed to start/stop the check for index mapping updates.", ex);
            } finally {
                // The acknowledgement is sent in finally, so it is sent even when starting or
                // stopping failed. It carries this module's id and the handler's class name.
                try {
                    eventManagerTracker.getService().fireMaintenanceModeAcknowledgedEvent(MODULE_ID, getClass().getName());
                } catch(Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to send the maintenance mode acknowledged event.", ex);
                }
            }
        }
    }

    /**
     * Attaches the shared validator to each ModuleManager service that appears and removes it from
     * each one that goes away, for as long as the tracker is open.
     */
    private class ModuleManagerServiceTracker extends ServiceTracker {

        public ModuleManagerServiceTracker(BundleContext context) {
            super(context, ModuleManager.class.getName(), null);
        }

        @Override
        public Object addingService(ServiceReference reference) {
            // The service is fetched from the bundle context, and returning it keeps it tracked;
            // removedService later passes the same object back.
            final ModuleManager moduleManager = (ModuleManager)context.getService(reference);
            moduleManager.setSettingValidator(monitorModuleInstanceSettingValidator);
            return moduleManager;
        }

        @Override
        public void removedService(ServiceReference reference, Object service) {
            // The instanceof check guards the cast before the validator is removed; the service
            // reference is released afterwards in either case.
            if (service instanceof ModuleManager) {
                ((ModuleManager)service).removeSettingValidator(monitorModuleInstanceSettingValidator);
            }
            // Releases the reference taken by getService in addingService, so the bundle does not
            // keep holding a service that was removed.
            context.ungetService(reference);
        }
    }
}
