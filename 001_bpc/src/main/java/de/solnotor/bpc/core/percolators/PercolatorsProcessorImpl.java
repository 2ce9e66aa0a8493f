package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorRelatedDatabaseIDs;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.search.MultiSearchRequest;
import org.opensearch.action.search.MultiSearchResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Executes percolate search requests for each provided database id and forms the final result depending on what kind of database IDs given.
 * It is possible to process database IDs which are deleted, i.e. they are not in the index anymore. This enables the ability to remove entries
 * from sets, related to the percolators, whenever a document, which is no more in the index, has an equivalent in a set for example.
 */
public class PercolatorsProcessorImpl implements PercolatorsProcessor
{
    private static final Logger LOGGER = LogManager.getLogger( PercolatorsProcessorImpl.class );

    /**
     * Limit on how many IDs are processed at all. It is compared with the sum of new/updated and
     * deleted IDs, not with either count alone.
     */
    private static final long DEFAULT_MAX_NUMBER_OF_PROCESSABLE_DATABASE_IDS = 5000L;

    private final OpenSearchService oss;
    private final String osIndex;
    private final Set<String> realIndexNames;
    private final Set<Percolator> percolators;

    // For NEW/UPDATED DATABASE IDS
    private boolean alreadyProcessed;
    private List<String> databaseIDs; // The DB IDs given from the user of this class.
    private long numberOfDatabaseIDs; // The number of the items of `databaseIDs`.
    private long maxNumberOfProcessableDatabaseIDs; // The configured value how many DB IDs should be processed at all.
    private final Set<String> updatedDatabaseIDs; // The DB IDs of the items which have at least the version number 2.
    private final Map<Percolator, PercolatorRelatedDatabaseIDs> percolatorsAndTheirRelatedDatabaseIDs; // This is the final result.
    private boolean percolateSearchFailed; // A percolate search of a DB ID failed, so the result is incomplete.

    // For DELETED DATABASE IDS
    private boolean deletedAlreadyProcessed;
    private final List<String> deletedDatabaseIDs;
    private long numberOfDeletedDatabaseIDs;


    /**
     * Prepares processing. The database IDs should be provided later using the methods keepDatabaseIDsFromBulkResponse() and keepDeletedDatabaseIDs().
     * The indices behind the given index or alias are resolved here. If an OpenSearchRelatedException is thrown, the instance must not be used.
     *
     * @param oss The instance of OpenSearchService.
     * @param osIndex The OpenSearch index or index alias which has the percolators for.
     * @param percolators The percolators which PercolatorsManager has found for the above given OpenSearch index.
     * @throws OpenSearchRelatedException Will be thrown if the index names could not be resolved.
     */
    public PercolatorsProcessorImpl(OpenSearchService oss, String osIndex, Set<Percolator> percolators) throws OpenSearchRelatedException
    {
        this.oss = oss;
        this.osIndex = osIndex;

        // Resolved only once, here. Bulk items for indices that join the alias later are not
        // recognised and get ignored.
        this.realIndexNames = oss.getIndexNamesWithAlias( osIndex );

        this.percolators = percolators;
        this.maxNumberOfProcessableDatabaseIDs = DEFAULT_MAX_NUMBER_OF_PROCESSABLE_DATABASE_IDS;
        this.percolatorsAndTheirRelatedDatabaseIDs = new HashMap<>();
        this.percolateSearchFailed = false;

        this.alreadyProcessed = false;
        this.databaseIDs = new ArrayList<>();
        this.updatedDatabaseIDs = new HashSet<>();
        this.numberOfDatabaseIDs = 0;

        this.deletedAlreadyProcessed = false;
        this.deletedDatabaseIDs = new ArrayList<>();
        this.numberOfDeletedDatabaseIDs = 0;
    }

    @Override
    public boolean existSomePercolators()
    {
        return !this.percolators.isEmpty();
    }

    @Override
    public boolean hasData()
    {
        return this.numberOfDatabaseIDs > 0 || this.numberOfDeletedDatabaseIDs > 0;
    }

    @Override
    public Set<Percolator> getAllPercolators()
    {
        return this.percolators;
    }

    @Override
    public void setMaxNumberOfProcessableDatabaseIDs(long maxNumberOfProcessableDatabaseIDs)
    {
        this.maxNumberOfProcessableDatabaseIDs = maxNumberOfProcessableDatabaseIDs;
    }

    @Override
    public Set<String> getUpdatedDatabaseIDs()
    {
        // Returns the live set, not a copy.
        return this.updatedDatabaseIDs;
    }

    @Override
    public Set<String> getDeletedDatabaseIDs()
    {
        // Returns a copy. Duplicates kept in the list collapse here, so the size can be smaller
        // than getNumberOfDeletedDatabaseIDs().
        return new HashSet<>( this.deletedDatabaseIDs );
    }

    @Override
    public long getNumberOfDeletedDatabaseIDs()
    {
        return this.numberOfDeletedDatabaseIDs;
    }

    @Override
    public long getNumberOfDatabaseIDs()
    {
        return this.numberOfDatabaseIDs;
    }

