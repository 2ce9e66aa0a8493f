/*
 * Serves REST operations under the elastic path to list OpenSearch indices, group them by alias,
 * show an index's settings and mappings, delete an index and reindex it. Each handler gets its
 * services from trackers that onStartup creates, so onStartup must run before requests are
 * handled, and onShutdown stops them. Delete and reindex stop the replication jobs that write to
 * the index's aliases and restart them in a finally block, unless maintenance mode is on or
 * replication is unavailable. The currentlyReindexing map, guarded by REINDEXING_LOCK, records
 * running reindexes so that listIndices can flag their indices and a second reindex or preview of
 * the same source is rejected.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.ReindexAction;
import de.solnotor.bpc.core.replicator.ReindexActionException;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * Each handler catches its own exceptions and turns them into a response built by ErrorResponse
 * from the exception and the request headers, so failures never escape to the JAX-RS runtime.
 */
@Path("elastic")
public class ElasticEndpoint {

    private static final Logger LOG = Logger.getLogger(ElasticEndpoint.class.getName());
    private final BundleContext bundleContext;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<BackupManager> backupManagerTracker;
    /**
     * Static, so one lock is shared by every instance; every read and write of currentlyReindexing
     * happens inside a synchronized block on it, because the HashMap is shared by concurrent
     * requests.
     */
    private static final Object REINDEXING_LOCK = new Object();
    /**
     * Maps the source index name of a running reindex to its target index name. The value stays
     * null from the moment reindexIndex reserves the source until the ReindexAction has worked out
     * the target, and the entry is removed when that request ends, whether it succeeds or fails.
     */
    private final Map<String,String> currentlyReindexing;

