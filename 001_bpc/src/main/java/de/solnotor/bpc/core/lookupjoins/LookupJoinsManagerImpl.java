package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.es.XContentBuilderUtil;
import de.solnotor.bpc.core.es.plugin.ElasticsearchBpcPluginManager;
import de.solnotor.bpc.core.es.plugin.response.Filter;
import de.solnotor.bpc.core.es.plugin.response.Filters;
import de.solnotor.bpc.core.es.plugin.response.IndexOperation;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobNotFoundException;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.LogServiceSettingsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Keeps lookup join result fields in the target indices of replication jobs and Log Service
 * instances in step with their lookup indices. It refreshes either on request or, asynchronously,
 * when the Elasticsearch plugin reports a change to a lookup index.
 */
public class LookupJoinsManagerImpl implements LookupJoinsManager, BpcService {

    private static final Logger LOG = Logger.getLogger(LookupJoinsManager.class.getName());
    private final BundleContext bundleContext;
    private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<ElasticsearchBpcPluginManager> elasticsearchBpcPluginManagerTracker;
    private final ServiceRegistration<EventHandler> logServiceModuleLoadedEventHandler;
    private ExecutorService executorService;

    /**
     * Maps a target index name to the most recently submitted update for it. Only that update can
     * be cancelled when a newer change for the same index arrives.
     */
    private Map<String, Future<Boolean>> lookupJoinsUpdates;