    @Override
    public boolean hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()
    {
        // Both kinds count towards one limit. For example, 3000 new plus 2500 deleted is 5500,
        // which is over 5000, so both process() and processForDeleted() do nothing. A failed
        // percolate search counts too, as the result is incomplete and the caller must force a reload.
        return this.percolateSearchFailed || ( this.numberOfDatabaseIDs + this.numberOfDeletedDatabaseIDs ) > this.maxNumberOfProcessableDatabaseIDs;
    }

    @Override
    public @NotNull Map<Percolator, PercolatorRelatedDatabaseIDs> getPercolatorsAndTheirRelatedDatabaseIDs()
    {
        return this.percolatorsAndTheirRelatedDatabaseIDs;
    }

    @Override
    public void keepDeletedDatabaseIDs(final Set<String> databaseIDs)
    {
        LOGGER.info( "keepDeletedDatabaseIDs databaseIDs=..." );

        // Without percolators the IDs are dropped, so hasData() stays false and nothing is ever
        // searched.
        if( databaseIDs != null && existSomePercolators() )
        {
            this.deletedDatabaseIDs.addAll( databaseIDs );
            // The count is the list size. An ID passed in two calls is counted and later searched
            // twice.
            this.numberOfDeletedDatabaseIDs = this.deletedDatabaseIDs.size();
        }
    }

    @Override
    public void keepDatabaseIDsFromBulkResponse(final BulkResponse bulkResponse)
    {
        LOGGER.info( "keepDatabaseIDsFromBulkResponse" );

        if( bulkResponse != null && existSomePercolators() )
        {
            // Failed items and items from foreign indices are skipped. Results accumulate across
            // calls, and duplicates are kept.
            for( BulkItemResponse bulkItemResponse : bulkResponse )
            {
                if( !bulkItemResponse.isFailed() )
                {
                    final String index = bulkItemResponse.getIndex();
                    final String databaseId = bulkItemResponse.getId();

                    // We are only interested in the given index or all aliased indices. Entries in all other indices we do safely ignore!
                    if( this.osIndex.equals( index ) || this.realIndexNames.contains( index ) )
                    {
                        this.databaseIDs.add( databaseId );

                        // A version greater than 1 means the document already existed and got updated.
                        if( bulkItemResponse.getVersion() > 1 )
                        {
                            this.updatedDatabaseIDs.add( databaseId );
                        }
                    }
                }
            }

            this.numberOfDatabaseIDs = this.databaseIDs.size();
        }
    }

    @Override
    public void process() throws OpenSearchRelatedException
    {
        LOGGER.info( "process" );

        // One-shot guard. The flag is set before the work, so a run that throws is not retried by
        // calling again.
        if( this.alreadyProcessed )
        {
            LOGGER.warn( "process() can only be called once!" );
            return;
        }

        this.alreadyProcessed = true;

        try
        {
            processDatabaseIDs( this.databaseIDs, ProcessingMode.ForNewOrUpdatedDatabaseIDs );
        }
        finally
        {
            // The list is released even when processing fails. numberOfDatabaseIDs keeps its
            // value, so the limit check still counts these IDs.
            this.databaseIDs = null; // Clear data.
        }
    }

    @Override
    public void processForDeleted() throws OpenSearchRelatedException
    {
        LOGGER.info( "processForDeleted" );

        if( this.deletedAlreadyProcessed )
        {
            LOGGER.warn( "processForDeleted() can only be called once!" );
            return;
        }

        this.deletedAlreadyProcessed = true;

        // The deleted list is not cleared, so getDeletedDatabaseIDs() still answers after this
        // call.
        processDatabaseIDs( this.deletedDatabaseIDs, ProcessingMode.ForDeletedDatabaseIDs );
    }

    private enum ProcessingMode
    {
        ForNewOrUpdatedDatabaseIDs,
        ForDeletedDatabaseIDs
    }

