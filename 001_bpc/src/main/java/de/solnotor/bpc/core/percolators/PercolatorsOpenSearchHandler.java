package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.MultiGetItemResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.get.MultiGetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * OpenSearch percolators are persistent saved queries in an index. <p>
 * This class handles related persistent actions in the current OpenSearch index.
 */
class PercolatorsOpenSearchHandler {

    private static final Logger LOG = Logger.getLogger( PercolatorsOpenSearchHandler.class.getName() );

    /**
     * Reference of the OpenSearchService.
     */
    private final OpenSearchService oss;

    //-----------------------------------------------------------------------


    PercolatorsOpenSearchHandler( OpenSearchService oss ) {
        this.oss = oss;
    }

    //-----------------------------------------------------------------------

    /**
     * Registers a percolator query in the OpenSearch index.
     * <p>
     * <b>Notice:</b> it will override any already existing percolator in the specified OpenSearch index <br>
     * identical to the provided <code>percolator</code> UID.
     *
     * @param percolator   the percolator to register in the OpenSearch index.
     * @param queryBuilder the query of the percolator to register.
     * @return <b>true</b> in case of success, <b>false</b> otherwise.
     */
    boolean registerPercolator( Percolator percolator, QueryBuilder queryBuilder ) {
        LOG.info( "registerPercolator percolator=" + percolator + ", queryBuilder=" + queryBuilder );
        try {
            // The target index must already exist; registration never creates it and reports the
            // missing index as false.
            if ( !oss.existsIndex( percolator.getIndex() ) ) {
                LOG.info( "Must not register the percolator query, because the related index '" + percolator.getIndex() + "' does not exist." );
                return false;
            }

            Map<String, String> currentFieldTypeMapping = oss.getFieldsTypeMapping( percolator.getIndex() );

            // The field "_percolator_query" must already be mapped with type "percolator"
            // (case-insensitive). A missing key or a null type is refused the same way.
            if ( !currentFieldTypeMapping.containsKey( "_percolator_query" )
                    || !"percolator".equalsIgnoreCase( currentFieldTypeMapping.get( "_percolator_query" ) ) ) {
                LOG.severe( "Could not register the percolator query, because the mapping of the percolator type field '_percolator_query' is missing or is not of type 'percolator' in the related index '" + percolator.getIndex() + "'." );
                return false;
            }

            // The percolator UID is the document id, so registering the same UID again replaces
            // the stored query. IMMEDIATE refresh makes the query searchable as soon as the call
            // returns.
            IndexRequest req = new IndexRequest()
                    .index( percolator.getIndex() )
                    .id( percolator.getUID() )
                    .source( XContentFactory.jsonBuilder()
                            .startObject()
                            .field( "_percolator_query", queryBuilder )
                            .endObject() )
                    .setRefreshPolicy( WriteRequest.RefreshPolicy.IMMEDIATE );


            // The response is only logged; any call that does not throw counts as success.
            IndexResponse indexResponse = oss.getClient().index( req, RequestOptions.DEFAULT );
            LOG.info( "indexResponse:" + indexResponse );

            return true;
        } catch ( IOException | OpenSearchException ex ) {
            // No exception leaves this method; every failure is logged and the caller only sees
            // false.
            LOG.log( Level.SEVERE, "Failed to create/update the percolator query of index '" + percolator.getIndex() + "' due to an OpenSearch error.", ex );
        } catch ( Exception ex ) {
            LOG.log( Level.SEVERE, "Failed to create/update the percolator query of index '" + percolator.getIndex() + "'.", ex );
        }
        return false;
    }

    //-----------------------------------------------------------------------


