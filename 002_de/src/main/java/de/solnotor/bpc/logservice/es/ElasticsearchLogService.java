/*
 * Stores, deletes and reads log service records in Elasticsearch, using a parent index and an
 * optional child index per module instance; the child index is enabled when the instance's Es
 * settings carry a child entry. Writes in logData first make sure each index exists, creating it
 * with a mapping built from the field settings. Each record then passes through lookup-join
 * enrichment, field skipping, sysdate replacement and date conversion, and joins one bulk request
 * under an ID built from its key columns. The delete and write methods return an unstarted
 * FutureTask that reports the change to percolator clients. Reads page through parent hits with
 * from/size and fetch each parent's children by scrolling the child index on the parent key field.
 */
package de.solnotor.bpc.logservice.es;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.es.BpcIndexCreateCallable;
import de.solnotor.bpc.core.es.BpcIndexState;
import de.solnotor.bpc.core.es.BpcIndexStateException;
import de.solnotor.bpc.core.es.querybuilder.EsIndexMapping;
import de.solnotor.bpc.core.es.querybuilder.EsQueryBuilder;
import de.solnotor.bpc.core.es.querybuilder.EsSortBuilder;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchIndexMappingNotFoundException;
import de.solnotor.bpc.core.exception.ElasticsearchIndexNotFoundException;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.Percolator;
import de.solnotor.bpc.core.percolators.PercolatorsManager;
import de.solnotor.bpc.core.percolators.PercolatorsProcessor;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.logservice.LogService;
import de.solnotor.bpc.logservice.LogServiceException;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.Es;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.Fields;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.Fields.Field;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.Keys;
import de.solnotor.bpc.logservice.LogServiceSettingsException;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogData.LogDataEntry;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;

/**
 * The Elasticsearch based implementation of the log service.
 */
public class ElasticsearchLogService implements LogService {

	private static final Logger LOG = Logger.getLogger(ElasticsearchLogService.class.getName());

	/**
	 * Source of the REST client and of the index helpers (state, creation, mappings, pipelines,
	 * date formatting) that every method goes through.
	 */
	private final ElasticsearchService es;
	private final PercolatorsManager percolatorsManager;
	/**
	 * Passed unchanged to every parent and child index creation in logData.
	 */
	private final Map<String, ?> defaultIndexCreationSettings;
	/**
	 * Placed under dynamic_templates in every mapping this class builds, but only when non-null
	 * and non-empty.
	 */
	private final List defaultDynamicTemplates;
	
	/**
	 * Static, so one lock is shared by all instances of this class in the JVM. Parent index
	 * preparation in logData and parent mapping updates never run at the same time, even for
	 * different indices.
	 */
	private static final Object PARENT_INDEX_LOCK = new Object();
	/**
	 * Same rule as the parent lock, for child index preparation and child mapping updates.
	 */
	private static final Object CHILD_INDEX_LOCK = new Object();
	
	/**
	 * All four dependencies are stored as given, without checks. The creation settings and
	 * templates are only read when an index is created or a mapping is updated.
	 */
	public ElasticsearchLogService(ElasticsearchService es, 
		PercolatorsManager percolatorsManager, Map<String, ?> defaultIndexCreationSettings,
		List defaultDynamicTemplates) {

		this.es = es;
		this.percolatorsManager = percolatorsManager;
		this.defaultIndexCreationSettings = defaultIndexCreationSettings;
		this.defaultDynamicTemplates = defaultDynamicTemplates;
	}

	/**
	 * Collects the value of each ID column from data, in idColumns order, and turns the values
	 * into the document ID with the helper the replication code uses. Throws
	 * LOG_SERVICE_ES_FIELD_MISSING when a column is absent or maps to null.
	 */
	private String createRecordId(List<String> idColumns, Map<String, Object> data) throws LogServiceException {

		LOG.fine("createRecordId idColumns=" + idColumns + ", data=...");
		
		// Create a case insensitive container with all data
		// Otherwise these keyField checks is failing because of case sensitivity.

		final Map<String, Object> caseInsensitiveMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// If data holds keys that differ only in case, only one of their values survives here: the
		// one putAll visits last.
		caseInsensitiveMap.putAll(data);

		Collection<Object> idColumnValues = new ArrayList<>();

		for (String idColumn : idColumns) {

			// data.get() is case sensitive

			Object value = caseInsensitiveMap.get(idColumn);
			// Example: idColumns [ORDER_ID] and data {order_id=7} finds 7. Data {order_id=null}
			// lands here exactly as if the column were missing.
			if (value == null) {

				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FIELD_MISSING,
						"Did not find the key field '${keyField}' in the log data entry: ${data}",
						MapUtil.mapOf("keyField", idColumn, "data", "" + caseInsensitiveMap));
			}

			idColumnValues.add(value);
		}

