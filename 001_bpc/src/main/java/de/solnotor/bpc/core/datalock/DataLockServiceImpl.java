/*
 * Stores data lock items as JSON documents in the fixed OpenSearch index bpc-datalock, one
 * document per item id. Each method builds a single request, looks up the OpenSearch service
 * through the tracker at call time and forwards the request to it. Writes ask for an immediate
 * refresh so that a following read or search sees them. The get and delete paths turn a missing
 * document into DataLockItemNotFoundException. The tracker is created in the constructor, and
 * shutdownService passes this instance to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.datalock;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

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
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

public class DataLockServiceImpl implements DataLockService, BpcService {

    private final static Logger LOGGER = LogManager.getLogger( DataLockServiceImpl.class );

    /**
     * Every request in this class targets this one index; the endpoint descriptions repeat the
     * same name as a literal.
     */
    private static final String INDEX_NAME = "bpc-datalock";

    private final BundleContext bundleContext;

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public DataLockServiceImpl( BundleContext bundleContext ) {
        LOGGER.info( "DataLockServiceImpl bundleContext={}", bundleContext );
        this.bundleContext = bundleContext;
        // Created once per instance, while the service itself is fetched on each call, so the
        // lookup happens at use and not here.
        openSearchServiceTracker = new BpcServicesTracker<>( bundleContext, OpenSearchService.class );
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info( "shutdownService" );
        BpcServicesTracker.stopAll( this );
    }

    @Override
    public SearchResponse getAllItems( Integer start, Integer limit ) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info( "getAllItems start={}, limit={}", start, limit );

        // No query is set, so the search matches every document, and from and size page the hits.
        // For example, start 0 and limit 1000 return hits 1 to 1000. Both Integers are unboxed, so
        // neither may be null.
        final SearchRequest searchRequest = new SearchRequest()
            .indices( INDEX_NAME )
            .source( new SearchSourceBuilder()
                .from( start )
                .size( limit )
            );

        return openSearchServiceTracker.getService().search( searchRequest, RequestOptions.DEFAULT );
    }

    @Override
    public GetResponse getItem( String itemId ) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, DataLockItemNotFoundException {
        LOGGER.info( "getItem itemId={}", itemId );

        final GetRequest getRequest = new GetRequest()
            .index( INDEX_NAME )
            .id( itemId );

        final GetResponse response = openSearchServiceTracker.getService().get( getRequest, RequestOptions.DEFAULT );

        // A get for an unknown id returns a response with isExists false instead of failing, so
        // the missing case is turned into the exception here.
        if ( !response.isExists() ) {
            throw new DataLockItemNotFoundException( itemId, INDEX_NAME );
        }

        return response;
    }

    @Override
    public void createItem( String itemId, String jsonData ) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info( "createItem itemId={}, jsonData={}", itemId, jsonData );

        // Indexing with an explicit id creates the document or replaces an existing one whole. The
        // IMMEDIATE refresh makes it visible to getAllItems searches as soon as the call returns.
        final IndexRequest indexRequest = new IndexRequest()
            .index( INDEX_NAME )
            .id( itemId )
            .source( jsonData, XContentType.JSON )
            .setRefreshPolicy( WriteRequest.RefreshPolicy.IMMEDIATE );

        openSearchServiceTracker.getService().index( indexRequest, RequestOptions.DEFAULT );
    }

    @Override
    public void updateItem( String itemId, String jsonData ) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info( "updateItem itemId={}, jsonData={}", itemId, jsonData );

        // Same request as createItem: the stored document is replaced by jsonData, so fields left
        // out of the body are dropped rather than merged.
        final IndexRequest indexRequest = new IndexRequest()
            .index( INDEX_NAME )
            .id( itemId )
            .source( jsonData, XContentType.JSON )
            .setRefreshPolicy( WriteRequest.RefreshPolicy.IMMEDIATE );

        openSearchServiceTracker.getService().index( indexRequest, RequestOptions.DEFAULT );
    }

    @Override
    public void deleteItem( String itemId ) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, DataLockItemNotFoundException {
        LOGGER.info( "deleteItem itemId={}", itemId );

        final DeleteRequest deleteRequest = new DeleteRequest()
            .index( INDEX_NAME )
            .id( itemId );

        final DeleteResponse deleteResponse = openSearchServiceTracker.getService().delete( deleteRequest, RequestOptions.DEFAULT );

        // Deleting an unknown id yields a response with NOT_FOUND status rather than an error, so
        // the status is checked to report the missing item.
        if ( deleteResponse.status() == RestStatus.NOT_FOUND ) {
            throw new DataLockItemNotFoundException( itemId, INDEX_NAME );
        }
    }

}
