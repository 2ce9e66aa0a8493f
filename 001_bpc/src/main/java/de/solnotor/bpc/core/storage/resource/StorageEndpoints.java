/*
 * Exposes a JSON REST interface under the path storage for listing, reading, creating, updating
 * and deleting items in a named store, and hands each request to a StorageService found through an
 * OSGi service tracker. The object is built with a BundleContext, and onStartup opens the storage
 * and error-response trackers that every endpoint relies on; onShutdown ends them. Each endpoint
 * logs its call, looks up the current StorageService, passes on the path and query values and the
 * caller's UserSession, and wraps the result in an HTTP 200 response. Any exception is logged and
 * turned into an error response whose language comes from the request headers.
 */
package de.solnotor.bpc.core.storage.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.core.storage.StoreItemFactory;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.util.TimeZoneUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.util.Map;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

@Path( "storage" )
public class StorageEndpoints {
        
        private static final Logger LOG = Logger.getLogger( StorageEndpoints.class.getName() );
        
        /**
         * Kept from construction only so onStartup can build the trackers from it later.
         */
        private final BundleContext bundleContext;
        /**
         * Stays null until onStartup runs, so onStartup must be called before any request is
         * served. Every endpoint asks the tracker for the service on each call instead of holding
         * a service reference.
         */
        private BpcServicesTracker<StorageService> storageServiceTracker;
        private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

        public StorageEndpoints( BundleContext bundleContext ) {
                LOG.info( "StorageEndpoint bundleContext=" + bundleContext );
                
                this.bundleContext = bundleContext;
        }

        /**
         * Both trackers are created together here, once the endpoint is started by its owner.
         */
        public void onStartup() {
                LOG.info( "onStartup" );
                
                this.storageServiceTracker = new BpcServicesTracker<>( bundleContext, StorageService.class );
                this.errorResponseServiceTracker = new BpcServicesTracker<>( bundleContext, ErrorResponseService.class );
        }

        /**
         * Passes this endpoint to BpcServicesTracker.stopAll, which is what ends the trackers
         * created in onStartup.
         */
        public void onShutdown() {
                LOG.info( "onShutdown" );

                BpcServicesTracker.stopAll( this );
        }


        @GET
        @Path( "/store/{storeId}" )
        @Produces( MediaType.APPLICATION_JSON )
        @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
        @BpcUserSessionRequired
        public Response getItems( @PathParam( "storeId" ) String storeId, @QueryParam( "timezoneOffset" ) String timezoneOffset, @QueryParam( "timezoneName" ) String timezoneName, @QueryParam( "start" ) @DefaultValue( "0" ) Integer start, @QueryParam( "limit" ) @DefaultValue ( "1000" ) Integer limit, @QueryParam( "query" ) String query, @QueryParam( "filter" ) String filter, @QueryParam( "sort" ) String sort, @Context UserSession userSession, @Context HttpHeaders hh ) {
                LOG.info( "getItems storeId=" + storeId + ", timezoneOffset=" + timezoneOffset + ", timezoneName=" + timezoneName + ", start=" + start + ", limit=" + limit + ", query=" + query + ", filter=" + filter + ", sort=" + sort );

                try {
                        // The two time-zone parameters are combined into one zone id before the
                        // lookup, and only that id is handed to the service.
                        String timeZoneId = TimeZoneUtil.evalTimeZoneId( timezoneOffset, timezoneName );
                        StoreItems storeItems = storageServiceTracker.getService().getItems( storeId, start, limit, query, filter, sort, timeZoneId, userSession );
                        return Response.ok( storeItems, MediaType.APPLICATION_JSON ).build();

                } catch ( Exception e ) {
                        LOG.log( Level.SEVERE, "get store items failed", e );

                        // Every endpoint in this class shares this failure path: the exception is
                        // logged, and the error body's language is taken from the request headers
                        // through the error-response tracker.
                        return ErrorResponse.forException( e ).languageFrom( hh ).usingTracker( errorResponseServiceTracker ).build();
                }
        }

