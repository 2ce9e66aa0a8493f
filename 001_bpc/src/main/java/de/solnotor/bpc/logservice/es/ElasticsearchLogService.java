/*
 * Stores, reads and deletes log records in Elasticsearch for a module instance that has a parent
 * index and, when its settings name one, a child index whose documents point to a parent through a
 * key field. Writes pass every record through lookup joins, field skipping, sysdate replacement
 * and date formatting, derive the document ID from configured key columns, and send one bulk
 * request. Deletes collect document IDs, from a query, a given list, or by scrolling the children,
 * and score them against percolators before one bulk delete. Index creation and mapping updates
 * share two JVM-wide locks. Write and delete methods return null or an unstarted FutureTask; when
 * run, the task informs percolator clients and returns any exception instead of throwing it.
 */
package de.solnotor.bpc.logservice.es;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.es.BpcIndexCreateCallable;
import de.solnotor.bpc.api.es.BpcIndexState;
import de.solnotor.bpc.api.es.querybuilder.EsIndexMapping;
import de.solnotor.bpc.api.es.querybuilder.EsQueryBuilder;
import de.solnotor.bpc.api.es.querybuilder.EsSortBuilder;
import de.solnotor.bpc.api.exception.ElasticsearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.ElasticsearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.ElasticsearchRecordID;
import de.solnotor.bpc.logservice.LogService;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.Fields;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.Fields.Field;
import de.solnotor.bpc.logservice.resource.LogData;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;

import static de.solnotor.bpc.util.MapUtil.mapOf;
import static java.util.Arrays.asList;
import static org.elasticsearch.index.query.QueryBuilders.constantScoreQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;

/**
 * Implements LogService on top of an ElasticsearchService. All fields are final and set once in
 * the constructor, and each call gets everything else from the LogServiceModuleInstance passed in.
 * One instance can therefore handle many module instances.
 */
public class ElasticsearchLogService implements LogService {

    private static final Logger LOG = Logger.getLogger(ElasticsearchLogService.class.getName());

    /**
     * Wrapper that supplies the REST client and the index helpers used throughout: existence
     * checks, creation, mapping lookup and update, scroll release, pipeline handling and date
     * formatting.
     */
    private final ElasticsearchService es;
    /**
     * Loads the valid percolators of an index and informs clients about written or deleted data.
     * It is used before each bulk delete and inside every returned FutureTask.
     */
    private final PercolatorsManager percolatorsManager;

    /**
     * Passed unchanged to es.createIndex whenever logData finds that a parent or child index still
     * has to be created.
     */
    private final Map<String, ?> defaultIndexCreationSettings;
    /**
     * Raw list put under "dynamic_templates" in each generated mapping, but only when it is
     * non-null and non-empty. It affects fields that have no explicit entry in the property map.
     */
    private final List defaultDynamicTemplates;

    /**
     * Static, so parent index preparation and parent mapping updates are serialized across every
     * instance in the JVM, not just within this one. Both logData and
     * updateElasticsearchIndexMappings take it before touching a parent index.
     */
    private static final Object PARENT_INDEX_LOCK = new Object();
    /**
     * Plays the same role for child indices. In the shown code the parent block always finishes
     * before the child block starts, so a thread never holds both locks at once.
     */
    private static final Object CHILD_INDEX_LOCK = new Object();


    /**
     * The four references are stored as given. defaultDynamicTemplates may be null because
     * fieldsAsElasticsearchMapping checks it before use; the other three are used without a check.
     */
    public ElasticsearchLogService(ElasticsearchService es, PercolatorsManager percolatorsManager, Map<String, ?> defaultIndexCreationSettings, List defaultDynamicTemplates) {
        this.es = es;
        this.percolatorsManager = percolatorsManager;
        this.defaultIndexCreationSettings = defaultIndexCreationSettings;
        this.defaultDynamicTemplates = defaultDynamicTemplates;
    }

