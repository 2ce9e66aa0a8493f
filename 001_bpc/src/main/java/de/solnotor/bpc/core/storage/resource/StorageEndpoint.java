/*
 * Exposes the items of named stores over HTTP under the storage path: GET reads a page of items or
 * one item, POST creates, PUT updates and DELETE removes, and each handler is marked
 * @BpcUserSessionRequired. Each handler logs the call, fetches the current StorageService from its
 * tracker and passes the path values through unchanged. It answers with the service's JSON string
 * or an empty 200. Any exception is logged and turned into a response by ErrorResponse using the
 * ErrorResponseService tracker. The trackers exist only after onStartup, so onStartup has to run
 * before requests are served, and onShutdown runs after.
 */
package de.solnotor.bpc.core.storage.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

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

import org.osgi.framework.BundleContext;

@Path( "storage" )
public class StorageEndpoint
{

    private static final Logger LOG = Logger.getLogger( StorageEndpoint.class.getName() );

    private final BundleContext bundleContext;
    /**
     * Both trackers stay null until onStartup creates them, and handlers ask them for the service
     * on every call rather than keeping a reference.
     */
    private BpcServicesTracker<StorageService> storageServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Only keeps the context, so no service lookup happens at construction time.
     */
    public StorageEndpoint( BundleContext bundleContext )
    {
        LOG.info( "StorageEndpoint bundleContext=" + bundleContext );
        this.bundleContext = bundleContext;
    }

    public void onStartup()
    {
        LOG.info( "onStartup" );
        storageServiceTracker = new BpcServicesTracker<>( bundleContext, StorageService.class );
        errorResponseServiceTracker = new BpcServicesTracker<>( bundleContext, ErrorResponseService.class );
    }

    /**
     * Stops the trackers through BpcServicesTracker.stopAll, which is given this endpoint rather
     * than the two tracker fields.
     */
    public void onShutdown()
    {
        LOG.info( "onShutdown" );
        BpcServicesTracker.stopAll( this );
    }

    /**
     * Returns a page of items from one store; when the query omits them, start is 0 and limit is
     * 1000, so GET storage/orders calls getItems("orders", 0, 1000).
     */
    @Produces( MediaType.APPLICATION_JSON )
    @GET
    @Path( "/{storeId}" )
    @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
    @BpcUserSessionRequired
    public Response getItems(
            @PathParam( "storeId" ) String storeId,
            @QueryParam( "start" ) @DefaultValue( "0" ) Integer start,
            @QueryParam( "limit" ) @DefaultValue( "1000" ) Integer limit
    )
    {
        LOG.info( "getItems storeId=" + storeId + ", start=" + start + ", limit=" + limit );
        // The service lookup sits inside the try, so an exception from getService goes through the
        // same error path as a failing storage call.
        try
        {
            String jsonString = storageServiceTracker.getService().getItems( storeId, start, limit );
            return Response.ok( jsonString, MediaType.APPLICATION_JSON ).build();
        }
        catch ( Exception e )
        {
            LOG.log( Level.SEVERE, "get item failed", e );
            return ErrorResponse
                    .forException( e )
                    .usingTracker( errorResponseServiceTracker )
                    .build();
        }
    }

    @Produces( MediaType.APPLICATION_JSON )
    @GET
    @Path( "/{storeId}/{itemId}" )
    @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
    @BpcUserSessionRequired
    public Response getItem(
            @PathParam( "storeId" ) String storeId,
            @PathParam( "itemId" ) String itemId
    )
    {
        LOG.info( "getItem storeId=" + storeId + ", itemId=" + itemId );
        try
        {
            String jsonString = storageServiceTracker.getService().getItem( storeId, itemId );
            return Response.ok( jsonString, MediaType.APPLICATION_JSON ).build();
        }
        catch ( Exception e )
        {
            LOG.log( Level.SEVERE, "get all items failed", e );
            return ErrorResponse
                    .forException( e )
                    .usingTracker( errorResponseServiceTracker )
                    .build();
        }
    }

    /**
     * The request body is bound as a raw string and handed to the service as is; nothing here
     * parses or checks it as JSON.
     */
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @POST
    @Path( "/{storeId}/{itemId}" )
    @BpcUserSessionRequired
    public Response createItem(
            @PathParam( "storeId" ) String storeId,
            @PathParam( "itemId" ) String itemId,
            String state
    )
    {
        LOG.info( "createItem storeId=" + storeId + ", itemId=" + itemId );
        try
        {
            storageServiceTracker.getService().createItem( storeId, itemId, state );
            // Success carries no entity, only status 200.
            return Response.ok().build();
        }
        catch ( Exception ex )
        {
            LOG.log( Level.SEVERE, "set item state failed", ex );
            return ErrorResponse
                    .forException( ex )
                    .usingTracker( errorResponseServiceTracker )
                    .build();
        }
    }

    /**
     * Same shape as createItem but mapped to PUT and calling updateItem; both report success with
     * an empty 200.
     */
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @PUT
    @Path( "/{storeId}/{itemId}" )
    @BpcUserSessionRequired
    public Response updateItem(
            @PathParam( "storeId" ) String storeId,
            @PathParam( "itemId" ) String itemId,
            String state
    )
    {
        LOG.info( "updateItem storeId" + storeId + ", itemId=" + itemId );
        try
        {
            storageServiceTracker.getService().updateItem( storeId, itemId, state );
            return Response.ok().build();
        }
        catch ( Exception ex )
        {
            LOG.log( Level.SEVERE, "update item state failed", ex );
            return ErrorResponse
                    .forException( ex )
                    .usingTracker( errorResponseServiceTracker )
                    .build();
        }
    }

    /**
     * Declares a JSON body type although no body parameter is read; only the two path values reach
     * the service.
     */
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @DELETE
    @Path( "/{storeId}/{itemId}" )
    @BpcUserSessionRequired
    public Response deleteItem(
            @PathParam( "storeId" ) String storeId,
            @PathParam( "itemId" ) String itemId
    )
    {
        LOG.info( "deleteItem storeId=" + storeId + ", itemId=" + itemId );
        try
        {
            storageServiceTracker.getService().deleteItem( storeId, itemId );
            return Response.ok().build();
        }
        catch ( Exception ex )
        {
            LOG.log( Level.SEVERE, "delete item failed", ex );
            return ErrorResponse
                    .forException( ex )
                    .usingTracker( errorResponseServiceTracker )
                    .build();
        }
    }

}
