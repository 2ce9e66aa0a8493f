/*
 * Finds which stored percolator queries match documents that were just written or deleted in one
 * Elasticsearch index. Callers first feed it bulk responses and deleted IDs, then call process and
 * processForDeleted, each at most once, and read the result from
 * getPercolatorsAndTheirRelatedDatabaseIDs. Both process methods send one multi-search with a
 * percolate-by-ID sub-search per collected ID. They page through the hits with scrolling and
 * record every matched percolator in one shared map, tagging each ID as new/updated or as deleted.
 * When the processor is built with an empty percolator set, nothing is collected and nothing is
 * searched.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.jetbrains.annotations.NotNull;

public class PercolatorsProcessor {
  
  private static final Logger LOG = Logger.getLogger(PercolatorsProcessor.class.getName());
  
  /**
   * Default cap on collected IDs, changeable through setMaxNumberOfProcessableDatabaseIDs; above
   * it process skips the search entirely.
   */
  private static final long DEFAULT_MAX_NUMBER_OF_PROCESSABLE_DATABASE_IDS = 10000;
  
  
  private final ElasticsearchService es;
  
  /**
   * Name used for every search and percolate query; bulk items whose index equals it are
   * collected.
   */
  private String esIndex;
  
  /**
   * Names returned by getIndexNamesWithAlias(esIndex), fetched once in the constructor, so bulk
   * items that report one of these index names are also collected.
   */
  private Set<String> realIndexNames;
  
  private Set<Percolator> percolators;
  
  /**
   * IDs of successfully written items in bulk order, possibly repeated; set to null once process
   * has run.
   */
  private List<String> databaseIDs;
  
  /**
   * Size of databaseIDs after the last bulk response, kept separately so hasData and the limit
   * check still work after process has released the list.
   */
  private long numberOfDatabaseIDs;
  
  private long maxNumberOfProcessableDatabaseIDs;
  
  /**
   * Collected IDs whose bulk version was above 1, meaning the document already existed.
   */
  private Set<String> updatedDatabaseIDs;
  
  /**
   * Result map shared by both process methods, so one percolator can carry both new/updated and
   * deleted IDs.
   */
  private Map<Percolator, PercolatorRelatedDatabaseIDs> percolatorsAndTheirRelatedDatabaseIDs;
  
  /**
   * Set at the start of process, so a second call returns at once even when the first one threw.
   */
  private boolean alreadyProcessed;
  
  /**
   * A list, so duplicates across several calls stay here; getDeletedDatabaseIDs collapses them.
   */
  private List<String> deletedDatabaseIDs;
  
  private boolean deletedAlreadyProcessed;
  
  
  
  public PercolatorsProcessor(final ElasticsearchService es, final String esIndex, final Set<Percolator> percolators)
    throws ElasticsearchRelatedException
  {
    this.es = es;
    this.esIndex = esIndex;
    this.realIndexNames = es.getIndexNamesWithAlias(esIndex);
    this.percolators = percolators;
    this.databaseIDs = new ArrayList<>();
    this.numberOfDatabaseIDs = 0;
    this.updatedDatabaseIDs = new HashSet<>();
    this.maxNumberOfProcessableDatabaseIDs = DEFAULT_MAX_NUMBER_OF_PROCESSABLE_DATABASE_IDS;
    this.percolatorsAndTheirRelatedDatabaseIDs = new HashMap<>();
    this.alreadyProcessed = false;
    this.deletedDatabaseIDs = new ArrayList<>();
    this.deletedAlreadyProcessed = false;
  }
  
  
  
  public boolean existSomePercolators()
  {
    return !this.percolators.isEmpty();
  }
  
  
  public boolean hasData()
  {
    // True when either kind of ID was collected; it uses the stored count because process sets
    // databaseIDs to null.
    return ((numberOfDatabaseIDs > 0) || (deletedDatabaseIDs.size() > 0));
  }
  
  
  public Set<Percolator> getAllPercolators()
  {
    return percolators;
  }
  
  
  public void setMaxNumberOfProcessableDatabaseIDs(final long maxNumberOfProcessableDatabaseIDs)
  {
    this.maxNumberOfProcessableDatabaseIDs = maxNumberOfProcessableDatabaseIDs;
  }
  
  
  public Set<String> getUpdatedDatabaseIDs()
  {
    return updatedDatabaseIDs;
  }
  
  
  public Set<String> getDeletedDatabaseIDs()
  {
    // Returns a new set, so duplicate deleted IDs appear once and changes to the result do not
    // reach this processor.
    return new HashSet<>(deletedDatabaseIDs);
  }
  
  
  /**
   * Counts an ID once per bulk item that carried it, since it is the size of a list.
   */
  public long getNumberOfDatabaseIDs()
  {
    return this.numberOfDatabaseIDs;
  }
  
  
  public boolean hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()
  {
    // Strictly greater: with the default of 10000, exactly 10000 IDs are still processed and 10001
    // are not.
    return (numberOfDatabaseIDs > maxNumberOfProcessableDatabaseIDs);
  }
  
  
  @NotNull
  public Map<Percolator, PercolatorRelatedDatabaseIDs> getPercolatorsAndTheirRelatedDatabaseIDs()
  {
    return percolatorsAndTheirRelatedDatabaseIDs;
  }
  
  
  public void keepDeletedDatabaseIDs(final Set<String> databaseIDs)
  {
    LOG.info("keepDeletedDatabaseIDs databaseIDs=" + databaseIDs);
    // Without percolators nothing is kept, so hasData stays false for deletions; a null set is
    // ignored.
    if (this.existSomePercolators() && (databaseIDs != null)) {
      this.deletedDatabaseIDs.addAll(databaseIDs);
    }
  }
  
  
  public void keepDatabaseIDsFromBulkResponse(final BulkResponse bulkResponse)
  {
    LOG.info("keepDatabaseIDsFromBulkResponse");
    // Bulk responses are recorded only when percolators exist; otherwise the count stays at zero.
    if (this.existSomePercolators()) {
      for (final BulkItemResponse bulkItemResponse : bulkResponse) {
        // Failed items are skipped because their documents were not written.
        if (!bulkItemResponse.isFailed()) {
          final String index = bulkItemResponse.getIndex();
          final String databaseId = bulkItemResponse.getId();
          
          // Items that the same bulk wrote to other indexes are ignored.
          if (this.esIndex.equals(index) || this.realIndexNames.contains(index)) {
            this.databaseIDs.add(databaseId);
            
            // Elasticsearch gives a newly created document version 1, so indexing an existing ID a
            // second time yields version 2 and marks it as updated.
            if (bulkItemResponse.getVersion() > 1) {
              this.updatedDatabaseIDs.add(databaseId);
            }
          }
        }
      }
  
      // Recomputed from the whole list, so counts from several bulk responses add up.
      this.numberOfDatabaseIDs = this.databaseIDs.size();
    }
  }
  
  
  // escapes a value to be embedded inside a JSON string literal
  private static String escapeJson(final String value)
  {
    // Backslashes are doubled before quotes are escaped; in the other order the backslash added
    // before a quote would be doubled too, turning a"b into a\\"b instead of a\"b.
    return (value == null) ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
  }
  
  
  /**
   * Builds a percolate query that loads the stored document with the given ID from index and
   * matches it against the queries kept in field.
   */
  private static QueryBuilder percolateQuery(
    final String index,
    final String field,
    final String documentId)
  {
    final String json =
      "{\n" +
      "  \"percolate\": {\n" +
      "    \"index\": \"" + escapeJson(index) + "\",\n" +
      "    \"field\": \"" + escapeJson(field) + "\",\n" +
      "    \"id\": \"" + escapeJson(documentId) + "\"\n" +
      "  }\n" +
      "}";
    
    // The wrapper query sends the JSON text to the server unchanged as the query body.
    return QueryBuilders.wrapperQuery(json);
    
  }
  
  
  /**
   * Adds one sub-search per ID in list order, so the i-th response of the multi-search belongs to
   * the i-th ID.
   */
  private static MultiSearchRequest prepareMultiPercolateSearchRequest(final String esIndex, final List<String> ids)
  {
    LOG.fine("prepareMultiPercolateSearch esClient=..., esIndex=" + esIndex + ", ids=" + ids);
    final MultiSearchRequest multiSearchRequests = new MultiSearchRequest();
    for (final String id : ids) {
      // Percolator queries are looked up in the _percolator_query field of the same index that
      // holds the documents.
      final QueryBuilder pQuery = percolateQuery(esIndex, "_percolator_query", id);
      // Each sub-search returns pages of 100 hits and opens a scroll kept alive for 60 seconds, so
      // more than 100 matching percolators are fetched page by page; constant scoring skips
      // relevance computation.
      final SearchRequest sr = new SearchRequest()
        .indices(esIndex)
        .source(new SearchSourceBuilder()
          .size(100)
          .query(QueryBuilders.constantScoreQuery(pQuery))
        )
        .scroll(new TimeValue(60000));
      
      multiSearchRequests.add(sr);
    }
    
    return multiSearchRequests;
  }
  
  
  /**
   * This will assign the all percolators found for all database IDs within the
   * <code>percolatorsAndTheirRelatedDatabaseIDs</code> list.
   * ONLY if it is not too many and if there any percolators.
   * Use hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor() to check that.
   * THE percolator effectively matching one or more of the database IDs
   * will be kept as updated/new depending on the database ID.
   * Retrieve the handled percolators with their related database IDs with the method
   * getPercolatorsAndTheirRelatedDatabaseIDs().
   *
   * @throws ElasticsearchRelatedException
   */
  public void process() throws ElasticsearchRelatedException
  {
    LOG.info("process");
    if (alreadyProcessed) {
      LOG.warning("process() can only be called once!");
      return;
    }
    alreadyProcessed = true;
    
    LOG.info("existSomePercolators: " + (existSomePercolators() ? "YES" : "NO"));
    LOG.info("Number of databaseIDs: " + this.databaseIDs.size());
    LOG.info("Max number of processable database IDs: " + this.maxNumberOfProcessableDatabaseIDs);
    
    try {
      // Searches only when percolators exist, the count is within the limit and at least one ID
      // was collected; otherwise the map stays empty.
      if (existSomePercolators() && !hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor() && (databaseIDs.size() > 0)) {
        final RestHighLevelClient esClient = es.getClient();
        final MultiSearchResponse multiPercolateSearchResponse =
          esClient.msearch(prepareMultiPercolateSearchRequest(esIndex, databaseIDs), RequestOptions.DEFAULT);
        // Multi-search responses come back in request order, which the index-based loop below
        // relies on.
        final MultiSearchResponse.Item[] items = multiPercolateSearchResponse.getResponses();
        
        for (int i = 0; i < databaseIDs.size(); i++) {
          // effectively process the current id
          final String processedID = databaseIDs.get(i);
          
          // process each sub result
          SearchResponse searchResponse = items[i].getResponse();
          // A failed sub-search gives a null response and is skipped; a response with no hits goes
          // straight to releasing its scroll.
          if ((searchResponse != null) && (searchResponse.getHits().getTotalHits().value > 0)) {
            // Each pass handles one page and then asks for the next; the loop ends when no scroll
            // ID comes back or a page is empty.
            do {
              for (final SearchHit hit : searchResponse.getHits().getHits()) {
                // a percolator matched for the database ID being processed !
                final String matchedPercolatorUID = hit.getId();
                // The hit ID is the ID of the percolator document whose query matched.
                final Percolator percolator = new Percolator(esIndex, matchedPercolatorUID);
                if (percolator.isValid()) {
                  // keep it
                  PercolatorRelatedDatabaseIDs ids = percolatorsAndTheirRelatedDatabaseIDs.get(percolator);
                  if (ids == null) {
                    ids = new PercolatorRelatedDatabaseIDs();
                    percolatorsAndTheirRelatedDatabaseIDs.put(percolator, ids);
                  }
                  // Records the ID on the new/updated side of this percolator's entry.
                  ids.keepAsNewOrUpdatedDatabaseId(processedID);
                }
              }
              
              // try to get the next scroll id
              if (searchResponse.getScrollId() != null) {
                // Each page request renews the 60 second scroll keep-alive.
                searchResponse = esClient.scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(60000)), RequestOptions.DEFAULT);
              } else {
                searchResponse = null;
              }
            } while ((searchResponse != null) && (searchResponse.getHits().getHits().length != 0));
            
            es.releaseScrollId(searchResponse);
          } else if (searchResponse != null) {
            es.releaseScrollId(searchResponse);
          }
        }
      }
    } catch (IOException ex) {
      // I/O and Elasticsearch errors both reach the caller as ElasticsearchRelatedException, and
      // the processor stays marked as processed.
      throw new ElasticsearchRelatedException(ex);
    } catch (ElasticsearchException ex) {
      throw new ElasticsearchRelatedException(ex);
    } finally {
      // prepare for garbage collection (now)
      databaseIDs = null;
    }
  }
  
  
  /**
   * Runs the same search and paging as process, but over the deleted IDs and with no limit check,
   * and records matches as deleted; the deleted list is kept afterwards.
   */
  public void processForDeleted() throws ElasticsearchRelatedException
  {
    LOG.info("processForDeleted");
    if (deletedAlreadyProcessed) {
      LOG.warning("processForDeleted() can only be called once!");
      return;
    }
    deletedAlreadyProcessed = true;
    
    LOG.info("existSomePercolators: " + (existSomePercolators() ? "YES" : "NO"));
    LOG.info("Number of deletedDatabaseIDs: " + this.deletedDatabaseIDs.size());
    
    // Skipped when no percolators exist or no deletions were kept.
    if (existSomePercolators() && !this.deletedDatabaseIDs.isEmpty()) {
      try {
        final RestHighLevelClient esClient = es.getClient();
        final MultiSearchResponse multiPercolateSearchResponse =
          esClient.msearch(prepareMultiPercolateSearchRequest(esIndex, this.deletedDatabaseIDs), RequestOptions.DEFAULT);
        final MultiSearchResponse.Item[] items = multiPercolateSearchResponse.getResponses();
        
        for (int i = 0; i < this.deletedDatabaseIDs.size(); i++) {
          // effectively process the current id
          final String processedID = this.deletedDatabaseIDs.get(i);
          
          // process each sub result
          SearchResponse searchResponse = items[i].getResponse();
          if ((searchResponse != null) && (searchResponse.getHits().getTotalHits().value > 0)) {
            do {
              for (final SearchHit hit : searchResponse.getHits().getHits()) {
                // a percolator matched for the database ID being processed !
                final String matchedPercolatorUID = hit.getId();
                final Percolator percolator = new Percolator(esIndex, matchedPercolatorUID);
                if (percolator.isValid()) {
                  // keep it
                  PercolatorRelatedDatabaseIDs ids = percolatorsAndTheirRelatedDatabaseIDs.get(percolator);
                  if (ids == null) {
                    ids = new PercolatorRelatedDatabaseIDs();
                    percolatorsAndTheirRelatedDatabaseIDs.put(percolator, ids);
                  }
                  // Marks the ID on the deleted side, so the same percolator entry may already
                  // hold new/updated IDs from process.
                  ids.keepAsDeletedDatabaseId(processedID);
                }
              }
              
              // try to get the next scroll id
              if (searchResponse.getScrollId() != null) {
                searchResponse = esClient.scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(60000)), RequestOptions.DEFAULT);
              } else {
                searchResponse = null;
              }
            } while ((searchResponse != null) && (searchResponse.getHits().getHits().length != 0));
            
            es.releaseScrollId(searchResponse);
          } else if (searchResponse != null) {
            es.releaseScrollId(searchResponse);
          }
        }
      } catch (IOException ex) {
        throw new ElasticsearchRelatedException(ex);
      } catch (ElasticsearchException ex) {
        throw new ElasticsearchRelatedException(ex);
      }
    }
  }
  
  
  
}
