package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Set;

import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.index.query.QueryBuilder;

public interface PercolatorsManager {

  /**
   * Document field name for the stored percolator query; readers and writers must use the same
   * name.
   */
  String PERCOLATOR_QUERY_FIELD = "_percolator_query";

  /**
   * registers a percolator query at the given openSearchService instance with the given index name to a certain
   * client.
   *
   * Calls the updatePercolator-Method of the {@link de.solnotor.bpc.api.service.OpenSearchService OpenSearchService}.
   *
   * If serverUUID is null or empty, sessionId is null or empty, componentId is null or empty or custom_id is null or empty,
   * the method will return without any further action.
   *
   * @param serverUUID
   * @param sessionId
   * @param componentId
   * @param openSearchService
   * @param index
   * @param query
   * @return
   */
  boolean registerPercolator(String serverUUID, String sessionId, String componentId, OpenSearchService openSearchService, String index, QueryBuilder query);

  /**
   * informs all clients about replicated data, get the ownUUID from the FrameworkManager instance.
   *
   * Calls the method: getPercolatorsAndDatabaseIDsMapOfReplicatedData on the given OpenSearchService and then
   * calls the getPercolatorsDataMap-Method.
   *
   * will call the informAboutDataThroughPercolator-Method of the {@link de.solnotor.bpc.api.service.OpenSearchService OpenSearchService}.
   *
   * @param openSearchService
   * @param replicateFromIndices
   */
  void informClientsAboutReplicatedData(OpenSearchService openSearchService, String replicateFromIndices, PercolatorsProcessor percolatorsProcessor) throws ServiceNotFoundException, OpenSearchRelatedException;

  /**
   * Overload taking the changed ids from a bulk response instead of from a ready
   * PercolatorsProcessor.
   */
  void informClientsAboutReplicatedData(OpenSearchService openSearchService, String replicateFromIndices, BulkResponse bulkResponse) throws ServiceNotFoundException, OpenSearchRelatedException;

  /**
   * Single-document variant, taking the changed id from one IndexResponse.
   */
  void informClientsAboutSingleIndexData(OpenSearchService openSearchService, String replicateFromIndices, IndexResponse indexResponse) throws ServiceNotFoundException, OpenSearchRelatedException;


  /**
   * informs all clients about deleted data, get the ownUUID from the FrameworkManager instance.
   *
   * Calls the method: getPercolatorsAndDatabaseIDsMapOfDeletedData on the given OpenSearchService and then
   * calls the getDeletedPercolatorsDataMap-Method.
   *
   * * will call the informAboutDeletedDataThroughPercolator-Method of the {@link de.solnotor.bpc.api.service.OpenSearchService OpenSearchService}.
   *
   * @param openSearchService the service to use.
   * @param replicateFromIndices the indices where the delections took place.
   */
  void informClientsAboutDeletedData(OpenSearchService openSearchService, String replicateFromIndices, Set<String> deletedDatabaseObjectIds) throws ServiceNotFoundException, OpenSearchRelatedException;


  /**
   * Gets all percolators from the given indices.
   *
   * Calls the getAllPercolatorsFromIndices-Method of the {@link de.solnotor.bpc.api.service.OpenSearchService OpenSearchService} instance.
   * So there you will find an explanation about the return value of this method.
   *
   * @return A Set of the percolators found in the given indices.
   */
  Set<Percolator> getPercolatorsFromIndices(OpenSearchService openSearchService, Set<String> indices);

  /**
   * Returns all percolators from the index.
   * Calls the getAllPercolatorsFromIndices-Method of the {@link de.solnotor.bpc.api.service.OpenSearchService OpenSearchService} instance.
   * @param openSearchService
   * @param index
   * @return
   */
  Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService openSearchService, String index);

  /**
   * Names of the indices that hold percolators; can fail on a missing service or on OpenSearch
   * errors.
   */
  Set<String> getPercolatorRelatedIndexNames() throws ServiceNotFoundException, OpenSearchRelatedException;

  /**
   * Deletes all percolators from the index, where the serverUID, sessionID and componentID in the given set of percolators
   * match the server, session and component given with the percolator.
   *
   * Will do nothing if either serverUID, sessionID, componentID, index or percolators are null or empty.
   * @param openSearchService
   * @param percolators
   * @throws OpenSearchRelatedException thrown when there getting percolators from the index was not possible.
   */
  void deletePercolators(OpenSearchService openSearchService, Set<Percolator> percolators) throws OpenSearchRelatedException;

  /**
   * Deletes all percolators from the index where the <i>property</i> <b>serverUID</b> in the percolator match the <i>function</i> parameter serverUID / getUID().
   * Same for the <i>property</i> <b>sessionId</b> in the percolator relative to the <i>function</i> parameter sessionId / getSessionId().
   * Same for the <i>property</i> <b>componentId</b> in the percolator relative to the <i>function</i> parameter componentId / getComponentId().
   *
   * Will do nothing if either serverUID, sessionID, componentID or index are null or empty.
   *
   * @param index
   * @throws ServiceNotFoundException
   * @throws OpenSearchRelatedException
   */
  void deletePercolators(String index) throws ServiceNotFoundException, OpenSearchRelatedException;
}
