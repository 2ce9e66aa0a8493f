package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.opensearch.XContentBuilderUtil;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Keeps lookup join result fields in the target indices of replication jobs and Log Service
 * instances in step with their lookup indices. It refreshes either on request or, asynchronously,
 * when the OpenSearch plugin reports a change to a lookup index.
 */
public class LookupJoinsManagerImpl implements LookupJoinsManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(LookupJoinsManagerImpl.class);
    private final BundleContext bundleContext;
    private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private final EventRegistration eventRegistration;
    private ExecutorService executorService;

    /**
     * Maps a target index name to the most recently submitted update for it. Only that update can
     * be cancelled when a newer change for the same index arrives.
     */
    private Map<String, Future<Boolean>> lookupJoinsUpdates;

    public LookupJoinsManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);

        // The master registers the lookup indices as plugin filters when it becomes the master,
        // and again whenever the replication or Log Service module is loaded. The plugin then
        // reports their index operations, which the CoreModule hands to this manager.
        this.eventRegistration = new EventRegistration(bundleContext);
        this.eventRegistration.forServerModeChangedEvents(new MasterServerEventHandler());
        this.eventRegistration.forBackendModuleLoadedEvents(ReplicationModule.MODULE_ID, new ModuleLoadedEventHandler());
        this.eventRegistration.forBackendModuleLoadedEvents(LogServiceModule.MODULE_ID, new ModuleLoadedEventHandler());
        // Likewise whenever a replication job or Log Service instance is created, changed or deleted.
        for (String moduleId : new String[]{ReplicationModule.MODULE_ID, LogServiceModule.MODULE_ID}) {
            this.eventRegistration.forModuleInstanceCreatedEvents(moduleId, "none", new ModuleInstanceChangedEventHandler());
            this.eventRegistration.forModuleInstanceUpdatedEvents(moduleId, "none", new ModuleInstanceChangedEventHandler());
            this.eventRegistration.forModuleInstanceDeletedEvents(moduleId, "none", new ModuleInstanceChangedEventHandler());
        }
    }

    /**
     * Created lazily and checked on each index operation, because shutdownService drops the
     * executor.
     */
    private synchronized void initializeExecutor() {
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
        LOGGER.info("shutdownService");

        // The event handlers are released first, so no new update is queued, then the thread pool
        // is stopped while the services of a running updater can still be reached.
        eventRegistration.unregisterAllEventHandler();

        synchronized (this) {
            if (executorService != null) {
                try {
                    executorService.shutdownNow();
                    executorService.awaitTermination(30, TimeUnit.SECONDS);
                    executorService = null;
                } catch (Throwable t) {
                    LOGGER.error("Failed to shutdown the lookup joins thread pool.");
                }
            }
        }

        BpcServicesTracker.stopAll(this);
    }

    /**
     * Adds the default dynamic templates only when the current mapping has none. Failures are
     * logged and not thrown, so the refresh continues without the mapping update.
     */
    private void addDynamicTemplatesMapping(OpenSearchService oss, String index) {
        LOGGER.info("addDynamicTemplatesMapping oss=..., index={}", index);

        Map<String, Object> currentMapping = oss.getMapping(index);
        if (!oss.hasDynamicTemplatesMapping(currentMapping)) {
            try {
                XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().prettyPrint();
                mappingBuilder.startObject();

                // The existing mapping is written first and the templates are added next to it
                // inside the same JSON object.
                XContentBuilderUtil.addExistingMapping(mappingBuilder, currentMapping);
                XContentBuilderUtil.addDynamicTemplatesMapping(mappingBuilder, oss.getDefaultDynamicTemplates());

                mappingBuilder.endObject();

                oss.getClient().indices().putMapping(new PutMappingRequest(index).source(mappingBuilder), RequestOptions.DEFAULT);
            } catch (IOException | OpenSearchException ex) {
                LOGGER.error("Could not create the dynamic template mapping of the index '{}'", index, ex);
            }
        }
    }

    /**
     * Rewrites every document of the index whose lookup result fields differ from a fresh lookup.
     * Only the given key fields are processed. A null updater data or an empty key field set
     * returns without clearing caches or querying.
     */
    @Override
    public void refreshLookupJoins(LookupJoinUpdaterData updaterData) throws InterruptedException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("refreshLookupJoins updaterData: {}", updaterData);

        if (updaterData == null) {
            LOGGER.info("Nothing to do");
            return;
        }

        String index = updaterData.getIndex();
        LookupJoins lookupJoins = updaterData.getLookupJoins();
        Set<String> keyFields = updaterData.getKeyFields();

        if (keyFields == null || keyFields.isEmpty()) {
            LOGGER.info("Nothing to do");
            return;
        }

        // Cached lookup results are cleared first, so the lookups below read the current lookup
        // index and not values cached before the change.
        lookupJoins.clearCaches(keyFields);

        OpenSearchService oss = openSearchServiceTracker.getService();
        SearchResponse searchResponse = null;
        try {

            RestHighLevelClient client = oss.getClient();

            // Add dynamic templates mapping if missing
            addDynamicTemplatesMapping(oss, index);

            // Scrolls with 500 hits per page. The first scroll context is kept for 60 seconds, and
            // each follow-up scroll extends it by 600000 ms, which is 10 minutes.
            SearchRequest searchReq = new SearchRequest()
                    .indices(index)
                    .source(new SearchSourceBuilder()
                            .size(500)
                            .query(QueryBuilders.matchAllQuery()))
                    .scroll(new TimeValue(60000));

            // Process all documents in the index
            searchResponse = client.search(searchReq, RequestOptions.DEFAULT);
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            // The first page is processed before any scroll call. An empty index still makes one
            // scroll request, which returns no hits and ends the loop.
            do {
                // A cancelled update (a newer change of the same index) stops between pages.
                if (Thread.currentThread().isInterrupted()) {
                    oss.releaseScrollId(searchResponse);
                    throw new InterruptedException("Lookup joins refresh of index '" + index + "' cancelled.");
                }
                for (SearchHit hit : searchResponse.getHits().getHits()) {
                    Map<String, Object> sourceValues = hit.getSourceAsMap();
                    boolean documentUpdateNecessary = false;

                    for (String keyField : keyFields) {
                        LOGGER.trace("Processing key field: {}", keyField);
                        LookupJoin lookupJoin = lookupJoins.getLookupJoinByKeyField(keyField);
                        // Collected before the key field check because both branches need the
                        // current result fields under this join's prefix.
                        Map<String, Object> oldLookupValues = MapUtil.getEntriesWithKeyPrefix(sourceValues, lookupJoin.getResultFieldsPrefix());
                        // A key field under the prefix (country_id with country_) is no result field and stays.
                        oldLookupValues.remove(keyField);

                        // Lookup join key field must be there to perform an update.
                        if (sourceValues.containsKey(keyField)) {
                            Object columnValue = sourceValues.get(keyField);
                            Map<String, Object> newLookupValues = lookupJoin.getAlreadyPrefixedLookupData(oss, columnValue);
                            LOGGER.trace("oldLookupValues: {}", oldLookupValues);
                            LOGGER.trace("newLookupValues: {}", newLookupValues);

                            // Map equality compares all keys and values, so a document is
                            // rewritten only when at least one result field changed, appeared or
                            // disappeared.
                            if (!oldLookupValues.equals(newLookupValues)) {
                                documentUpdateNecessary = true;

                                // Remove the existing old entries
                                for (String oldKeyField : oldLookupValues.keySet()) {
                                    sourceValues.remove(oldKeyField);
                                }

                                // Add the new entries to be updated
                                sourceValues.putAll(newLookupValues);
                            }
                        } else {
                            // The lookup join key field does not exist, so remove the old result fields
                            for (String oldKeyField : oldLookupValues.keySet()) {
                                if (sourceValues.remove(oldKeyField) != null) { // Only set the flag if an entry was really removed
                                    documentUpdateNecessary = true;
                                }
                            }
                        }
                    }

                    if (documentUpdateNecessary) {
                        LOGGER.trace("The document must be updated: {}", hit);
                        // Add to bulk request and bulk handling
                        bulkRequest.add(
                                new IndexRequest()
                                        .index(index)
                                        .id(hit.getId())
                                        .source(sourceValues, XContentType.JSON));
                    }

                    // Send the bulk request once it exceeds 250 actions
                    if (bulkRequest.numberOfActions() > 250) {
                        BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                        LOGGER.info("Refreshed lookup joins indexed {{}}, hasFailures: {{}}", bulkRequest.numberOfActions(), bulkResponse.hasFailures());
                        bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                    }
                }

                // Scroll again and again till there will be no more results
                searchResponse = client.scroll(new SearchScrollRequest(
                        searchResponse.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
            } while (searchResponse.getHits().getHits().length != 0);

            // Execute the bulk request remaining elements as we are done
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                LOGGER.info("Refreshed lookup joins indexed {{}}, hasFailures: {{}}", bulkRequest.numberOfActions(), bulkResponse.hasFailures());
            }
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        } finally {
            // Free the scroll resources, also when a call failed
            oss.releaseScrollId(searchResponse);
        }
    }

    /**
     * Registers one filter per lookup index of all replication jobs and Log Service instances with
     * OpenSearch logging enabled, all in a single call to the plugin manager.
     */
    private void registerLookupIndicesAsPluginFilters() throws Exception {
        LOGGER.info("registerLookupIndicesAsPluginFilters");
        FiltersDTO filtersToRegister = new FiltersDTO();
        ModuleManager moduleManager = moduleManagerTracker.getService();
        if (!moduleManager.getModuleByClass(CoreModule.class).isMasterServer()) {
            return;
        }

        for (LookupJoins lookupJoins : getLookupJoinsOfAllTargets(moduleManager)) {
            for (LookupJoin lookupJoin : lookupJoins.getEntries()) {
                filtersToRegister.addFilter(new FilterDTO(lookupJoin.getLookupIndex(), true));
            }
        }

        LOGGER.info("Filters to register: {}", filtersToRegister);
        openSearchBpcPluginManagerTracker.getService().registerFilters(filtersToRegister);
    }

    /** The event handlers' call: a failure is logged, not thrown. */
    private void registerLookupIndicesAsPluginFiltersLoggingFailures() {
        try {
            registerLookupIndicesAsPluginFilters();
        } catch (Exception ex) {
            LOGGER.error("Failed to register the lookup indices for OpenSearch changes.", ex);
        }
    }

    private List<LookupJoins> getLookupJoinsOfAllTargets(ModuleManager moduleManager) {
        List<LookupJoins> result = new ArrayList<>();
        try {
            ReplicationModule replicationModule = moduleManager.getModuleByClass(ReplicationModule.class);
            for (ModuleInstance moduleInstance : replicationModule.getModuleInstances().values()) {
                LookupJoins lookupJoins = replicationModule.getLookupJoinsOfReplicationJob(moduleInstance.getModuleId());
                if (lookupJoins != null && lookupJoins.hasEntries()) {
                    result.add(lookupJoins);
                }
            }
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("The '{}' is not loaded at the moment.", ReplicationModule.class.getSimpleName());
        }
        try {
            LogServiceModule logServiceModule = moduleManager.getModuleByClass(LogServiceModule.class);
            for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
                if (logServiceModuleInstance.isOpenSearchLoggingEnabled() && logServiceModuleInstance.getLookupJoins().hasEntries()) {
                    result.add(logServiceModuleInstance.getLookupJoins());
                }
            }
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("The '{}' is not loaded at the moment.", LogServiceModule.class.getSimpleName());
        }
        return result;
    }

    /**
     * Maps a changed index to the targets whose lookup joins read from it and schedules an
     * asynchronous refresh per target: the replication jobs running on this server and the Log
     * Service instances. It returns without waiting for the updates.
     */
    @Override
    public void handleOpenSearchBpcPluginIndexOperation(IndexOperationDTO indexOperation) throws ServiceNotFoundException {
        LOGGER.debug("handleOpenSearchBpcPluginIndexOperation indexOperation={}", indexOperation);

        // A lookup join matches when its lookup index equals either the changed index name or one
        // of its aliases.
        Set<String> indexAndAliasNames = indexOperation.getIndexAndAliasNames();

        initializeExecutor();

        List<LookupJoinUpdaterData> updaterDatas = new ArrayList<>();

        // Collect the related replication jobs of the changed index
        ReplicationManager replicationManager = replicationManagerTracker.getService();
        ReplicationModule replicationModule = replicationManager.getReplicationModule();
        if (replicationModule != null) {
            for (ReplicationJob job : replicationManager.getJobs()) {
                LookupJoins lookupJoins = replicationModule.getLookupJoinsOfReplicationJob(job.getId());
                addUpdaterData(updaterDatas, job.getTarget().getIndex(), lookupJoins, indexAndAliasNames);
            }
        }

        // Collect the related Log Service Module Instances of the changed index
        try {
            LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);

            for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;

                if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                    continue;
                }
                LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();
                addUpdaterData(updaterDatas, logServiceModuleInstance.getOpenSearchParentIndex(), lookupJoins, indexAndAliasNames);
                if (logServiceModuleInstance.hasOpenSearchChildProcessingEnabled()) {
                    addUpdaterData(updaterDatas, logServiceModuleInstance.getOpenSearchChildIndex(), lookupJoins, indexAndAliasNames);
                }
            }
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("Skipping '{}' indices related events until the module is loaded.", LogServiceModule.class.getSimpleName());
        }

        // Dispatch the lookup join updaters
        synchronized (this) {
            for (LookupJoinUpdaterData updaterData : updaterDatas) {
                LOGGER.info("Lookup joins to refresh: {}", updaterData);

                // Cancel existing updates of the target index
                Future<Boolean> lookupJoinUpdaterFuture = lookupJoinsUpdates.get(updaterData.getIndex());
                if (lookupJoinUpdaterFuture != null && !lookupJoinUpdaterFuture.isDone()) {
                    lookupJoinUpdaterFuture.cancel(true);
                }

                Future<Boolean> futureUpdate = executorService.submit(new LookupJoinsUpdater(this, updaterData));
                // Replaces the previous entry, so only the latest update per target index is tracked.
                lookupJoinsUpdates.put(updaterData.getIndex(), futureUpdate);
            }
        }
    }

    private void addUpdaterData(List<LookupJoinUpdaterData> updaterDatas, String targetIndex, LookupJoins lookupJoins, Set<String> indexAndAliasNames) {
        if (lookupJoins != null && lookupJoins.hasEntries()) {
            List<LookupJoin> relatedLookupJoinEntries = lookupJoins.getLookupJoinsByLookupIndex(indexAndAliasNames);
            if (relatedLookupJoinEntries != null && !relatedLookupJoinEntries.isEmpty()) {
                updaterDatas.add(new LookupJoinUpdaterData(targetIndex, lookupJoins, LookupJoins.getKeyFields(relatedLookupJoinEntries)));
            }
        }
    }

    private class MasterServerEventHandler extends AbstractServerModeChangedEventHandler {

        @Override
        public void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeEvent) {
            registerLookupIndicesAsPluginFiltersLoggingFailures();
        }

        @Override
        public void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeEvent) {
            // The CoreModule unregisters all filters of a server that is no longer the master.
        }
    }

    private class ModuleInstanceChangedEventHandler extends AbstractEventHandler {

        @Override
        protected void processEvent(Event event) {
            registerLookupIndicesAsPluginFiltersLoggingFailures();
        }
    }

    private class ModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

        @Override
        public void processLoadedModule(Module module) {
            registerLookupIndicesAsPluginFiltersLoggingFailures();
        }
    }
}