    /**
     * Returns the set of percolators of the provided index.
     *
     * @param index the OpenSearch index
     * @return the set of percolators if exist, otherwise an empty set.
     */
    Set<Percolator> getPercolatorsFromIndex( String index ) {
        LOG.info( "getPercolatorsFromIndex index=" + index );

        // Stays empty on any failure, including a missing index.
        Set<Percolator> result = new HashSet<>();
        try {
            RestHighLevelClient osClient = oss.getClient();

            // Scrolls over all documents holding a "_percolator_query" field, 100 hits per page,
            // keeping the scroll context alive 60000 ms (60 s) between page requests.
            SearchResponse searchResponse = osClient.search( new SearchRequest()
                            .indices( index )
                            .source(
                                    new SearchSourceBuilder()
                                            .size( 100 )
                                            .query( QueryBuilders.existsQuery( "_percolator_query" ) )
                            )
                            .scroll( new TimeValue( 60000 ) ),
                    RequestOptions.DEFAULT );

            SearchHit[] hits = searchResponse.getHits().getHits();

            try {
                // Stops at the first page that comes back empty.
                while ( hits != null && hits.length > 0 ) {
                    for ( SearchHit hit : hits ) {
                        String indexName = hit.getIndex();
                        // Hits carry the concrete index name; the percolator is reported under its
                        // alias when the service knows one, otherwise under the concrete name.
                        String indexAliasName = oss.aliasFromBpcIndexName( indexName );
                        String percolatorUID = hit.getId();
                        result.add( new PercolatorImpl( ( indexAliasName != null ) ? indexAliasName : indexName, percolatorUID ) );
                    }

                    searchResponse = osClient.scroll( new SearchScrollRequest( searchResponse.getScrollId() )
                                    .scroll( new TimeValue( 60000 ) ),
                            RequestOptions.DEFAULT );

                    hits = searchResponse.getHits().getHits();
                }
            } finally {
                oss.releaseScrollId( searchResponse );
            }

        } catch ( OpenSearchException ex ) {
            // NOT_FOUND means the index is missing and is only a warning; any other status is
            // logged as severe.
            if ( ex.status() == RestStatus.NOT_FOUND ) {
                LOG.warning( "Evaluate percolator IDs ... the OpenSearch index does not exist: " + index );
            } else {
                LOG.log( Level.SEVERE, "Unhandled exception in PercolatorsManagerImpl.getPercolatorsFromIndex(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex );
            }
        } catch ( Exception ex ) {
            LOG.log( Level.SEVERE, "Evaluate percolator IDs .... failed to get the percolator of the index: " + index, ex );
        }

        return result;
    }


    /**
     * Deletes a set of percolators from the OpenSearch index.
     *
     * @param percolatorsToDelete a set of percolators to delete.
     * @see #getPercolatorsFromIndex(String)
     */
    void deletePercolators( Set<Percolator> percolatorsToDelete ) throws OpenSearchRelatedException {
        LOG.info( "deletePercolators percolatorsToDelete=" + percolatorsToDelete );

        // Null or empty input sends no request.
        if ( percolatorsToDelete == null || percolatorsToDelete.isEmpty() ) {
            return;
        }

        try {
            RestHighLevelClient osClient = oss.getClient();

            // All deletes go out in one bulk request with a 60 s timeout; entries may target
            // different indices.
            BulkRequest bulkRequest = new BulkRequest().timeout( TimeValue.timeValueSeconds( 60 ) );
            for ( Percolator percolatorToDelete : percolatorsToDelete ) {
                bulkRequest.add( new DeleteRequest()
                        .index( percolatorToDelete.getIndex() )
                        .id( percolatorToDelete.getUID() ) );
            }

            BulkResponse bulkResponse = osClient.bulk( bulkRequest, RequestOptions.DEFAULT );

            // Failures of single items are not thrown; they only show up as hasFailures in this
            // log line.
            LOG.info( "Percolators deleted: " + bulkRequest.numberOfActions() + ", with failures: " + bulkResponse.hasFailures() );
        } catch ( IOException ex ) {
            throw new OpenSearchRelatedException( ex );
        } catch ( OpenSearchException ex ) {
            throw new OpenSearchRelatedException( ex );
        }
    }

    //-----------------------------------------------------------------------


    /**
     * Gets the contents of a set of new or updated database elements.
     *
     * @param index                  the OpenSearch index where the new or updated elements are located.
     * @param newOrUpdatedDatabaseIDs the set new or updated database IDs of which we want to get their contents.
     * @return the list of contents of the provided new or updated database IDs.
     */
    List<Object> getContentOfNewOrUpdatedDatabaseIDs( String index, Set<String> newOrUpdatedDatabaseIDs ) throws IOException {
        LOG.info( "getContentOfNewOrUpdatedDatabaseIDs index=" + index + ", newOrUpdatedDatabaseIDs=..." );

        List<Object> dataList = new ArrayList<>();
        // Null or empty input returns an empty list without a request.
        if ( newOrUpdatedDatabaseIDs == null || newOrUpdatedDatabaseIDs.isEmpty() ) {
            return dataList;
        }

        // The refresh flag makes OpenSearch refresh before reading, so recently indexed documents
        // are returned.
        MultiGetRequest req = new MultiGetRequest().refresh( true );
        for ( String databaseID : newOrUpdatedDatabaseIDs ) {
            // Every ID is looked up in the same index.
            req.add( index, databaseID );
        }

        MultiGetResponse multiGetResponse = oss.getClient().mget( req, RequestOptions.DEFAULT );
        // One entry per requested ID that did not fail, in the iteration order of the given set.
        for ( MultiGetItemResponse response : multiGetResponse.getResponses() ) {
            if ( response.isFailed() ) {
                LOG.warning( "Failed to get the content of database ID '" + response.getId() + "' of index '" + response.getIndex() + "': " + response.getFailure().getMessage() );
                continue;
            }
            dataList.add( response.getResponse().getSource() );
        }

        return dataList;
    }
}
