/*
 * Exposes a simple document store over HTTP on top of Elasticsearch: each store id maps to one
 * index named "bpc-store-" plus the lowercased id, and each item id maps to one document id in
 * that index. onStartup must run before any request is served, because it creates the two service
 * trackers that every handler reads; onShutdown passes this instance to
 * BpcServicesTracker.stopAll. Every handler follows the same path. It first turns the store id
 * into an index name with getIndexName, then calls the Elasticsearch client, maps a 404 from
 * Elasticsearch to a STORAGE_STORE_NOT_FOUND SystemException and wraps other failures in
 * ElasticsearchRelatedException. An outer catch finally turns any Exception into an error response
 * through ErrorResponse and the error-response tracker.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.mapper.MapperParsingException;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

@Path("storage")
public class StorageEndpoint {

    private final static Logger LOG = Logger.getLogger(StorageEndpoint.class.getName());
    private static final String INDEXPREFIX = "bpc-store-";
    /**
     * Characters a store id may not contain: backslash, slash, asterisk, question mark, double
     * quote, angle brackets, pipe, space, comma, hash and colon; getIndexName rejects an id if any
     * one of them appears.
     */
    private static final String INVALID_INDEX_NAME_CHARS = "\\/*?\"<>| ,#:";
    private final BundleContext bundleContext;

    /**
     * Both trackers stay null until onStartup assigns them, so a request handled earlier fails
     * with a NullPointerException, which the handler's outer catch turns into an error response.
     */
    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public StorageEndpoint(BundleContext bundleContext) {
        LOG.info("StorageEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");
        elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * The tracker fields are not reset here, so the handlers still reach the same tracker objects
     * after shutdown.
     */
    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Pages through all documents of a store using from/size; with start=20 and limit=10 the
     * search skips 20 hits and returns the next 10, and missing query parameters default to 0 and
     * 1000.
     */
    @Produces(MediaType.APPLICATION_JSON) @GET @Path("/{storeId}")
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    public Response getAllItems(
        @PathParam("storeId") String storeId,
        @QueryParam("start") @DefaultValue("0") Integer start,
        @QueryParam("limit") @DefaultValue("1000") Integer limit
    ) {

        LOG.info("getAllItems storeId=" + storeId + ", start=" + start + ", limit=" + limit);

        try {

            // An invalid store id throws IllegalArgumentException here, before any Elasticsearch
            // call, and it goes straight to the outer catch.
            String indexName = getIndexName(storeId);

            SearchResponse searchResponse;
            try {

                RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
                SearchRequest searchRequest = new SearchRequest()
                    .indices(indexName)
                    .source(new SearchSourceBuilder().from(start).size(limit));
                searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

            } catch (IOException ex) {
                throw new ElasticsearchRelatedException(ex);
            } catch (ElasticsearchException ex) {
                // A 404 from a search means the index itself does not exist, so it is reported as
                // a missing store rather than a missing item.
                if (ex.status() == RestStatus.NOT_FOUND) {
                    throw new SystemException(CoreErrorCode.STORAGE_STORE_NOT_FOUND, "Did not find the storage index '${indexName}' for the id '${storeId}'.", MapUtil.mapOf("storeId", storeId, "indexName", indexName));
                } else {
                    LOG.log(Level.SEVERE, "Unhandled exception in StorageEndpoint.getAllItems(). Please report the occurred RestStatus '" + ex.status() +"' to the BPC developers.", ex);
                    throw new ElasticsearchRelatedException(ex);
                }
            }

            // The body is the whole serialized SearchResponse, including hit metadata such as ids
            // and totals, not just the stored documents.
            return Response.ok(searchResponse.toString(), MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "get all items failed", e);
            return ErrorResponse.forException(e).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Returns only the stored JSON source of one document. A missing index and a missing document
     * are reported as two different error codes.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{storeId}/{itemId}")
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    public Response getItem(
            @PathParam("storeId") String storeId
            , @PathParam("itemId") String itemId
    ) {

        LOG.info("getItem storeId=" + storeId + ", itemId=" + itemId);

        try {

            String indexName = getIndexName(storeId);

            GetResponse response;
            try {

                RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
                GetRequest getRequest = new GetRequest().index(indexName).id(itemId);
                response = esClient.get(getRequest, RequestOptions.DEFAULT);

            } catch (IOException ex) {
                throw new ElasticsearchRelatedException(ex);
            } catch (ElasticsearchException ex) {
                if (ex.status() == RestStatus.NOT_FOUND) {
                    throw new SystemException(CoreErrorCode.STORAGE_STORE_NOT_FOUND, "Did not find the storage index '${indexName}' for the id '${storeId}'.", MapUtil.mapOf("storeId", storeId, "indexName", indexName));
                } else {
                    LOG.log(Level.SEVERE, "Unhandled exception in StorageEndpoint.getItem(). Please report the occurred RestStatus '" + ex.status() +"' to the BPC developers.", ex);
                    throw new ElasticsearchRelatedException(ex);
                }
            }

            // A get on an existing index with an unknown id does not throw; it returns a response
            // whose isExists is false, so the missing-item case is detected here instead of in the
            // catch block.
            if (!response.isExists()) {
                throw new SystemException(CoreErrorCode.STORAGE_ITEM_NOT_FOUND, "Did not find the item '${itemId}' in the storage index '${indexName}' with the id '${storeId}'.", MapUtil.mapOf("storeId", storeId, "itemId", itemId, "indexName", indexName));
            }

            String jsonString = response.getSourceAsString();
            // This logs the full document content at INFO level for every read.
            LOG.info("Found item: " + jsonString);
            return Response.ok(jsonString, MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "get item failed", e);
            return ErrorResponse.forException(e).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Creates the document or replaces it whole with the request body, which is passed to
     * Elasticsearch unchanged as JSON. Existing fields that are absent from the new body are lost.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    @Path("/{storeId}/{itemId}")
    @BpcUserSessionRequired
    public Response setState(
            @PathParam("storeId") String storeId
            ,@PathParam("itemId") String itemId
            , String state
    ) {
        LOG.info("setState storeId=" + storeId + ", itemId=" + itemId);

        try {
            String indexName = getIndexName(storeId);

            try {

                RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
                // The IMMEDIATE refresh policy makes the write visible to the very next
                // getAllItems search, at the cost of a refresh on every write.
                IndexRequest indexRequest = new IndexRequest()
                    .index(indexName)
                    .id(itemId)
                    .source(state, XContentType.JSON)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                // The IndexResponse is ignored, so the caller gets the same 200 whether the
                // document was created or overwritten.
                esClient.index(indexRequest, RequestOptions.DEFAULT);

            } catch (IOException ex) {
                throw new ElasticsearchRelatedException(ex);
            } catch (ElasticsearchException ex) {
                if (ex.status() == RestStatus.NOT_FOUND) {
                    throw new SystemException(CoreErrorCode.STORAGE_STORE_NOT_FOUND, "Did not find the storage index '${indexName}' for the id '${storeId}'.", MapUtil.mapOf("storeId", storeId, "indexName", indexName));
                } else {
                    LOG.log(Level.SEVERE, "Unhandled exception in StorageEndpoint.setState(). Please report the occurred RestStatus '" + ex.status() +"' to the BPC developers.", ex);
                    throw new ElasticsearchRelatedException(ex);
                }
            }

            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "set item state failed", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * No request body is read even though JSON is declared as consumed; only the two path ids
     * matter.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @DELETE
    @Path("/{storeId}/{itemId}")
    @BpcUserSessionRequired
    public Response deleteItem(
            @PathParam("storeId") String storeId
            ,@PathParam("itemId") String itemId
    ) {
        LOG.info("deleteItem storeId=" + storeId + ", itemId=" + itemId);
        try {
            String indexName = getIndexName(storeId);

            DeleteResponse deleteResponse;
            try {

                RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
                DeleteRequest deleteRequest = new DeleteRequest().index(indexName).id(itemId);
                // Deleting an unknown id in an existing index does not throw; the response carries
                // a NOT_FOUND status instead, which is checked below.
                deleteResponse = esClient.delete(deleteRequest, RequestOptions.DEFAULT);

            } catch (IOException ex) {
                throw new ElasticsearchRelatedException(ex);
            } catch (ElasticsearchException ex) {
                if (ex.status() == RestStatus.NOT_FOUND) {
                    throw new SystemException(CoreErrorCode.STORAGE_STORE_NOT_FOUND, "Did not find the storage index '${indexName}' for the id '${storeId}'.", MapUtil.mapOf("storeId", storeId, "indexName", indexName));
                } else {
                    LOG.log(Level.SEVERE, "Unhandled exception in StorageEndpoint.deleteItem(). Please report the occurred RestStatus '" + ex.status() +"' to the BPC developers.", ex);
                    throw new ElasticsearchRelatedException(ex);
                }
            }

            // This converts the NOT_FOUND status into STORAGE_ITEM_NOT_FOUND, so a repeated delete
            // of the same item fails on the second call.
            if (deleteResponse.status() == RestStatus.NOT_FOUND) {
                throw new SystemException(CoreErrorCode.STORAGE_ITEM_NOT_FOUND, "Did not find the item '${itemId}' in the storage index '${indexName}' with the id '${storeId}'.", MapUtil.mapOf("storeId", storeId, "itemId", itemId, "indexName", indexName));
            }

            LOG.info("deleted item");
            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "delete item failed", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }

    }

    /**
     * Builds the same full-replacement index request as setState, so PUT and POST behave alike
     * apart from the extra logging when a mapping mismatch occurs.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @PUT
    @Path("/{storeId}/{itemId}")
    @BpcUserSessionRequired
    public Response updateState(
            @PathParam("storeId") String storeId
            ,@PathParam("itemId") String itemId
            , String state
    ) {
        LOG.info("updateState storeId" + storeId + ", itemId=" + itemId);
        try {

            String indexName = getIndexName(storeId);

            try {

                RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
                IndexRequest indexRequest = new IndexRequest()
                    .index(indexName)
                    .id(itemId)
                    .source(state, XContentType.JSON)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                esClient.index(indexRequest, RequestOptions.DEFAULT);

            } catch (MapperParsingException ex) {
                // This logs the complete request body at WARNING level, so whatever the client
                // stored in it ends up in the log.
                LOG.warning(indexName + ": Elasticsearch mapping mismatch while indexing the state value: " + state);
                throw ex;
            } catch (IOException ex) {
                throw new ElasticsearchRelatedException(ex);
            } catch (ElasticsearchException ex) {
                if (ex.status() == RestStatus.NOT_FOUND) {
                    throw new SystemException(CoreErrorCode.STORAGE_STORE_NOT_FOUND, "Did not find the storage index '${indexName}' for the id '${storeId}'.", MapUtil.mapOf("storeId", storeId, "indexName", indexName));
                } else {
                    LOG.log(Level.SEVERE, "Unhandled exception in StorageEndpoint.updateState(). Please report the occurred RestStatus '" + ex.status() +"' to the BPC developers.", ex);
                    throw new ElasticsearchRelatedException(ex);
                }
            }

            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "update item state failed", ex);

            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Validates a store id and derives the index name from it. A null id, or any id that contains
     * one of INVALID_INDEX_NAME_CHARS, throws IllegalArgumentException, which callers report
     * through their error response.
     */
    private String getIndexName(String storeId) {
        if (storeId == null) {
            throw new IllegalArgumentException("Invalid store id.");
        }
        for (int i = 0; i < storeId.length(); i++) {
            if (INVALID_INDEX_NAME_CHARS.indexOf(storeId.charAt(i)) >= 0) {
                throw new IllegalArgumentException("Invalid store id '" + storeId + "'.");
            }
        }
        // The prefix is added before lowercasing, so "Orders" becomes "bpc-store-orders"; ids that
        // differ only in case therefore share one index.
        return (INDEXPREFIX + storeId).toLowerCase();
    }
}
