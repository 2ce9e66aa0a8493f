/*
 * Keeps the items of one store in an OpenSearch index, with every read and write going through the
 * shared OpenSearchService. createIndexIfMissing prepares the index under a lock shared by all
 * instances, and then runs the caller's callback. Loading and deleting first check that the index
 * exists; saving does not. Loaded pages are filtered by the session's read rights only after
 * OpenSearch has returned them. Saves and deletes ask for an immediate refresh, so a search made
 * right after them already sees the change.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.util.JsonUtil;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

/**
 * Reads and writes the {@link StoreItem}s of one store in its OpenSearch index (an alias named
 * "bpc-store-<storeId>" on an index created by createIndexIfMissing).
 */
class StoragePersistenceHandler {

    private static final Logger LOGGER = LogManager.getLogger(StoragePersistenceHandler.class);
    /**
     * The lock is static, so the check-then-create in createIndexIfMissing is serialized across
     * all handler instances in this JVM; two threads cannot both see the index as missing and both
     * try to create it.
     */
    private static final Object CREATE_STORE_INDEX_LOCK = new Object();

    /**
     * Store items hold any JSON as value and custom fields, so those are kept but not indexed; ids,
     * names and the restriction entries are keywords for exact matching.
     */
    private static final String STORE_INDEX_MAPPINGS = """
            { "properties": {
                "id": { "type": "keyword" }, "moduleId": { "type": "keyword" }, "moduleInstanceId": { "type": "keyword" },
                "name": { "type": "keyword" }, "value": { "type": "object", "enabled": false }, "favorite": { "type": "boolean" },
                "customFields": { "type": "object", "enabled": false },
                "readRestriction": { "properties": { "user": { "type": "keyword" }, "organisations": { "type": "keyword" }, "roles": { "type": "keyword" }, "rights": { "type": "keyword" } } },
                "writeRestriction": { "properties": { "user": { "type": "keyword" }, "organisations": { "type": "keyword" }, "roles": { "type": "keyword" }, "rights": { "type": "keyword" } } }
            } }""";

    private final OpenSearchService oss;

    StoragePersistenceHandler(final OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * Loads one page of the store's items; items the session may not read are left out of the page.
     */
    StoreItems loadStoreItems(String indexName, String storeId, Integer start, Integer limit, String query, List<BpcDataFilter> filters, List<BpcDataSort> sorts, String timeZoneId, UserSession userSession) throws OpenSearchRelatedException, StoreNotFoundException {
        // The session is left out of the log line and only shown as "...".
        LOGGER.info("loadStoreItems indexName={}, storeId={}, start={}, limit={}, query={}, filters={}, sorts={}, timeZoneId={}, userSession=...", indexName, storeId, start, limit, query, filters, sorts, timeZoneId);

        // A missing index raises StoreNotFoundException here, before any mapping lookup or search
        // is sent.
        checkStoreExists(indexName, storeId);

        // The mapping is read from the live index, so filters and sorts are built against the
        // field types the index really has.
        final BpcIndexMapping indexMapping = new BpcIndexMapping(oss.getMappingMetaData(indexName));
        // start and limit become from and size, so start=20, limit=10 asks for hits 21 to 30; the
        // free-text query and the filters are combined into a single bool filter query.
        final SearchSourceBuilder ssb = new SearchSourceBuilder().from(start).size(limit)
                .query(new BpcQueryBuilder().addStringBasedQuery(query).addQueriesForFilters(filters, indexMapping, timeZoneId).buildAsBoolFilterQuery());
        // Sorts are appended in list order, so OpenSearch uses the first one as the primary key
        // and the later ones only to break ties.
        for (SortBuilder sortBuilder : BpcSortBuilder.init(indexMapping).addSort(sorts).build()) {
            ssb.sort(sortBuilder);
        }

        final SearchResponse searchResponse = oss.search(new SearchRequest().indices(indexName).source(ssb), RequestOptions.DEFAULT);
        // StoreItems keeps the requested start and limit, not the number of items actually added.
        final StoreItems storeItems = new StoreItems(storeId, start, limit);
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            final StoreItem storeItem = StoreItemFactory.create(hit.getId(), hit.getSourceAsMap());
            // The read filter runs after paging, so a page can hold fewer than limit items: for
            // example, 10 hits of which 3 are unreadable gives a page of 7.
            if (storeItem.isReadableBy(userSession)) {
                storeItems.add(storeItem);
            }
        }
        return storeItems;
    }