    private void processDatabaseIDs(final List<String> dbIDs, final ProcessingMode processingMode) throws OpenSearchRelatedException
    {
        LOGGER.info( "processDatabaseIDs dbIDs=..., processingMode={}", processingMode );

        if( !existSomePercolators() )
        {
            LOGGER.info( "No percolators found, means nothing to do." );
            return;
        }

        // Over the limit, the whole set is skipped, so no partial result is left for the caller to
        // mistake for a complete one.
        if( hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor() )
        {
            LOGGER.info( "Received too many database IDs in general to get the percolators for. Caller must force a reload to get up to date data." );
            return;
        }

        // Checked after the limit, which uses the stored counts rather than this list's size.
        if( dbIDs.isEmpty() )
        {
            LOGGER.info( "No database IDs given, means nothing to do." );
            return;
        }

        LOGGER.info( "Processing number of database IDs: {}", dbIDs.size() );

        try
        {
            RestHighLevelClient osClient = this.oss.getClient();

            // Query which percolators matches for each DB ID and if it matches then store the DB ID as deleted/updated for the related percolator.
            final MultiSearchRequest multiPercolatorsSearchRequest = prepareMultiPercolateSearchRequest( this.osIndex, dbIDs );
            final MultiSearchResponse multiPercolateSearchResponse = osClient.msearch( multiPercolatorsSearchRequest, RequestOptions.DEFAULT );
            final MultiSearchResponse.Item[] items = multiPercolateSearchResponse.getResponses();

            for( int i = 0; i < dbIDs.size(); i++ )
            {
                final String processedID = dbIDs.get( i );
                // msearch answers in request order, so items[i] belongs to dbIDs.get(i). A failed
                // item is logged and marks the result as incomplete, so the caller forces a reload.
                if( items[i].isFailure() )
                {
                    LOGGER.warn( "Percolate search failed for database ID {}", processedID, items[i].getFailure() );
                    this.percolateSearchFailed = true;
                    continue;
                }
                SearchResponse searchResponse = items[i].getResponse();

                if( searchResponse != null && searchResponse.getHits().getTotalHits().value > 0 )
                {
                    do
                    {
                        for( SearchHit hit : searchResponse.getHits().getHits() )
                        {
                            final String matchedPercolatorUID = hit.getId();
                            final Percolator percolator = new PercolatorImpl( this.osIndex, matchedPercolatorUID );

                            if( percolator.isValid() )
                            {
                                // Entries are created lazily. A percolator that matched none of
                                // the IDs has no entry in the result.
                                PercolatorRelatedDatabaseIDs ids = this.percolatorsAndTheirRelatedDatabaseIDs.get( percolator );
                                if( ids == null )
                                {
                                    ids = new PercolatorRelatedDatabaseIDsImpl();
                                    this.percolatorsAndTheirRelatedDatabaseIDs.put( percolator, ids );
                                }

                                // Both modes write into the same map, so one percolator can
                                // collect new/updated and deleted IDs side by side.
                                if( processingMode == ProcessingMode.ForDeletedDatabaseIDs )
                                    ids.keepAsDeletedDatabaseId( processedID );
                                else if( processingMode == ProcessingMode.ForNewOrUpdatedDatabaseIDs )
                                    ids.keepAsNewOrUpdatedDatabaseId( processedID );
                            }
                        }

                        // Each scroll extends the context by another 60 s. The loop ends when no
                        // scroll ID comes back or a page is empty.
                        if( searchResponse.getScrollId() != null )
                            searchResponse = osClient.scroll( new SearchScrollRequest( searchResponse.getScrollId() ).scroll( new TimeValue( 60000 ) ), RequestOptions.DEFAULT );
                        else
                            searchResponse = null;
                    } while( searchResponse != null && searchResponse.getHits().getHits().length != 0 );
                }

                this.oss.releaseScrollId( searchResponse );
            }
        }
        catch( IOException ex )
        {
            throw new OpenSearchRelatedException( ex );
        }
        catch( OpenSearchException ex )
        {
            throw new OpenSearchRelatedException( ex );
        }
    }

    private static MultiSearchRequest prepareMultiPercolateSearchRequest( final String osIndex, final List<String> ids )
    {
        LOGGER.debug( "prepareMultiPercolateSearch osIndex={}, ids=...", osIndex );

        final MultiSearchRequest multiSearchRequests = new MultiSearchRequest();

        // Build one search request per ID using a percolate query on the field _percolator_query.
        for( String id : ids )
        {
            // Build a query to match the document with the given ID. This ID will be then compared with all percolators to see if it matches.
            QueryBuilder pQuery = percolateQuery( osIndex, "_percolator_query", id );

            SearchRequest sr = new SearchRequest()
                    .indices( osIndex )
                    .source( new SearchSourceBuilder()
                            // Size of the hits returned per page.
                            .size( 100 )
                            .query( QueryBuilders.constantScoreQuery( pQuery ) ) )
                    // Scroll time to live for this operation.
                    .scroll( new TimeValue( 60000 ) );

            multiSearchRequests.add( sr );
        }

        return multiSearchRequests;
    }

    private static QueryBuilder percolateQuery( final String index, final String field, final String documentId )
    {
        // The placeholders are replaced with escaped values, so the resulting wrapper query is
        // valid JSON for ordinary names and IDs.
        return QueryBuilders.wrapperQuery( ( "{\n" +
                                             "  \"percolate\": {\n" +
                                             "    \"index\": \"$$index$$\",\n" +
                                             "    \"field\": \"$$field$$\",\n" +
                                             "    \"id\": \"$$documentId$$\"\n" +
                                             "  }\n" +
                                             "}\n" ).replace( "$$index$$", escapeJson( index ) ).replace( "$$field$$", escapeJson( field ) ).replace( "$$documentId$$", escapeJson( documentId ) ) );
    }

    // Escapes backslashes and quotes so the value stays inside its JSON string literal.
    private static String escapeJson( final String value )
    {
        // Backslashes must be doubled first. Otherwise the backslash added before a quote would be
        // doubled too, turning a"b into a\\"b instead of a\"b.
        return value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
    }
}
