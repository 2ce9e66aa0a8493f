/*
 * Exposes a JAX-RS resource under "datalock" that reads, lists, writes and deletes JSON documents
 * in one Elasticsearch index, keyed by the itemId path segment. The two service trackers are
 * created in onStartup, so onStartup must run before any request is served, and onShutdown stops
 * them again. Each endpoint runs its client call inside an inner try that turns IOException and
 * ElasticsearchException into domain exceptions, and maps a NOT_FOUND status to an index-not-found
 * error. An outer catch then logs any exception and turns it into an error Response through
 * ErrorResponse, so no endpoint method lets an exception escape. Every endpoint is marked as
 * needing a user session.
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

@Path("datalock")
public class DatalockEndpoints {
    private static final Logger LOG = Logger.getLogger(DatalockEndpoints.class.getName());

    /**
     * Every endpoint reads and writes only this index, and its name is also passed as the
     * ${indexName} parameter of the error messages.
     */
    private static final String INDEX_NAME = "bpc-datalock";
    private final BundleContext bundleContext;
    /**
     * Both trackers are assigned in onStartup rather than in the constructor, so they hold null
     * until onStartup has run.
     */
    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Only keeps the context; no service lookup happens until onStartup.
     */
    public DatalockEndpoints(BundleContext bundleContext) {
        LOG.info("DatalockEndpoints bundleContext=" + bundleContext);

        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");

        this.elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");

        BpcServicesTracker.stopAll(this);
    }

    /**
     * getting all items
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    public Response getAllItems(@QueryParam("start") @DefaultValue("0") Integer start, @QueryParam("limit") @DefaultValue("1000") Integer limit) {
        LOG.info("getAllItems start=" + start + ", limit=" + limit);

        try {
            SearchResponse searchResponse;

            try {
                // The client is fetched from the tracker on every request, so each call uses
                // whatever Elasticsearch service is currently tracked.
                final RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
                SearchRequest searchRequest = new SearchRequest().indices(INDEX_NAME);
                // from/size paging with no query set, so Elasticsearch matches all documents; with
                // the defaults start=0, limit=1000 the first 1000 hits are returned, and start=20,
                // limit=10 returns hits 21 to 30.
                SearchSourceBuilder searchBuilder = new SearchSourceBuilder()
                        .from(start)
                        .size(limit);
                searchRequest.source(searchBuilder);
                searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            } catch (IOException ex) {
                throw new ElasticsearchRelatedException(ex);
            } catch (ElasticsearchException ex) {
                // A NOT_FOUND status on a search means the index itself is missing; it becomes
                // DATA_LOCK_INDEX_NOT_FOUND, with ${indexName} filled from the map built by
                // MapUtil.mapOf.
                if (ex.status() == RestStatus.NOT_FOUND) {
                    throw new SystemException(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND,
                            "Did not find the data lock index '${indexName}'.",
                            MapUtil.mapOf("indexName", INDEX_NAME));
                } else {
                    // Any other status is logged with the status value and then wrapped like an
                    // IOException.
                    LOG.log(Level.SEVERE, "Unhandled exception in DatalockEndpoints.getAllItems(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
                    throw new ElasticsearchRelatedException(ex);
                }
            }

            // The whole search response is serialized, including hit metadata and totals, not just
            // the document sources as getItem returns.
            return Response.ok(searchResponse.toString(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            // Catches the SystemException and ElasticsearchRelatedException thrown above as well
            // as any runtime failure, such as a tracker with no service, and answers with an error
            // Response instead of throwing.
            LOG.log(Level.SEVERE, "get all items failed", e);
            return ErrorResponse.forException(e).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * getting specific item
     */
    @GET
    @Path("/{itemId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    public Response getItem(@PathParam("itemId") String itemId) {
        LOG.info("getItem itemId=" + itemId);

        try {
            GetResponse response;

            try {
                final RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
                // A single-document lookup by id; a missing document in an existing index comes
                // back as a response with isExists false, not as an exception.
                GetRequest getRequest = new GetRequest().index(INDEX_NAME).id(itemId);
                response = esClient.get(getRequest, RequestOptions.DEFAULT);
            } catch (IOException ex) {
                throw new ElasticsearchRelatedException(ex);
            } catch (ElasticsearchException ex) {
                if (ex.status() == RestStatus.NOT_FOUND) {
                    throw new SystemException(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND,
                            "Did not find the data lock index '${indexName}'.",
                            MapUtil.mapOf("indexName", INDEX_NAME));
                } else {
                    LOG.log(Level.SEVERE, "Unhandled exception in DatalockEndpoints.getItem(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
                    throw new ElasticsearchRelatedException(ex);
                }
            }

            // Missing document: a separate error code from the missing-index case, carrying both
            // itemId and indexName as message parameters.
            if (!response.isExists()) {
                throw new SystemException(CoreErrorCode.DATA_LOCK_ITEM_NOT_FOUND,
                        "Did not find the data lock item '${itemId}' in the index '${indexName}'.",
                        MapUtil.mapOf("itemId", itemId, "indexName", INDEX_NAME));
            } else {
                // Only the stored source JSON is returned, so the body holds exactly what was sent
                // to createItem or updateItem.
                String jsonString = response.getSourceAsString();
                LOG.info("Found item: " + jsonString);

                return Response.ok(jsonString, MediaType.APPLICATION_JSON).build();
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "get item failed", e);
            return ErrorResponse.forException(e).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * create specific item
     */
    @POST
    @Path("/{itemId}")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response createItem(@PathParam("itemId") String itemId, String jsonData) {
        LOG.info("createItem itemId=" + itemId);
        
        try {
            try {
                final RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
                // An index request with an explicit id creates the document or replaces an
                // existing one, so POST on an existing id overwrites it; IMMEDIATE refresh makes
                // the change visible to a following getAllItems search.
                IndexRequest indexRequest = new IndexRequest().index(INDEX_NAME).id(itemId).source(jsonData, XContentType.JSON).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                esClient.index(indexRequest, RequestOptions.DEFAULT);
            } catch (IOException ex) {
                throw new ElasticsearchRelatedException(ex);
            } catch (ElasticsearchException ex) {
                if (ex.status() == RestStatus.NOT_FOUND) {
                    throw new SystemException(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND,
                            "Did not find the data lock index '${indexName}'.",
                            MapUtil.mapOf("indexName", INDEX_NAME));
                } else {
                    LOG.log(Level.SEVERE, "Unhandled exception in DatalockEndpoints.createItem(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
                    throw new ElasticsearchRelatedException(ex);
                }
            }
            
            // The index response is not inspected; success is an empty 200.
            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "create item failed", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * update specific item
     */
    @PUT
    @Path("/{itemId}")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response updateItem(@PathParam("itemId") String itemId, String jsonData) {
        LOG.info("updateItem itemId=" + itemId);

        try {
            try {
                final RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
                // Same request as createItem, so PUT on an unknown id creates the document instead
                // of failing.
                IndexRequest indexRequest = new IndexRequest().index(INDEX_NAME).id(itemId).source(jsonData, XContentType.JSON).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                esClient.index(indexRequest, RequestOptions.DEFAULT);
            } catch (MapperParsingException ex) {
                LOG.warning("bpc-datalock: Elasticsearch mapping mismatch while indexing the data lock value: " + jsonData);
                throw ex;
            } catch (IOException ex) {
                throw new ElasticsearchRelatedException(ex);
            } catch (ElasticsearchException ex) {
                if (ex.status() == RestStatus.NOT_FOUND) {
                    throw new SystemException(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND,
                            "Did not find the data lock index '${indexName}'.",
                            MapUtil.mapOf("indexName", INDEX_NAME));
                } else {
                    LOG.log(Level.SEVERE, "Unhandled exception in DatalockEndpoints.updateItem(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
                    throw new ElasticsearchRelatedException(ex);
                }
            }

            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "update item failed", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * delete specific item
     */
    @DELETE
    @Path("/{itemId}")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response deleteItem(@PathParam("itemId") String itemId) {
        LOG.info("deleteItem itemId=" + itemId);

        try {
            DeleteResponse deleteResponse;

            try {
                final RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
                // Deletes by id with no refresh policy set, unlike the two write endpoints.
                DeleteRequest deleteRequest = new DeleteRequest().index(INDEX_NAME).id(itemId);
                deleteResponse = esClient.delete(deleteRequest, RequestOptions.DEFAULT);
            } catch (IOException ex) {
                throw new ElasticsearchRelatedException(ex);
            } catch (ElasticsearchException ex) {
                if (ex.status() == RestStatus.NOT_FOUND) {
                    throw new SystemException(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND,
                            "Did not find the data lock index '${indexName}'.",
                            MapUtil.mapOf("indexName", INDEX_NAME));
                } else {
                    LOG.log(Level.SEVERE, "Unhandled exception in DatalockEndpoints.deleteItem(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
                    throw new ElasticsearchRelatedException(ex);
                }
            }

            // A missing document is reported as a response with NOT_FOUND status rather than as an
            // exception, so it is checked here and turned into DATA_LOCK_ITEM_NOT_FOUND.
            if (deleteResponse.status() == RestStatus.NOT_FOUND) {
                throw new SystemException(CoreErrorCode.DATA_LOCK_ITEM_NOT_FOUND,
                        "Did not find the data lock item '${itemId}' in the index '${indexName}'.",
                        MapUtil.mapOf("itemId", itemId, "indexName", INDEX_NAME));
            } else {
                LOG.info("deleted item");

                return Response.ok().build();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "delete item failed", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }
}
