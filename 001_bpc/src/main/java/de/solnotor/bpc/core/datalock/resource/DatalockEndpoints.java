/*
 * Exposes the data lock items over REST under the path datalock. GET on the root and GET, POST,
 * PUT and DELETE on /{itemId} map to the matching DataLockService call. The trackers for the data
 * lock and error response services are null until onStartup creates them, and onShutdown stops
 * them. Each handler looks up the data lock service per request and returns 200 with the
 * OpenSearch JSON or an empty body. Any exception becomes an error response built through
 * ErrorResponse with the error response tracker. Every handler is marked BpcUserSessionRequired.
 */
package de.solnotor.bpc.core.datalock.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.datalock.DataLockService;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.search.SearchResponse;
import org.osgi.framework.BundleContext;

@Path( "datalock" )
@Tag( name = "Data Lock API", description = "These are the data lock endpoints which are tight tied to OpenSearch (responses).\n" +
    "Please try to use the storage endpoints instead.\n" )
public class DatalockEndpoints {

    private final static Logger LOGGER = LogManager.getLogger( DatalockEndpoints.class );

    private final BundleContext bundleContext;

    /**
     * Null until onStartup runs; the handlers dereference it inside their try blocks.
     */
    private BpcServicesTracker<DataLockService> dataLockServiceTracker;

    /**
     * Also set in onStartup; every catch block uses it to build the error response.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public DatalockEndpoints( BundleContext bundleContext ) {
        LOGGER.info( "DatalockEndpoints bundleContext={}", bundleContext );
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOGGER.info( "onStartup" );
        // Both trackers are created here rather than in the constructor, which ties their lifetime
        // to onStartup and onShutdown.
        dataLockServiceTracker = new BpcServicesTracker<>( bundleContext, DataLockService.class );
        errorResponseServiceTracker = new BpcServicesTracker<>( bundleContext, ErrorResponseService.class );
    }

    public void onShutdown() {
        LOGGER.info( "onShutdown" );
        // Passes this resource to BpcServicesTracker.stopAll as the object that owns both
        // trackers.
        BpcServicesTracker.stopAll( this );
    }

    /**
     * Lists items page by page. With no query parameters, start 0 and limit 1000 are used, so at
     * most the first 1000 items are returned.
     */
    @Produces( MediaType.APPLICATION_JSON )
    @GET
    @Path( "/" )
    @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
    @BpcUserSessionRequired
    @ApiResponses( value = {
        @ApiResponse( responseCode = "200", description = "OK" )
    } )
    @OperationDescription(
        summary = "Get data lock items from the OpenSearch index `" + "bpc-datalock" + "`.",
        description = "Get data lock items from the OpenSearch index `" + "bpc-datalock" + "`."
    )
    @ReturnDescription( "The requested items as JSON (1:1 OpenSearch response)" )
    public Response getAllItems(
        @Parameter( description = "first record to be read" ) @QueryParam( value = "start" ) @DefaultValue( "0" ) Integer start,
        @Parameter( description = "number of records to read" ) @QueryParam( value = "limit" ) @DefaultValue( "1000" ) Integer limit
    ) {
        LOGGER.info( "getAllItems start={}, limit={}", start, limit );

        try {
            final DataLockService dataLockService = dataLockServiceTracker.getService();
            final SearchResponse searchResponse = dataLockService.getAllItems( start, limit );
            // toString on the search response renders it as JSON, so the body is the full
            // OpenSearch response with hits and metadata, not just the item sources.
            final String jsonString = searchResponse.toString();

            return Response.ok( jsonString, MediaType.APPLICATION_JSON ).build();
        } catch ( Exception e ) {
            // Every exception, including the checked ones the service declares, is logged and
            // converted into the error response built for it, so none leaves the handler.
            LOGGER.error( "get all items failed", e );
            return ErrorResponse.forException( e ).usingTracker( errorResponseServiceTracker ).build();
        }
    }

