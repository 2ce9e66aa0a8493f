/*
 * Copies every document of an old Elasticsearch index into a newly named index under the same
 * alias, letting a subclass turn each search hit into zero or more index requests. migrateIndex
 * builds the target index, then hands a Migrator callback to the inherited migrate method together
 * with the new model version. The callback scrolls through the old index page by page, queues the
 * subclass's requests in bulk batches and writes them. Afterwards the new index is refreshed and
 * returned.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

abstract class AllSearchHitsMigration extends Migration {

	private static final Logger LOG = Logger.getLogger(AllSearchHitsMigration.class.getName());

	/**
	 * Model version passed on to migrate for the new index.
	 */
	protected int newModelVersion;

	public AllSearchHitsMigration(ElasticsearchService es, int newModelVersion) {
		super(es);
		this.newModelVersion = newModelVersion;
	}

	/**
	 * Returns the requests to write for one hit. One hit may yield several requests, and null or
	 * an empty list drops it. It is called inside the scroll loop, so an implementation may run
	 * further searches on esClient.
	 */
	abstract List<IndexRequest> migrateSearchHit(final RestHighLevelClient esClient, final IndexToMigrate oldIndex, final IndexToMigrate newIndex, final SearchHit hit);

	public IndexToMigrate migrateIndex(final IndexToMigrate oldIndex) throws IndexMigrationException {
		LOG.info("migrateIndex oldIndex=" + oldIndex);

		ElasticsearchService es = this.getElasticsearchService();

		// The new index keeps the old alias but gets a fresh name from the service, so reads from
		// the old index and writes to the new one never target the same index.
		IndexToMigrate newIndex = new IndexToMigrate(
			oldIndex.getAlias(),
			es.newIndexNameForAlias(oldIndex.getAlias())
		);

		migrate(oldIndex, newIndex, this.newModelVersion, new Migrator() {
			@Override
			public void migrate(RestHighLevelClient esClient) throws ElasticsearchRelatedException {
				// Try to get all the data from the old index.
				try {
					// Match-all search in pages of 500 hits, with the scroll context kept for 60
					// seconds; each later scroll call below extends it by 600 seconds.
					final SearchRequest request = new SearchRequest()
						.indices(oldIndex.getName())
						.scroll(new TimeValue(60000))
						.source(
							new SearchSourceBuilder()
								.size(500)
								.query(QueryBuilders.matchAllQuery())
						);
					SearchResponse searchResponse = esClient.search(request, RequestOptions.DEFAULT);

					// A batch is sent once it holds more than 250 actions, for example 251, and a
					// fresh request replaces it. A hit that yields several requests can push one
					// batch past that count.
					BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));

					try {
						// The first page comes from the search itself, so the body runs before any
						// scroll call; the loop ends when a scroll page brings no hits.
						do {
							// Migrate each SearchHit and store it in the bulkRequest.
							for (SearchHit hit : searchResponse.getHits().getHits()) {
								List<IndexRequest> migrated = migrateSearchHit(esClient, oldIndex, newIndex, hit);
								if (migrated != null && !migrated.isEmpty()) {
									for (IndexRequest indexRequest : migrated) {
										bulkRequest.add(indexRequest);
									}
								}

								// Once the bulkRequest is too big send it to the new index.
								if (bulkRequest.numberOfActions() > 250) {
									BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
									LOG.info("indexed {" + bulkRequest.numberOfActions() + "}, hasFailures: {" + bulkResponse.hasFailures() + "}");
									if (bulkResponse.hasFailures()) {
										// A partial bulk failure aborts the whole migration; the
										// exception is wrapped below into
										// ElasticsearchRelatedException.
										throw new ElasticsearchException(bulkResponse.buildFailureMessage());
									}
									bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
								}
							}

							// Get next bunch of data.
							searchResponse = esClient.scroll(
								new SearchScrollRequest(searchResponse.getScrollId())
									.scroll(new TimeValue(600000)),
								RequestOptions.DEFAULT
							);
						} while (searchResponse.getHits().getHits().length != 0);
					} finally {
						// The scroll is released once the loop ends, whether all hits were read
						// or a call failed.
						es.releaseScrollId(searchResponse);
					}

					// Store the last bunch of data.
					if (bulkRequest.numberOfActions() > 0) {
						// Remaining actions, at most 250 since larger batches were sent in the
						// loop, are flushed after the scroll is released.
						BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
						LOG.info("indexed {" + bulkRequest.numberOfActions() + "}, hasFailures: {" + bulkResponse.hasFailures() + "}");
						if (bulkResponse.hasFailures()) {
							throw new ElasticsearchException(bulkResponse.buildFailureMessage());
						}
					}
				} catch (IOException ex) {
					throw new ElasticsearchRelatedException(ex);
				} catch (ElasticsearchException ex) {
					throw new ElasticsearchRelatedException(ex);
				}
			}
		});

		// A failed refresh is only logged, so the new index is returned either way.
		try {
			es.refreshIndices(newIndex.getName());
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to refresh the migrated index: " + newIndex);
		}

		return newIndex;
	}

}
