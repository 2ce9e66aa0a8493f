/*
 * Stores, reads and deletes parent and child log records of a module instance in two OpenSearch
 * indices. logData prepares both indices under static locks, runs each entry through a fixed chain
 * of map transformations, derives a record ID from the configured key columns and sends one bulk
 * request. The delete methods first resolve document IDs through ID-only searches, let percolators
 * record the deletions, and then send bulk deletes. The getLogDataEntries overloads read parents
 * by page or by ID and attach child documents by the child's parent key field. Methods that return
 * a FutureTask hand back an unstarted task that notifies clients; they return null when there was
 * nothing to do.
 */
package de.solnotor.bpc.logservice.opensearch;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.logservice.LogService;
import de.solnotor.bpc.logservice.LogServiceFieldTypeMappings;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogDataEntries;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.action.ActionListener;
import org.opensearch.core.common.unit.ByteSizeUnit;
import org.opensearch.core.common.unit.ByteSizeValue;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

/**
 * All instance state is set once in the constructor; the only mutable shared state is the pair of
 * static locks, which act across every instance in the JVM.
 */
public class OpenSearchLogService implements LogService {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchLogService.class);

    private final OpenSearchService oss;
    private final PercolatorsManager percolatorsManager;
    /**
     * Passed unchanged to createIndex whenever a parent or child index is created on first write.
     */
    private final Map<String, Object> defaultIndexCreationSettings;
    /**
     * Raw list placed under "dynamic_templates" in every generated mapping, but only when it is
     * non-null and non-empty.
     */
    private final List defaultDynamicTemplates;


    /**
     * A single static monitor, not one per index name, so preparing or remapping any parent index
     * in any instance waits for every other such operation.
     */
    private static final Object PARENT_INDEX_LOCK = new Object();
    /**
     * Counterpart of PARENT_INDEX_LOCK for child indices; being a separate object, parent and
     * child preparation of different calls can run at the same time.
     */
    private static final Object CHILD_INDEX_LOCK = new Object();


    /**
     * Keeps the given references as they are; nothing is copied or validated here, so null
     * settings or templates only surface later when an index is created.
     */
    public OpenSearchLogService(OpenSearchService oss,
                                PercolatorsManager percolatorsManager,
                                Map<String, Object> defaultIndexCreationSettings,
                                List defaultDynamicTemplates) {
        this.oss = oss;
        this.percolatorsManager = percolatorsManager;
        this.defaultIndexCreationSettings = defaultIndexCreationSettings;
        this.defaultDynamicTemplates = defaultDynamicTemplates;
    }


    /**
     * Builds the document ID from the key columns' values, taken in the order of idColumns, so
     * reordering the columns changes every ID. Example: idColumns [orderId, pos] and data
     * {ORDERID=7, Pos=2} yield the values [7, 2] for OpenSearchRecordID.create. Keys that differ
     * only in case collapse into one entry, the later one in data's iteration order winning. A
     * null key in data makes putAll throw NullPointerException, because
     * String.CASE_INSENSITIVE_ORDER does not accept null.
     */
    private String createRecordId(List<String> idColumns, Map<String, Object> data) throws LogServiceException {
        LOGGER.debug("createRecordId idColumns={}, data=...", idColumns);

        // Support case-insensitive keys in data
        Map<String, Object> caseInsensitiveMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        caseInsensitiveMap.putAll(data);

        Collection<Object> idColumnValues = new ArrayList<>();
        for (String idColumn : idColumns) {
            Object value = caseInsensitiveMap.get(idColumn);

            // A key that is absent and a key that maps to null are treated alike; both abort the
            // whole call, so no part of the batch is sent.
            if (value == null) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FIELD_MISSING,
                        "Did not find the key field '${keyField}' in the log data entry: ${data}",
                        MapUtil.mapOf("keyField", idColumn, "data", "" + caseInsensitiveMap));
            }

            idColumnValues.add(value);
        }

        // The values are handed over as objects, so the resulting ID depends on how
        // OpenSearchRecordID renders each type; date values have already been turned into strings
        // by logData at this point.
        return OpenSearchRecordID.create(idColumnValues);
    }

    /**
     * Returns the IDs of child documents whose parent key field matches any of the given parent
     * IDs. The terms query is wrapped in a constant-score query because only membership matters,
     * and fetchSource(false) keeps the responses to bare IDs. The Set drops duplicate IDs and
     * loses hit order. The caller passes at most 10000 parent IDs per call, keeping the terms list
     * bounded.
     */
    private Set<String> fetchAllChildIDsOfParents(String childIndexName,
                                                  String parentKeyQueryField,
                                                  Collection<String> parentIDs) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException {
        LOGGER.info("fetchAllChildIDsOfParents childIndexName={}, parentKeyQueryField={}, parentIDs=...", childIndexName, parentKeyQueryField);

        // Step 1: Fetch the IDs of all child documents of the given parents (only fetch IDs to reduce load on OpenSearch)
        QueryBuilder fetchChildIDsQuery = QueryBuilders
                .constantScoreQuery(QueryBuilders.termsQuery(parentKeyQueryField, parentIDs));
        SearchRequest fetchChildIDsRequest = new SearchRequest()
                .indices(childIndexName)
                .source(new SearchSourceBuilder()
                        .fetchSource(false)
                        .size(10000)
                        .query(fetchChildIDsQuery));

        Set<String> childIDs = new HashSet<>();

        // The callback runs once per hit that oss.search delivers; the method relies on it to fill
        // the local set before returning.
        this.oss.search(fetchChildIDsRequest, searchHit -> {
            String childID = searchHit.getId();

            childIDs.add(childID);
        });

        return childIDs;
    }

    /**
     * Loads the full source of every child of the given parents, with no query or filter beyond
     * the parent key match. Sort builders are applied in list order, so the first one is the
     * primary sort; a null list leaves the order to OpenSearch. The returned list keeps the order
     * in which the callback receives hits, and the documents carry no IDs of their own.
     */
    private List<Map<String, Object>> fetchAllChildDocumentsOfParents(String childIndexName,
                                                                      String parentKeyQueryField,
                                                                      Collection<String> parentIDs,
                                                                      List<SortBuilder> childSortBuilders) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("fetchAllChildDocumentsOfParent childIndexName={}, parentKeyQueryField={}, parentIDs=..., childSortBuilders=...", childIndexName, parentKeyQueryField);

        // Step 1: Fetch ALL corresponding children of the parents
        QueryBuilder fetchChildrenQuery = QueryBuilders
                .constantScoreQuery(QueryBuilders.termsQuery(parentKeyQueryField, parentIDs));
        SearchSourceBuilder ssb = new SearchSourceBuilder()
                .size(100)
                .query(fetchChildrenQuery);
        if (childSortBuilders != null) {
            for (SortBuilder childSortBuilder : childSortBuilders) {
                ssb.sort(childSortBuilder);
            }
        }
        SearchRequest fetchChildrenRequest = new SearchRequest()
                .indices(childIndexName)
                .source(ssb);

        List<Map<String, Object>> childDocuments = new ArrayList<>();

        this.oss.search(fetchChildrenRequest, searchHit -> {
            Map<String, Object> childDocument = searchHit.getSourceAsMap();

            childDocuments.add(childDocument);
        });

        return childDocuments;
    }

    /**
     * Like fetchAllChildDocumentsOfParents, but the parent key match is AND-ed with a free-text
     * child query and child filters, and percolator documents are excluded. All parts go into one
     * bool filter query, so they only restrict the result and do not affect scoring.
     */
    private List<Map<String, Object>> fetchChildDocumentsOfParents(String childIndexName,
                                                                   String parentKeyQueryField,
                                                                   Collection<String> parentIDs,
                                                                   List<SortBuilder> childSortBuilders,
                                                                   String timeZoneId,
                                                                   String childQuery,
                                                                   String childFilter) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException {
        LOGGER.info("fetchChildDocumentsOfParents childIndexName={}, parentKeyQueryField={}, parentIDs=..., childSortBuilders=..., timeZoneId={}, childQuery={}, childFilter={}",
                childIndexName, parentKeyQueryField, timeZoneId, childQuery, childFilter);

        // Step 0: Get the index mappings of the child index
        BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(childIndexName));

        // Step 1: Fetch corresponding children of the parents
        QueryBuilder fetchDocsOnlyForSpecificParentsQuery = QueryBuilders
                .constantScoreQuery(QueryBuilders.termsQuery(parentKeyQueryField, parentIDs));
        QueryBuilder fetchChildrenQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery() // We do NOT want percolator documents of custom searches in the custom search result set
                .addQueryBuilder(fetchDocsOnlyForSpecificParentsQuery)
                .addStringBasedQuery(childQuery)
                .addQueriesForFilters(childFilter, childIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery()
                ;

        SearchSourceBuilder ssb = new SearchSourceBuilder()
                .size(100)
                .query(fetchChildrenQuery);
        if (childSortBuilders != null) {
            for (SortBuilder childSortBuilder : childSortBuilders) {
                ssb.sort(childSortBuilder);
            }
        }
        SearchRequest fetchChildrenRequest = new SearchRequest()
                .indices(childIndexName)
                .source(ssb);

        List<Map<String, Object>> childDocuments = new ArrayList<>();

        this.oss.search(fetchChildrenRequest, searchHit -> {
            Map<String, Object> childDocument = searchHit.getSourceAsMap();

            childDocuments.add(childDocument);
        });

        return childDocuments;
    }


    /**
     * Explicit compact sort instructions take precedence and replace the key-field fallback
     * entirely. Otherwise each key field is added in the given direction, in list order. Example:
     * no instructions, keyFields [orderId, pos] and "DESC" give orderId DESC and then pos DESC.
     * Null key fields with no instructions produce whatever an empty BpcSortBuilder builds.
     */
    private List<SortBuilder> createSortBuilders(String sortInstructions,
                                                 List<String> keyFields,
                                                 String keyFieldsDirection,
                                                 BpcIndexMapping indexMapping) {
        if (!StringUtil.isNullOrEmpty(sortInstructions)) {
            return BpcSortBuilder.init(indexMapping)
                    .addSortFromCompactFormat(sortInstructions)
                    .build();
        }

        BpcSortBuilder bpcSortBuilder = BpcSortBuilder.init(indexMapping);

        if (keyFields != null) {
            for (String keyField : keyFields) {
                bpcSortBuilder.addSort(keyField, keyFieldsDirection);
            }
        }

        return bpcSortBuilder.build();
    }


    /**
     * Deletes every parent matching the query and filter, together with their children, by
     * resolving the matching document IDs first and handing them to the list overload. A
     * LogServiceException from that overload is declared and propagates as it is; only the
     * OpenSearch exception types listed in the catch are wrapped.
     */
    @Override
    public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance,
                                            String timeZoneId,
                                            String parentQuery,
                                            String parentFilter) throws LogServiceException {
        LOGGER.info("deleteData moduleInstance=..., timeZoneId={}, parentQuery={}, parentFilter={}", timeZoneId, parentQuery, parentFilter);

        try {
            String parentIndex = moduleInstance.getOpenSearchParentIndex();

            // These are the hit IDs of the search, so the list overload receives document IDs
            // rather than values read from the source documents.
            List<String> parentIDs = fetchParentIDs(parentIndex, parentQuery, parentFilter, timeZoneId);

            return deleteData(moduleInstance, parentIDs);
        } catch (OpenSearchException | OpenSearchRelatedException | OpenSearchIndexMappingNotFoundException | OpenSearchIndexNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
                    "Failed to delete OpenSearch data.", ex);
        }
    }


    /**
     * Returns the document IDs of parents matching the query and filter, excluding percolator
     * documents. Hits arrive without source and requests use a page size of 10000. A List is used,
     * so an ID the callback delivers twice appears twice, and the list overload's Set removes the
     * duplicate.
     */
    private List<String> fetchParentIDs(String parentIndexName,
                                        String parentQuery,
                                        String parentFilter,
                                        String timeZoneId) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException {
        LOGGER.info("fetchParentIDs parentIndexName={}, parentQuery={}, parentFilter={}, timeZoneId={}",
                parentIndexName, parentQuery, parentFilter, timeZoneId);

        // Step 0: Get the index mappings of the parent index
        BpcIndexMapping parentIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(parentIndexName));

        QueryBuilder fetchParentIDsQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery() // We do NOT want percolator documents of custom searches in the custom search result set
                .addStringBasedQuery(parentQuery)
                .addQueriesForFilters(parentFilter, parentIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery()
                ;
        SearchRequest fetchParentIDsRequest = new SearchRequest()
                .indices(parentIndexName)
                .source(new SearchSourceBuilder()
                        .fetchSource(false)
                        .size(10000)
                        .query(fetchParentIDsQuery));

        List<String> parentIDs = new ArrayList<>();

        this.oss.search(fetchParentIDsRequest, searchHit -> {
            String parentID = searchHit.getId();

            parentIDs.add(parentID);
        });

        return parentIDs;
    }


    /**
     * Deletes the given parents and, when child processing is enabled, all their children. The
     * order is fixed: resolve record IDs, collect child IDs while the children still exist, let
     * the percolator processors record the deletions, then send the bulk deletes. A null or empty
     * list returns null without contacting OpenSearch, so callers must handle a null task. The
     * call blocks until the bulk processor closes, for at most 15 minutes.
     */
    @Override
    public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance,
                                            List<String> parentIDs) throws LogServiceException {
        LOGGER.info("deleteData moduleInstance={}, parentIDs=...", moduleInstance);

        try {
            // Check if there IDs to delete at all
            if (parentIDs == null || parentIDs.isEmpty()) {
                return null;
            }

            // Step 1: Prepare
            RestHighLevelClient osClient = this.oss.getClient();
            String parentIndex = moduleInstance.getOpenSearchParentIndex();
            String childIndex = moduleInstance.getOpenSearchChildIndex();
            LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            boolean childProcessingEnabled = moduleInstance.hasOpenSearchChildProcessingEnabled();

            // Step 2: Create their OpenSearch record IDs of the parents
            Set<String> openSearchParentRecordIDs = new HashSet<>();

            // Each parent ID is mapped to its record ID; the Set collapses inputs that map to the
            // same ID, so no document is deleted twice.
            for (String parentId : parentIDs) {
                String parentRecordId = OpenSearchRecordID.create(parentId);

                openSearchParentRecordIDs.add(parentRecordId);
            }

            // Step 3: Fetch all children IDs of the parents
            Set<String> openSearchChildRecordIDs = new HashSet<>();

            if (childProcessingEnabled) {
                BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(childIndex));
                // The first child ID column is taken as the field in which a child stores its
                // parent's ID; an empty child ID column list would make get(0) throw
                // IndexOutOfBoundsException.
                String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                // The mapping decides which field name the terms query targets for this key field,
                // so the query may use a different name than the one stored in the child source.
                String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);

                // Fetch the child IDs in blocks of parent IDs
                int blockSize = 10000;
                int totalSize = parentIDs.size();

                // Parent IDs go out in blocks of 10000 per terms query. Example: 25000 IDs give
                // sublists [0,10000), [10000,20000) and [20000,25000); the last block is shortened
                // by Math.min. subList is a view of parentIDs, so the caller's list must not
                // change while this loop runs.
                for (int i = 0; i < totalSize; i += blockSize) {
                    List<String> subListOfParentIDs = parentIDs.subList(i, Math.min(i + blockSize, totalSize));
                    Set<String> childIDsOfParent = fetchAllChildIDsOfParents(childIndex, parentKeyQueryField, subListOfParentIDs);

                    openSearchChildRecordIDs.addAll(childIDsOfParent);
                }
            }

            // Step 4: Prepare percolator stuff
            PercolatorsProcessor parentPercolatorsProcessor = null;

            // The processor is given the deleted IDs before the documents are removed, which lets
            // it match them against the percolators while they can still be found.
            Set<Percolator> parentPercolatorsFromIndex = this.percolatorsManager.getAllValidPercolatorsFromIndex(this.oss, parentIndex);

            parentPercolatorsProcessor = new PercolatorsProcessorImpl(this.oss, parentIndex, parentPercolatorsFromIndex);

            parentPercolatorsProcessor.keepDeletedDatabaseIDs(openSearchParentRecordIDs);
            parentPercolatorsProcessor.processForDeleted();

            PercolatorsProcessor childPercolatorsProcessor = null;

            // The child processor is created only when child processing is enabled; otherwise it
            // stays null, and the task below guards on the same flag before using it.
            if (childProcessingEnabled) {
                Set<Percolator> childPercolatorsFromIndex = this.percolatorsManager.getAllValidPercolatorsFromIndex(this.oss, childIndex);

                childPercolatorsProcessor = new PercolatorsProcessorImpl(this.oss, childIndex, childPercolatorsFromIndex);

                childPercolatorsProcessor.keepDeletedDatabaseIDs(openSearchChildRecordIDs);
                childPercolatorsProcessor.processForDeleted();
            }

            // Step 5: Delete the parent and children with OpenSearch

            final OpenSearchRelatedException[] bulkException = new OpenSearchRelatedException[1];

            BulkProcessor.Listener listener = new BulkProcessor.Listener() {
                @Override
                public void beforeBulk(long executionId, BulkRequest request) {}

                @Override
                public void afterBulk(long executionId, BulkRequest request,
                                      BulkResponse response) {
                    // Item-level failures inside an otherwise completed batch; buildFailureMessage
                    // gathers them into one message.
                    if (response != null && response.hasFailures()) {
                        bulkException[0] = new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_EXCEPTION,
                                response.buildFailureMessage(), null);
                    }
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request,
                                      Throwable failure) {
                    // Failure of a whole batch request, for example a connection error; the
                    // Throwable is wrapped as the cause.
                    if (failure != null) {
                        bulkException[0] = new OpenSearchRelatedException(failure);
                    }
                }
            };

            // Every batch the processor flushes is sent through the asynchronous bulk API of the
            // shared client.
            BiConsumer<BulkRequest, ActionListener<BulkResponse>> bulkConsumer =
                    (request, bulkListener) -> osClient.bulkAsync(request, RequestOptions.DEFAULT, bulkListener);

            // A batch is flushed at 10000 actions, at 25 MB or every 5 seconds, whichever comes
            // first, and at most one batch is in flight while further requests are added.
            BulkProcessor bulkProcessor = BulkProcessor.builder(bulkConsumer, listener)
                            .setBulkActions(10000)
                            .setBulkSize(new ByteSizeValue(25, ByteSizeUnit.MB))
                            .setFlushInterval(TimeValue.timeValueSeconds(5L))
                            .setConcurrentRequests(1)
                            .build();

            // Parents are queued before children; with one concurrent request the batches are sent
            // in the order they fill.
            for (String parentRecordId : openSearchParentRecordIDs) {
                bulkProcessor.add(new DeleteRequest(parentIndex).id(parentRecordId));
            }

            if (childProcessingEnabled) {
                for (String childRecordId : openSearchChildRecordIDs) {
                    bulkProcessor.add(new DeleteRequest(childIndex).id(childRecordId));
                }
            }

            // Flushes the remaining requests and waits for outstanding batches; an interrupt
            // raises InterruptedException, which the catch below wraps.
            bulkProcessor.awaitClose(15, TimeUnit.MINUTES);

            // Thrown inside the try, so it reaches the caller wrapped in a LogServiceException
            // like any other OpenSearch failure.
            if (bulkException[0] != null) {
                throw bulkException[0];
            }

            LOGGER.debug("OpenSearch call done");

            // parentPercolatorsProcessor is assigned twice and is therefore not effectively final;
            // these copies are what the anonymous Callable can capture.
            PercolatorsProcessor finalParentPercolatorsProcessor = parentPercolatorsProcessor;
            PercolatorsProcessor finalChildPercolatorsProcessor = childPercolatorsProcessor;

            // The task is created but not run; nothing is notified until the caller runs it, and
            // FutureTask.get then yields null on success or the caught exception.
            return new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        // Uses the processor prepared before the delete, so clients are told about
                        // the records whose deletion it recorded.
                        OpenSearchLogService.this.percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, parentIndex, finalParentPercolatorsProcessor);

                        // Same flag that decided whether the child processor was built, so a null
                        // child processor is never passed on.
                        if (childProcessingEnabled) {
                            OpenSearchLogService.this.percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, childIndex, finalChildPercolatorsProcessor);
                        }

                        return null;
                    } catch (Exception ex) {
                        // Failures are logged and returned instead of thrown, so a caller that
                        // ignores the task's result also ignores notification failures.
                        LOGGER.error(ex.getMessage(), ex);

                        return ex;
                    }
                }
            });
        } catch (InterruptedException | OpenSearchException | OpenSearchRelatedException | OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
                    "Failed to delete OpenSearch data.", ex);
        }
    }


    /**
     * Deletes the children of one parent that match a child query and filter. The matching IDs are
     * searched even when child processing is disabled; the private set overload then returns null
     * without deleting. Only the listed OpenSearch exceptions are wrapped; a LogServiceException
     * from the delegate propagates unchanged.
     */
    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance,
                                                 String parentId,
                                                 String timeZoneId,
                                                 String childQuery,
                                                 String childFilter) throws LogServiceException {
        LOGGER.info("deleteChildData moduleInstance=..., parentId={}, timeZoneId={}, childQuery={}, childFilter={}", parentId, timeZoneId, childQuery, childFilter);

        try {
            String childIndex = moduleInstance.getOpenSearchChildIndex();
            LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            // As in the other delete paths, the first child ID column names the field that holds
            // the parent ID.
            String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);

            Set<String> childRecordIDs = fetchChildRecordIDs(parentKeyField, parentId, childIndex, childQuery, childFilter, timeZoneId);

            return deleteChildData(moduleInstance, childRecordIDs);
        } catch (OpenSearchException | OpenSearchRelatedException | OpenSearchIndexMappingNotFoundException | OpenSearchIndexNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
                    "Failed to delete OpenSearch child entries.", ex);
        }
    }

    /**
     * Returns the IDs of children of a single parent that also match the child query and filter,
     * without percolator documents. The parent restriction is a one-element terms query on the
     * query field the mapping prefers for the parent key.
     */
    private Set<String> fetchChildRecordIDs(String parentKeyField,
                                            String parentId,
                                            String childIndexName,
                                            String childQuery,
                                            String childFilter,
                                            String timeZoneId) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException {
        LOGGER.info("fetchChildRecordIDs parentKeyField={}, parentId={}, childIndexName={}, childQuery={}, childFilter={}, timeZoneId={}",
                parentKeyField, parentId, childIndexName, childQuery, childFilter, timeZoneId);

        // Step 0: Get the index mappings of the child index
        BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(childIndexName));
        // Needs the mapping fetched just above; an unknown child index fails here with one of the
        // declared exceptions.
        String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);

        // Step 1: Prepare the query
        QueryBuilder fetchChildIDsByParentIdQuery = QueryBuilders
                .constantScoreQuery(QueryBuilders.termsQuery(parentKeyQueryField, List.of(parentId)));
        QueryBuilder fetchParentIDsQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery() // We do NOT want percolator documents of custom searches in the custom search result set
                .addQueryBuilder(fetchChildIDsByParentIdQuery)
                .addStringBasedQuery(childQuery)
                .addQueriesForFilters(childFilter, childIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery()
                ;

        // Step 2: Execute the search
        SearchRequest fetchChildIDsRequest = new SearchRequest()
                .indices(childIndexName)
                .source(new SearchSourceBuilder()
                        .fetchSource(false)
                        .size(10000)
                        .query(fetchParentIDsQuery));

        Set<String> childRecordIDs = new HashSet<>();

        this.oss.search(fetchChildIDsRequest, searchHit -> {
            String childRecordID = searchHit.getId();

            childRecordIDs.add(childRecordID);
        });

        return childRecordIDs;
    }


    /**
     * Deletes children identified by parent ID and child ID. Each record ID combines both values,
     * the same way logData's document IDs are formed when the child ID columns hold the parent key
     * followed by the child key. childIDs must not be null; an empty list leads to an empty set
     * and therefore a null result.
     */
    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance,
                                                 String parentId,
                                                 List<String> childIDs) throws LogServiceException {
        LOGGER.info("deleteChildData moduleInstance={}, parentId={}, childIDs=...", moduleInstance, parentId);

        // Step 1: Create their OpenSearch record IDs
        Set<String> childRecordIDs = new HashSet<>();

        for (String childId : childIDs) {
            String childRecordId = OpenSearchRecordID.create(parentId, childId);

            childRecordIDs.add(childRecordId);
        }

        return deleteChildData(moduleInstance, childRecordIDs);
    }

    /**
     * Shared final step of every child delete path. It returns null when child processing is
     * disabled or nothing is to be deleted; otherwise it records the deletions with the percolator
     * processor and then deletes the documents in one synchronous bulk request. The client and
     * index name are read before these checks, so the early returns send no request.
     */
    private FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance,
                                                  Set<String> childRecordIDs) throws LogServiceException {
        LOGGER.info("deleteChildData moduleInstance={}, childRecordIDs=...", moduleInstance);

        try {
            // Step 1: Prepare
            RestHighLevelClient osClient = this.oss.getClient();
            String childIndex = moduleInstance.getOpenSearchChildIndex();

            // Step 2: Prepare percolator stuff
            if (!moduleInstance.hasOpenSearchChildProcessingEnabled()) {
                return null;
            }

            if (childRecordIDs == null || childRecordIDs.isEmpty()) {
                return null;
            }

            Set<Percolator> childPercolatorsFromIndex = this.percolatorsManager.getAllValidPercolatorsFromIndex(this.oss, childIndex);
            PercolatorsProcessor childPercolatorsProcessor = new PercolatorsProcessorImpl(this.oss, childIndex, childPercolatorsFromIndex);

            // Must precede the bulk delete so the processor can still find the documents it is
            // told about.
            childPercolatorsProcessor.keepDeletedDatabaseIDs(childRecordIDs);
            childPercolatorsProcessor.processForDeleted();

            // Step 3: Delete the children with OpenSearch
            BulkRequest bulkRequest = new BulkRequest()
                    .timeout(TimeValue.timeValueSeconds(60));

            for (String childRecordId : childRecordIDs) {
                bulkRequest.add(new DeleteRequest(childIndex).id(childRecordId));
            }

            BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);

            // Any failed item fails the whole call, although the other deletes may already have
            // taken effect. This LogServiceException is not in the catch list and reaches the
            // caller with its own error code.
            if (bulkResponse.hasFailures()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_DELETE_FAILED,
                        "Failed to delete log service data. OpenSearch error: ${error}",
                        MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
            }

            LOGGER.debug("OpenSearch call done");

            // Unstarted task, as in deleteData: the caller runs it to notify clients, and it
            // returns the exception instead of throwing it.
            return new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        OpenSearchLogService.this.percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, childIndex, childPercolatorsProcessor);

                        return null;
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);

                        return ex;
                    }
                }
            });
        } catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
                    "Failed to delete OpenSearch data.", ex);
        }
    }


    /**
     * Deletes matching children across all parents; with an empty query and filter only percolator
     * documents are excluded, so the search covers every other child document of the index.
     */
    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance,
                                                 String timeZoneId,
                                                 String childQuery,
                                                 String childFilter) throws LogServiceException {
        LOGGER.info("deleteChildData moduleInstance=..., timeZoneId={}, childQuery={}, childFilter={}", timeZoneId, childQuery, childFilter);

        try {
            String childIndex = moduleInstance.getOpenSearchChildIndex();

            Set<String> childRecordIDs = fetchChildRecordIDs(childIndex, childQuery, childFilter, timeZoneId);

            return deleteChildData(moduleInstance, childRecordIDs);
        } catch (OpenSearchException | OpenSearchRelatedException | OpenSearchIndexMappingNotFoundException | OpenSearchIndexNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
                    "Failed to delete OpenSearch child entries.", ex);
        }
    }

    /**
     * Like the parent-scoped overload, but without the parent restriction.
     */
    private Set<String> fetchChildRecordIDs(String childIndexName,
                                            String childQuery,
                                            String childFilter,
                                            String timeZoneId) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException {
        LOGGER.info("fetchChildRecordIDs childIndexName={}, childQuery={}, childFilter={}, timeZoneId={}",
                childIndexName, childQuery, childFilter, timeZoneId);

        // Step 0: Get the index mappings of the child index
        BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(childIndexName));

        // Step 1: Prepare the query
        QueryBuilder fetchChildIDsQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery() // We do NOT want percolator documents of custom searches in the custom search result set
                .addStringBasedQuery(childQuery)
                .addQueriesForFilters(childFilter, childIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery()
                ;

        // Step 2: Execute the search
        SearchRequest fetchChildIDsRequest = new SearchRequest()
                .indices(childIndexName)
                .source(new SearchSourceBuilder()
                        .fetchSource(false)
                        .size(10000)
                        .query(fetchChildIDsQuery));

        Set<String> childRecordIDs = new HashSet<>();

        this.oss.search(fetchChildIDsRequest, searchHit -> {
            String childRecordID = searchHit.getId();

            childRecordIDs.add(childRecordID);
        });

        return childRecordIDs;
    }


    /**
     * Converts the configured fields into the "properties" part of an index mapping. Fields marked
     * skipOS and fields whose type LogServiceFieldTypeMappings does not know are left out instead
     * of failing. Two internal fields are always added, so the result is never empty. Example:
     * amount with a known type and note with skipOS set give {amount=<mapping>,
     * _percolator_query={type=percolator}, externalReference={type=flat_object}}.
     */
    public static Map<String, Object> fieldsAsOpenSearchMappingProperties(Map<String, LogServiceModuleInstance.FieldsConfig.Field> fields) {
        LOGGER.debug("fieldsAsOpenSearchMappingProperties fields={}", fields);

        Map<String, Object> properties = new HashMap<>();

        if (fields != null && !fields.isEmpty()) {
            LogServiceFieldTypeMappings logServiceFieldTypeMappings = new LogServiceFieldTypeMappings();

            for (String fieldName : fields.keySet()) {
                // fields.get is used for each key, so a null Field value would make the skipOS
                // access throw NullPointerException.
                LogServiceModuleInstance.FieldsConfig.Field field = fields.get(fieldName);

                if (field.skipOS) {
                    continue;
                }

                if (!logServiceFieldTypeMappings.isKnownFieldType(field.type)) {
                    continue;
                }

                properties.put(fieldName, logServiceFieldTypeMappings.getOpenSearchMapping(field.type));
            }
        }

        // Finally, set the mappings of some internal fields among others
        properties.put("_percolator_query", MapUtil.mapOf("type", "percolator"));
        properties.put("externalReference", MapUtil.mapOf("type", "flat_object"));

        return properties;
    }

    /**
     * Builds the complete mapping body for index creation and mapping updates: optional dynamic
     * templates plus the properties. Both the parent and the child variant share the same
     * templates and internal fields.
     */
    private Map<String, Object> fieldsAsOpenSearchMapping(OpenSearchService oss,
                                                          Map<String, LogServiceModuleInstance.FieldsConfig.Field> fields) {
        LOGGER.debug("fieldsAsOpenSearchMapping oss=..., fields={}", fields);

        Map<String, Object> mapping = new HashMap<>();

        if (this.defaultDynamicTemplates != null && !this.defaultDynamicTemplates.isEmpty()) {
            mapping.put("dynamic_templates", this.defaultDynamicTemplates);
        }

        Map<String, Object> properties = fieldsAsOpenSearchMappingProperties(fields);

        if (properties != null && !properties.isEmpty()) {
            mapping.put("properties", properties);
        }

        return mapping;
    }


    /**
     * Convenience overload without external reference data; parents then receive no
     * externalReference field.
     */
    @Override
    public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance,
                                         ZonedDateTime currentDateTime,
                                         LogData logData) throws LogServiceException {
        return logData(moduleInstance, currentDateTime, logData, null);
    }

    /**
     * Writes all entries in one bulk request. Both indices are prepared first, each under its
     * static lock. Every parent runs through a fixed chain: lookup-join data, removal of skipped
     * fields, replacement of sysdate placeholders, the externalReference field, date conversion,
     * and only then the record ID. An ID column that is among the skipped fields is therefore
     * missing when the ID is built and aborts the call. Children follow the same chain without the
     * external reference; with child processing disabled they are ignored.
     */
    @Override
    public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance,
                                         ZonedDateTime currentDateTime,
                                         LogData logData,
                                         ExternalReferenceData externalReferenceData) throws LogServiceException {
        LOGGER.info("logData moduleInstance={}, currentDateTime={}, logData=..., externalReferenceData=...", moduleInstance, currentDateTime);

        try {
            // Step 1: Prepare
            String parentIndex = moduleInstance.getOpenSearchParentIndex();
            String childIndex = moduleInstance.getOpenSearchChildIndex();
            LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            LogServiceModuleInstance.FieldsConfig fieldsConfig = moduleInstance.getFieldsConfig();
            LookupJoins lookupJoins = moduleInstance.getLookupJoins();
            boolean childProcessingEnabled = moduleInstance.hasOpenSearchChildProcessingEnabled();

            // Creation of the parent index and its attachments pipeline must finish before any
            // request is queued, so that the first write hits an index created with the generated
            // mapping.
            synchronized (PARENT_INDEX_LOCK) {
                prepareParentIndexIfNotAlreadyDone(parentIndex, fieldsConfig);
            }

            // The lock is taken even when child processing is disabled; the flag is checked inside
            // it.
            synchronized (CHILD_INDEX_LOCK) {
                if (childProcessingEnabled) {
                    prepareChildIndexIfNotAlreadyDone(childIndex, fieldsConfig);
                }
            }

            RestHighLevelClient osClient = this.oss.getClient();

            // Skip sets and timestamp field sets are read once per call and reused for every
            // entry.
            Set<String> parentFieldsToSkip = fieldsConfig.getOpenSearchParentFieldsToSkip();
            Set<String> childFieldsToSkip = fieldsConfig.getOpenSearchChildFieldsToSkip();
            Set<String> parentTimestampFieldsInLowerCase = fieldsConfig.getParentTimestampFieldsInLowerCase();
            Set<String> childTimestampFieldsInLowerCase = fieldsConfig.getChildTimestampFieldsInLowerCase();

            // Step 2: Process parents and their children

            BulkRequest bulkRequest = new BulkRequest()
                    .timeout(TimeValue.timeValueSeconds(60));

            for (LogData.Entry logDataEntry : logData) {
                if (logDataEntry.hasParent()) {
                    // Lookup joins run first, so joined fields can be removed by the skip list and
                    // converted like any other field.
                    Map<String, Object> parentData = createDataContainerWithLookupJoinData(logDataEntry.parent(), lookupJoins);

                    parentData = LogServiceModuleInstance.FieldsConfig
                            .createDataContainerWithoutFieldsToSkip(parentData, parentFieldsToSkip);

                    // The timestamp field names are given in lower case, which suggests the
                    // placeholder replacement compares lower-cased keys; currentDateTime is the
                    // single value used for every entry in this call.
                    parentData = LogServiceModuleInstance.FieldsConfig
                            .createDataContainerWithReplacedSysdatePlaceholders(parentData, parentTimestampFieldsInLowerCase, currentDateTime, null);

                    parentData = createDataContainerWithExternalReferenceDataAdded(parentData, externalReferenceData);

                    parentData = createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(parentData);

                    // The ID is built after conversion, so key columns holding dates contribute
                    // their formatted form.
                    String parentRecordId = createRecordId(keysConfig.parent.getIdColumnsAsList(), parentData);

                    // A partial update sends only the given fields and merges them into the stored
                    // document. No upsert is set, so updating a document that does not exist makes
                    // that item fail, and with it the whole call.
                    if (logDataEntry.partialUpdate()) {
                        UpdateRequest updateRequest = new UpdateRequest()
                                .index(parentIndex)
                                .id(parentRecordId)
                                .doc(parentData, XContentType.JSON)
                                ;

                        bulkRequest.add(updateRequest);
                    } else {
                        IndexRequest indexRequest = new IndexRequest()
                                .index(parentIndex)
                                .id(parentRecordId)
                                .source(parentData, XContentType.JSON)
                                ;

                        // Full writes go through the index's attachments pipeline, which
                        // prepareParentIndexIfNotAlreadyDone ensures exists.
                        indexRequest.setPipeline(this.oss.getAttachmentsPipelineName(parentIndex));

                        bulkRequest.add(indexRequest);
                    }
                }

                if (childProcessingEnabled && logDataEntry.hasChildren()) {
                    for (Map<String, Object> childData : logDataEntry.children()) {
                        childData = createDataContainerWithLookupJoinData(childData, lookupJoins);

                        childData = LogServiceModuleInstance.FieldsConfig
                                .createDataContainerWithoutFieldsToSkip(childData, childFieldsToSkip);

                        childData = LogServiceModuleInstance.FieldsConfig
                                .createDataContainerWithReplacedSysdatePlaceholders(childData, childTimestampFieldsInLowerCase, currentDateTime, null);

                        childData = createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(childData);

                        String childRecordId = createRecordId(keysConfig.child.getIdColumnsAsList(), childData);

                        // The entry's partialUpdate flag governs its children as well as its
                        // parent.
                        if (logDataEntry.partialUpdate()) {
                            UpdateRequest updateRequest = new UpdateRequest()
                                    .index(childIndex)
                                    .id(childRecordId)
                                    .doc(childData, XContentType.JSON)
                                    ;

                            bulkRequest.add(updateRequest);
                        } else {
                            IndexRequest indexRequest = new IndexRequest()
                                    .index(childIndex)
                                    .id(childRecordId)
                                    .source(childData, XContentType.JSON)
                                    ;

                            indexRequest.setPipeline(this.oss.getAttachmentsPipelineName(childIndex));

                            bulkRequest.add(indexRequest);
                        }
                    }
                }
            }

            // Step 3: Bulk index the given data with OpenSearch
            if (bulkRequest.numberOfActions() == 0) {
                return null;
            }

            // Synchronous call; the method blocks until OpenSearch answers or the 60-second
            // request timeout applies.
            BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);

            // Bulk requests are not transactional: items that succeeded stay written even though
            // the call throws. This LogServiceException carries its own code and is not re-wrapped
            // by the catch below.
            if (bulkResponse.hasFailures()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED,
                        "Failed to bulk index the given log service data. OpenSearch error: ${error}",
                        MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
            }

            LOGGER.debug("OpenSearch call done");

            // Step 4: Inform all clients of the indexed parents and their children
            return new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        OpenSearchLogService.this.percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, parentIndex, bulkResponse);

                        if (childProcessingEnabled) {
                            OpenSearchLogService.this.percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, childIndex, bulkResponse);
                        }

                        return null;
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);

                        return ex;
                    }
                }
            });
        } catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
                    "Failed to log data in OpenSearch.", ex);
        }
    }

    /**
     * Makes sure the parent index and its attachments pipeline exist. The index state object
     * receives a callback that creates the index with the default settings and a mapping built
     * from the parent field configuration; whether the callback runs is decided by prepareUsing.
     * Any exception, including the checked ones of the callback, becomes a LogServiceException
     * that records the index name and the original message.
     */
    private void prepareParentIndexIfNotAlreadyDone(String parentIndex,
                                                    LogServiceModuleInstance.FieldsConfig fieldsConfig) throws LogServiceException {
        try {
            BpcIndexState parentIndexState = this.oss.getIndexState(parentIndex);

            parentIndexState.prepareUsing(new BpcIndexCreateCallable() {
                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    // The index is created through the OpenSearchService passed to the callback,
                    // while the mapping is built with this service's fields.
                    return oss.createIndex(parentIndex, defaultIndexCreationSettings,
                            OpenSearchLogService.this.fieldsAsOpenSearchMapping(OpenSearchLogService.this.oss, fieldsConfig.parent));
                }
            });

            // Checked on every call, independently of whether the index was just created, so a
            // pipeline that is missing for an existing index is still set up.
            if (!this.oss.existsAttachmentsPipeline(parentIndex)) {
                this.oss.prepareAttachmentsPipeline(parentIndex);
            }
        } catch (Exception ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED,
                    "Failed to prepare the parent index: ${error}",
                    MapUtil.mapOf("index", parentIndex, "error", ex.getLocalizedMessage()),
                    ex);
        }
    }

    /**
     * Child counterpart of prepareParentIndexIfNotAlreadyDone, using the child field configuration
     * and the child attachments pipeline.
     */
    private void prepareChildIndexIfNotAlreadyDone(String childIndex,
                                                   LogServiceModuleInstance.FieldsConfig fieldsConfig) throws LogServiceException {
        try {
            BpcIndexState childIndexState = this.oss.getIndexState(childIndex);

            childIndexState.prepareUsing(new BpcIndexCreateCallable() {
                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return oss.createIndex(childIndex, defaultIndexCreationSettings,
                            OpenSearchLogService.this.fieldsAsOpenSearchMapping(OpenSearchLogService.this.oss, fieldsConfig.child));
                }
            });

            if (!this.oss.existsAttachmentsPipeline(childIndex)) {
                this.oss.prepareAttachmentsPipeline(childIndex);
            }
        } catch (Exception ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED,
                    "Failed to prepare the child index: ${error}",
                    MapUtil.mapOf("index", childIndex, "error", ex.getLocalizedMessage()),
                    ex);
        }
    }


    /**
     * Enriches a record with the data of each configured lookup join. Without joins the input map
     * itself is returned, not a copy; otherwise a HashMap copy is filled. Joins run in list order
     * and read their key from the growing result, so a later join can use a field added by an
     * earlier one, and keys added later overwrite earlier ones, including original fields.
     * Example: key customerId=42 adds the prefixed customer fields for 42; a join whose key value
     * is null adds nothing.
     */
    public Map<String, Object> createDataContainerWithLookupJoinData(Map<String, Object> data,
                                                                     LookupJoins lookupJoins) throws OpenSearchRelatedException {
        if (lookupJoins != null && lookupJoins.hasEntries()) {
            Map<String, Object> result = new HashMap<>(data);

            for (LookupJoin lookupJoin : lookupJoins.getEntries()) {
                Object value = result.get(lookupJoin.getKeyField());

                if (value != null) {
                    Map<String, Object> alreadyPrefixedLookupData = lookupJoin.getAlreadyPrefixedLookupData(this.oss, value);

                    // Write the lookup join result as additional data
                    result.putAll(alreadyPrefixedLookupData);
                }
            }

            return result;
        } else {
            return data;
        }
    }

    /**
     * Adds the external reference as a nested map under "externalReference", replacing any field
     * of that name already in the record. Without data the input map is returned unchanged;
     * otherwise a copy is made so the caller's map stays untouched.
     */
    private Map<String, Object> createDataContainerWithExternalReferenceDataAdded(Map<String, Object> data,
                                                                                  ExternalReferenceData externalReferenceData) {
        if (externalReferenceData != null && !externalReferenceData.isEmpty()) {
            Map<String, Object> result = new HashMap<>(data);

            result.put("externalReference", externalReferenceData.asMap());

            return result;
        } else {
            return data;
        }
    }

    /**
     * Returns a new map in which date values are formatted by the service and all other values,
     * null included, are copied unchanged. java.sql.Date and Timestamp both extend java.util.Date,
     * so they must be tested first; the casts select the matching formatForOpenSearch overload.
     * Reversing the checks would send every SQL date through the java.util.Date overload.
     */
    private Map<String, Object> createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>();

        data.forEach((key, value) -> {
            if (value instanceof Date) {
                Date date = (Date) value;

                result.put(key, this.oss.formatForOpenSearch(date));
            } else if (value instanceof Timestamp) {
                Timestamp timestamp = (Timestamp) value;

                result.put(key, this.oss.formatForOpenSearch(timestamp));
            } else if (value instanceof java.util.Date) {
                java.util.Date date = (java.util.Date) value;

                result.put(key, this.oss.formatForOpenSearch(date));
            } else {
                result.put(key, value);
            }
        });

        return result;
    }


    /**
     * Pushes the current field configuration onto existing indices. A null instance is ignored,
     * missing indices are left to be created on the next write, and update failures are only
     * logged, so a parent failure does not stop the child update. The same static locks as in
     * logData keep a mapping update from overlapping with index creation.
     */
    public void updateOpenSearchIndexMappings(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceSettingsException, OpenSearchRelatedException {
        LOGGER.info("updateOpenSearchIndexMappings logServiceModuleInstance=...");

        if (logServiceModuleInstance != null) {
            String parentIndex = logServiceModuleInstance.getOpenSearchParentIndex();
            String childIndex = logServiceModuleInstance.getOpenSearchChildIndex();
            LogServiceModuleInstance.FieldsConfig fieldsConfig = logServiceModuleInstance.getFieldsConfig();
            boolean childProcessingEnabled = logServiceModuleInstance.hasOpenSearchChildProcessingEnabled();

            synchronized (PARENT_INDEX_LOCK) {
                // existsIndex is outside the try, so its OpenSearchRelatedException propagates
                // instead of being logged.
                if (this.oss.existsIndex(parentIndex)) {
                    try {
                        this.oss.updateIndexMapping(parentIndex,
                                fieldsAsOpenSearchMapping(this.oss, fieldsConfig.parent));
                    } catch (Exception ex) {
                        LOGGER.error("Failed to update the parent index mapping ({}) of the log service module instance: {}", parentIndex, logServiceModuleInstance, ex);
                    }
                }
            }

            // Unlike logData, the child lock is taken only when child processing is enabled.
            if (childProcessingEnabled) {
                synchronized (CHILD_INDEX_LOCK) {
                    if (this.oss.existsIndex(childIndex)) {
                        try {
                            this.oss.updateIndexMapping(childIndex,
                                    fieldsAsOpenSearchMapping(this.oss, fieldsConfig.child));
                        } catch (Exception ex) {
                            LOGGER.error("Failed to update the child index mapping ({}) of the log service module instance: {}", childIndex, logServiceModuleInstance, ex);
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns one page of parents matching the query and filter, optionally with all their
     * children. start and limit are normalised, the requested range is checked against the
     * configured view limit, and parents are sorted by the given sort or by their ID columns
     * descending. Children are sorted by the child sort or by their ID columns ascending. The
     * range-limit exception is not in the catch list and reaches the caller unwrapped.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModule logServiceModule,
                                            LogServiceModuleInstance moduleInstance,
                                            String timeZoneId,
                                            Integer start,
                                            Integer limit,
                                            String parentQuery,
                                            String parentFilter,
                                            String parentSort,
                                            boolean addChildren,
                                            String childSort) throws LogServiceException {
        LOGGER.info("getLogDataEntries logServiceModule=..., moduleInstance=..., timeZoneId={}, start={}, limit={}, parentQuery={}, parentFilter={}, parentSort={}, addChildren={}, childSort={}",
                timeZoneId, start, limit, parentQuery, parentFilter, parentSort, addChildren, childSort);

        try {
            // Step 1: Fix invalid arguments and other precomputions
            if (start == null || start < 0) {
                // Example: start=-5 becomes 0; a limit of 0 is kept, giving an empty page that
                // still reports totals.
                start = 0;

                LOGGER.debug("No start parameter or out of range. Set start to " + start);
            }
            if (limit == null || limit < 0 || limit > 10000) {
                // Example: limit=20000 exceeds 10000 and is reset to 100, not capped at 10000.
                limit = 100;

                LOGGER.debug("No limit parameter or out of range. Set limit to " + limit);
            }

            RestHighLevelClient osClient = this.oss.getClient();

            String parentIndex = moduleInstance.getOpenSearchParentIndex();
            String childIndex = moduleInstance.getOpenSearchChildIndex();
            boolean childProcessingEnabled = moduleInstance.hasOpenSearchChildProcessingEnabled();
            LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

            // The cast requires the setting values to be Integer objects; any other type throws
            // ClassCastException, which the catch below does not cover.
            int maxResultWindowSize = (int) logServiceModule.getConfiguration().getSetting("openSearchDataViewLimit").getValue();
            int maxDataCount = (int) logServiceModule.getConfiguration().getSetting("openSearchDataCountLimit").getValue();

            // Set a maximum number of items available to retrieve for pagination
            try {
                // The parent index's result window is set on every call so OpenSearch permits
                // paging up to the configured limit; a failure is only logged as a warning and the
                // search still runs.
                Settings settings = Settings.builder().put("max_result_window", maxResultWindowSize).build();
                // Update the index settings
                osClient.indices().putSettings(new UpdateSettingsRequest(parentIndex).settings(settings), RequestOptions.DEFAULT);
            } catch (Exception e) {
                LOGGER.warn(e.getLocalizedMessage());
            }

            // Checked after normalisation. Example: a view limit of 10000 with start=9950 and
            // limit=100 gives 10050 and is rejected.
            if (start + limit > maxResultWindowSize) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_QUERY_RANGE_LIMIT,
                        "Requested range ${from} - ${to} is breaking the configured limit (${settingName}) of ${maxResultWindowSize}",
                        MapUtil.mapOf("from", start, "to", start + limit, "settingName", "openSearchDataViewLimit",
                                "maxResultWindowSize", maxResultWindowSize));
            }

            BpcIndexMapping parentIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(parentIndex));

            List<SortBuilder> parentSortBuilders = createSortBuilders(parentSort, keysConfig.parent.getIdColumnsAsList(), "DESC", parentIndexMapping);
            List<SortBuilder> childSortBuilders = null;
            String parentKeyField = null;
            String parentKeyFieldForChildQuery = null;

            // Child mapping, sorts and parent key fields are resolved only when children are
            // wanted and enabled; otherwise they stay null and Step 4 is skipped.
            if (addChildren && childProcessingEnabled) {
                BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(childIndex));

                childSortBuilders = createSortBuilders(childSort, keysConfig.child.getIdColumnsAsList(), "ASC", childIndexMapping);

                parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                // parentKeyField is the name stored in child sources and is used to group
                // children; parentKeyFieldForChildQuery is the name used in the terms query.
                parentKeyFieldForChildQuery = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);
            }

            // Step 2: Prepare query
            QueryBuilder osQuery = new BpcQueryBuilder()
                    .addSkipPercolatorDocumentsQuery() // We do NOT want percolator documents of custom searches in the custom search result set
                    .addStringBasedQuery(parentQuery)
                    .addQueriesForFilters(parentFilter, parentIndexMapping, timeZoneId)
                    .buildAsBoolFilterQuery()
                    ;

            // trackTotalHitsUpTo caps the total count at openSearchDataCountLimit, so a larger
            // result set reports a lower bound instead of an exact total.
            SearchSourceBuilder ssb = new SearchSourceBuilder()
                    .from(start)
                    .size(limit)
                    .trackTotalHitsUpTo(maxDataCount)
                    .query(osQuery)
                    ;
            // Sort builders are applied in list order, the first one acting as the primary sort.
            for (SortBuilder parentSortBuilder : parentSortBuilders) {
                ssb.sort(parentSortBuilder);
            }
            SearchRequest searchRequest = new SearchRequest().indices(parentIndex).source(ssb);

            // Step 3: Process search result
            LogDataEntries logData = new LogDataEntries();

            SearchResponse searchResponse = this.oss.search(searchRequest, RequestOptions.DEFAULT);

            for (SearchHit searchHit : searchResponse.getHits()) {
                String parentId = searchHit.getId();

                Map<String, Object> parentDocument = searchHit.getSourceAsMap();

                // Parents are keyed by their document ID, not by a value read from their source.
                logData.addEntry(parentId, parentDocument);
            }

            // Called once all hits have been read, since nothing is taken from the response
            // afterwards.
            this.oss.releaseScrollId(searchResponse);

            if (addChildren && childProcessingEnabled) {
                // Step 4: Query the children and also add them to the result
                List<Map<String, Object>> childDocuments = fetchAllChildDocumentsOfParents(childIndex, parentKeyFieldForChildQuery, logData.getParentIDs(), childSortBuilders);

                for (Map<String, Object> childDocument : childDocuments) {
                    // Grouping uses String.valueOf of the child's parent key value; children
                    // without that field are dropped rather than reported.
                    Object parentIdObject = childDocument.get(parentKeyField);

                    if (parentIdObject != null) {
                        String parentId = String.valueOf(parentIdObject);

                        logData.addChildDocument(parentId, childDocument);
                    }
                }
            }

            // Step 5: Done
            return logData;
        } catch (OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
                    "Failed to get log data from OpenSearch.", ex);
        }
    }


    /**
     * Reads one parent by ID and, when child processing is enabled, all its children sorted by the
     * child ID columns ascending. The parent's document ID comes from
     * OpenSearchRecordID.create(parentId), matching how the delete paths address parents. With
     * child processing disabled, null is passed as the child list.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance,
                                            String parentId) throws LogServiceException {
        LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}", parentId);

        try {
            // Step 1: Prepare
            RestHighLevelClient osClient = this.oss.getClient();

            String parentIndex = moduleInstance.getOpenSearchParentIndex();
            String childIndex = moduleInstance.getOpenSearchChildIndex();
            boolean childProcessingEnabled = moduleInstance.hasOpenSearchChildProcessingEnabled();
            LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

            // Step 2: Get parent
            String parentDocumentId = OpenSearchRecordID.create(parentId);

            Map<String, Object> parentDocument = fetchDocumentFromIndexById(osClient, parentIndex, parentDocumentId);

            // Step 3: Get children
            List<Map<String, Object>> childDocuments = null;

            // Children are fetched by the parent ID value as given, compared against the parent
            // key field the mapping prefers for queries.
            if (childProcessingEnabled) {
                BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(childIndex));
                List<SortBuilder> childSortBuilders = createSortBuilders(null, keysConfig.child.getIdColumnsAsList(), "ASC", childIndexMapping);

                String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);

                childDocuments = fetchAllChildDocumentsOfParents(childIndex, parentKeyQueryField, List.of(parentId), childSortBuilders);
            }

            LogDataEntries logDataEntries = new LogDataEntries();

            logDataEntries.addEntry(parentId, parentDocument, childDocuments);

            return logDataEntries;
        } catch (IOException | OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
                    "Failed to get log data from OpenSearch.", ex);
        }
    }


    /**
     * Like the single-parent overload, but the children are further restricted by a child query
     * and filter interpreted in timeZoneId; percolator documents are excluded from them.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance,
                                            String parentId,
                                            String timeZoneId,
                                            String childQuery,
                                            String childFilter) throws LogServiceException {
        LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}, timeZoneId={}, childQuery={}, childFilter={}", parentId, timeZoneId, childQuery, childFilter);

        try {
            // Step 1: Prepare
            RestHighLevelClient osClient = this.oss.getClient();

            String parentIndex = moduleInstance.getOpenSearchParentIndex();
            String childIndex = moduleInstance.getOpenSearchChildIndex();
            boolean childProcessingEnabled = moduleInstance.hasOpenSearchChildProcessingEnabled();
            LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

            // Step 2: Get parent
            String parentDocumentId = OpenSearchRecordID.create(parentId);

            Map<String, Object> parentDocument = fetchDocumentFromIndexById(osClient, parentIndex, parentDocumentId);

            // Step 3: Get children
            List<Map<String, Object>> childDocuments = null;

            if (childProcessingEnabled) {
                BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(childIndex));
                List<SortBuilder> childSortBuilders = createSortBuilders(null, keysConfig.child.getIdColumnsAsList(), "ASC", childIndexMapping);

                String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);

                // The filtered variant is used, so children that do not match the query or filter
                // are left out while the parent is always returned.
                childDocuments = fetchChildDocumentsOfParents(childIndex, parentKeyQueryField, List.of(parentId), childSortBuilders, timeZoneId, childQuery, childFilter);
            }

            LogDataEntries logDataEntries = new LogDataEntries();

            logDataEntries.addEntry(parentId, parentDocument, childDocuments);

            return logDataEntries;
        } catch (IOException | OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
                    "Failed to get log data from OpenSearch.", ex);
        }
    }


    /**
     * Reads one parent and one of its children by their IDs. With child processing disabled it
     * returns null before any request, not an entry without children. Only IOException and
     * OpenSearchException are wrapped here.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance,
                                            String parentId,
                                            String childId) throws LogServiceException {
        LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}, childId={}", parentId, childId);

        try {
            // Step 1: Prepare
            RestHighLevelClient osClient = this.oss.getClient();

            // Step 2: Check prerequisites
            String parentIndex = moduleInstance.getOpenSearchParentIndex();
            String childIndex = moduleInstance.getOpenSearchChildIndex();

            if (!moduleInstance.hasOpenSearchChildProcessingEnabled()) {
                return null;
            }

            // Step 3: Get parent and child document
            String parentDocumentId = OpenSearchRecordID.create(parentId);
            Map<String, Object> parentDocument = fetchDocumentFromIndexById(osClient, parentIndex, parentDocumentId);

            // The child's document ID combines the parent and child IDs in the same way
            // deleteChildData does for explicit child IDs.
            String childDocumentId = OpenSearchRecordID.create(parentId, childId);
            Map<String, Object> childDocument = fetchDocumentFromIndexById(osClient, childIndex, childDocumentId);

            // Step 4: Create result
            LogDataEntries logDataEntries = new LogDataEntries();

            // The child document is wrapped in a one-element list as returned by the GET, without
            // checking that it was found.
            logDataEntries.addEntry(parentId, parentDocument, ListUtil.listOf(childDocument));

            return logDataEntries;
        } catch (IOException | OpenSearchException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
                    "Failed to get log data from OpenSearch.", ex);
        }
    }

    /**
     * Performs a synchronous GET by document ID and returns its source as a map.
     */
    private Map<String, Object> fetchDocumentFromIndexById(RestHighLevelClient osClient,
                                                           String index,
                                                           String documentId) throws IOException {
        LOGGER.info("fetchDocumentFromIndexById osClient=..., index={}, documentId={}", index, documentId);

        GetRequest getReq = new GetRequest()
                .index(index)
                .id(documentId);
        GetResponse response = osClient.get(getReq, RequestOptions.DEFAULT);

        return response.getSourceAsMap();
    }


    /**
     * Drops both indices of a module instance; a null instance does nothing. The child index is
     * dropped whether or not child processing is enabled, and if dropping the parent throws, the
     * child is not attempted.
     */
    public void dropIndices(LogServiceModuleInstance moduleInstance) throws OpenSearchRelatedException {
        LOGGER.info("dropIndices moduleInstance=...");

        if (moduleInstance != null) {
            dropIndex(moduleInstance.getOpenSearchParentIndex());
            dropIndex(moduleInstance.getOpenSearchChildIndex());
        }
    }

    /**
     * The name may be an alias or an index name. Empty or non-existing names are ignored. If it is
     * an alias, every index behind it is deleted; otherwise the name itself is deleted. Example:
     * alias logs pointing to logs-1 and logs-2 deletes both; a concrete index logs-1 with no alias
     * deletes logs-1.
     */
    private void dropIndex(String aliasOfIndex) throws OpenSearchRelatedException {
        LOGGER.info("dropIndex aliasOfIndex={}", aliasOfIndex);

        if (StringUtil.isNullOrEmpty(aliasOfIndex)) {
            return;
        }

        if (!this.oss.existsIndex(aliasOfIndex)) {
            return;
        }

        // Lookup by alias; an empty result is read as the name already being a concrete index.
        Set<String> indexNames = this.oss.getIndexNamesWithAlias(aliasOfIndex);

        if (indexNames.isEmpty()) {
            // If the passed alias does not relate to any index names, it maybe is an actual index name and we can deleted it.
            this.oss.deleteIndex(aliasOfIndex);
        } else {
            // If one or more indices exist for the alias, then delete them.
            for (String indexName : indexNames) {
                // Indices are deleted one by one, so a failure leaves the later indices of the
                // alias in place.
                this.oss.deleteIndex(indexName);
            }
        }
    }

}
