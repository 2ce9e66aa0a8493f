/*
 * Declares the operations on percolators kept in Elasticsearch indices: registering one for a
 * session's component with a query, informing clients about replicated or deleted data, reading
 * percolators back from indices, and deleting them. PercolatorsChecker uses
 * getPercolatorRelatedIndexNames, getPercolatorsFromIndices and the set-based deletePercolators to
 * clean up outdated entries.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.logservice.LogServiceSettingsException;

import java.util.Set;

import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.jetbrains.annotations.NotNull;

public interface PercolatorsManager {

    String PERCOLATOR_QUERY_FIELD = "_percolator_query";

    boolean registerPercolator(String sessionId, String componentId, String index, String databaseID, ElasticsearchService elasticsearchService, String thisHostID, QueryBuilder queryBuilder);

    /**
     * The two overloads take the replicated data either as a PercolatorsProcessor or as a
     * BulkResponse, and both may throw ServiceNotFoundException or ElasticsearchRelatedException.
     */
    void informClientsAboutReplicatedData(ElasticsearchService elasticsearchService, String index, PercolatorsProcessor percolatorsProcessor) throws ServiceNotFoundException, ElasticsearchRelatedException;

    void informClientsAboutReplicatedData(ElasticsearchService elasticsearchService, String index, BulkResponse bulkResponse) throws ServiceNotFoundException, ElasticsearchRelatedException;

    void informClientsAboutDeletedData(ElasticsearchService elasticsearchService, String index, Set<String> databaseIds) throws ServiceNotFoundException, ElasticsearchRelatedException;

    @NotNull
    Set<Percolator> getPercolatorsFromIndices(ElasticsearchService elasticsearchService, String... indexNames);

    @NotNull
    Set<Percolator> getAllValidPercolatorsFromIndex(ElasticsearchService elasticsearchService, String index);

    Set<String> getPercolatorRelatedIndexNames() throws ServiceNotFoundException, ModuleNotFoundException, LogServiceSettingsException;

    /**
     * The checker calls this only with a non-empty set, built from percolators it read through
     * getPercolatorsFromIndices.
     */
    void deletePercolators(ElasticsearchService elasticsearchService, Set<Percolator> percolators) throws ElasticsearchRelatedException;

    /**
     * This overload takes only an index name and no ElasticsearchService. Its checked exceptions
     * include the module and log service settings failures that getPercolatorRelatedIndexNames
     * also declares.
     */
    void deletePercolators(String index) throws ServiceNotFoundException, ModuleNotFoundException, LogServiceSettingsException, ElasticsearchRelatedException;
}