    /**
     * Create record id for data container
     *
     * @param idColumns
     * @param data
     * @return
     * @throws LogServiceException
     */
    private String createRecordId(List<String> idColumns, Map<String, Object>data) throws LogServiceException {
        LOG.fine("createRecordId idColumns=" + idColumns + ", data=...");
        // A case-insensitive TreeMap lets a configured ID column "ID" match a data key "id". If
        // the data holds keys that differ only in case, the value inserted last by putAll wins.
        Map<String, Object> caseInsensitiveMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        caseInsensitiveMap.putAll(data);
        Collection<Object> idColumnValues = new ArrayList<>();
        for (String idColumn : idColumns) {
            Object value = caseInsensitiveMap.get(idColumn);
            // A missing key and a key mapped to null both end up here, so every ID column needs a
            // non-null value. The exception includes the whole data map so the failing record can
            // be identified.
            if (value == null) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FIELD_MISSING, //
                        "Did not find the key field '${keyField}' in the log data entry: ${data}",//
                        mapOf("keyField", idColumn, "data", "" + caseInsensitiveMap));
            }
            // Values are collected in the order of idColumns. For example, columns
            // ["orderNo","pos"] with data {ORDERNO=7, pos=2} pass [7, 2] to
            // ElasticsearchRecordID.create.
            idColumnValues.add(value);
        }
        return ElasticsearchRecordID.create(idColumnValues);
    }

    /**
     * Create new data map with lookup joined data fields.
     *
     * @param data
     * @param lookupJoins
     * @return
     * @throws ElasticsearchRelatedException
     */
    public Map<String, Object> createDataContainerWithLookupJoinData(//
            final Map<String, Object> data, LookupJoins lookupJoins)//
            throws ElasticsearchRelatedException {
        // Without joins the caller's own map is returned, not a copy. With joins a HashMap copy is
        // filled instead, so the caller's map is never modified here.
        if (lookupJoins != null && //
                lookupJoins.hasEntries()) {
            final Map<String, Object> result = new HashMap<>(data); // clone
            // add data, which is fetched from the database
            for (LookupJoin lookupJoin : lookupJoins.getEntries()) {
                // get the value with the field name, which must be used to
                // fetch data from the repository database
                Object value = result.get(lookupJoin.getKeyField());
                // The key is read from the growing result map, so a join can use a field that an
                // earlier join added. A null or absent key skips this join without error.
                if (value != null) {
                    Map<String, Object> alreadyPrefixedLookupData = lookupJoin.getAlreadyPrefixedLookupData(es, value);
                    for (Map.Entry<String, Object> alreadyPrefixedLookupDataEntry : alreadyPrefixedLookupData.entrySet()) {
                        // A joined field overwrites any field of the same name already in the
                        // record, including one added by an earlier join.
                        result.put(alreadyPrefixedLookupDataEntry.getKey(), alreadyPrefixedLookupDataEntry.getValue());
                    }
                }
            }
            return result;
        } else {
            return data;
        }
    }

    /**
     * Collects the document IDs, not the sources, of every child whose parentKeyField term equals
     * parentId. It scrolls in pages of 100 with a 60-second keep-alive and returns an empty set
     * when no child index is configured. I/O and Elasticsearch errors are rethrown as
     * ElasticsearchRelatedException.
     */
    private Set<String> getAllChildIDsOfParent(final LogServiceModuleInstance.Es esSettings, final String parentKeyField, final String parentId) throws ElasticsearchRelatedException {
        LOG.info("getAllChildIDsOfParent esSettings=" + esSettings + ", parentKeyField=" + parentKeyField + ", parentId=" + parentId);
        try {
            final boolean childProcessingEnabled = esSettings.child != null;
            final Set<String> result = new HashSet<>();
            if (childProcessingEnabled) {
                final RestHighLevelClient esClient = es.getClient();

                /**
                 * Fetch the child IDs of the parent by scrolling
                 */
                SearchRequest searchRequest = new SearchRequest()
                        .indices(esSettings.child.index)
                        .source(new SearchSourceBuilder()
                                .fetchSource(new String[]{parentKeyField}, null)
                                .size(100)
                                .query(constantScoreQuery(termQuery(parentKeyField, parentId))))
                        .scroll(new TimeValue(60000));
                // The first search already returns the first page, so each loop pass consumes hits
                // before asking for the next page, and the first empty page ends the loop.
                // Example: 230 matches arrive as 100 from the search, then 100 and 30 from two
                // scrolls, and a third scroll with no hits stops the loop.
                SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
                do {
                    for (SearchHit hit : searchResponse.getHits().getHits()) {
                        result.add(hit.getId());
                    }
                    searchResponse = esClient.scroll(
                            new SearchScrollRequest(searchResponse.getScrollId())
                                    .scroll(new TimeValue(60000)), RequestOptions.DEFAULT);
                } while (searchResponse.getHits().getHits().length != 0);
                // Called only after the loop ends normally. When a search or scroll call throws,
                // this line is not reached.
                es.releaseScrollId(searchResponse);
            }/**
             * End of child processing
             */
            return result;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Same scrolling pattern as getAllChildIDsOfParent, but it returns each child's full source
     * map. parentId is an Object, so callers can pass a hit ID or a raw parent ID as the term
     * value. esSettings.child.index is read without a check, so callers test esSettings.child
     * first.
     */
    private List<Map<String, Object>> getAllChildDocumentsOfParent(//
            final LogServiceModuleInstance.Es esSettings, //
            final String parentKeyField, //
            final Object parentId, //
            final List<SortBuilder> childSortBuilders) throws ElasticsearchRelatedException {
        LOG.info("getAllChildDocumentsOfParent esSettings=" + esSettings + ", parentKeyField=" + parentKeyField + ", parentId=" + parentId + ", childSortBuilders=" + childSortBuilders);
        try {
            final List<Map<String, Object>> result = new ArrayList<>();

            final RestHighLevelClient esClient = es.getClient();

            /**
             * Fetch all childs of the parent by scrolling
             */
            SearchSourceBuilder ssb = new SearchSourceBuilder()
                    .size(100)
                    .query(constantScoreQuery(termQuery(parentKeyField, parentId)));
            // Sorts are added in list order, so the first builder is the primary sort. A null list
            // adds no sort clause.
            if (childSortBuilders != null) {
                for (SortBuilder childSortBuilder : childSortBuilders) {
                    ssb.sort(childSortBuilder);
                }
            }
            SearchRequest searchRequest = new SearchRequest()
                    .indices(esSettings.child.index)
                    .source(ssb)
                    .scroll(new TimeValue(60000));

            // Pages of 100 are appended in arrival order. Because a scroll keeps the sort of its
            // initial search, the combined list follows childSortBuilders across all pages.
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            do {
                for (SearchHit hit : searchResponse.getHits().getHits()) {
                    result.add(hit.getSourceAsMap());
                }
                searchResponse = esClient.scroll(
                        new SearchScrollRequest(searchResponse.getScrollId())
                                .scroll(new TimeValue(60000)), RequestOptions.DEFAULT);
            } while (searchResponse.getHits().getHits().length != 0);
            es.releaseScrollId(searchResponse);
            return result;
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Builds the sort clauses for one index using that index's mapping. A non-empty compact sort
     * string replaces the default completely. Otherwise each key field is sorted in
     * keyFieldsDirection, in key-column order. Example: keyFields ["orderNo","pos"], direction
     * "ASC" and no instructions give orderNo ASC, then pos ASC.
     */
    private List<SortBuilder> createSortBuilders(//
            final String sortInstructions, //
            final List<String> keyFields, //
            final String keyFieldsDirection, //
            final EsIndexMapping indexMapping) {
        if (!StringUtil.isNullOrEmpty(sortInstructions)) {
            // sorting required
            return EsSortBuilder.init(indexMapping).addSortFromCompactFormat(sortInstructions).build();
        } else {
            // use the default sorting
            EsSortBuilder esSortBuilder = EsSortBuilder.init(indexMapping);
            // Null key fields give a builder with no sorts added.
            if (keyFields != null) {
                for (String keyField : keyFields) {
                    esSortBuilder.addSort(keyField, keyFieldsDirection);
                }
            }
            return esSortBuilder.build();
        }
    }

    /**
     * Deletes every parent that matches a string query plus filters, together with its children.
     * Parent document IDs are collected by scrolling in pages of 1000, then handed to
     * deleteData(instance, list), whose result (null or an unstarted FutureTask) is returned
     * unchanged. I/O, Elasticsearch, mapping and missing-index failures are all rethrown as
     * LOG_SERVICE_ES_FAILURE.
     */
    @Override
    public FutureTask<Exception> deleteData(final LogServiceModuleInstance logServiceModuleInstance, final String timeZoneId, final String parentQuery, final String parentFilter) //
            throws LogServiceException {

        LOG.info("deleteData moduleInstance=..., timeZoneId=" + timeZoneId + ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter);

        try {
            final RestHighLevelClient esClient = es.getClient();
            final LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
            final LogServiceModuleInstance.Keys keysSettings = logServiceModuleInstance.getKeysSettings();

            // Only hit document IDs are used below. This field, the first child ID column, is the
            // only one requested in the source filter, which keeps each hit small.
            final String parentKeyField = keysSettings.child.getIdColumnsAsList().get(0);

            // The parent mapping, together with timeZoneId, is handed to addQueriesForFilters so
            // that filter strings can be turned into queries on the parent fields.
            EsIndexMapping parentIndexMapping = new EsIndexMapping(es.getMappingMetaData(esSettings.parent.index));

            // The chain starts with addSkipPercolatorDocumentsQuery, then adds the string query
            // and then the filters, and is combined as a bool filter query. The paged getLogData
            // builds the identical chain, so equal query and filter inputs select the same parents
            // for viewing and for deleting.
            QueryBuilder fetchParentIDsQuery = new EsQueryBuilder(esSettings.parent.index)//
                    .addSkipPercolatorDocumentsQuery()//
                    .addStringBasedQuery(parentQuery)//
                    .addQueriesForFilters(parentFilter, parentIndexMapping, timeZoneId) //
                    .buildAsBoolFilterQuery();

            /**
             * Fetch all parent IDs
             */
            SearchRequest fetchParentIDsRequest = new SearchRequest()//
                    .indices(esSettings.parent.index) //
                    .source(new SearchSourceBuilder()//
                            .fetchSource(new String[]{parentKeyField}, null)//
                            .size(1000)//
                            .query(fetchParentIDsQuery)) //
                    .scroll(new TimeValue(60000));
            List<String> parentIDs = new ArrayList<>();
            // All IDs are held in memory before any deletion starts. A query that matches nothing
            // passes an empty list on, which makes the call return null.
            SearchResponse fetchParentIDsResponse = esClient.search(fetchParentIDsRequest, RequestOptions.DEFAULT);
            do {
                for (SearchHit hit : fetchParentIDsResponse.getHits().getHits()) {
                    parentIDs.add(hit.getId());
                }
                fetchParentIDsResponse = esClient.scroll(//
                        new SearchScrollRequest(fetchParentIDsResponse.getScrollId()) //
                                .scroll(new TimeValue(60000)), RequestOptions.DEFAULT);
            } while (fetchParentIDsResponse.getHits().getHits().length != 0);
            es.releaseScrollId(fetchParentIDsResponse);

            /**
             * Delete all found parent with their child data
             */
            return deleteData(logServiceModuleInstance, parentIDs);
        } catch (ElasticsearchException | ElasticsearchRelatedException | ElasticsearchIndexMappingNotFoundException | ElasticsearchIndexNotFoundException | IOException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, //
                    "Failed to delete Elasticsearch data.", ex);
        }
    }

    /**
     * Deletes the given parents and, when a child index exists, every child whose parent key
     * matches. The steps run in a fixed order: build the parent record IDs, collect the child IDs
     * by scrolling, run percolator processing for the deleted IDs, send one bulk delete, then
     * build the notification task. A null or empty list returns null without contacting
     * Elasticsearch.
     */
    @Override
    public FutureTask<Exception> deleteData(final LogServiceModuleInstance logServiceModuleInstance, final List<String> parentIDs) //
            throws LogServiceException {

        LOG.info("deleteData moduleInstance=" + logServiceModuleInstance + ", parentIDs=" + parentIDs);

        try {
            if (parentIDs == null || parentIDs.isEmpty()) {
                return null;
            }

            final RestHighLevelClient esClient = es.getClient();
            final LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
            final LogServiceModuleInstance.Keys keysSettings = logServiceModuleInstance.getKeysSettings();

            final boolean childProcessingEnabled = esSettings.child != null;

            /**
             * Prepare the ES IDs
             */
            Set<String> elasticsearchParentRecordIDs = new HashSet<>();
            for (String parentId : parentIDs) {
                // Each parent ID is wrapped as a one-element key list, the same shape logData
                // builds for a parent with a single key column. The set drops duplicates, so a
                // repeated input ID produces only one delete.
                String parentRecordId = ElasticsearchRecordID.create(asList(parentId));
                elasticsearchParentRecordIDs.add(parentRecordId);
            }
            Set<String> elasticsearchChildRecordIDs = null;

            /**
             * Start child processing
             */
            if (childProcessingEnabled) {
                // Children are matched on the term value of the first child ID column, compared
                // with each given parent ID as passed in, not with the record ID built above.
                final String parentKeyField = keysSettings.child.getIdColumnsAsList().get(0);
                elasticsearchChildRecordIDs = new HashSet<>();

                for (String parentId : parentIDs) {
                    // fetch record ids from ES and add them to the processing
                    elasticsearchChildRecordIDs.addAll(getAllChildIDsOfParent(esSettings, parentKeyField, parentId));
                }
            } // end of child processing

            // The parent processor is created and run on every call, even without a child index.
            // The same instance is later handed to informClientsAboutReplicatedData inside the
            // returned task.
            PercolatorsProcessor parentPercolatorsProcessor = null;
            { // score the deleted IDs against the match-all percolators within the parent index
                Set<Percolator> parentPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(es, esSettings.parent.index);
                parentPercolatorsProcessor = new PercolatorsProcessorImpl(es, esSettings.parent.index, parentPercolatorsFromIndex);
                // the following setting does apply only when "processForDeleted()" is called
                parentPercolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000); // 10k for parents
                parentPercolatorsProcessor.keepDeletedDatabaseIDs(elasticsearchParentRecordIDs);
                // This runs before the bulk delete is sent, so percolator processing has already
                // happened even if the bulk delete then fails and throws.
                parentPercolatorsProcessor.processForDeleted(); // the processing marks the percolators as done
            }
            PercolatorsProcessor childPercolatorsProcessor = null;
            if (childProcessingEnabled) {
                // score the deleted IDs against the match-all percolators within the child index
                Set<Percolator> childPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(es, esSettings.child.index);
                childPercolatorsProcessor = new PercolatorsProcessorImpl(es, esSettings.child.index, childPercolatorsFromIndex);
                // the following setting does apply only when "processForDeleted()" is called
                childPercolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000); // 10k for childs
                childPercolatorsProcessor.keepDeletedDatabaseIDs(elasticsearchChildRecordIDs);
                childPercolatorsProcessor.processForDeleted(); // the processing marks the percolators as done
            }

            /**
             * Delete the parent and child data in the Elasticsearch cluster
             */
            BulkRequest bulkRequest = new BulkRequest()//
                    .timeout(TimeValue.timeValueSeconds(60));

            // One bulk request carries all parent and child deletes with a 60-second timeout.
            // Deleting an ID that does not exist comes back as a not-found result, not as a failed
            // item, so it does not set hasFailures.
            for (String parentRecordId : elasticsearchParentRecordIDs) {
                bulkRequest.add(//
                        new DeleteRequest(esSettings.parent.index)//
                                .id(parentRecordId)//
                ); // the parent ID within Elasticsearch
            }
            if (childProcessingEnabled) {
                for (String childRecordId : elasticsearchChildRecordIDs) {
                    bulkRequest.add(//
                            new DeleteRequest(esSettings.child.index)//
                                    .id(childRecordId)//
                    ); // the child ID within Elasticsearch
                }
            }
            BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            // Bulk items are applied independently, so some deletes may already have taken effect
            // when this throws. The failure message is both logged and put into the exception.
            if (bulkResponse.hasFailures()) {
                LOG.log(Level.SEVERE, "Errors on bulk action: " + bulkResponse.buildFailureMessage());
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_DELETE_FAILED, //
                        "Failed to delete log service data. Elasticsearch error: ${error}", //
                        mapOf("error", bulkResponse.buildFailureMessage()));
            }
            LOG.fine("ES call done");

            // Copied into effectively final locals so the anonymous Callable can capture them. The
            // child processor stays null without a child index and is then not used.
            final PercolatorsProcessor finalParentPercolatorsProcessor = parentPercolatorsProcessor;
            final PercolatorsProcessor finalChildPercolatorsProcessor = childPercolatorsProcessor;
            // The task is returned unstarted. The caller has to run it, for example with run() or
            // an executor, and read get(): null means success, otherwise it is the caught
            // exception, which is also logged at SEVERE.
            return new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        percolatorsManager.informClientsAboutReplicatedData(es, esSettings.parent.index, finalParentPercolatorsProcessor);

                        if (childProcessingEnabled) {
                            percolatorsManager.informClientsAboutReplicatedData(es, esSettings.child.index, finalChildPercolatorsProcessor);
                        }
                        return null;
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, ex.getMessage(), ex);
                        return ex;
                    }
                }
            });// the end of the FutureTask
        } catch (IOException | ElasticsearchException | ElasticsearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, //
                    "Failed to delete Elasticsearch data.", ex);
        }
    }

    /**
     * Deletes specific children of one parent. Each child document ID is built from the pair
     * (parentId, childId), the same two-part shape used when reading a single child. Returns null
     * when the module instance has no child index; otherwise it runs child percolator processing
     * and one bulk delete, then returns an unstarted notification task.
     */
    @Override
    public FutureTask<Exception> deleteChildData(final LogServiceModuleInstance logServiceModuleInstance, final String parentId, final List<String> childIDs) //
            throws LogServiceException {

        LOG.info("deleteChildData moduleInstance=" + logServiceModuleInstance + ", parentId=" + parentId + ", childIDs=" + childIDs);

        try {
            final RestHighLevelClient esClient = es.getClient();
            final LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();

            final boolean childProcessingEnabled = esSettings.child != null;

            if (!childProcessingEnabled) {
                return null;
            }

            /**
             * Prepare the ES IDs
             */
            Set<String> elasticsearchChildRecordIDs = new HashSet<>();
            for (String childId : childIDs) {
                // Two-element key list: parentId first, then childId. For example ("42","3")
                // becomes ElasticsearchRecordID.create(["42","3"]), so only a child whose stored
                // ID was built from those two values in that order is matched.
                String childRecordId = ElasticsearchRecordID.create(asList(parentId, childId));
                elasticsearchChildRecordIDs.add(childRecordId);
            }

            // score the deleted IDs against the match-all percolators within the child index
            Set<Percolator> childPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(es, esSettings.child.index);
            PercolatorsProcessor childPercolatorsProcessor = new PercolatorsProcessorImpl(es, esSettings.child.index, childPercolatorsFromIndex);
            // the following setting does apply only when "processForDeleted()" is called
            childPercolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000); // 10k for childs
            childPercolatorsProcessor.keepDeletedDatabaseIDs(elasticsearchChildRecordIDs);
            childPercolatorsProcessor.processForDeleted(); // the processing marks the percolators as done

            /**
             * Delete the child data in the Elasticsearch cluster
             */
            BulkRequest bulkRequest = new BulkRequest()//
                    .timeout(TimeValue.timeValueSeconds(60));
            for (String childRecordId : elasticsearchChildRecordIDs) {
                bulkRequest.add(new DeleteRequest(esSettings.child.index).id(childRecordId)); // the child ID within Elasticsearch
            }
            BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            // As in the entry point that deletes parents, a failed child bulk is raised as an
            // exception here.
            if (bulkResponse.hasFailures()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_DELETE_FAILED, //
                        "Failed to delete log service data. Elasticsearch error: ${error}", //
                        mapOf("error", bulkResponse.buildFailureMessage()));
            }
            LOG.fine("ES call done");

            // Returned unstarted like the tasks in deleteData, but it informs clients about the
            // child index only.
            return new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        percolatorsManager.informClientsAboutReplicatedData(es, esSettings.child.index, childPercolatorsProcessor);
                        return null;
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, ex.getMessage(), ex);
                        return ex;
                    }
                }
            });// the end of the FutureTask
        } catch (IOException | ElasticsearchException | ElasticsearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, //
                    "Failed to delete Elasticsearch data.", ex);
        }
    }

    /**
     * Get all fields as elasticsearch index mappings
     *
     * @param fields
     * @return
     */
    public static Map<String, Object> fieldsAsElasticsearchMappingProperties(Map<String, Field> fields) {
        LOG.fine("fieldsAsElasticsearchMappingProperties fields=" + fields);
        // Builds the "properties" section of a mapping, comparing configured field types
        // case-insensitively. Fields flagged skipES are left out. A type not listed below gets no
        // entry, leaving that field to dynamic mapping and any dynamic templates. Example:
        // {amount: double, note: text} gives amount → {type: double} and note → text with raw and
        // lowercase keyword subfields.
        Map<String, Object> properties = new HashMap<>();
        if (fields != null && !fields.isEmpty()) {
            for (String fieldName : fields.keySet()) {
                Field field = fields.get(fieldName);
                if (field.skipES) {
                    continue;
                }
                // "binary" and "attachment" both map to a binary field. The checks below are
                // separate ifs, but every type name they test is distinct, so at most one of them
                // matches a field.
                if ("binary".equalsIgnoreCase(field.type) || "attachment".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, mapOf("type", "binary"));
                }
                if ("integer".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, mapOf("type", "integer"));
                }
                if ("long".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, mapOf("type", "long"));
                }
                if ("float".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, mapOf("type", "float"));
                }
                if ("double".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, mapOf("type", "double"));
                }
                if ("boolean".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, mapOf("type", "boolean"));
                }
                // "timestamp" maps to date with no format, so the index default applies.
                // "date:iso8601_millis" states its accepted formats explicitly.
                if ("timestamp".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, mapOf("type", "date"));
                }
                if ("date:iso8601_millis".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, mapOf("type", "date", "format", "strict_date_optional_time||epoch_millis"));
                }
                if ("text".equalsIgnoreCase(field.type)) {
                    // store 3 fields:
                    // the text field (for queries)
                    // the raw field (for sorting and exact term search)
                    // the lowercase version (for sorting and exact term search with lower case values)
                    properties.put(fieldName, mapOf("type", "text", //
                            "fields", mapOf(//
                                    "raw", mapOf("type", "keyword"),//
                                    "lowercase", mapOf("type", "keyword", "normalizer", "lowercaseNormalizer"))));
                }
            }
        }
        // Added unconditionally, so the result always contains this entry, even for null or empty
        // fields. It is the percolator-typed field that lets stored queries live in the same index
        // as the data.
        properties.put("_percolator_query", mapOf("type", "percolator"));
        return properties;
    }

    /**
     * Get all fields as elasticsearch index mappings
     *
     * @param fields
     * @return
     */
    private Map<String, Object> fieldsAsElasticsearchMapping(ElasticsearchService es, Map<String, Field> fields) {
        LOG.fine("fieldsAsElasticsearchMapping es=..., fields=" + fields);
        // Assembles the mapping body passed to createIndex in logData and to updateIndexMapping.
        // It holds dynamic_templates from the constructor when present, and properties from
        // fieldsAsElasticsearchMappingProperties.
        Map<String, Object> mapping = new HashMap<>();

        if (//
                defaultDynamicTemplates != null
                        && !defaultDynamicTemplates.isEmpty()) {
            mapping.put("dynamic_templates", defaultDynamicTemplates);
        }
        Map properties = ElasticsearchLogService.fieldsAsElasticsearchMappingProperties(fields);
        if (//
                properties != null
                        && !properties.isEmpty()) {
            mapping.put("properties", properties);
        }
        return mapping;
    }

    /**
     * Writes every entry of logData in one bulk request. Each parent, and each child when a child
     * index is configured, becomes either a full index request routed through the attachments
     * pipeline or, for partialUpdate entries, an update request that merges the given fields.
     * Indices and pipelines are prepared first under the static locks. Returns null when no
     * request was built, otherwise an unstarted task that passes the bulk response to the
     * percolator manager.
     */
    @Override
    public FutureTask<Exception> logData(final LogServiceModuleInstance logServiceModuleInstance, //
                                         final ZonedDateTime currentDateTime, //
                                         final LogData logData) throws LogServiceException {

        LOG.info("logData moduleInstance=" + logServiceModuleInstance + ", logData=...");

        try {
            final LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
            final LogServiceModuleInstance.Keys keysSettings = logServiceModuleInstance.getKeysSettings();
            final LogServiceModuleInstance.Fields fieldsSettings = logServiceModuleInstance.getFieldsSettings();
            final LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();

            final boolean childProcessingEnabled = esSettings.child != null;

            /**
             * Prepare parent index in lock
             */
            synchronized (PARENT_INDEX_LOCK) {
                try {
                    // prepareUsing receives a callback that creates the index with the default
                    // settings and a mapping built from the parent fields. The
                    // ElasticsearchService's index state decides whether the callback is called.
                    // Inside the lock, two concurrent calls in this JVM cannot run this
                    // preparation at the same time.
                    BpcIndexState parentIndexState = es.getIndexState(esSettings.parent.index);
                    parentIndexState.prepareUsing(new BpcIndexCreateCallable() {
                        @Override
                        public String createIndex(ElasticsearchService es) throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                            return es.createIndex(esSettings.parent.index, //
                                    defaultIndexCreationSettings, //
                                    fieldsAsElasticsearchMapping(ElasticsearchLogService.this.es, fieldsSettings.parent));
                        }
                    });
                    // The pipeline is created when missing. Every full index request below names
                    // it, so it has to exist before the bulk is sent.
                    if (!es.existsAttachmentsPipeline(esSettings.parent.index)) //
                    {
                        es.prepareAttachmentsPipeline(esSettings.parent.index);
                    }
                } catch (Exception ex) {
                    // Any preparation failure, checked or unchecked, is wrapped with the index
                    // name, and nothing is written for this call.
                    throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED, //
                            "Failed to prepare the parent index: ${error}", //
                            mapOf("index", esSettings.parent.index, "error", ex.getLocalizedMessage()), //
                            ex);
                }
            } // end of prepare parent index

            /**
             * Prepare child index in lock
             */
            if (childProcessingEnabled) {
                synchronized (CHILD_INDEX_LOCK) {
                    try {
                        BpcIndexState childIndexState = es.getIndexState(esSettings.child.index);
                        childIndexState.prepareUsing(new BpcIndexCreateCallable() {
                            @Override
                            public String createIndex(ElasticsearchService es) throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                                return es.createIndex(esSettings.child.index, //
                                        defaultIndexCreationSettings, //
                                        fieldsAsElasticsearchMapping(ElasticsearchLogService.this.es, fieldsSettings.child));
                            }
                        });
                        if (!es.existsAttachmentsPipeline(esSettings.child.index)) {
                            es.prepareAttachmentsPipeline(esSettings.child.index);
                        }
                    } catch (Exception ex) {
                        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED, //
                                "Failed to prepare the child index: ${error}", //
                                mapOf("index", esSettings.child.index, "error", ex.getLocalizedMessage()), //
                                ex);
                    }
                }
            } // end of prepare child index

            final RestHighLevelClient esClient = es.getClient();

            // The skip and timestamp sets are fetched once and reused for every entry in the
            // batch.
            Set<String> parentFieldsToSkip = fieldsSettings.getEsParentFieldsToSkip();
            Set<String> childFieldsToSkip = fieldsSettings.getEsChildFieldsToSkip();
            Set<String> parentTimestampFieldsInLowerCase = fieldsSettings.getParentTimestampFieldsInLowerCase();
            Set<String> childTimestampFieldsInLowerCase = fieldsSettings.getChildTimestampFieldsInLowerCase();

            BulkRequest bulkRequest = new BulkRequest()//
                    .timeout(TimeValue.timeValueSeconds(60));

            // log data toward ES
            for (LogData.LogDataEntry logDataEntry : logData.entries) {
                if (logDataEntry.parent != null) {
                    // all other action like checking forbidden fields must be added before adding your own fields

                    // NOTE: ES requires the IDs of the parent and child records, which must contain the parent record ID
                    Map<String, Object> parentData = createDataContainerWithLookupJoinData(logDataEntry.parent, lookupJoins);
                    // The steps run in a fixed order. Lookup joins come first, so joined fields
                    // are also filtered and converted. Skipped fields are removed before the ID is
                    // derived, so a key column that is also a skipped field makes createRecordId
                    // throw. Dates are formatted last, after sysdate placeholders are replaced
                    // using currentDateTime.
                    parentData = Fields.createDataContainerWithoutFieldsToSkip(parentData, parentFieldsToSkip);
                    parentData = Fields.createDataContainerWithReplacedSysdatePlaceholders(parentData, parentTimestampFieldsInLowerCase, currentDateTime, null);
                    parentData = createDataContainerWithConvertedValuesLikeElasticsearchNeedsThem(parentData);
                    // The ID is read from the converted record, so a date-typed key column
                    // contributes its formatted value.
                    String parentRecordId = createRecordId(keysSettings.parent.getIdColumnsAsList(), parentData);

                    // A partial update sends only the given fields as a doc merge and skips the
                    // attachments pipeline. The document must already exist, or that bulk item
                    // fails as missing.
                    if (logDataEntry.partialUpdate) {
                        UpdateRequest updateRequest = new UpdateRequest()//
                                .index(esSettings.parent.index)//
                                .id(parentRecordId).doc(parentData, XContentType.JSON);
                        bulkRequest.add(updateRequest);
                    } else {
                        IndexRequest indexRequest = new IndexRequest()//
                                .index(esSettings.parent.index)//
                                .id(parentRecordId)//
                                .source(parentData, XContentType.JSON); // the parent ID within Elasticsearch
                        indexRequest.setPipeline(es.getAttachmentsPipelineName(esSettings.parent.index));
                        bulkRequest.add(indexRequest);
                    }
                }
                // Children are written only when a child index exists; otherwise any children in
                // the entry are dropped without notice. Every child key column must be present in
                // each child map.
                if (childProcessingEnabled && logDataEntry.childs != null) {
                    for (Map<String, Object> childData : logDataEntry.childs) {
                        // all other action like checking forbidden fields must be added before adding your own fields
                        childData = createDataContainerWithLookupJoinData(childData, lookupJoins);
                        childData = Fields.createDataContainerWithoutFieldsToSkip(childData, childFieldsToSkip);
                        childData = Fields.createDataContainerWithReplacedSysdatePlaceholders(childData, childTimestampFieldsInLowerCase, currentDateTime, null);
                        childData = createDataContainerWithConvertedValuesLikeElasticsearchNeedsThem(childData);
                        String childRecordId = createRecordId(keysSettings.child.getIdColumnsAsList(), childData);

                        if (logDataEntry.partialUpdate) {
                            UpdateRequest updateRequest = new UpdateRequest()//
                                    .index(esSettings.child.index)//
                                    .id(childRecordId).doc(childData, XContentType.JSON);
                            bulkRequest.add(updateRequest);
                        } else {
                            IndexRequest indexRequest = new IndexRequest()//
                                    .index(esSettings.child.index)//
                                    .id(childRecordId)//
                                    .source(childData, XContentType.JSON); // the child ID within Elasticsearch
                            indexRequest.setPipeline(es.getAttachmentsPipelineName(esSettings.child.index));
                            bulkRequest.add(indexRequest);
                        }
                    } // end of iterating throught all childs
                }
            }

            // A batch that produced no requests, for example an empty batch or entries without
            // parent and children, returns null instead of sending an empty bulk.
            if (bulkRequest.numberOfActions() == 0) {
                return null;
            }

            BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            // Bulk items are applied independently, so items that succeeded stay written when this
            // throws.
            if (bulkResponse.hasFailures()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED, //
                        "Failed to bulk index the given log service data. Elasticsearch error: ${error}", //
                        mapOf("error", bulkResponse.buildFailureMessage()));
            }
            LOG.fine("ES call done");

            // The one bulk response, which covers both indices, is passed to
            // informClientsAboutReplicatedData once per index. Like the delete tasks, the task
            // returns null on success or the caught exception.
            return new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        percolatorsManager.informClientsAboutReplicatedData(es, esSettings.parent.index, bulkResponse);
                        if (childProcessingEnabled) {
                            percolatorsManager.informClientsAboutReplicatedData(es, esSettings.child.index, bulkResponse);
                        }
                        return null;
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, ex.getMessage(), ex);
                        return ex;
                    }
                }
            });
        } catch (IOException | ElasticsearchException | ElasticsearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, //
                    "Failed to log data in Elasticsearch.", ex);
        }
    }

    /**
     * Returns a new map in which java.sql.Date, java.sql.Timestamp and any other java.util.Date
     * values are replaced by es.formatForElasticsearch output. All other values, nulls included,
     * are copied unchanged. The two sql types are tested first because both extend java.util.Date;
     * testing java.util.Date first would send them to the generic overload.
     */
    private Map<String, Object> createDataContainerWithConvertedValuesLikeElasticsearchNeedsThem(//
            final Map<String, Object> data) { // input

        final Map<String, Object> result = new HashMap<>();

        for (Map.Entry<String, Object> stringObjectEntry : data.entrySet()) {
            String key = stringObjectEntry.getKey();
            Object value = stringObjectEntry.getValue();
            if (value instanceof java.sql.Date) {
                result.put(key, es.formatForElasticsearch((Date) value));
            } else if (value instanceof java.sql.Timestamp) {
                result.put(key, es.formatForElasticsearch((Timestamp) value));
            } else if (value instanceof java.util.Date) {
                result.put(key, es.formatForElasticsearch((java.util.Date) value));
            } else {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * @param logServiceModuleInstance
     * @throws LogServiceSettingsException
     * @throws ElasticsearchRelatedException
     */
    public void updateElasticsearchIndexMappings(//
            final LogServiceModuleInstance logServiceModuleInstance) //
            throws LogServiceSettingsException, //
            ElasticsearchRelatedException {

        LOG.info("updateElasticsearchIndexMappings logServiceModuleInstance=...");

        // Pushes the current field mapping to existing indices only; a missing index is left for
        // logData to create. Failures are logged at SEVERE rather than thrown, and a parent
        // failure does not stop the child update. A null instance does nothing.
        if (logServiceModuleInstance != null) {
            final LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
            final LogServiceModuleInstance.Fields fieldsSettings = logServiceModuleInstance.getFieldsSettings();

            final boolean childProcessingEnabled = esSettings.child != null;

            /**
             * Update the parent index
             */
            synchronized (PARENT_INDEX_LOCK) {
                // The existence check runs under the lock, so logData in this JVM cannot create
                // the index between this check and the update.
                if (//
                        es.existsIndex(esSettings.parent.index)) {
                    try {
                        es.updateIndexMapping(esSettings.parent.index, fieldsAsElasticsearchMapping(es, fieldsSettings.parent));
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Failed to update the parent index mapping (" + esSettings.parent.index + ") of the log service module instance: " + logServiceModuleInstance, ex);
                    }
                }
            }
            /**
             * Update the child index if allowed
             */
            if (childProcessingEnabled) {
                synchronized (CHILD_INDEX_LOCK) {
                    if (//
                            es.existsIndex(esSettings.child.index)) {
                        try {
                            es.updateIndexMapping(esSettings.child.index, fieldsAsElasticsearchMapping(es, fieldsSettings.child));
                        } catch (Exception ex) {
                            LOG.log(Level.SEVERE, "Failed to update the child index mapping (" + esSettings.child.index + ") of the log service module instance: " + logServiceModuleInstance, ex);
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns one page of parents that match the query and filters, sorted, each with its children
     * when addChilds is set and a child index exists. An out-of-range start or limit falls back to
     * a default. The parent index's max_result_window is set from es_data_view_limit, pages beyond
     * it are rejected, and total hit tracking is capped at es_data_count_limit.
     */
    @Override
    public LogData getLogData(//
                              final LogServiceModule logServiceModule, //
                              final LogServiceModuleInstance logServiceModuleInstance, //
                              final String timeZoneId, //
                              Integer start, //
                              Integer limit, //
                              final String parentQuery, //
                              final String parentFilter, //
                              final String parentSort, //
                              final String childSort, //
                              final boolean addChilds) //
            throws LogServiceException {

        LOG.info("getLogData logServiceModule=..., moduleInstance=..., timeZoneId=" + timeZoneId + ", start=" + start + ", limit=" + limit + ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter + ", parentSort="
                + parentSort + ", childSort=" + childSort + ", addChilds=" + addChilds);

        try {

            // Example: start -5 becomes 0, and a limit of 20000 or null becomes 100, while limit 0
            // is kept and requests an empty page.
            if (start == null || start < 0) {
                start = 0; // default
                LOG.finest("Not start parameter or out of range. Set start to " + start);
            }
            if (limit == null || limit < 0 || limit > 10_000) {
                limit = 100; // default
                LOG.finest("Not limit parameter or out of range. Set limit to " + limit);
            }

            final RestHighLevelClient esClient = es.getClient();
            final LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
            final LogServiceModuleInstance.Keys keysSettings = logServiceModuleInstance.getKeysSettings();

            // Both settings are read on every call and cast to Integer.
            int maxResultWindowSize = (Integer) logServiceModule.getConfiguration().getSetting("es_data_view_limit").getValue();
            int maxDataCount = (Integer) logServiceModule.getConfiguration().getSetting("es_data_count_limit").getValue();
            // Adapt the value for max_result_window
            try {
                // max_result_window on the parent index is set on every call. A failure is only
                // logged and the request continues, and the window check below still uses the
                // configured value.
                final Settings settings = //
                        Settings.builder()//
                                .put("max_result_window", maxResultWindowSize)//
                                .build();
                esClient.indices().putSettings( //
                        new UpdateSettingsRequest(esSettings.parent.index)//
                                .settings(settings), RequestOptions.DEFAULT);
            } catch (Exception e) {
                LOG.warning(e.getLocalizedMessage());
            }

            /**
             * Use the actual max_result_window value
             */
            if (start + limit > maxResultWindowSize) {
                // Example: with es_data_view_limit 10000, start 9950 and limit 100 give 10050 >
                // 10000 and are rejected. start 9900 and limit 100 end exactly at 10000 and pass.
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_QUERY_RANGE_LIMIT,  //
                        "Requested range ${from} - ${to} is breaking the configured limit (${settingName}) of ${maxResultWindowSize}", //
                        mapOf(//
                                "from", start, "to", start + limit, //
                                "settingName", "es_data_view_limit", "maxResultWindowSize", maxResultWindowSize));
            }

            EsIndexMapping parentIndexMapping = new EsIndexMapping(es.getMappingMetaData(esSettings.parent.index));

            // By default parents sort on their key columns descending and children on theirs
            // ascending.
            List<SortBuilder> parentSortBuilders = createSortBuilders(parentSort, keysSettings.parent.getIdColumnsAsList(), "DESC", parentIndexMapping);
            List<SortBuilder> childSortBuilders = null;

            String parentKeyFieldForChildQuery = null;
            if (addChilds) {
                final boolean childProcessingEnabled = esSettings.child != null;
                if (childProcessingEnabled) {
                    // The child mapping decides which field, derived from the first child key
                    // column, the child term query uses.
                    EsIndexMapping childIndexMapping = new EsIndexMapping(es.getMappingMetaData(esSettings.child.index));
                    childSortBuilders = createSortBuilders(childSort, keysSettings.child.getIdColumnsAsList(), "ASC", childIndexMapping);

                    // prepare parentKeyField for retrieving the childs
                    parentKeyFieldForChildQuery = childIndexMapping.getPreferredQueryFieldForIDs(keysSettings.child.getIdColumnsAsList().get(0));
                }
            }

            /**
             * Fetch parent data
             */
            SearchSourceBuilder ssb = new SearchSourceBuilder()//
                    .from(start)//
                    .size(limit)
                    .trackTotalHitsUpTo(maxDataCount);
            // Built with the same chain as the query-based deleteData, so equal inputs list the
            // same parents that a delete would remove.
            QueryBuilder esQuery = new EsQueryBuilder(esSettings.parent.index)//
                    .addSkipPercolatorDocumentsQuery()//
                    .addStringBasedQuery(parentQuery)//
                    .addQueriesForFilters(parentFilter, parentIndexMapping, timeZoneId) //
                    .buildAsBoolFilterQuery();

            ssb.query(esQuery);
            for (SortBuilder parentSortBuilder : parentSortBuilders) {
                ssb.sort(parentSortBuilder);
            }
            SearchRequest searchRequest = new SearchRequest()//
                    .indices(esSettings.parent.index) //
                    .source(ssb);
            LogData logData = new LogData();
            logData.entries = new ArrayList<>();
            // One plain search with from/size paging and no scroll; it is bounded by
            // max_result_window.
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            for (SearchHit hit : searchResponse.getHits().getHits()) {
                Map<String, Object> sourceAsMap = hit.getSourceAsMap();
                LogData.LogDataEntry logDataEntry = new LogData.LogDataEntry();
                logDataEntry.partialUpdate = false;
                logDataEntry.parent = sourceAsMap;
                logDataEntry.childs = null;
                // Children are fetched by a separate scroll per parent hit, matched on that hit's
                // document ID. A page of N parents therefore costs N child searches plus their
                // scroll calls.
                if (addChilds) {
                    final boolean childProcessingEnabled = esSettings.child != null;
                    if (childProcessingEnabled) {
                        Object parentId;
                        parentId = hit.getId();
                        logDataEntry.childs = getAllChildDocumentsOfParent(esSettings, parentKeyFieldForChildQuery, parentId, childSortBuilders);
                    }
                }
                logData.entries.add(logDataEntry);
            }

            return logData;
        } catch (IOException | ElasticsearchIndexNotFoundException | ElasticsearchIndexMappingNotFoundException | ElasticsearchException | ElasticsearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, //
                    "Failed to get log data from Elasticsearch.", ex);
        }
    }

    @Override
    public LogData getLogData(final LogServiceModuleInstance logServiceModuleInstance, //
                              final String parentId) throws LogServiceException {
        // Reads one parent by its document ID, built from parentId as a one-element key. When a
        // child index exists, it also reads all children of that parent, sorted by the child key
        // columns ascending. The child term query uses the raw parentId, not the built document
        // ID.
        LOG.info("getLogData moduleInstance=..., parentId=" + parentId);
        try {
            final RestHighLevelClient esClient = es.getClient();
            final LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
            final LogServiceModuleInstance.Keys keysSettings = logServiceModuleInstance.getKeysSettings();

            final String parentDocumentId = ElasticsearchRecordID.create(List.of(parentId));
            final Map<String, Object> parentDocument = fetchDocumentFromIndexById(esClient, esSettings.parent.index, parentDocumentId);

            final LogData.LogDataEntry logDataEntry = new LogData.LogDataEntry();
            logDataEntry.partialUpdate = false;
            logDataEntry.parent = parentDocument;
            logDataEntry.childs = null; // may be added below

            final boolean childProcessingEnabled = esSettings.child != null;
            if (childProcessingEnabled) {
                EsIndexMapping childIndexMapping= new EsIndexMapping(es.getMappingMetaData(esSettings.child.index));
                List<SortBuilder> childSortBuilders = createSortBuilders(null, keysSettings.child.getIdColumnsAsList(), "ASC", childIndexMapping);

                String parentKeyField = childIndexMapping.getPreferredQueryFieldForIDs(keysSettings.child.getIdColumnsAsList().get(0));

                logDataEntry.childs = getAllChildDocumentsOfParent(esSettings, parentKeyField, parentId, childSortBuilders);
            }
            LogData logData = new LogData();
            logData.entries = new ArrayList<>();
            logData.entries.add(logDataEntry);

            return logData;
        } catch (IOException | ElasticsearchIndexNotFoundException | ElasticsearchIndexMappingNotFoundException | ElasticsearchException | ElasticsearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, //
                    "Failed to get log data from Elasticsearch.", ex);
        }
    }

    @Override
    public LogData getLogData(final LogServiceModuleInstance logServiceModuleInstance, //
                              final String parentId, //
                              final String childId) throws LogServiceException {
        // Reads one parent and one child by GET; the child ID is built from (parentId, childId) as
        // in deleteChildData. Returns null when no child index exists. The entry is marked
        // partialUpdate, so passing it back to logData would send update requests instead of full
        // index requests.
        LOG.info("getLogData moduleInstance=..., parentId=" + parentId + ", childId=" + childId);
        try {
            final RestHighLevelClient esClient = es.getClient();
            final LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();

            final boolean childProcessingEnabled = esSettings.child != null;
            if (!childProcessingEnabled) {
                return null;
            }

            final String parentDocumentId = ElasticsearchRecordID.create(List.of(parentId));
            final Map<String, Object> parentDocument = fetchDocumentFromIndexById(esClient, esSettings.parent.index, parentDocumentId);

            final String childDocumentId = ElasticsearchRecordID.create(List.of(parentId, childId));
            final Map<String, Object> childDocument = fetchDocumentFromIndexById(esClient, esSettings.child.index, childDocumentId);

            final LogData.LogDataEntry logDataEntry = new LogData.LogDataEntry();
            logDataEntry.partialUpdate = true;
            logDataEntry.parent = parentDocument;
            logDataEntry.childs = new ArrayList<>();
            logDataEntry.childs.add(childDocument);

            LogData logData = new LogData();
            logData.entries = new ArrayList<>();
            logData.entries.add(logDataEntry);

            return logData;
        } catch (IOException | ElasticsearchException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, //
                    "Failed to get log data from Elasticsearch.", ex);
        }
    }

    private Map<String, Object> fetchDocumentFromIndexById(//
                                                    final RestHighLevelClient esClient,  //
                                                    final String index, //
                                                    final String documentId) throws IOException {
        LOG.info("fetchDocumentFromIndexById esClient=..., index=" + index + ", documentId=" + documentId);
        // A GET by ID with default options is realtime, so a document indexed just before is
        // visible without waiting for a refresh.
        GetRequest getReq = new GetRequest().index(index).id(documentId);
        GetResponse response = esClient.get(getReq, RequestOptions.DEFAULT);
        return response.getSourceAsMap();
    }

    public void dropIndices(final LogServiceModuleInstance logServiceModuleInstance) //
            throws LogServiceSettingsException, //
            ElasticsearchRelatedException {
        LOG.info("dropIndices moduleInstance=...");
        // Deletes a module instance's parent and child indices, each only when esSettings names it
        // and it exists. Each configured name is expanded through getIndexNamesWithAlias, and
        // every returned name is deleted. A null instance or null settings does nothing, and the
        // parent and child are checked independently.
        if (logServiceModuleInstance != null) {
            final LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();

            if (//
                    esSettings != null //
                            && esSettings.parent != null //
                            && es.existsIndex(esSettings.parent.index)) {
                Set<String> indexNames = es.getIndexNamesWithAlias(esSettings.parent.index);
                for (String name : indexNames) {
                    es.deleteIndex(name);
                }
            }
            if (//
                    esSettings != null //
                            && esSettings.child != null //
                            && es.existsIndex(esSettings.child.index)) {
                Set<String> indexNames = es.getIndexNamesWithAlias(esSettings.child.index);
                for (String name : indexNames) {
                    es.deleteIndex(name);
                }
            }
        }
    }

}