    /**
     * Reads one item; an unknown id raises DataLockItemNotFoundException in the service, and the
     * catch block turns it into an error response.
     */
    @Produces( MediaType.APPLICATION_JSON )
    @GET
    @Path( "/{itemId}" )
    @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
    @BpcUserSessionRequired
    @ApiResponses( value = {
        @ApiResponse( responseCode = "200", description = "OK" )
    } )
    @OperationDescription(
        summary = "Get a specific data lock item from the OpenSearch index `" + "bpc-datalock" + "`.",
        description = "Get a specific data lock item from the OpenSearch index `" + "bpc-datalock" + "`."
    )
    @ReturnDescription( "The requested item as JSON (1:1 OpenSearch response)" )
    public Response getItem(
        @Parameter( description = "the ID of the item" ) @PathParam( "itemId" ) String itemId
    ) {
        LOGGER.info( "getItem itemId={}", itemId );

        try {
            final DataLockService dataLockService = dataLockServiceTracker.getService();
            final GetResponse response = dataLockService.getItem( itemId );
            // Only the stored source document is returned, not the surrounding get response with
            // its index and id fields.
            final String jsonString = response.getSourceAsString();

            return Response.ok( jsonString, MediaType.APPLICATION_JSON ).build();
        } catch ( Exception e ) {
            LOGGER.error( "get item failed", e );
            return ErrorResponse.forException( e ).usingTracker( errorResponseServiceTracker ).build();
        }
    }

    /**
     * Stores the request body under itemId. Because the service indexes with an explicit id,
     * posting to an existing id replaces that item.
     */
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @POST
    @Path( "/{itemId}" )
    @BpcUserSessionRequired
    @ApiResponses( value = {
        @ApiResponse( responseCode = "200", description = "OK" )
    } )
    @OperationDescription(
        summary = "Sets the provided data for a specific item. The body data is written to the OpenSearch index `" + "bpc-datalock" + "`.",
        description = "Sets the provided data for a specific item. The body data is written to the OpenSearch index `" + "bpc-datalock" + "`."
    )
    public Response createItem(
        @Parameter( description = "the ID of the item to set the data for" ) @PathParam( "itemId" ) String itemId,
        String jsonData
    ) {
        // Unlike the service, only the id is logged here, not the body.
        LOGGER.info( "createItem itemId={}", itemId );

        try {
            final DataLockService dataLockService = dataLockServiceTracker.getService();
            dataLockService.createItem( itemId, jsonData );

            return Response.ok().build();
        } catch ( Exception ex ) {
            LOGGER.error( "create item failed", ex );
            return ErrorResponse.forException( ex ).usingTracker( errorResponseServiceTracker ).build();
        }
    }

    /**
     * Replaces the item with the body. The service issues the same index request as createItem, so
     * an unknown id is created rather than rejected.
     */
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @PUT
    @Path( "/{itemId}" )
    @BpcUserSessionRequired
    @ApiResponses( value = {
        @ApiResponse( responseCode = "200", description = "OK" )
    } )
    @OperationDescription(
        summary = "Updates an item with the provided data in the body. The item gets updated in the OpenSearch index `" + "bpc-datalock" + "`.",
        description = "Updates an item with the provided data in the body. The item gets updated in the OpenSearch index `" + "bpc-datalock" + "`."
    )
    public Response updateItem(
        @Parameter( description = "the ID of the item to update" ) @PathParam( "itemId" ) String itemId,
        String jsonData
    ) {
        LOGGER.info( "updateItem itemId={}", itemId );

        try {
            final DataLockService dataLockService = dataLockServiceTracker.getService();
            dataLockService.updateItem( itemId, jsonData );

            return Response.ok().build();
        } catch ( Exception ex ) {
            LOGGER.error( "update item failed", ex );
            return ErrorResponse.forException( ex ).usingTracker( errorResponseServiceTracker ).build();
        }
    }

    /**
     * Removes one item; an id with no document makes the service throw
     * DataLockItemNotFoundException, which goes down the error response path.
     */
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @DELETE
    @Path( "/{itemId}" )
    @BpcUserSessionRequired
    @ApiResponses( value = {
        @ApiResponse( responseCode = "200", description = "OK" )
    } )
    @OperationDescription(
        summary = "Deletes a specific item from the OpenSearch index `" + "bpc-datalock" + "`.",
        description = "Deletes a specific item from the OpenSearch index `" + "bpc-datalock" + "`."
    )
    public Response deleteItem(
        @Parameter( description = "the ID of the item to delete" ) @PathParam( "itemId" ) String itemId
    ) {
        LOGGER.info( "deleteItem itemId={}", itemId );

        try {
            final DataLockService dataLockService = dataLockServiceTracker.getService();
            dataLockService.deleteItem( itemId );

            // Reached only when deleteItem returned normally, that is when the delete found a
            // document; the 200 response carries no body.
            return Response.ok().build();
        } catch ( Exception ex ) {
            LOGGER.error( "delete item failed", ex );
            return ErrorResponse.forException( ex ).usingTracker( errorResponseServiceTracker ).build();
        }
    }

}
