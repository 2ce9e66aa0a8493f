/*
 * Keeps Elasticsearch percolator queries that stand for client subscriptions, and after
 * replication or deletion tells each subscribed client which documents now match, no longer match
 * or were deleted. registerPercolator stores a query document under a percolator UID. The
 * informClients methods collect the valid percolators of an index, let a PercolatorsProcessor
 * match the changed IDs against them, and then fire one websocket event per percolator, or a
 * single broadcast when too many IDs are involved. Percolators of sessions that no longer exist on
 * this server are removed along the way. The delete methods narrow from a session to indices to
 * percolators and end in one bulk delete.
 */
package de.solnotor.bpc.core.percolators;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.EventUtil;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.LogServiceSettingsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class PercolatorsManagerImpl implements PercolatorsManager, BpcService {

  private static final Logger LOG = Logger.getLogger(PercolatorsManagerImpl.class.getName());

  private final BundleContext bundleContext;

  /**
   * Each tracker is created once in the constructor and queried with getService() at the point of
   * use, so each call works against whatever service is currently available.
   */
  private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;
  private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
  private final BpcServicesTracker<EventManager> eventManagerTracker;
  private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
  private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
  private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

  public PercolatorsManagerImpl(BundleContext bundleContext) {
    this.bundleContext = bundleContext;

    //start the service trackers
    replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
    elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
    eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  /**
   * Passes this instance to BpcServicesTracker.stopAll, which is handed only this object and not
   * the tracker fields.
   */
  @Override
  public void shutdownService() {
    LOG.info("shutdownService");
    BpcServicesTracker.stopAll(this);
  }

  /**
   * Returns true only when the query document was indexed, and false when the index is missing,
   * the mapping is wrong or any exception occurs; no exception reaches the caller.
   */
  @Override
  public boolean registerPercolator(String serverUUID,
                                    String sessionId,
                                    String componentId,
                                    String customId,
                                    ElasticsearchService es,
                                    String esIndex,
                                    QueryBuilder esQueryBuilder) {
    LOG.info("registerPercolator" +
        " serverUUID:" + serverUUID +
        ", sessionId:" + sessionId +
        ", componentId:" + componentId +
        ", customId:" + customId);

    try {
      Percolator percolator = new Percolator(esIndex, serverUUID, sessionId, componentId, customId);
      LOG.info("percolator: " + percolator);

      // Checked first so that indexing cannot go ahead against an index that does not exist yet.
      if (!es.existsIndex(esIndex)) {
        LOG.info("Must not register the percolator query, because the related index '" + esIndex + "' does not exist.");
        return false;
      }

      //check the type declaration of the percolator type field in the related index
      Map<String, String> currentFieldTypeMapping = es.getFieldsTypeMapping(esIndex);
      // The query is stored in the "_percolator_query" field, so that field must be mapped as type
      // "percolator" (compared ignoring case), or Elasticsearch could not use the stored document
      // as a percolator query.
      if (!currentFieldTypeMapping.containsKey("_percolator_query") ||
          !"percolator".equalsIgnoreCase(currentFieldTypeMapping.get("_percolator_query"))) {
        LOG.severe("Could not register the percolator query, because the mapping of the percolator type field '" +
            "_percolator_query" + "' is missing or is not of type '" + "percolator" +
            "' in the related index '" + esIndex + "'.");
        return false;
      }

      // The document ID is the percolator UID, so registering the same percolator again overwrites
      // its earlier query instead of adding a second one; IMMEDIATE refresh makes the query
      // visible to searches as soon as the call returns.
      IndexRequest req = new IndexRequest()
          .index(percolator.getIndex())
          .id(percolator.getUID())
          .source(XContentFactory.jsonBuilder()
              .startObject()
              .field("_percolator_query", esQueryBuilder)
              .endObject()
          ).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

      IndexResponse indexResponse = es.getClient().index(req, RequestOptions.DEFAULT);
      LOG.info("indexResponse:" + indexResponse);

      return true;
    } catch (IOException | ElasticsearchException ex) {
      LOG.log(Level.SEVERE, "Failed to create/update the percolator query of index '" + esIndex + "' due to an Elasticsearch error.", ex);
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Failed to create/update the percolator query of index '" + esIndex + "'.", ex);
    }

    return false;
  }

  /**
   * Needs the processor to have already run, since only its results are read here; a null service
   * or processor does nothing.
   */
  @Override
  public void informClientsAboutReplicatedData(ElasticsearchService es, String esIndex,
                                               PercolatorsProcessor percolatorsProcessor)
      throws ServiceNotFoundException, ElasticsearchRelatedException {
    LOG.info("informClientsAboutReplicatedData es=..., esIndex=" + esIndex + ", percolatorsProcessor=...");

    if (es == null || percolatorsProcessor == null) {
      return;
    }

    // Refreshes the index before any documents are read, so the later multi-gets see the
    // replicated data.
    es.refreshIndices(esIndex);

    // When the processor flags that it got too many IDs, no per-percolator matching is used; every
    // session gets one note holding only the index and the ID count, sent with sessionId "ALL".
    if (percolatorsProcessor.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
      //For every client send the same note, that there are new data.
      try {
        Event event = new Event(
            "de/solnotor/bpc/core/ReplicationService/dataLoaded",
            DictionaryUtil.dictionaryOf(
                "esIndex", esIndex,
                "dataCount", percolatorsProcessor.getNumberOfDatabaseIDs())
        );

        // Only a JSON serialisation failure is caught here; a missing event manager surfaces as
        // the declared ServiceNotFoundException.
        eventManagerTracker.getService().fireEvent(
            "de/solnotor/es-bpc-plugin-send-percolator-hit-message",
            DictionaryUtil.dictionaryOf(
                "sessionId", "ALL",
                "jsonMsg", EventUtil.eventAsJsonString(event)));
      } catch (JsonProcessingException ex) {
        LOG.log(Level.SEVERE, "Could not send the monitor/replication data by websocket.", ex);
      }
    } else {
      // The map may be null, and a percolator may be absent from it; both cases are handled
      // further down.
      Map<Percolator, PercolatorRelatedDatabaseIDs> percolatorsAndTheirRelatedDatabaseIDs = percolatorsProcessor.getPercolatorsAndTheirRelatedDatabaseIDs();
      Set<String> allUpdatedDatabaseIDs = percolatorsProcessor.getUpdatedDatabaseIDs();

      //get the managers
      ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
      CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
      // Loops over every percolator the processor knows, including those that matched none of the
      // changed IDs, because those clients may still hold now-obsolete documents.
      for (Percolator existingPercolator : percolatorsProcessor.getAllPercolators()) {
        String serverUUID = existingPercolator.getServerUUID();
        String sessionId = existingPercolator.getSessionId();
        String componentId = existingPercolator.getComponentId();
        String customId = existingPercolator.getCustomId();

        //If the server is the same and if the session no longer exists, then delete the percolator query and continue.
        if (coreBundleConfiguration.getServerUUID().equals(serverUUID) && !clientSessionManager.existsSession(sessionId)) {
          // Only percolators owned by this server are checked against the local session manager,
          // and a dead session loses all its percolators in this index at once, not just the
          // current one.
          deletePercolators(es, esIndex, sessionId);
          continue;
        }

        Set<String> newOrUpdatedDatabaseIDs;
        Set<String> obsoleteDatabaseIDs = new HashSet<>();
        Set<String> deletedDatabaseIDs;

        // Obsolete IDs are the updated IDs that this percolator does not match (any more): with
        // updated {a, b, c} and matches {b}, obsolete becomes {a, c}; with no entry for the
        // percolator, all of {a, b, c} are obsolete.
        if (percolatorsAndTheirRelatedDatabaseIDs == null ||
            !percolatorsAndTheirRelatedDatabaseIDs.containsKey(existingPercolator)) {
          //No related database IDs known for this percolator, so all updated IDs are obsolete for it.
          newOrUpdatedDatabaseIDs = null;
          obsoleteDatabaseIDs.addAll(allUpdatedDatabaseIDs);
          deletedDatabaseIDs = null;
        } else {
          PercolatorRelatedDatabaseIDs percolatorRelatedDatabaseIDs = percolatorsAndTheirRelatedDatabaseIDs.get(existingPercolator);
          newOrUpdatedDatabaseIDs = percolatorRelatedDatabaseIDs.getNewOrUpdatedDatabaseIDs();
          for (String updatedDatabaseID : allUpdatedDatabaseIDs) {
            if (!newOrUpdatedDatabaseIDs.contains(updatedDatabaseID)) {
              obsoleteDatabaseIDs.add(updatedDatabaseID);
            }
          }

          deletedDatabaseIDs = percolatorRelatedDatabaseIDs.getDeletedDatabaseIDs();
        }

        // A percolator with no new, obsolete or deleted IDs is skipped, so clients receive no
        // empty messages.
        if ((newOrUpdatedDatabaseIDs == null || newOrUpdatedDatabaseIDs.isEmpty()) &&
            (obsoleteDatabaseIDs == null || obsoleteDatabaseIDs.isEmpty()) &&
            (deletedDatabaseIDs == null || deletedDatabaseIDs.isEmpty())) {
          //there are no new, obsolete or deleted data for the percolator, so send nothing

          LOG.info("No replicated data to send to the clients by websocket!");
          continue;
        }

        // Errors are swallowed inside, so one failing client does not stop the remaining
        // percolators from being handled.
        sendReplicatedDataByWebsocket(es, esIndex, newOrUpdatedDatabaseIDs, obsoleteDatabaseIDs,
            deletedDatabaseIDs, serverUUID, sessionId, componentId, customId);
      }
    }
  }

  /**
   * Entry point after a bulk write: gathers the valid percolators of the index, limits the
   * processor to 10000 database IDs, feeds it the bulk response's IDs and passes the processed
   * result on to the overload above.
   */
  @Override
  public void informClientsAboutReplicatedData(ElasticsearchService es, String esIndex,
                                               BulkResponse bulkResponse)
      throws ServiceNotFoundException, ElasticsearchRelatedException {
    LOG.info("informClientsAboutReplicatedData es=..., esIndex=" + esIndex + ", bulkResponse=...");

    // A null response returns early and no percolator lookup is done.
    if (bulkResponse == null) {
      return;
    }

    // Invalid percolators are dropped before the processor sees them.
    Set<Percolator> percolatorsFromIndex = getAllValidPercolatorsFromIndex(es, esIndex);

    PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessor(es, esIndex, percolatorsFromIndex);
    percolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000L);
    percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
    percolatorsProcessor.process();

    informClientsAboutReplicatedData(es, esIndex, percolatorsProcessor);
  }

  @Override
  public void informClientsAboutDeletedData(ElasticsearchService es, String esIndex,
                                            Set<String> deletedIDs)
      throws ServiceNotFoundException, ElasticsearchRelatedException {
    LOG.info("informClientsAboutDeletedData es=..., esIndex=" + esIndex + ", deletedIDs=...");

    // A null or empty set returns at once, which saves the percolator scroll and processing.
    if (deletedIDs == null || deletedIDs.isEmpty()) {
      return;
    }

    Set<Percolator> percolatorsFromIndex = getAllValidPercolatorsFromIndex(es, esIndex);

    PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessor(es, esIndex, percolatorsFromIndex);
    percolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000L);
    percolatorsProcessor.keepDeletedDatabaseIDs(deletedIDs);
    // processForDeleted is used instead of process, so the processor works from the kept deleted
    // IDs rather than from a bulk response.
    percolatorsProcessor.processForDeleted();

    informClientsAboutReplicatedData(es, esIndex, percolatorsProcessor);
  }

  /**
   * Builds and fires the event for one percolator's client; every exception is logged and
   * swallowed.
   */
  private void sendReplicatedDataByWebsocket(ElasticsearchService es, String esIndex,
                                             Set<String> newOrUpdatedDatabaseIDs,
                                             Set<String> obsoleteDatabaseIDs,
                                             Set<String> deletedDatabaseIDs,
                                             String serverUUID,
                                             String sessionId,
                                             String componentId,
                                             String customId) {
    LOG.info("sendReplicatedDataByWebsocket es=..., esIndex=" + esIndex +
        ", newOrUpdatedDatabaseIDs=..., obsoleteDatabaseIDs=..., deletedDatabaseIDs=..., serverUUID=" + serverUUID +
        ", sessionId=" + sessionId +
        ", componentId=" + componentId +
        ", customId=" + customId);

    try {
      List<Object> dataList = new ArrayList<>();

      // Document bodies are fetched only for new or updated IDs; obsolete and deleted IDs are sent
      // as bare IDs.
      if (newOrUpdatedDatabaseIDs != null && !newOrUpdatedDatabaseIDs.isEmpty()) {
        // refresh(true) makes the multi-get see the newest state of each document.
        MultiGetRequest req = new MultiGetRequest().refresh(true);
        for (String databaseID : newOrUpdatedDatabaseIDs) {
          req.add(esIndex, databaseID);
        }

        MultiGetResponse multiGetResponse = es.getClient().mget(req, RequestOptions.DEFAULT);
        for (MultiGetItemResponse response : multiGetResponse.getResponses()) {
          // mget returns one item per requested ID; a failed item is logged and skipped, so
          // dataCount is the number of new or updated IDs that could be read.
          if (response.isFailed()) {
            LOG.warning("Failed to get the content of database ID '" + response.getId() + "' of index '" + response.getIndex() + "': " + response.getFailure().getMessage());
            continue;
          }
          // A failed item is left out of dataList, so dataCount can be lower than the number of
          // requested IDs; with 5 IDs and 1 failure it is 4.
          dataList.add(response.getResponse().getSource());
        }
      }

      //Send the client of the percolator the note, that there are new, updated, obsolete and/or deleted data.
      Event event = new Event(
          "de/solnotor/bpc/core/ReplicationService/dataLoaded",
          DictionaryUtil.dictionaryOf(
              "componentId", componentId,
              "customId", customId,
              "dataCount", dataList.size(),
              "data", dataList,
              "obsoleteIDs", obsoleteDatabaseIDs == null ? new HashSet<>() : obsoleteDatabaseIDs,
              "deletedIDs", deletedDatabaseIDs == null ? new HashSet<>() : deletedDatabaseIDs)
      );

      // The outer dictionary carries serverUUID and sessionId so the receiver of the event can
      // route the JSON message to the session that owns the percolator.
      eventManagerTracker.getService().fireEvent(
          "de/solnotor/es-bpc-plugin-send-percolator-hit-message",
          DictionaryUtil.dictionaryOf(
              "serverUUID", serverUUID,
              "sessionId", sessionId,
              "jsonMsg", EventUtil.eventAsJsonString(event)));
    } catch (IOException | ElasticsearchException ex) {
      LOG.log(Level.SEVERE, "Failed to send the monitor/replication data by websocket due to an Elasticsearch error.", ex);
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Could not send the monitor/replication data by websocket.", ex);
    }
  }

  /**
   * Unions the percolators of all given indices; a null array yields an empty set, and the HashSet
   * drops percolators that compare equal.
   */
  @NotNull
  @Override
  public Set<Percolator> getPercolatorsFromIndices(ElasticsearchService es, String... indices) {
    LOG.info("getPercolatorsFromIndices es=..., indices=" + (indices == null ? "null" : Arrays.toString(indices)));

    Set<Percolator> result = new HashSet<>();
    if (indices != null) {
      for (String index : indices) {
        result.addAll(getPercolatorsFromIndex(es, index));
      }
    }

    return result;
  }

  /**
   * Reads every document that has a "_percolator_query" field by scrolling 100 hits per page with
   * a 60-second keep-alive; on any error it logs and returns whatever was collected so far.
   */
  private Set<Percolator> getPercolatorsFromIndex(ElasticsearchService es, String index) {
    LOG.info("getPercolatorsFromIndex es=..., index=" + index);

    Set<Percolator> result = new HashSet<>();

    try {
      RestHighLevelClient esClient = es.getClient();

      final TimeValue scroll = new TimeValue(60000L);
      SearchRequest searchRequest = new SearchRequest().indices(index)
          .source(new SearchSourceBuilder()
              .size(100)
              .query(QueryBuilders.existsQuery("_percolator_query")))
          .scroll(scroll);

      SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
      SearchHit[] hits = searchResponse.getHits().getHits();
      // The loop ends on the first empty page, so each page, the first included, costs one extra
      // round trip before the scroll finishes.
      while (hits != null && hits.length > 0) {
        for (SearchHit hit : hits) {
          String indexName = hit.getIndex();
          String indexAliasName = es.aliasFromBpcIndexName(indexName);
          String percolatorUID = hit.getId();

          // The concrete index name of a hit is turned back into its alias where one is known, so
          // the Percolator carries the same index name that was used for registration and later
          // deletion.
          result.add(new Percolator(indexAliasName != null ? indexAliasName : indexName, percolatorUID));
        }

        //Get the next page of the results
        SearchScrollRequest searchScrollRequest = new SearchScrollRequest(searchResponse.getScrollId()).scroll(scroll);
        searchResponse = esClient.scroll(searchScrollRequest, RequestOptions.DEFAULT);
        hits = searchResponse.getHits().getHits();
      }

      // Releases the scroll context once paging is done instead of waiting for the keep-alive to
      // expire.
      es.releaseScrollId(searchResponse);
    } catch (ElasticsearchException ex) {
      // A missing index (NOT_FOUND) only warns, since deleting or checking percolators can happen
      // for indices that do not exist yet; every other status is logged as severe.
      if (ex.status() != RestStatus.NOT_FOUND) {
        LOG.log(Level.SEVERE, "Unhandled exception in PercolatorsManagerImpl.getPercolatorsFromIndex(). Please report the occurred RestStatus '" +
            ex.status() + "' to the BPC developers.", ex);
      } else {
        LOG.warning("Evaluate percolator IDs ... the Elasticsearch index does not exist: " + index);
      }
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Evaluate percolator IDs .... failed to get the percolator of the index: " + index, ex);
    }

    return result;
  }

  /**
   * Same scroll as getPercolatorsFromIndices for a single index, keeping only percolators whose
   * isValid() is true.
   */
  @NotNull
  @Override
  public Set<Percolator> getAllValidPercolatorsFromIndex(ElasticsearchService es, String esIndex) {
    LOG.info("getAllValidPercolatorsFromIndex esIndex:" + esIndex);

    Set<Percolator> result = new HashSet<>();
    Set<Percolator> percolatorsFromIndex = getPercolatorsFromIndices(es, esIndex);
    for (Percolator percolatorFromIndex : percolatorsFromIndex) {
      if (percolatorFromIndex.isValid()) {
        result.add(percolatorFromIndex);
      }
    }

    return result;
  }

  /**
   * Collects the target index of each replication job and the parent and child indices of each log
   * service module instance; duplicates collapse in the set.
   */
  @Override
  public Set<String> getPercolatorRelatedIndexNames()
      throws ServiceNotFoundException, ModuleNotFoundException, LogServiceSettingsException {
    LOG.info("getPercolatorRelatedIndexNames");

    Set<String> indexNames = new HashSet<>();

    for (ReplicationJob replicationJob : replicationManagerTracker.getService().getJobs()) {
      indexNames.add(replicationJob.getTarget().getIndex());
    }

    for (ModuleInstance logServiceModuleInstanceObject : moduleManagerTracker.getService()
        .getModuleByClass(LogServiceModule.class)
        .getModuleInstances().values()) {
      // Every instance of the log service module is cast, so an instance of another type would
      // raise ClassCastException.
      LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModuleInstanceObject;
      LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
      // A parent or child setting may be null, and only the settings that are present add an
      // index.
      if (esSettings.parent != null) indexNames.add(esSettings.parent.index);
      if (esSettings.child != null) indexNames.add(esSettings.child.index);
    }

    return indexNames;
  }

  /**
   * Deletes the percolators of a session in every percolator-related index through the
   * Elasticsearch service from the tracker; a null sessionId does nothing.
   */
  @Override
  public void deletePercolators(String sessionId)
      throws ServiceNotFoundException, ModuleNotFoundException, LogServiceSettingsException, ElasticsearchRelatedException {
    LOG.info("deletePercolators sessionId=" + sessionId);

    if (sessionId == null) return;

    deletePercolators(elasticsearchServiceTracker.getService(), sessionId);
  }

  /**
   * Splits the work by index, giving each percolator-related index its own scroll and bulk delete.
   */
  private void deletePercolators(ElasticsearchService es, String sessionId)
      throws ServiceNotFoundException, ModuleNotFoundException, LogServiceSettingsException, ElasticsearchRelatedException {
    LOG.info("deletePercolators es=..., sessionId=" + sessionId);

    if (es == null || sessionId == null) return;

    Set<String> indexNames = getPercolatorRelatedIndexNames();
    for (String indexName : indexNames) {
      deletePercolators(es, indexName, sessionId);
    }
  }

  /**
   * Picks the valid percolators of one index whose session ID matches, ignoring case, and deletes
   * them in one bulk request.
   */
  private void deletePercolators(ElasticsearchService es, String esIndex, String sessionId)
      throws ElasticsearchRelatedException {
    LOG.info("deletePercolators es=..., esIndex=" + esIndex + ", sessionId=" + sessionId);

    if (es == null || esIndex == null || sessionId == null) return;

    Set<Percolator> percolators = getPercolatorsFromIndices(es, esIndex);

    Set<Percolator> toDelete = new HashSet<>();

    for (Percolator percolator : percolators) {
      if (percolator.isValid() && sessionId.equalsIgnoreCase(percolator.getSessionId())) {
        toDelete.add(percolator);
      }
    }

    deletePercolators(es, toDelete);
  }

  /**
   * Sends one bulk delete keyed by each percolator's index and UID; a null or empty set returns
   * without a request.
   */
  @Override
  public void deletePercolators(ElasticsearchService es, Set<Percolator> percolatorsToDelete)
      throws ElasticsearchRelatedException {
    LOG.info("deletePercolators es=..., percolatorsToDelete=" + percolatorsToDelete);

    if (es == null || percolatorsToDelete == null || percolatorsToDelete.isEmpty()) return;

    try {
      RestHighLevelClient esClient = es.getClient();
      // The bulk request may run for up to 60 seconds.
      BulkRequest bulkRequest = new BulkRequest()
          .timeout(TimeValue.timeValueSeconds(60L));

      for (Percolator percolatorToDelete : percolatorsToDelete) {
        bulkRequest.add(new DeleteRequest()
            .index(percolatorToDelete.getIndex())
            .id(percolatorToDelete.getUID()));
      }

      // Per-item failures are only logged through hasFailures() and not thrown, so the caller
      // cannot tell which deletions failed.
      BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
      LOG.info("Percolators deleted: " + bulkRequest.numberOfActions() +
          ", with failures: " + bulkResponse.hasFailures());
    } catch (IOException ex) {
      // Transport and Elasticsearch errors are both wrapped in ElasticsearchRelatedException, so
      // callers handle a single checked type.
      throw new ElasticsearchRelatedException(ex);
    } catch (ElasticsearchException ex) {
      throw new ElasticsearchRelatedException(ex);
    }
  }
}