		return ReplicationJob.createElasticsearchRecordId(idColumnValues);
	}

	/**
	 * Public so other code can apply the same enrichment. Returns the input map itself when there
	 * are no join entries. Otherwise it returns a copy extended by each join's lookup data and
	 * leaves the input map unchanged.
	 */
	public Map<String, Object> createDataContainerWithLookupJoinData(Map<String, Object> data, LookupJoins lookupJoins) throws ElasticsearchRelatedException {

		if (lookupJoins == null || !lookupJoins.hasEntries()) {

			// No lookup joins entry is there.
			// We do not need to replace anything in the payload data.
			return data;
		}

		// Make a copy of the current data and extend it by the information of
		// the lookups
		
		Map<String, Object> result = new HashMap<>(data);

		// Joins run in list order and read their key from result. A join's key can therefore come
		// from data added by an earlier join, and later lookup entries overwrite same-named
		// original fields or earlier lookup entries.
		for (LookupJoin lookupJoin: lookupJoins.getEntries()) {
			
			Object value = result.get(lookupJoin.getKeyField());
			// A missing or null key value skips that join without any error.
			if (value != null) {

				// The returned keys already carry their prefix and are copied into the result
				// exactly as they are.
				Map<String, Object> alreadyPrefixedLookupData = lookupJoin.getAlreadyPrefixedLookupData(es, value);
				
				// And finally add these entries to the result
				for (Map.Entry<String, Object> alreadyPrefixedLookupDataEntry : alreadyPrefixedLookupData.entrySet()) {

					result.put(alreadyPrefixedLookupDataEntry.getKey(), alreadyPrefixedLookupDataEntry.getValue());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the Elasticsearch document IDs (hit IDs, not source values) of every child whose
	 * parentKeyField term equals parentId. Returns an empty set when the instance has no child
	 * index.
	 */
	private Set<String> getAllChildIDsOfParent(Es esSettings, String parentKeyField, String parentId) throws ElasticsearchRelatedException {

		LOG.info("getAllChildIDsOfParent esSettings=" + esSettings + ", parentKeyField=" + parentKeyField
				+ ", parentId=" + parentId);

		try {
			
			boolean childProcessingEnabled = esSettings.child != null;

			Set<String> result = new HashSet<>();
			
			if (childProcessingEnabled) {

				RestHighLevelClient esClient = es.getClient();

				// Only the parent key field is fetched from _source because just the hit IDs are
				// used. Pages hold 100 hits, and each scroll context is kept for 60 seconds
				// between calls.
				SearchRequest searchRequest = new SearchRequest()
					.indices(esSettings.child.index)
					.source(new SearchSourceBuilder()
						// Reduce the result data to only contain the parent key field
						.fetchSource(new String[] {parentKeyField}, null)
						.size(100)
						.query(QueryBuilders.constantScoreQuery(QueryBuilders.termQuery(parentKeyField, parentId))))
					.scroll(new TimeValue(60000));

				SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

				// The first page is consumed before scrolling, and the loop ends on the first
				// empty page. Example: 250 matches give pages of 100, 100 and 50, then an empty
				// one, which costs one search and three scroll calls. Zero matches still cost one
				// scroll call.
				do {
					
					for (SearchHit hit : searchResponse.getHits().getHits()) {

						result.add(hit.getId());
					}

					searchResponse = esClient.scroll(new SearchScrollRequest(searchResponse.getScrollId())
						.scroll(new TimeValue(60000)), RequestOptions.DEFAULT);
					
				} while (searchResponse.getHits().getHits().length != 0);

				// Hands the final, empty response to the service so its scroll context can be
				// released.
				es.releaseScrollId(searchResponse);
			}

			return result;

		} catch (IOException ex) {

			throw new ElasticsearchRelatedException(ex);

		} catch (ElasticsearchException ex) {

			throw new ElasticsearchRelatedException(ex);
		}
	}
	
	/**
	 * Uses the same scroll loop as getAllChildIDsOfParent but returns each child's full _source,
	 * ordered by childSortBuilders; null sort builders mean no explicit sort. parentId is used
	 * unchanged as the term value, so its type and form must match what the child index stores in
	 * parentKeyField.
	 */
	private List<Map<String, Object>> getAllChildDocumentsOfParent(Es esSettings, String parentKeyField, Object parentId, List<SortBuilder> childSortBuilders) throws ElasticsearchRelatedException {

		LOG.info("getAllChildDocumentsOfParent esSettings=" + esSettings + ", parentKeyField=" + parentKeyField
				+ ", parentId=" + parentId + ", childSortBuilders=" + childSortBuilders);

		try {

			List<Map<String, Object>> result = new ArrayList<>();

			RestHighLevelClient esClient = es.getClient();
			
			SearchSourceBuilder ssb = new SearchSourceBuilder()
				.size(100)
				.query(QueryBuilders.constantScoreQuery(QueryBuilders.termQuery(parentKeyField, parentId)));
			
			if (childSortBuilders != null) {
				
				for (SortBuilder childSortBuilder: childSortBuilders) {
					ssb.sort(childSortBuilder);
				}
			}

			SearchRequest searchRequest = new SearchRequest()
				.indices(esSettings.child.index)
				.source(ssb)
				.scroll(new TimeValue(60000));
				
			SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

			do {
				
				for (SearchHit hit : searchResponse.getHits().getHits()) {

					result.add(hit.getSourceAsMap());
				}

				searchResponse = esClient.scroll(new SearchScrollRequest(searchResponse.getScrollId())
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
	 * Non-empty compact sort instructions take precedence, and the key fields are then ignored.
	 * Otherwise one sort is added per key field in keyFieldsDirection, in key order. Example: no
	 * instructions, keys [A, B] and DESC give A DESC, then B DESC.
	 */
	private List<SortBuilder> createSortBuilders(String sortInstructions, List<String> keyFields, String keyFieldsDirection, EsIndexMapping indexMapping) {
		
		if (!StringUtil.isNullOrEmpty(sortInstructions)) {

			return EsSortBuilder.init(indexMapping)
				.addSortFromCompactFormat(sortInstructions)
				.build();
		}

		EsSortBuilder esSortBuilder = EsSortBuilder.init(indexMapping);

		if (keyFields != null) {

			for (String keyField: keyFields) {
				
				esSortBuilder.addSort(keyField, keyFieldsDirection);
			}
		}
		
		return esSortBuilder.build();
	}
	
	/**
	 * Deletes parent records by ID in one bulk request, together with every child found under each
	 * parent when child processing is on. Each parent ID becomes a document ID from a one-element
	 * key list. Percolator processing for the deletion runs before the bulk call, while the
	 * documents still exist.
	 */
	@Override
	public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException {

		LOG.info("deleteData moduleInstance=" + moduleInstance + ", parentIDs=" + parentIDs);

		try {

			RestHighLevelClient esClient = es.getClient();
		
			Es esSettings = moduleInstance.getEsSettings();
			Keys keysSettings = moduleInstance.getKeysSettings();
			// Child processing is on exactly when the Es settings carry a child entry; every
			// method repeats this check.
			boolean childProcessingEnabled = esSettings.child != null;
			
			// Collect all document IDs in order to delete them in a bulk request
			
			Set<String> elasticsearchParentRecordIDs = new HashSet<>();
			
			// A Set drops duplicate parent IDs, so each delete request is added only once.
			for (String parentId: parentIDs) {

				String parentRecordId = ReplicationJob.createElasticsearchRecordId(Arrays.asList(parentId));
				elasticsearchParentRecordIDs.add(parentRecordId);	
			}
			
			Set<String> elasticsearchChildRecordIDs = null;
			
			if (childProcessingEnabled) {

				// Children are matched on the first child ID column, queried with the raw parent
				// ID as the term value.
				String parentKeyField = keysSettings.child.getIdColumnsAsList().get(0);
				
				elasticsearchChildRecordIDs = new HashSet<>();
				
				for (String parentId: parentIDs) {
	
					// Collect all the document IDs of the child documents
					// of the given parentId and add them to the list of
					// deleted child document IDs as well.
					//
					// This way we are able to inform the registered clients
					// about the deleted child documents as well.
				
					Set<String> childIDs = getAllChildIDsOfParent(esSettings, parentKeyField, parentId);
					elasticsearchChildRecordIDs.addAll(childIDs);
				}
			}
			
			// All collected record IDs are deleted with a single bulk request.

			PercolatorsProcessor parentPercolatorsProcessor = null;
			
			{
				// Send the deleted document IDs to the percolators of this index

				// Handle parent percolators
				Set<Percolator> parentPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(es, esSettings.parent.index);
				// The processor is capped at 10000 tracked record IDs. It is given the parent
				// document IDs and processed here, before the bulk delete below.
				parentPercolatorsProcessor = new PercolatorsProcessor(es, esSettings.parent.index, parentPercolatorsFromIndex);
				
				// Limit the number of record IDs the processor keeps track of
				parentPercolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000L);

				parentPercolatorsProcessor.keepDeletedDatabaseIDs(elasticsearchParentRecordIDs);
				
				parentPercolatorsProcessor.processForDeleted();
			}
	
			PercolatorsProcessor childPercolatorsProcessor = null;
			
			if (childProcessingEnabled) {
				
				// Handle child percolators
				Set<Percolator> childPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(es, esSettings.child.index);
				// Built only when a child index exists; otherwise it stays null and is never used.
				childPercolatorsProcessor = new PercolatorsProcessor(es, esSettings.child.index, childPercolatorsFromIndex);

				// Limit the number of record IDs the processor keeps track of
				childPercolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000L);

				childPercolatorsProcessor.keepDeletedDatabaseIDs(elasticsearchChildRecordIDs);
				
				childPercolatorsProcessor.processForDeleted();
			}
			
			// Perform the real ES call here
			
			BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
	
			for (String parentRecordId: elasticsearchParentRecordIDs) {

				// Each delete targets the parent index name from the settings. Deleting an ID that
				// does not exist yields a not_found item, which Elasticsearch does not count as a
				// bulk failure.
				bulkRequest.add(new DeleteRequest(esSettings.parent.index).id(parentRecordId));
			}
			
			if (childProcessingEnabled) {
				
				for (String childRecordId: elasticsearchChildRecordIDs) {
	
					bulkRequest.add(new DeleteRequest(esSettings.child.index).id(childRecordId));
				}
			}
	
			// One synchronous bulk call with a 60 second timeout covers the parent and child
			// deletes together.
			BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
			
			// Any failed item makes the whole call throw, although items that succeeded stay
			// deleted and the percolator processing above has already run.
			if (bulkResponse.hasFailures()) {
	
				LOG.log(Level.SEVERE, "Errors on bulk action: " + bulkResponse.buildFailureMessage());
	
				// As in deleteChildData, a bulk failure throws.
				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_DELETE_FAILED,
					"Failed to delete log service data. Elasticsearch error: ${error}",
					MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
			}
	
			LOG.fine("ES call done");
			
			// Create a task which informs the clients about the deleted data
			final PercolatorsProcessor finalParentPercolatorsProcessor = parentPercolatorsProcessor;
			// Effectively final copies, so the anonymous Callable can capture the processors.
			final PercolatorsProcessor finalChildPercolatorsProcessor = childPercolatorsProcessor;
	
			// The task is not run here; the caller must run it. call() returns the exception
			// instead of throwing it, so a failed parent notification also skips the child
			// notification.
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
			});

		} catch (IOException|ElasticsearchException|ElasticsearchRelatedException ex) {

			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
					"Failed to delete Elasticsearch data.", ex);		}
	}

	/**
	 * Deletes selected children of one parent, building each child document ID from the key list
	 * [parentId, childId]. When the instance has no child index it returns null without calling
	 * Elasticsearch. Otherwise it returns an unstarted notification task, as deleteData does.
	 */
	@Override
	public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs) throws LogServiceException {
		
		LOG.info("deleteChildData moduleInstance=" + moduleInstance + ", parentId=" + parentId + ", childIDs=" + childIDs);

		try {

			RestHighLevelClient esClient = es.getClient();
		
			Es esSettings = moduleInstance.getEsSettings();
			boolean childProcessingEnabled = esSettings.child != null;
			
			if (!childProcessingEnabled) {

				return null;
			}
			
			// Collect all document IDs in order to delete them in a bulk request

			Set<String> elasticsearchChildRecordIDs = new HashSet<>();

			// Example: parentId P and childIDs [c1, c1, c2] give two delete requests, because the
			// Set keeps one ID per distinct pair.
			for (String childId : childIDs) {

				String childRecordId = ReplicationJob.createElasticsearchRecordId(Arrays.asList(parentId, childId));
				elasticsearchChildRecordIDs.add(childRecordId);
			}

			// Handle child percolators
			Set<Percolator> childPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(es, esSettings.child.index);
			PercolatorsProcessor childPercolatorsProcessor = new PercolatorsProcessor(es, esSettings.child.index, childPercolatorsFromIndex);
			// As in deleteData, percolator processing runs before the bulk delete, with the same
			// 10000 ID cap.
			childPercolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000L);
			childPercolatorsProcessor.keepDeletedDatabaseIDs(elasticsearchChildRecordIDs);
			childPercolatorsProcessor.processForDeleted();

			// Perform the real ES call here

			BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));

			for (String childRecordId: elasticsearchChildRecordIDs) {

				bulkRequest.add(new DeleteRequest(esSettings.child.index).id(childRecordId));
			}
	
			BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
	
			if (bulkResponse.hasFailures()) {

				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_DELETE_FAILED,
					"Failed to delete log service data. Elasticsearch error: ${error}",
					MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
			}
			
			LOG.fine("ES call done");
	
			// Create a task which informs the clients about the deleted data
			
			return new FutureTask<>(new Callable<Exception>() {
	
				@Override
				public Exception call() {
	
					try {

						// Reports the deletions recorded by the processor to clients of the child
						// index only.
						percolatorsManager.informClientsAboutReplicatedData(es, esSettings.child.index, childPercolatorsProcessor);
						
						return null;
	
					} catch (Exception ex) {
	
						LOG.log(Level.SEVERE, ex.getMessage(), ex);
						
						return ex;
					}
				}
			});

		} catch (IOException|ElasticsearchException|ElasticsearchRelatedException ex) {

			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to delete Elasticsearch data.", ex);
		}
	}

	/**
	 * Create a properties mapping container for elasticsearch with the given
	 * fields. The percolator query property is always added.
	 */
	public static Map<String, Object> fieldsAsElasticsearchMappingProperties(Map<String, Field> fields) {

		LOG.fine("fieldsAsElasticsearchMappingProperties fields=" + fields);
		
		// Maps configured field types, compared case-insensitively, to explicit Elasticsearch
		// types. Unlisted types and skipES fields get no entry and are left to dynamic mapping.
		// Example: {amount: DOUBLE, note: Text, x: other} maps amount as double and note as text
		// with raw and lowercase keyword subfields, and gives x nothing.
		Map<String, Object> properties = new HashMap<>();
		
		if (fields != null && !fields.isEmpty()) {

			for (String fieldName : fields.keySet()) {

				// Each value must be non-null, because skipES is read without a check.
				Field field = fields.get(fieldName);

				if (field.skipES) {
					// This field wants not to be in Elasticsearch
					continue;
				}

				// Both binary and attachment fields are stored with the binary type.
				if ("binary".equalsIgnoreCase(field.type) || "attachment".equalsIgnoreCase(field.type)) {

					properties.put(fieldName, MapUtil.mapOf("type", "binary"));
				}

				if ("integer".equalsIgnoreCase(field.type)) {

					properties.put(fieldName, MapUtil.mapOf("type", "integer"));
				}

				if ("long".equalsIgnoreCase(field.type)) {

					properties.put(fieldName, MapUtil.mapOf("type", "long"));
				}

				if ("float".equalsIgnoreCase(field.type)) {

					properties.put(fieldName, MapUtil.mapOf("type", "float"));
				}

				if ("double".equalsIgnoreCase(field.type)) {

					properties.put(fieldName, MapUtil.mapOf("type", "double"));
				}

				if ("boolean".equalsIgnoreCase(field.type)) {

					properties.put(fieldName, MapUtil.mapOf("type", "boolean"));
				}
				
				// No format is given, so Elasticsearch's default date formats apply.
				if ("timestamp".equalsIgnoreCase(field.type)) {

					// Uses the default date format of Elasticsearch
					properties.put(fieldName, MapUtil.mapOf("type", "date"));
				}
				
				// Accepts either an ISO style date string with an optional time part or a number
				// of epoch milliseconds.
				if ("date:iso8601_millis".equalsIgnoreCase(field.type)) {
					
					properties.put(fieldName, MapUtil.mapOf(
						"type", "date",
						"format", "strict_date_optional_time||epoch_millis"));
				}

				// raw gives an exact-match keyword, and lowercase gives a keyword passed through
				// lowercaseNormalizer. That normalizer must be defined in the index settings, or
				// the mapping is rejected.
				if ("text".equalsIgnoreCase(field.type)) {

					properties.put(fieldName, MapUtil.mapOf(
						"type", "text",
						"fields", MapUtil.mapOf(
							"raw", MapUtil.mapOf("type", "keyword"),
							"lowercase", MapUtil.mapOf("type", "keyword", "normalizer", "lowercaseNormalizer"))
						));
				}
			}
		}

		// Always have this

		properties.put("_percolator_query", MapUtil.mapOf("type", "percolator"));

		// Never empty, because the percolator entry is present even for null or empty fields.
		return properties;
	}

	/**
	 * Create a mapping container for an Elasticsearch index based on the
	 * fields container configuration of the log service module instance.
	 *
	 * The fields may be null or empty.
	 */
	private Map<String, Object> fieldsAsElasticsearchMapping(ElasticsearchService es, Map<String, Field> fields) {

		LOG.fine("fieldsAsElasticsearchMapping es=..., fields=" + fields);
		
		// Used both for index creation in logData and for mapping updates. dynamic_templates is
		// set only when templates are configured.
		Map<String, Object> mapping = new HashMap<>();

		if (defaultDynamicTemplates != null && !defaultDynamicTemplates.isEmpty()) {

			mapping.put("dynamic_templates", defaultDynamicTemplates);
		}
		
		Map properties = fieldsAsElasticsearchMappingProperties(fields);
		
		if (properties != null && !properties.isEmpty()) {

			mapping.put("properties", properties);
		}

		return mapping;
	}

	/**
	 * Prepares the indices, then writes every parent and child record of logData in one bulk
	 * request. currentDateTime replaces sysdate placeholders in timestamp fields. Returns null
	 * when there was nothing to write; otherwise returns an unstarted task that notifies
	 * percolator clients from the bulk response.
	 */
	@Override
	public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, LogData logData) throws LogServiceException {
		
		LOG.info("logData moduleInstance=" + moduleInstance + ", logData=...");
		
		try {

			Es esSettings = moduleInstance.getEsSettings();
			Keys keysSettings = moduleInstance.getKeysSettings();
			Fields fieldsSettings = moduleInstance.getFieldsSettings();
			LookupJoins lookupJoins = moduleInstance.getLookupJoins();
			boolean childProcessingEnabled = esSettings.child != null;
			
			// Create the parent and child index if there is not one

			// One time creation of the parent index
			synchronized (PARENT_INDEX_LOCK) {
				
				// Holding the static lock keeps two calls from preparing a parent index at the
				// same time.
				try {
					
					BpcIndexState parentIndexState = es.getIndexState(esSettings.parent.index);
					
					// isPrepared gets a callback that creates the index with this class's settings
					// and mapping, prepares its attachments pipeline and returns the physical
					// index name. A false result is turned into an exception below.
					if (parentIndexState.isPrepared(es, new BpcIndexCreateCallable() {
						
						@Override
						public String createIndex() throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
							
							String physicalIndexName = es.createIndex(esSettings.parent.index, defaultIndexCreationSettings, 
								fieldsAsElasticsearchMapping(es, fieldsSettings.parent));

							es.prepareAttachmentsPipeline(esSettings.parent.index);

							return physicalIndexName;
						}
					})) {
						
						// The parent index is prepared.
						
					} else {
						
						throw new BpcIndexStateException("The log service parent index '" 
							+ parentIndexState.getIndexName()
							+ "' for alias '"
							+ parentIndexState.getAlias()
							+ "' is somehow not prepared.");
					}
					
					LOG.fine("The parent index '" 
						+ parentIndexState.getIndexName()
						+ "' for alias '"
						+ parentIndexState.getAlias()
						+ "' is prepared and can be used for logging.");

				} catch (Exception ex) {

					// Any failure here, including the not-prepared case, is wrapped with the index
					// name, and no record is written.
					throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED,
						"Failed to prepare the parent index: ${error}",
						MapUtil.mapOf(
							"index", esSettings.parent.index,
							"error", ex.getLocalizedMessage()),
						ex);
				}
			}

			// One time creation of the child index
			if (childProcessingEnabled) {
				
				// The child index is prepared under its own lock, only after the parent index is
				// ready.
				synchronized (CHILD_INDEX_LOCK) {
					
					try {
						
						BpcIndexState childIndexState = es.getIndexState(esSettings.child.index);
						
						if (childIndexState.isPrepared(es, new BpcIndexCreateCallable() {
							
							@Override
							public String createIndex() throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
								
								String physicalIndexName = es.createIndex(esSettings.child.index, defaultIndexCreationSettings,
									fieldsAsElasticsearchMapping(es, fieldsSettings.child));
								
								es.prepareAttachmentsPipeline(esSettings.child.index);

								return physicalIndexName;
							}
						})) {
							
							// The child index is prepared.
							
						} else {
							
							throw new BpcIndexStateException("The log service child index '" 
								+ childIndexState.getIndexName()
								+ "' for alias '"
								+ childIndexState.getAlias()
								+ "' is somehow not prepared.");
						}

						LOG.fine("The child index '" 
							+ childIndexState.getIndexName()
							+ "' for alias '"
							+ childIndexState.getAlias()
							+ "' is prepared and can be used for logging.");

					} catch (Exception ex) {
						
						throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED,
							"Failed to prepare the child index: ${error}",
							MapUtil.mapOf(
								"index", esSettings.child.index,
								"error", ex.getLocalizedMessage()),
							ex);
					}
				}
			}
			
			RestHighLevelClient esClient = es.getClient();

			// The skip and timestamp sets are read once and reused for every entry.
			Set<String> parentFieldsToSkip = fieldsSettings.getEsParentFieldsToSkip();
			Set<String> childFieldsToSkip = fieldsSettings.getEsChildFieldsToSkip();
			
			Set<String> parentTimestampFieldsInLowerCase = fieldsSettings.getParentTimestampFieldsInLowerCase();
			Set<String> childTimestampFieldsInLowerCase = fieldsSettings.getChildTimestampFieldsInLowerCase();
			
 			// One bulk request holds all entries and is sent with a 60 second timeout.
 			BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));

			for (LogDataEntry logDataEntry : logData.entries) {

				// An entry without parent data can still carry children, which are then written on
				// their own.
				if (logDataEntry.parent != null) {
					
					// Manipulate the data a bit
					// 
					// 1. Add the lookup join data.
					// 2. Skip the fields to skip at this stage.
					// 3. Replace the sysdate placeholders in the timestamp fields with the current date time.
					// 4. Convert the values into the form Elasticsearch needs.

					Map<String, Object> parentData = logDataEntry.parent;
					
					// The order of these steps matters. Joined fields also pass through the skip
					// filter and sysdate replacement. The ID is built only after date conversion,
					// so a date key column contributes its formatted value.
					parentData = createDataContainerWithLookupJoinData(parentData, lookupJoins);

					parentData = Fields.createDataContainerWithoutFieldsToSkip(parentData, parentFieldsToSkip);

					parentData = Fields.createDataContainerWithReplacedSysdatePlaceholders(parentData, 
						parentTimestampFieldsInLowerCase, currentDateTime, null);

					parentData = createDataContainerWithConvertedValuesLikeElasticsearchNeedsThem(parentData);
					
					// Use the same ID generation as the replication module.
					
					String parentRecordId = createRecordId(keysSettings.parent.getIdColumnsAsList(), parentData);
					
					// A partial update merges parentData into the stored document. Updating a
					// document that does not yet exist fails, and that bulk item counts as a
					// failure.
					if (logDataEntry.partialUpdate) {

						// Use partial update in order to continue to overwrite data
						// from only partial data. This way child data which is already
						// logged before is not overwritten/deleted.

						UpdateRequest updateRequest = new UpdateRequest()
							.index(esSettings.parent.index)
							.id(parentRecordId)
							.doc(parentData, XContentType.JSON);

						bulkRequest.add(updateRequest);
						
					} else {

						// A full index replaces the stored document and routes it through the
						// index's attachments pipeline. Update requests above do not use the
						// pipeline.
						IndexRequest indexRequest = new IndexRequest()
							.index(esSettings.parent.index)
							.id(parentRecordId)
							.source(parentData, XContentType.JSON);
						
						indexRequest.setPipeline(es.getAttachmentsPipelineName(esSettings.parent.index));

						bulkRequest.add(indexRequest);
					}
				}

				// When the instance has no child index, children are dropped without notice.
				if (childProcessingEnabled) {
					
					if (logDataEntry.childs != null) {
	
						for (Map<String, Object> childData : logDataEntry.childs) {
	
							// Manipulate the data a bit.
							// Skip the fields to skip at this stage
							
							childData = createDataContainerWithLookupJoinData(childData, lookupJoins);
							
							childData = Fields.createDataContainerWithoutFieldsToSkip(childData, childFieldsToSkip);

							childData = Fields.createDataContainerWithReplacedSysdatePlaceholders(childData, 
								childTimestampFieldsInLowerCase, currentDateTime, null);

							childData = createDataContainerWithConvertedValuesLikeElasticsearchNeedsThem(childData);
							
							// Use the same ID generation as the replication module.
							
							String childRecordId = createRecordId(keysSettings.child.getIdColumnsAsList(), childData);
							
							if (logDataEntry.partialUpdate) {
	
								// Use partial update in order to continue to overwrite data
								// from only partial data. This way child data which is already
								// logged before is not overwritten/deleted.
	
								UpdateRequest updateRequest = new UpdateRequest()
									.index(esSettings.child.index)
									.id(childRecordId)
									.doc(childData, XContentType.JSON);
	
								bulkRequest.add(updateRequest);
								
							} else {
	
								IndexRequest indexRequest = new IndexRequest()
									.index(esSettings.child.index)
									.id(childRecordId)
									.source(childData, XContentType.JSON);
								
								indexRequest.setPipeline(es.getAttachmentsPipelineName(esSettings.child.index));

								bulkRequest.add(indexRequest);
							}
						}
					}
				}
			}

			// An empty bulk request is never sent, and the caller gets null instead of a task.
			// This happens, for example, when every entry has no parent and no children.
			if (bulkRequest.numberOfActions() == 0) {
				return null;
			}

			BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);

			// One failed item makes the call throw, even though the other items of the bulk
			// request are already written.
			if (bulkResponse.hasFailures()) {

				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED, 
					"Failed to bulk index the given log service data. Elasticsearch error: ${error}",
					MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
			}
			
			LOG.fine("ES call done");
			
			return new FutureTask<>(new Callable<Exception>() {

				@Override
				public Exception call() {
					
					try {
					
						// The same bulk response is given for both indices.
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
						
		} catch (IOException|ElasticsearchException|ElasticsearchRelatedException ex) {

			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to log data in Elasticsearch.", ex);
		}
	}
	
	/**
	 * Copies data into a new map, replacing java.sql.Date, java.sql.Timestamp and java.util.Date
	 * values with the service's formatted form. Only top-level values are converted; nested maps
	 * and everything else are copied as they are.
	 */
	private Map<String, Object> createDataContainerWithConvertedValuesLikeElasticsearchNeedsThem(Map<String, Object> data) {
		
		Map<String, Object> result = new HashMap<>();

		for (Entry<String, Object> stringObjectEntry: data.entrySet()) {
			
			String key = stringObjectEntry.getKey();
			Object value = stringObjectEntry.getValue();
			
			// The SQL types are tested first because both extend java.util.Date. Testing
			// java.util.Date first would send them to its overload.
			if (value instanceof java.sql.Date) {
				
				result.put(key, es.formatForElasticsearch((java.sql.Date) value));
				
			} else if (value instanceof java.sql.Timestamp) {
				
				result.put(key, es.formatForElasticsearch((java.sql.Timestamp) value));
				
			} else if (value instanceof java.util.Date) {
				
				result.put(key, es.formatForElasticsearch((java.util.Date) value));
				
			} else { // The rest...
			
				result.put(key, value);
			}
		}
		
		return result;
	}
	
	/**
	 * Pushes the current field-based mapping to indices that already exist; missing indices are
	 * left for logData to create. Failures are only logged, so the method returns normally, and a
	 * null instance does nothing.
	 */
	public void updateElasticsearchIndexMappings(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceSettingsException, ElasticsearchRelatedException {

		LOG.info("updateElasticsearchIndexMappings logServiceModuleInstance=...");
		
		if (logServiceModuleInstance != null) {

			Es esSettings = logServiceModuleInstance.getEsSettings();
			Fields fieldsSettings = logServiceModuleInstance.getFieldsSettings();
			
			boolean childProcessingEnabled = esSettings.child != null;
			
			synchronized (PARENT_INDEX_LOCK) {
				
				if (es.existsIndex(esSettings.parent.index)) {

					try {

						// Elasticsearch accepts new fields here but rejects a type change of an
						// existing field; such a rejection ends up in the log below.
						es.updateIndexMapping(esSettings.parent.index,
							fieldsAsElasticsearchMapping(es, fieldsSettings.parent));

					} catch (Exception ex) {

						LOG.log(Level.SEVERE, "Failed to update the parent index mapping ("
							+ esSettings.parent.index
							+ ") of the log service module instance: " + logServiceModuleInstance, ex);
					}
				}
			}
			
			if (childProcessingEnabled) {
				
				synchronized (CHILD_INDEX_LOCK) {
					
					if (es.existsIndex(esSettings.child.index)) {

						try {
								
							es.updateIndexMapping(esSettings.child.index,
								fieldsAsElasticsearchMapping(es, fieldsSettings.child));

						} catch (Exception ex) {

							LOG.log(Level.SEVERE, "Failed to update the child index mapping ("
								+ esSettings.child.index
								+ ") of the log service module instance: " + logServiceModuleInstance, ex);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads one page of parent records matching the query and filter, optionally with all children
	 * of each hit. start defaults to 0 and limit to 100 when missing or out of range. A page whose
	 * end passes es_data_view_limit is refused.
	 */
	@Override
	public LogData getLogData(LogServiceModule logServiceModule, LogServiceModuleInstance moduleInstance,
			String timeZoneId, Integer start, Integer limit,
			String parentQuery, String parentFilter,
			String parentSort, String childSort, boolean addChilds) throws LogServiceException {

		LOG.info("getLogData logServiceModule=..., moduleInstance=..., timeZoneId=" + timeZoneId + ", start=" + start + ", limit=" + limit + ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter + ", parentSort=" + parentSort + ", childSort=" + childSort + ", addChilds=" + addChilds);
		
		try {

			if ((start == null) || (start < 0)){

				start = 0;

				LOG.finest("Not start parameter or out of range. Set start to " + start);
			}

			// Example: a limit of 20000 becomes 100, while a limit of 0 stays 0 and returns no
			// hits.
			if ((limit == null) || (limit < 0) || (limit > 10000)){

				limit = 100;

				LOG.finest("Not limit parameter or out of range. Set limit to " + limit);
			}

			RestHighLevelClient esClient = es.getClient();
			Es esSettings = moduleInstance.getEsSettings();
			Keys keysSettings = moduleInstance.getKeysSettings();
            
			// Get the max_result_window value of the logData module instance → es_data_view_limit
			// The "max_result_window" defines the maximum number of hits we can display in the data mining module.
			int maxResultWindowSize = (int) logServiceModule.getConfiguration().getSetting("es_data_view_limit").getValue();
			// Both settings are cast to int, so their values must be Integer objects; any other
			// type makes the cast throw.
			int maxDataCount = (int) logServiceModule.getConfiguration().getSetting("es_data_count_limit").getValue();

			try {

				// Sets max_result_window on the parent index on every call. A failure only logs a
				// warning, and the range check below still uses the configured value.
				Settings settings = Settings.builder()
						.put("max_result_window", maxResultWindowSize)
						.build();

				esClient.indices().putSettings(new UpdateSettingsRequest(esSettings.parent.index).settings(settings),
						RequestOptions.DEFAULT);
			} catch (Exception e) {
				LOG.warning(e.getLocalizedMessage());
			}

			// If the "from" parameter and the "size" parameter exceeds the maximum result window limit of elasticsearch, it must be aborted.
			if ((start + limit) > maxResultWindowSize) {

				// Example: start 9950, limit 100 and a limit setting of 10000 give 10050, so the
				// request is refused before any search.
				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_QUERY_RANGE_LIMIT,
						"Requested range ${from} - ${to} is breaking the configured limit (${settingName}) of ${maxResultWindowSize}",
						MapUtil.mapOf("from", start, "to", start + limit, "settingName", "es_data_view_limit", "maxResultWindowSize", maxResultWindowSize));
			}

			// The parent mapping lets the sort and filter builders resolve field types. A missing
			// index or mapping ends in LOG_SERVICE_ES_FAILURE.
			EsIndexMapping parentIndexMapping = new EsIndexMapping(es.getMappingMetaData(esSettings.parent.index));

 			// When no order by values is provided from the ui then execute a default ordering by using the key fields
			List<SortBuilder> parentSortBuilders = createSortBuilders(parentSort, keysSettings.parent.getIdColumnsAsList(), "DESC",
					parentIndexMapping);
			
			// These stay null unless children are requested and a child index exists.
			List<SortBuilder> childSortBuilders = null; 
			String parentKeyFieldForChildQuery = null;
			
			if (addChilds) {
				
				boolean childProcessingEnabled = esSettings.child != null;
				
				if (childProcessingEnabled) {
					
					EsIndexMapping childIndexMapping = new EsIndexMapping(es.getMappingMetaData(esSettings.child.index));
		
		 			// When no order by values is provided from the ui then execute a default ordering by using the key fields
					childSortBuilders = createSortBuilders(childSort, keysSettings.child.getIdColumnsAsList(), "ASC", childIndexMapping);
					
					// The child query field comes from the first child ID column, with the child
					// mapping choosing which of its fields to query.
					parentKeyFieldForChildQuery = childIndexMapping.getPreferredQueryFieldForIDs(keysSettings.child.getIdColumnsAsList().get(0));
				}
			}
			
			// trackTotalHitsUpTo caps the counting of total hits at es_data_count_limit.
			SearchSourceBuilder ssb = new SearchSourceBuilder()
				.from(start)
				.size(limit)
				.trackTotalHitsUpTo(maxDataCount);
			
			// Percolator query documents are excluded. The string query and the filter, evaluated
			// in timeZoneId, are then combined into one bool filter query.
			QueryBuilder esQuery = new EsQueryBuilder(esSettings.parent.index)
				.addSkipPercolatorDocumentsQuery()
				.addStringBasedQuery(parentQuery)
				.addQueriesForFilter(parentFilter, parentIndexMapping, timeZoneId)
				.buildAsBoolFilterQuery();
			
			ssb.query(esQuery);

			for (SortBuilder parentSortBuilder: parentSortBuilders) {
				
				ssb.sort(parentSortBuilder);
			}

			SearchRequest searchRequest = new SearchRequest()
				.indices(esSettings.parent.index)
				.source(ssb);

			LogData logData = new LogData();
			logData.entries = new ArrayList<>();
			
			SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
			
			// Children are fetched with a separate scroll per parent hit, so a page of 100 parents
			// costs at least 100 more searches.
			for (SearchHit hit : searchResponse.getHits().getHits()) {

				Map<String, Object> sourceAsMap = hit.getSourceAsMap();

				LogDataEntry logDataEntry = new LogDataEntry();
				logDataEntry.partialUpdate = false;
				// partialUpdate is false because these entries are read results, not pending
				// writes.
				logDataEntry.parent = sourceAsMap;
				logDataEntry.childs = null;
				
				if (addChilds) {
					
					boolean childProcessingEnabled = esSettings.child != null;
					
					if (childProcessingEnabled) {
						
						// The child lookup uses the raw value of the parent key field of the
						// parent hit as the term value.
						Map<String, Object> caseInsensitiveSource = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
						caseInsensitiveSource.putAll(sourceAsMap);
						// The parent ID is read case-insensitively from the first parent ID column
						// and used unchanged as the child term value.
						Object parentId = caseInsensitiveSource.get(keysSettings.parent.getIdColumnsAsList().get(0));

						logDataEntry.childs = getAllChildDocumentsOfParent(esSettings, parentKeyFieldForChildQuery, parentId, childSortBuilders);
					}
				}

				logData.entries.add(logDataEntry);
			}
			
			return logData;

		} catch (IOException | ElasticsearchIndexNotFoundException | ElasticsearchIndexMappingNotFoundException | ElasticsearchException | ElasticsearchRelatedException ex) {

			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to get log data from Elasticsearch.", ex);
		}
	}
	
	/**
	 * Fetches one parent by ID and all its children in ascending key order. parentId itself is the
	 * term matched against the children.
	 */
	@Override
	public LogData getLogData(LogServiceModuleInstance moduleInstance, String parentId) throws LogServiceException {

		LOG.info("getLogData moduleInstance=..., parentId=" + parentId);
		
		try {

			RestHighLevelClient esClient = es.getClient();
			Es esSettings = moduleInstance.getEsSettings();

			Keys keysSettings = moduleInstance.getKeysSettings();

			// The ID is built from a one-element key list, as in deleteData.
			String parentDocumentId = ReplicationJob.createElasticsearchRecordId(List.of(parentId));

			Map<String, Object> parentDocument = fetchDocumentFromIndexById(esClient, esSettings.parent.index, parentDocumentId);

			LogDataEntry logDataEntry = new LogDataEntry();
			logDataEntry.partialUpdate = false;
			logDataEntry.parent = parentDocument;
			logDataEntry.childs = null;

			boolean childProcessingEnabled = esSettings.child != null;

			if (childProcessingEnabled) {

				EsIndexMapping childIndexMapping = new EsIndexMapping(es.getMappingMetaData(esSettings.child.index));

	 			// Default ordering by using the key fields
				List<SortBuilder> childSortBuilders = createSortBuilders(null, keysSettings.child.getIdColumnsAsList(), "ASC", childIndexMapping);

				String parentKeyField = childIndexMapping.getPreferredQueryFieldForIDs(keysSettings.child.getIdColumnsAsList().get(0));

				logDataEntry.childs = getAllChildDocumentsOfParent(esSettings, parentKeyField, parentId, childSortBuilders);
			}

			LogData logData = new LogData();
			logData.entries = new ArrayList<>();
			logData.entries.add(logDataEntry);

			return logData;

		} catch (IOException | ElasticsearchIndexNotFoundException | ElasticsearchIndexMappingNotFoundException | ElasticsearchException | ElasticsearchRelatedException ex) {

			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to get log data from Elasticsearch.", ex);
		}
	}
	
	/**
	 * Returns one entry holding the parent and one child, or null when the instance has no child
	 * index. The child ID comes from [parentId, childId], as in deleteChildData. Unlike the other
	 * read methods, this one sets partialUpdate to true.
	 */
	@Override
	public LogData getLogData(LogServiceModuleInstance moduleInstance, String parentId, String childId) throws LogServiceException {

		LOG.info("getLogData moduleInstance=..., parentId=" + parentId + ", childId=" + childId);

		try {

			RestHighLevelClient esClient = es.getClient();
			Es esSettings = moduleInstance.getEsSettings();

			boolean childProcessingEnabled = esSettings.child != null;

			if (!childProcessingEnabled) {
				return null;
			}

			// Fetch parent
			String parentDocumentId = ReplicationJob.createElasticsearchRecordId(List.of(parentId));
			Map<String, Object> parentDocument = fetchDocumentFromIndexById(esClient, esSettings.parent.index, parentDocumentId);

			// Fetch child
			String childDocumentId = ReplicationJob.createElasticsearchRecordId(List.of(parentId, childId));
			Map<String, Object> childDocument = fetchDocumentFromIndexById(esClient, esSettings.child.index, childDocumentId);

			LogDataEntry logDataEntry = new LogDataEntry();
			logDataEntry.partialUpdate = true;
			logDataEntry.parent = parentDocument;
			logDataEntry.childs = new ArrayList<>();
			logDataEntry.childs.add(childDocument);

			LogData logData = new LogData();
			logData.entries = new ArrayList<>();
			logData.entries.add(logDataEntry);

			return logData;

		} catch (IOException|ElasticsearchException ex) {

			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to get log data from Elasticsearch.", ex);
		}
	}

	/**
	 * A plain GET by document ID that returns the document source as a map.
	 */
	private Map<String, Object> fetchDocumentFromIndexById(RestHighLevelClient esClient, String index, String documentId) throws IOException {

		LOG.info("fetchDocumentFromIndexById esClient=..., index=" + index + ", documentId=" + documentId);

		GetRequest getReq = new GetRequest()
				.index(index)
				.id(documentId);
		GetResponse response = esClient.get(getReq, RequestOptions.DEFAULT);

		return response.getSourceAsMap();
	}

}
