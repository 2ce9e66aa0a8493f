package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.SearchScrollIterator;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Migrates an index and transforms each search hit.
 */
abstract class AllSearchHitsMigration extends Migration {

    private static final Logger LOGGER = LogManager.getLogger(AllSearchHitsMigration.class);

    /**
     * The model version recorded for the new index after migrateIndex.
     */
    protected int newModelVersion;

    public AllSearchHitsMigration(OpenSearchService oss, int newModelVersion) {
        super(oss);
        this.newModelVersion = newModelVersion;
    }

    /**
     * Migrates a search hit to the new representation. A hit maps to zero or more index requests
     * for the new index.
     *
     * @param osClient client used for the migration
     * @param oldIndex old index that provides the hit that has to be migrated
     * @param newIndex the new index that will replace the old index
     * @param hit current search hit from the old index that should be migrated
     * @return a list of index requests that may migrate this search hit to the new index
     */
    abstract List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit);

    /**
     * Migrates all documents of the old index into a new index.
     *
     * @param oldIndex old index to migrate
     * @return new replacement for the given index
     * @throws IndexMigrationException migration failed
     */
    public IndexToMigrate migrateIndex(IndexToMigrate oldIndex) throws IndexMigrationException {
        LOGGER.info("migrateIndex oldIndex={}", oldIndex);
        final OpenSearchService oss = getOpenSearchService();
        // The new index gets a fresh name for the same alias. The old index is only read from.
        final IndexToMigrate newIndex = new IndexToMigrate(oldIndex.getAlias(), oss.newIndexNameForAlias(oldIndex.getAlias()));
        // now start the migration
        this.migrate(oldIndex, newIndex, newModelVersion, new Migrator() {
            @Override
            public void migrate(RestHighLevelClient osClient) throws OpenSearchRelatedException {
                try {
                    // Use the helpful SearchScrollIterator to go through the potentially massive list of search hits
                    final SearchRequest request = new SearchRequest()
                            .indices(oldIndex.getName())
                            .source(new SearchSourceBuilder().size(500).query(QueryBuilders.matchAllQuery()));

                    BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                    try (SearchScrollIterator searchScrollIterator = new SearchScrollIterator(oss, request)) {
                        while (searchScrollIterator.hasNext()) {
                            SearchHits searchHits = searchScrollIterator.next();
                            for (SearchHit hit : searchHits) {
                                final List<IndexRequest> migrated = migrateSearchHit(osClient, oldIndex, newIndex, hit);
                                // A hit can be dropped by returning null or an empty list.
                                if (migrated != null && !migrated.isEmpty()) {
                                    for (IndexRequest indexRequest : migrated) {
                                        bulkRequest.add(indexRequest);
                                    }
                                }

                                // Requests are sent when more than 250 actions are pending,
                                // checked after each hit. With one request per hit, 1000 hits give
                                // batches of 251, 251, 251 and a final 247. A hit that yields many
                                // requests can push a batch well past 251.
                                if (bulkRequest.numberOfActions() > 250) {
                                    BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                                    // Failures inside a bulk response stop the migration.
                                    LOGGER.info("indexed: {}, hasFailures: {}", bulkRequest.numberOfActions(), bulkResponse.hasFailures());
                                    if (bulkResponse.hasFailures()) {
                                        throw new OpenSearchException(bulkResponse.buildFailureMessage());
                                    }
                                    bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                                }
                            }
                        }
                    }
                    // Sends whatever the last page left behind. It is skipped when nothing is
                    // pending, for example for an empty old index.
                    if (bulkRequest.numberOfActions() > 0) {
                        BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                        LOGGER.info("indexed: {}, hasFailures: {}", bulkRequest.numberOfActions(), bulkResponse.hasFailures());
                        if (bulkResponse.hasFailures()) {
                            throw new OpenSearchException(bulkResponse.buildFailureMessage());
                        }
                    }
                } catch (IOException ex) {
                    throw new OpenSearchRelatedException(ex);
                } catch (OpenSearchException ex) {
                    throw new OpenSearchRelatedException(ex);
                }

            }
        });
        try {
            // Refreshes so that the migrated documents are searchable at once. If the refresh
            // fails, this is only logged and the new index is still returned.
            oss.refreshIndices(newIndex.getName());
        } catch (Exception ex) {
            LOGGER.error("Failed to refresh the migrated index: {}", newIndex);
        }
        return newIndex;
    }

}