    public LookupJoinsManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        this.elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.elasticsearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchBpcPluginManager.class);

        // Log Service indices can only be registered once that module is loaded. This handler
        // reruns the filter registration whenever a backend module with moduleId=logservice is
        // loaded.
        this.logServiceModuleLoadedEventHandler = bundleContext.registerService(
                EventHandler.class,
                new LogServiceModuleLoadedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/backendModuleLoaded"},
                        EventConstants.EVENT_FILTER, "(moduleId=logservice)"));
    }

    /**
     * Created lazily and checked on each index operation, because stop() drops the executor and a
     * later plugin event has to bring it back.
     */
    private void initializeExecutor() {
        if (executorService == null) {
            // A single worker thread means updates never run in parallel. A queued update waits
            // until the running one finishes or is cancelled.
            executorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-lookupjoins-updater"));
        }
        if (lookupJoinsUpdates == null) {
            lookupJoinsUpdates = new HashMap<>();
        }
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");

        // The thread pool is stopped before the trackers and event handlers are released, so a
        // running updater is interrupted while its services can still be reached.
        stop();

        BpcServicesTracker.stopAll(this);
        EventManager.unregisterAllEventHandler(this);
    }

    @Override
    public synchronized void stop() {
        LOG.info("stop");

        // Shutdown our own thread pool
        if (executorService != null) {
            try {
                executorService.shutdownNow();
                executorService.awaitTermination(30, TimeUnit.SECONDS);
                // Setting this to null lets initializeExecutor create a new pool on the next
                // plugin event.
                executorService = null;
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Failed to shutdown the lookup joins thread pool.");
            }
        }
    }

    /**
     * Clears every cache, not only those of selected key fields. A Log Service module that is not
     * loaded is only logged, and the replication job caches are still cleared.
     */
    @Override
    public void clearLookupJoinCaches() throws ServiceNotFoundException {
        LOG.info("clearLookupJoinCaches");

        // Replication Jobs
        for (ReplicationJob replicationJob : replicationManagerTracker.getService().getJobs()) {
            replicationJob.getLookupJoins().clearCaches();
        }

        // Log Service Module Instances
        try {
            LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);
            for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
                logServiceModuleInstance.getLookupJoins().clearCaches();
            }
        } catch (ModuleNotFoundException ex) {
            LOG.warning("Failed to clear the lookup join caches of the '" + LogServiceModule.class.getSimpleName()
                    + "'. The module is not loaded at the moment.");
        }
    }

    /**
     * Collects all targets first and then refreshes them one after another in the caller's thread.
     * Invalid Log Service settings therefore throw before any index has been touched.
     */
    @Override
    public void refreshAllLookupJoins() throws InterruptedException, LookupJoinsException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("refreshAllLookupJoins");

        List<LookupJoinUpdaterData> updaterDatas = new ArrayList<>();

        // Add replication jobs to the updater data list
        for (ReplicationJob replicationJob : replicationManagerTracker.getService().getJobs()) {
            LookupJoinUpdaterData updaterData = new LookupJoinUpdaterData(replicationJob.getTarget().getIndex(),
                    replicationJob.getLookupJoins(), replicationJob.getLookupJoins().getKeyFields());
            updaterDatas.add(updaterData);
        }

        // Add Log Service Module Instances to the updater data list
        try {
            LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);
            for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;

                if (!logServiceModuleInstance.isElasticsearchLoggingEnabled()) {
                    continue;
                }
                LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();
                if (!lookupJoins.hasEntries()) {
                    continue;
                }

                try {
                    LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
                    // A child index is refreshed only when child settings exist. The parent index
                    // is always added.
                    boolean childProcessingEnabled = (esSettings.child != null);

                    // Parent/Only
                    LookupJoinUpdaterData parentUpdaterData = new LookupJoinUpdaterData(esSettings.parent.index,
                            lookupJoins, lookupJoins.getKeyFields());
                    updaterDatas.add(parentUpdaterData);

                    if (childProcessingEnabled) {
                        // Child
                        LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(esSettings.child.index,
                                lookupJoins, lookupJoins.getKeyFields());
                        updaterDatas.add(childUpdaterData);
                    }

                } catch (LogServiceSettingsException ex) {
                    throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID,
                            "Lookup joins refresh failed. The Elasticsearch settings of the Log Service with the ID '${instanceId}' are invalid.", 
                            MapUtil.mapOf("instanceId", logServiceModuleInstance.getModuleId()), ex);
                }
            }
        } catch (ModuleNotFoundException ex) {
            LOG.warning("Skipping the lookup joins refresh of the '" + LogServiceModule.class.getSimpleName()
                    + "'. The module is not loaded at the moment.");
        }

        // Runs synchronously, unlike plugin-triggered updates, which go through the executor.
        for (LookupJoinUpdaterData updaterData : updaterDatas) {
            refreshLookupJoins(updaterData);
        }
    }

    @Override
    public void refreshLookupJoinsOfReplicationJob(String replicationJobId) throws InterruptedException, ReplicationJobNotFoundException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("refreshLookupJoinsOfReplicationJob replicationJobId:" + replicationJobId);

        ReplicationJob replicationJob = replicationManagerTracker.getService().getReplicationJobById(replicationJobId);

        LookupJoinUpdaterData updaterData = new LookupJoinUpdaterData(replicationJob.getTarget().getIndex(),
                replicationJob.getLookupJoins(), replicationJob.getLookupJoins().getKeyFields());

        refreshLookupJoins(updaterData);
    }

    /**
     * Unlike the bulk refresh, disabled Elasticsearch logging or an empty lookup join list raises
     * an error here instead of being skipped.
     */
    @Override
    public void refreshLookupJoinsOfLogService(String logServiceId) throws InterruptedException, ModuleNotFoundException, ModuleInstanceNotFoundException, LookupJoinsException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("refreshLookupJoinsOfLogService logServiceId:" + logServiceId);

        LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleManagerTracker.getService().
                getModuleByClass(LogServiceModule.class).getModuleInstanceById(logServiceId);

        if (!logServiceModuleInstance.isElasticsearchLoggingEnabled()) {
            throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_ELASTICSEARCH_LOGGING_DISABLED,
                    "Lookup joins refresh failed. The Log Service with the ID '${logServiceId}' does not use Elasticsearch logging.",
                    MapUtil.mapOf("logServiceId", logServiceId));
        }

        LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();
        if (!lookupJoins.hasEntries()) {
            throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID,
                    "Lookup joins refresh failed. The Log Service with the ID '${logServiceId}' has no lookup joins.",
                    MapUtil.mapOf("logServiceId", logServiceId));
        }

        try {
            LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();

            // Parent/Only
            if (esSettings.parent != null) {
                LookupJoinUpdaterData parentUpdaterData = new LookupJoinUpdaterData(esSettings.parent.index,
                        lookupJoins, lookupJoins.getKeyFields());
                refreshLookupJoins(parentUpdaterData);
            }

            // Child
            if (esSettings.child != null) {
                LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(esSettings.child.index,
                        lookupJoins, lookupJoins.getKeyFields());
                refreshLookupJoins(childUpdaterData);
            }
        } catch (LogServiceSettingsException ex) {
            throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID,
                    "Lookup joins refresh failed. The Elasticsearch settings of the Log Service with the ID '${instanceId}' are invalid.", 
                    MapUtil.mapOf("instanceId", logServiceId), ex);
        }
    }

    /**
     * Adds the default dynamic templates from the core module setting "esDynamicTemplates" only
     * when the current mapping has none. Failures are logged and not thrown, so the refresh
     * continues without the mapping update.
     */
    private void addDynamicTemplatesMapping(ElasticsearchService es, String esIndex) {
        LOG.info("addDynamicTemplatesMapping es=..., esIndex=" + esIndex);

        Map<String, Object> currentMapping = es.getMapping(esIndex);
        if (!es.hasDynamicTemplatesMapping(currentMapping)) {
            try {
                // Get the default dynamic templates list from the core module configuration.
                List defaultDynamicTemplates = moduleManagerTracker.getService().getModuleByClass(CoreModule.class)
                        .getConfiguration().getSettingValue("esDynamicTemplates").asList(null);

                XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().prettyPrint();
                mappingBuilder.startObject();

                // The existing mapping is written first and the templates are added next to it
                // inside the same JSON object.
                XContentBuilderUtil.addExistingMapping(mappingBuilder, currentMapping);
                XContentBuilderUtil.addDynamicTemplatesMapping(mappingBuilder, defaultDynamicTemplates);

                mappingBuilder.endObject();

                // Do the index mapping update
                doIndexMappingUpdate(es, esIndex, mappingBuilder);

            } catch (IOException | ElasticsearchRelatedException | ServiceNotFoundException | ModuleNotFoundException ex) {
                LOG.log(Level.SEVERE, "Could not create the dynamic template mapping of the index '" + esIndex + "'", ex);
            }
        }
    }

    /**
     * Both I/O and Elasticsearch errors surface as ElasticsearchRelatedException.
     */
    private void doIndexMappingUpdate(ElasticsearchService es, String esIndex, XContentBuilder mappingBuilder) throws ElasticsearchRelatedException {
        try {
            PutMappingRequest putMappingRequest = new PutMappingRequest(esIndex).source(mappingBuilder);
            es.getClient().indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Rewrites every document of the index whose lookup result fields differ from a fresh lookup.
     * Only the given key fields are processed. A null updater data or an empty key field set
     * returns without clearing caches or querying.
     */
    @Override
    public void refreshLookupJoins(LookupJoinUpdaterData updaterData) throws InterruptedException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("refreshLookupJoins updaterData:" + updaterData);

        if (updaterData == null) {
            LOG.info("Nothing to do");
            return;
        }

        String esIndex = updaterData.getEsIndex();
        LookupJoins lookupJoins = updaterData.getLookupJoins();
        Set<String> keyFields = updaterData.getKeyFields();

        if (keyFields == null || keyFields.isEmpty()) {
            LOG.info("Nothing to do");
            return;
        }

        // Cached lookup results are cleared first, so the lookups below read the current lookup
        // index and not values cached before the change.
        lookupJoins.clearCaches(keyFields);

        try {

            ElasticsearchService es = elasticsearchServiceTracker.getService();
            RestHighLevelClient esClient = es.getClient();

            // Add dynamic templates mapping if missing
            addDynamicTemplatesMapping(es, esIndex);

            // Scrolls with 500 hits per page. The first scroll context is kept for 60 seconds, and
            // each follow-up scroll extends it by 600000 ms, which is 10 minutes.
            SearchRequest searchReq = new SearchRequest()
                    .indices(esIndex)
                    .source(new SearchSourceBuilder()
                            .size(500)
                            .query(QueryBuilders.matchAllQuery()))
                    .scroll(new TimeValue(60000));

            // Process all documents in the index
            SearchResponse searchResponse = esClient.search(searchReq, RequestOptions.DEFAULT);
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            // The first page is processed before any scroll call. An empty index still makes one
            // scroll request, which returns no hits and ends the loop.
            do {
                for (SearchHit hit : searchResponse.getHits().getHits()) {
                    Map<String, Object> sourceValues = hit.getSourceAsMap();
                    boolean documentUpdateNecessary = false;

                    for (String keyField : keyFields) {
                        LOG.finest("Processing key field: " + keyField);
                        LookupJoin lookupJoin = lookupJoins.getLookupJoinByKeyField(keyField);
                        // Collected before the key field check because both branches need the
                        // current result fields under this join's prefix.
                        Map<String, Object> oldLookupValues = MapUtil.getEntriesWithKeyPrefix(sourceValues, lookupJoin.getResultFieldsPrefix());

                        // Lookup join key field must be there to perform an update.
                        if (sourceValues.containsKey(keyField)) {
                            Object columnValue = sourceValues.get(keyField);
                            Map<String, Object> newLookupValues = lookupJoin.getAlreadyPrefixedLookupData(es, columnValue);
                            LOG.finest("oldLookupValues: " + oldLookupValues);
                            LOG.finest("newLookupValues: " + newLookupValues);

                            // Map equality compares all keys and values, so a document is
                            // rewritten only when at least one result field changed, appeared or
                            // disappeared.
                            if (!oldLookupValues.equals(newLookupValues)) {
                                LOG.finest("new and old lookup values are different, must be updated");
                                documentUpdateNecessary = true;

                                // Remove the existing old entries
                                for (String oldKeyField : oldLookupValues.keySet()) {
                                    sourceValues.remove(oldKeyField);
                                }

                                // Add the new entries to be updated
                                sourceValues.putAll(newLookupValues);
                            } else {
                                LOG.finest("Great, the old and new lookup values are identical");
                            }
                        } else {
                            LOG.finest("Did not find old lookup values");
                            // The lookup join key field does not exist, so remove the old result fields
                            for (String oldKeyField : oldLookupValues.keySet()) {
                                if (sourceValues.remove(oldKeyField) != null) { // Only set the flag if an entry was really removed
                                    documentUpdateNecessary = true;
                                }
                            }
                        }
                    }

                    if (documentUpdateNecessary) {
                        LOG.finest("The document must be updated: " + hit);
                        // Add to bulk request and bulk handling
                        bulkRequest.add(
                                new IndexRequest()
                                        .index(esIndex)
                                        .id(hit.getId())
                                        .source(sourceValues, XContentType.JSON));
                    } else {
                        LOG.finest("Nothing to do, the document is already up to date: " + hit);
                    }

                    // Send the bulk request once it exceeds 250 actions
                    if (bulkRequest.numberOfActions() > 250) {
                            BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                            LOG.info("Refreshed lookup joins indexed {" + bulkRequest.numberOfActions() + "}, hasFailures: {" + bulkResponse.hasFailures() + "}");
                            bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                    }
                }

                // Scroll again and again till there will be no more results
                searchResponse = esClient.scroll(new SearchScrollRequest(
                        searchResponse.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
            } while (searchResponse.getHits().getHits().length != 0);

            // Free the scroll resources as we are done
            es.releaseScrollId(searchResponse);

            // Execute the bulk request remaining elements as we are done
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                LOG.info("Refreshed lookup joins indexed {" + bulkRequest.numberOfActions() + "}, hasFailures: {" + bulkResponse.hasFailures() + "}");
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Runs the filter registration off the event delivery thread. A missing service is logged and
     * does not reach the event admin.
     */
    private class LogServiceModuleLoadedEventHandler extends AsyncEventHandler {

        public LogServiceModuleLoadedEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=" + "...");

            // Register for Elasticsearch changes
            try {
                registerForElasticsearchChanges();
            } catch (ServiceNotFoundException ex) {
                LOG.log(Level.SEVERE, "Failed to register for Elasticsearch changes.", ex);
            }
        }
    }

    /**
     * Registers one filter per lookup index of all replication jobs and Log Service instances with
     * Elasticsearch logging enabled, all in a single call to the plugin manager. Log Service
     * indices are skipped while that module is not loaded; the module-loaded event handler picks
     * them up later.
     */
    @Override
    public void registerForElasticsearchChanges() throws ServiceNotFoundException {
        LOG.info("registerForElasticsearchChanges");
        Filters filtersToRegister = new Filters();

        // Replication Jobs
        for (ReplicationJob job : replicationManagerTracker.getService().getJobs()) {
            if (job.getLookupJoins().hasEntries()) {
                for (LookupJoin lookupJoin : job.getLookupJoins().getEntries()) {
                    Filter filterToRegister = new Filter(lookupJoin.getLookupIndex(), true);
                    filtersToRegister.addFilter(filterToRegister);
                }
            }
        }

        // Log Service Module Instances
        try {
            LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);
            for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
                if (logServiceModuleInstance.isElasticsearchLoggingEnabled()) {
                    LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();
                    if (lookupJoins.hasEntries()) {
                        for (LookupJoin lookupJoin : lookupJoins.getEntries()) {
                            Filter filterToRegister = new Filter(lookupJoin.getLookupIndex(), true);
                            filtersToRegister.addFilter(filterToRegister);
                        }
                    }
                }
            }
        } catch (ModuleNotFoundException ex) {
            LOG.warning("Failed to register the used '" + LogServiceModule.class.getSimpleName()
                    + "' indices for Elasticsearch changes. The module is not loaded at the moment. Gets registered when loaded.");
        }

        // Dispatch the filters to register
        LOG.info("Filters to register: " + filtersToRegister);
        elasticsearchBpcPluginManagerTracker.getService().registerFilters(filtersToRegister);
    }

    /**
     * Maps a changed index to the targets whose lookup joins read from it and schedules an
     * asynchronous refresh per target. It returns without waiting for the updates.
     */
    @Override
    public void handleElasticsearchBpcPluginIndexOperation(IndexOperation indexOperation) throws ServiceNotFoundException {
        LOG.fine("handleElasticsearchBpcPluginIndexOperation indexOperation=" + indexOperation);

        initializeExecutor();

        // A lookup join matches when its lookup index equals either the changed index name or one
        // of its aliases.
        Set<String> indexAndAliasNames = indexOperation.getIndexAndAliasNames();
        List<LookupJoinUpdaterData> updaterDatas = new ArrayList<>();

        // Collect the related replication jobs of the changed index
        for (ReplicationJob job : replicationManagerTracker.getService().getJobs()) {
            LookupJoins lookupJoins = job.getLookupJoins();

            if (lookupJoins != null && lookupJoins.hasEntries()) {
                List<LookupJoin> relatedLookupJoinEntries = lookupJoins.getLookupJoinsByLookupIndex(indexAndAliasNames);

                if (relatedLookupJoinEntries != null && !relatedLookupJoinEntries.isEmpty()) {
                    LookupJoinUpdaterData updaterData = new LookupJoinUpdaterData(job.getTarget().getIndex(),
                            lookupJoins, LookupJoins.getKeyFields(relatedLookupJoinEntries));
                    updaterDatas.add(updaterData);
                }
            }
        }

        // Collect the related Log Service Module Instances of the changed index
        try {
            LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);

            for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;

                if (!logServiceModuleInstance.isElasticsearchLoggingEnabled()) {
                    continue;
                }

                LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();
                if (!lookupJoins.hasEntries()) {
                    continue;
                }

                List<LookupJoin> relatedLookupJoinEntries = lookupJoins.getLookupJoinsByLookupIndex(indexAndAliasNames);

                if (relatedLookupJoinEntries == null || relatedLookupJoinEntries.isEmpty()) {
                    continue;
                }

                try {
                    LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
                    boolean childProcessingEnabled = (esSettings.child != null);

                    // Parent
                    LookupJoinUpdaterData parentUpdaterData = new LookupJoinUpdaterData(esSettings.parent.index,
                            lookupJoins, LookupJoins.getKeyFields(relatedLookupJoinEntries));
                    updaterDatas.add(parentUpdaterData);

                    // Child
                    if (childProcessingEnabled) {
                        LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(esSettings.child.index,
                                lookupJoins, LookupJoins.getKeyFields(relatedLookupJoinEntries));
                        updaterDatas.add(childUpdaterData);
                    }
                } catch (LogServiceSettingsException e) {
                    // Unlike refreshAllLookupJoins, invalid settings here skip only this instance
                    // and do not abort the other updates.
                    LOG.log(Level.SEVERE, "Could not get the Elasticsearch settings.", e);
                }
            }
        } catch (ModuleNotFoundException ex) {
            LOG.warning("Skipping '" + LogServiceModule.class.getSimpleName() + "' indices related events until the module is loaded.");
        }

        // Dispatch the lookup join updaters
        for (LookupJoinUpdaterData updaterData : updaterDatas) {
            LOG.info("Loookup joins to refresh: " + updaterData);

            // Cancel existing updates of the target index
            Future<Boolean> lookupJoinUpdaterFuture = lookupJoinsUpdates.get(updaterData.getEsIndex());
            if (lookupJoinUpdaterFuture != null && !lookupJoinUpdaterFuture.isDone()) {
                lookupJoinUpdaterFuture.cancel(true);
            }

            Future<Boolean> futureUpdate = executorService.submit(new LookupJoinsUpdater(this, updaterData));
            // Replaces the previous entry, so only the latest update per target index is tracked.
            lookupJoinsUpdates.put(updaterData.getEsIndex(), futureUpdate);
        }
    }
}