        @Produces( MediaType.APPLICATION_JSON )
        @GET
        @Path( "/store/{storeId}/{itemId}" )
        @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
        @BpcUserSessionRequired
        public Response getItem( @PathParam( "storeId" ) String storeId, @PathParam( "itemId" ) String itemId, @Context UserSession userSession, @Context HttpHeaders hh ) {
                LOG.info( "getItem storeId=" + storeId + ", itemId=" + itemId );

                try {
                        StoreItem storeItem = storageServiceTracker.getService().getItem( storeId, itemId, userSession );
                        return Response.ok( storeItem, MediaType.APPLICATION_JSON ).build();

                } catch ( Exception e ) {
                        LOG.log( Level.SEVERE, "get store item failed", e );

                        return ErrorResponse.forException( e ).languageFrom( hh ).usingTracker( errorResponseServiceTracker ).build();
                }
        }

        @POST
        @Path( "/store/{storeId}" )
        @Consumes( MediaType.APPLICATION_JSON )
        @Produces( MediaType.APPLICATION_JSON )
        @BpcUserSessionRequired
        public Response createItem( @PathParam( "storeId" ) String storeId, Map<String, Object> jsonObject, @Context UserSession userSession, @Context HttpHeaders hh ) {
                LOG.info( "createItem storeId=" + storeId );

                try {
                        // The id is generated before the item is built so that the same value goes
                        // into the stored item and into the response.
                        String itemId = UUIDGenerator.randomUUID();

                        StoreItem storeItem = StoreItemFactory.create( itemId, jsonObject );

                        storageServiceTracker.getService().createItem( storeId, storeItem, userSession );

                        // The generated id is the response body, and it is the only way the caller
                        // learns which id the new item received.
                        return Response.ok( itemId ).build();
                } catch ( Exception ex ) {
                        LOG.log( Level.SEVERE, "Creating store item failed", ex );

                        return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker( errorResponseServiceTracker ).build();
                }
        }

        // A JAX-RS method serves one HTTP method: PUT reaches the same code through putItem.
        @PUT
        @Path( "/store/{storeId}/{itemId}" )
        @Consumes( MediaType.APPLICATION_JSON )
        @Produces( MediaType.APPLICATION_JSON )
        @BpcUserSessionRequired
        public Response putItem( @PathParam( "storeId" ) String storeId, @PathParam( "itemId" ) String itemId, Map<String, Object> jsonObject, @Context UserSession userSession, @Context HttpHeaders hh ) {
                return updateOrCreateItem( storeId, itemId, jsonObject, userSession, hh );
        }

        @POST
        @Path( "/store/{storeId}/{itemId}" )
        @Consumes( MediaType.APPLICATION_JSON )
        @Produces( MediaType.APPLICATION_JSON )
        @BpcUserSessionRequired
        public Response updateOrCreateItem( @PathParam( "storeId" ) String storeId, @PathParam( "itemId" ) String itemId, Map<String, Object> jsonObject, @Context UserSession userSession, @Context HttpHeaders hh ) {
                LOG.info( "updateOrCreateItem storeId=" + storeId + ", itemId=" + itemId );

                try {
                        // The item is built with the id from the path, so the path decides which
                        // item is updated or created.
                        StoreItem storeItem = StoreItemFactory.create( itemId, jsonObject );

                        storageServiceTracker.getService().updateOrCreateItem( storeId, storeItem, userSession );

                        // Success returns an empty 200 response, with no item and no id in the
                        // body.
                        return Response.ok().build();
                } catch ( Exception ex ) {
                        LOG.log( Level.SEVERE, "updating or creating store item failed", ex );

                        return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker( errorResponseServiceTracker ).build();
                }
        }

        @DELETE
        @Path( "/store/{storeId}/{itemId}" )
        @Produces( MediaType.APPLICATION_JSON )
        @BpcUserSessionRequired
        public Response deleteItem( @PathParam( "storeId" ) String storeId, @PathParam( "itemId" ) String itemId, @Context UserSession userSession, @Context HttpHeaders hh ) {
                LOG.info( "deleteItem storeId=" + storeId + ", itemId=" + itemId );

                try {
                        storageServiceTracker.getService().deleteItem( storeId, itemId, userSession );

                        return Response.ok().build();

                } catch ( Exception ex ) {
                        LOG.log( Level.SEVERE, "delete store item failed", ex );

                        return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker( errorResponseServiceTracker ).build();
                }
        }
        
}