    /**
     * Only stores the context; the tracker fields stay null until onStartup runs, so a request
     * that arrives earlier fails inside its try block and gets an error response.
     */
    public ElasticEndpoint(BundleContext bundleContext) {
        LOG.info("ElasticEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
        currentlyReindexing = new HashMap<>();
    }

    /**
     * Creates one tracker per service type; the handlers below read these fields on every request
     * instead of caching the services themselves.
     */
    public void onStartup() {
        LOG.info("onStartup");
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Returns the index infos from OpenSearch, with reindexRunning set on both the source and the
     * target of every reindex in currentlyReindexing, so a client can see which indices are busy.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationDisable = SerializationFeature.FAIL_ON_EMPTY_BEANS)
    @BpcRoleOrRightRequired(role = "ELASTICSEARCH_ADMIN", right = "ELASTICSEARCH_LIST_INDICES", message = "Not allowed to handle elasticsearch indices")
    @Path("/indices")
    public Response listIndices(@Context HttpHeaders hh) {
        LOG.info("listIndices");

        try {
            OpenSearchService es = openSearchServiceTracker.getService();
            Map<String, IndexInfo> indexInfos = es.getIndexInfos();

            // Mark all indice that are part of an ongoing reindex
            synchronized (REINDEXING_LOCK) {
                for (String reindexSource: currentlyReindexing.keySet()) {
                    String reindexTarget = currentlyReindexing.get(reindexSource);

                    // The null checks matter because a reserved reindex has a null target until
                    // its action is built; containsKey skips names that OpenSearch did not report,
                    // such as a target that does not exist yet.
                    if ((reindexSource != null) && (indexInfos.containsKey(reindexSource))) {
                        IndexInfo reindexSourceIndexInfo = indexInfos.get(reindexSource);
                        // This changes the IndexInfo objects inside the map returned by
                        // getIndexInfos, so the flags show up when the map's values are serialized
                        // below.
                        reindexSourceIndexInfo.setReindexRunning(true);
                    }

                    if ((reindexTarget != null) && (indexInfos.containsKey(reindexTarget))) {
                        IndexInfo reindexTargetIndexInfo = indexInfos.get(reindexTarget);
                        reindexTargetIndexInfo.setReindexRunning(true);
                    }
                }
            }

            return Response.ok(indexInfos.values()).build();

        } catch(Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Any user with a session may call this; it groups the open, visible indices by alias for
     * clients that only need names.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @Path("/indices/compact")
    public Response getCompactIndicesList(@Context HttpHeaders hh) {
        LOG.info("getCompactIndicesList");

        try {
            OpenSearchService es = openSearchServiceTracker.getService();
            Map<String,Set<String>> result = new HashMap<>();
            Map<String, IndexInfo> indexInfos = es.getIndexInfos();

            for(String indexName : indexInfos.keySet()) {
                IndexInfo indexInfo = indexInfos.get(indexName);

                // Closed and hidden indices are left out completely, even if they carry aliases.
                if(indexInfo.isInState("open") && !indexInfo.isHidden()) {
                    // An index without aliases is keyed by its own name with an empty set, so it
                    // still shows up as an entry of its own.
                    if(indexInfo.getAliases().isEmpty()) {
                        result.put(indexName, new HashSet<>());
                    } else {
                        // Indices sharing an alias are collected under it; for example, open
                        // indices logs-1 and logs-2 with alias logs give the key logs with the set
                        // {logs-1, logs-2}, and an index with two aliases appears in both sets.
                        for (String alias: indexInfo.getAliases()) {
                            if (result.containsKey(alias)) {
                                Set<String> alreadySetAlternativeNames = result.get(alias);

                                alreadySetAlternativeNames.add(indexName);
                            } else {
                                Set<String> alternativeNames = new HashSet<>();
                                alternativeNames.add(indexName);
                                result.put(alias, alternativeNames);
                            }
                        }
                    }
                }
            }

            // Generate the output as a list arrays of alias+indexNames structures
            List<Map<String,Object>> resultList = new ArrayList<>();

            // The entries come out in HashMap order, so the response list has no defined order;
            // each entry holds the alias (or the bare index name) and its indices.
            for(Map.Entry<String,Set<String>> stringSetEntry : result.entrySet()) {
                Map<String,Object> entry = new HashMap<>();

                entry.put("alias", stringSetEntry.getKey());
                entry.put("indices", stringSetEntry.getValue());
                resultList.add(entry);
            }

            return Response.ok(resultList).build();

        } catch(Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Returns the settings and the mapping of one index as a JSON object with the keys settings
     * and mappings, each read through a separate service call.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationDisable = SerializationFeature.FAIL_ON_EMPTY_BEANS)
    @BpcRoleOrRightRequired(role = "ELASTICSEARCH_ADMIN", right = "ELASTICSEARCH_GET_MAPPING", message = "Not allowed to handle elasticsearch indices")
    @Path("/indices/mapping/{indexName}")
    public Response getMapping(@PathParam("indexName") String indexName, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("getMapping indexName=" + indexName);

        try {
            OpenSearchService es = openSearchServiceTracker.getService();
            Map<String,Object> result = new HashMap<>();

            result.put("settings", es.getSettings(indexName));
            result.put("mappings", es.getMapping(indexName));

            return Response.ok(result).build();

        } catch(Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Deletes one index and, when it had exactly one alias, the attachments pipeline named after
     * that alias, pausing the replication jobs that target its aliases while the delete runs.
     */
    @DELETE
    @JacksonFeatures(serializationDisable = SerializationFeature.FAIL_ON_EMPTY_BEANS)
    @BpcRoleOrRightRequired(role = "ELASTICSEARCH_ADMIN", right = "ELASTICSEARCH_DELETE_INDEX", message = "Not allowed to handle elasticsearch indices")
    @Path("/indices/operations/{indexName}")
    public Response deleteIndex(@PathParam("indexName") String indexName, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("deleteIndex indexName=" + indexName);

        try {
            OpenSearchService es = openSearchServiceTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            ReplicationManager replicationManager = replicationManagerTracker.getService();

            // The aliases are read before the delete because the index and its aliases are gone
            // afterwards, yet they are still needed to find the replication jobs and the pipeline.
            Set<String> aliasesOfIndexName = es.getAliasesForIndexName(indexName);
            // Stays null when no jobs were stopped, which tells the finally block below that there
            // is nothing to restart.
            List<ReplicationJob> relatedReplicationJobs = null;

            // Logic to stop the possible related replication jobs before the index is deleted (and started back after the delete process).
            // In case the maintenance mode is enabled the replication will stay still stopped
            // In case the replication manager is disabled we cannot stop it, so we don't have to worry about it
            if (!coreBundleConfiguration.isMaintenanceModeEnabled() && coreBundleConfiguration.isAvailableForReplicationEnabled()) {
                relatedReplicationJobs = replicationManager.getReplicationModule().getReplicationJobsUsingTargetIndexAliases(aliasesOfIndexName);

                // Each stopped job is written to the system audit log so the pause can be traced
                // back to this deletion.
                for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                    replicationManager.stopReplicationJob(relatedReplicationJob.getId());
                    SystemAuditLog.info("ReplicationJobStopped", "Replication job '" + relatedReplicationJob.getId() + "' stopped. Caused by deletion of index '" + indexName + "'.");
                }
            }

            // This inner try catches only OpenSearchRelatedException; any other exception passes
            // through the finally block first and then reaches the outer catch.
            try {
                // Delete the index
                es.deleteIndex(indexName);

                // In case there is exactly one alias
                if (aliasesOfIndexName.size() == 1) {
                    // With zero or several aliases no pipeline name can be chosen, so the pipeline
                    // is only removed when the single alias makes it clear.
                    String alias = aliasesOfIndexName.iterator().next();

                    // Delete the related pipeline for the extracted text
                    if (es.existsAttachmentsPipeline(alias)) {
                        es.deleteAttachmentsPipeline(alias);
                    }
                }

                UserAuditLog.info(userSession, "ElasticsearchIndexDeleted", "Elasticsearch index '" + indexName + "' deleted");
                return Response.ok("Index " + indexName + " successfully deleted").build();

            } catch (OpenSearchRelatedException ex) {
                // Gives a plain-text 500 response rather than an ErrorResponse, and does not log
                // the exception.
                return Response.serverError().status(500).entity("Index " + indexName + " was not deleted").build();

            } finally {
                // Runs on success, on the 500 path and before the outer catch, so a failed delete
                // does not leave the jobs stopped.
                if (relatedReplicationJobs != null) {
                    for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                        replicationManager.startReplicationJob(relatedReplicationJob.getId());
                        SystemAuditLog.info("ReplicationJobRestarted", (("Replication job '" + relatedReplicationJob.getId()) + "' restarted. Caused by deletion of index '" + indexName) + "'.");
                    }
                }
            }

        } catch(Exception ex) {
            LOG.log(Level.SEVERE, "Failed to delete the index '" + indexName + "'.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Shows the settings and mappings of the source index next to those the reindex would create,
     * without changing anything in OpenSearch.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "ELASTICSEARCH_ADMIN", right = "ELASTICSEARCH_REINDEX", message = "Not allowed to handle elasticsearch indices")
    @Path("/indices/reindex/{indexName}")
    public Response getReindexIndexInfo(@PathParam("indexName") String indexName,
                                        @QueryParam("copyIndexMapping") @DefaultValue("true") boolean copyIndexMapping,
                                        @QueryParam("copyMetaData") @DefaultValue("true") boolean copyMetaData,
                                        @Context UserSession userSession,
                                        @Context HttpHeaders hh) {
        LOG.info("getReindexIndexInfo indexName=" + indexName + ", copyIndexMapping=" + copyIndexMapping + ", copyMetaData=" + copyMetaData);

        // Only checks for a running reindex and does not reserve the index, so previews do not
        // block each other or a later reindex.
        synchronized (REINDEXING_LOCK) {
            if (currentlyReindexing.containsKey(indexName)) {
                return ErrorResponse
                        .forException(
                                new ReindexActionException(CoreErrorCode.REINDEX_ACTION_ALREADY_STARTED,
                                        "Reindex of index '${index}' is already running.",
                                        MapUtil.mapOf("index", indexName)))
                        .usingTracker(errorResponseServiceTracker)
                        .languageFrom(hh)
                        .build();
            }
        }

        try {
            OpenSearchService es = openSearchServiceTracker.getService();
            ReplicationManager replicationManager = replicationManagerTracker.getService();
            ModuleManager moduleManager = moduleManagerTracker.getService();
            CoreModule coreModule = moduleManager.getModuleByClass(CoreModule.class);
            // The log service module is fetched by id and cast; a module with another type under
            // that id would fail here and end in the catch below.
            LogServiceModule logServiceModule = (LogServiceModule) moduleManager.getModuleById("logservice");

            Set<String> aliasesForIndexName = es.getAliasesForIndexName(indexName);
            List<ReplicationJob> relatedReplicationJobs = replicationManager.getReplicationModule().getReplicationJobsUsingTargetIndexAliases(aliasesForIndexName);
            List<LogServiceModuleInstance> relatedLogServices = logServiceModule.getLogServicesUsingTargetIndexAliases(aliasesForIndexName);

            Map defaultIndexCreationSettings = coreModule.getConfiguration().getSettingValue(CoreModule.SETTING_INDEX_CREATION_SETTINGS).asMap(null);
            List defaultDynamicTemplates = coreModule.getConfiguration().getSettingValue(CoreModule.SETTING_INDEX_DYNAMIC_TEMPLATES).asList(null);

            // We created the action, but don't start it yet. We just want to display the old and the new settings and mappings
            ReindexAction reindexAction = new ReindexAction(bundleContext, es, backupManagerTracker.getService(), indexName, copyIndexMapping, copyMetaData, false, false, defaultIndexCreationSettings, defaultDynamicTemplates);
            reindexAction.setRelatedReplicationJobs(relatedReplicationJobs);
            reindexAction.setRelatedLogServices(relatedLogServices);

            // The JSON is built by joining already serialized fragments; the extra spaces are only
            // whitespace between tokens and do not change the parsed result, which has the shape
            // {source:{settings,mappings}, target:{settings,mappings}}.
            String result = "";

            result += "{";
            result += "  \"source\": {";
            // Only the source settings are cleaned, because an existing index carries per-index
            // metadata that the target settings are not meant to be compared against.
            result += "    \"settings\":" + mapSortedByKeysAsJsonString(cleanupSettingsMap(reindexAction.getSourceIndexSettings()));
            result += "    ,";
            result += "    \"mappings\":" + mapSortedByKeysAsJsonString(reindexAction.getSourceIndexMappings());
            result += "  },";
            result += "  \"target\": {";
            result += "    \"settings\":" + mapSortedByKeysAsJsonString(reindexAction.getTargetIndexSettings());
            result += "    ,";
            result += "    \"mappings\":" + mapSortedByKeysAsJsonString(reindexAction.getTargetIndexMappings());
            result += "  }";
            result += "}";

            return Response.ok(result)
                    .build();

        } catch(Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the reindex infos of the index '" + indexName + "'.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Returns a new map without the listed top-level keys and leaves the input unchanged; for
     * example {number_of_shards:1, uuid:u, creation_date:d} becomes {number_of_shards:1}. Nested
     * maps are copied as they are.
     */
    private Map<String,Object> cleanupSettingsMap(Map<String,Object> settingsMap) {
        Set<String> irrelevantSettingNamesToIgnore = Set.of("creation_date", "max_result_window", "uuid", "version", "provided_name");
        Map<String,Object> result = new HashMap<>();

        for(String settingName : settingsMap.keySet()) {
            if (!irrelevantSettingNamesToIgnore.contains(settingName)) {
                result.put(settingName, settingsMap.get(settingName));
            }
        }

        return result;
    }

    /**
     * Builds a new mapper on each call; the JavaTimeModule allows java.time values, and key
     * ordering makes map entries, nested ones included, come out in a fixed order so that the
     * source and target output can be compared side by side.
     */
    private String mapSortedByKeysAsJsonString(Map<String,?> map) throws JsonProcessingException {
        ObjectMapper om = new ObjectMapper();
        om.registerModule(new JavaTimeModule());
        om.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

        return om.writeValueAsString(map);
    }

    /**
     * Runs a full reindex synchronously and answers only after perform() has returned, stopping
     * the related replication jobs for that time when the configuration allows it.
     */
    @POST
    @BpcRoleOrRightRequired(role = "ELASTICSEARCH_ADMIN", right = "ELASTICSEARCH_REINDEX", message = "Not allowed to handle elasticsearch indices")
    @Path("/indices/reindex/{indexName}")
    public Response reindexIndex(@PathParam("indexName") String indexName,
                                 @QueryParam("copyIndexMapping") @DefaultValue("true") boolean copyIndexMapping,
                                 @QueryParam("copyMetaData") @DefaultValue("true") boolean copyMetaData,
                                 @QueryParam("deleteSourceIndexAfterwards") @DefaultValue("false") boolean deleteSourceIndexAfterwards,
                                 @Context UserSession userSession,
                                 @Context HttpHeaders hh) {
        LOG.info("reindexIndex indexName=" + indexName + ", copyIndexMapping=" + copyIndexMapping + ", copyMetaData=" + copyMetaData + ", deleteSourceIndexAfterwards=" + deleteSourceIndexAfterwards);

        // Checking and reserving inside one synchronized block means two requests for the same
        // source cannot both get past the check.
        synchronized (REINDEXING_LOCK) {
            if (currentlyReindexing.containsKey(indexName)) {
                // This return comes before the try, so the outer finally that removes the entry
                // does not run and the other request's reservation stays in place.
                return ErrorResponse
                        .forException(
                                new ReindexActionException(CoreErrorCode.REINDEX_ACTION_ALREADY_STARTED,
                                        "Reindex of index '${index}' is already running.",
                                        MapUtil.mapOf("index", indexName)))
                        .usingTracker(errorResponseServiceTracker)
                        .languageFrom(hh)
                        .build();
            }

            // The null value marks the source as reserved before the target name is known;
            // listIndices skips the null target.
            currentlyReindexing.put(indexName, null);
        }

        boolean mustStopRelatedReplicationJobs;

        try {
            OpenSearchService es = openSearchServiceTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            ReplicationManager replicationManager = replicationManagerTracker.getService();
            ModuleManager moduleManager = moduleManagerTracker.getService();
            CoreModule coreModule = moduleManager.getModuleByClass(CoreModule.class);
            LogServiceModule logServiceModule = (LogServiceModule) moduleManager.getModuleById("logservice");

            Set<String> aliasesForIndexName = es.getAliasesForIndexName(indexName);
            List<ReplicationJob> relatedReplicationJobs = replicationManager.getReplicationModule().getReplicationJobsUsingTargetIndexAliases(aliasesForIndexName);
            List<LogServiceModuleInstance> relatedLogServices = logServiceModule.getLogServicesUsingTargetIndexAliases(aliasesForIndexName);

            // Same rule as in deleteIndex: in maintenance mode, or when replication is
            // unavailable, the jobs are left as they are and not restarted afterwards.
            mustStopRelatedReplicationJobs = !coreBundleConfiguration.isMaintenanceModeEnabled() && coreBundleConfiguration.isAvailableForReplicationEnabled();

            if (mustStopRelatedReplicationJobs) {
                for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                    replicationManager.stopReplicationJob(relatedReplicationJob.getId());
                    SystemAuditLog.info("ReplicationJobStopped", "Replication job '" + relatedReplicationJob.getId() + "' stopped. Caused by reindex action of index '" + indexName + "'.");
                }
            }

            // The inner try starts only after the jobs have been stopped, so its finally block
            // restarts them even when reading the settings or building the action fails.
            try {
                Map defaultIndexCreationSettings = coreModule.getConfiguration().getSettingValue(CoreModule.SETTING_INDEX_CREATION_SETTINGS).asMap(null);
                List defaultDynamicTemplates = coreModule.getConfiguration().getSettingValue(CoreModule.SETTING_INDEX_DYNAMIC_TEMPLATES).asList(null);

                ReindexAction reindexAction = new ReindexAction(bundleContext, es, backupManagerTracker.getService(), indexName, copyIndexMapping, copyMetaData, deleteSourceIndexAfterwards, false, defaultIndexCreationSettings, defaultDynamicTemplates);
                reindexAction.setRelatedReplicationJobs(relatedReplicationJobs);
                reindexAction.setRelatedLogServices(relatedLogServices);

                // The target is published once the action has worked out its name, so listIndices
                // flags the target index from now on.
                synchronized (REINDEXING_LOCK) {
                    currentlyReindexing.put(indexName, reindexAction.getTargetIndexName());
                }

                // perform() is called on the request thread; the reservation in
                // currentlyReindexing lasts until it returns or throws.
                reindexAction.perform();

                UserAuditLog.info(userSession, "ElasticsearchIndexReindexed", "Elasticsearch index '" + reindexAction.getSourceIndexName() + "' with the alias '" + reindexAction.getAliasName() + "' reindexed to '" + reindexAction.getTargetIndexName() + "'.", reindexAction.getSourceIndexName(), reindexAction.getTargetIndexName());

            } finally {
                // Jobs are restarted even when reading the settings, building the action or
                // perform() throws. The exception then reaches the outer catch and becomes an error
                // response.
                if (mustStopRelatedReplicationJobs) {
                    for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                        replicationManager.startReplicationJob(relatedReplicationJob.getId());
                        SystemAuditLog.info("ReplicationJobRestarted", (("Replication job '" + relatedReplicationJob.getId()) + "' restarted. Caused by reindex action of index '" + indexName) + "'.");
                    }
                }
            }

            // Reached only when perform() and the audit log call did not throw; any exception goes
            // to the catch below after the jobs have been restarted.
            return Response.ok("Index " + indexName + " successfully reindexed").build();

        } catch(Exception ex) {
            LOG.log(Level.SEVERE, "Failed to reindex the index '" + indexName + "'.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();

        } finally {
            // Releases the reservation on every path that got past the check, including failures
            // to get services before the inner try, so a failed reindex can be started again.
            synchronized (REINDEXING_LOCK) {
                currentlyReindexing.remove(indexName);
            }
        }
    }
}