    StoreItem loadStoreItem(String indexName, String storeId, String itemId) throws OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException {
        LOGGER.info("loadStoreItem indexName={}, storeId={}, itemId={}", indexName, storeId, itemId);

        checkStoreExists(indexName, storeId);

        final GetResponse response = oss.get(new GetRequest().index(indexName).id(itemId), RequestOptions.DEFAULT);
        // A missing document is reported through isExists rather than as an error, so it is turned
        // into StoreItemNotFoundException here.
        if (!response.isExists()) {
            throw new StoreItemNotFoundException(storeId, itemId, indexName);
        }
        return StoreItemFactory.create(response.getId(), response.getSourceAsMap());
    }

    /**
     * Creates the store's index (with the alias indexName) when no index or alias of that name
     * exists yet, and then calls the callable with the name.
     */
    void createIndexIfMissing(String indexName, IfIndexWasMissingCallable ifIndexWasMissingCallable) throws StoreIndexPreparationException {
        LOGGER.info("createIndexIfMissing indexName={}", indexName);

        synchronized (CREATE_STORE_INDEX_LOCK) {
            try {
                // Returning here skips the callback, so the callback runs only when this call
                // actually created the index.
                if (oss.existsIndex(indexName)) {
                    return;
                }
                final Map<String, Object> mappings = JsonUtil.getInstance().jsonStringAsMap(STORE_INDEX_MAPPINGS);
                oss.createIndex(indexName, null, mappings);
            } catch (final Exception ex) {
                throw new StoreIndexPreparationException(indexName, ex);
            }
        }
        // The callback runs after the lock has been released, so a slow callback does not hold up
        // other stores' index creation; a null callback is simply skipped.
        if (ifIndexWasMissingCallable != null) {
            ifIndexWasMissingCallable.doSomethingWithTheMissingIndex(indexName);
        }
    }

    /**
     * Writes the item under its id (a new one or over an existing one), visible to searches at once.
     */
    void saveStoreItem(String indexName, String storeId, StoreItem storeItem) throws OpenSearchRelatedException, StoreItemJsonException {
        LOGGER.info("saveStoreItem indexName={}, storeId={}, storeItem=...", indexName, storeId);

        // Indexing under the item's own id replaces any document that already has that id;
        // asJsonString is where StoreItemJsonException can come from.
        final IndexRequest indexRequest = new IndexRequest().index(indexName).id(storeItem.getId())
                .source(storeItem.asJsonString(), XContentType.JSON).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        oss.index(indexRequest, RequestOptions.DEFAULT);
    }

    void deleteStoreItem(String indexName, String storeId, String itemId) throws OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException {
        LOGGER.info("deleteStoreItem indexName={}, storeId={}, itemId={}", indexName, storeId, itemId);

        checkStoreExists(indexName, storeId);

        // An immediate refresh makes the deletion visible to the next search.
        final DeleteResponse deleteResponse = oss.delete(new DeleteRequest().index(indexName).id(itemId).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        // Only NOT_FOUND is treated as a failure here; every other status returned by the call
        // counts as a successful delete.
        if (deleteResponse.status() == RestStatus.NOT_FOUND) {
            throw new StoreItemNotFoundException(storeId, itemId, indexName);
        }
    }

    private void checkStoreExists(String indexName, String storeId) throws OpenSearchRelatedException, StoreNotFoundException {
        // Only indexName is checked; storeId is used just for the exception.
        if (!oss.existsIndex(indexName)) {
            throw new StoreNotFoundException(storeId, indexName);
        }
    }
}
