/*
 * STAND-IN for the BPC OpenSearch plugin, whose server side is not in the project: watches the
 * document writes on this node's primary shards and the created and deleted indices. Writes and
 * deletes on a filtered index (or alias) become IndexOperation messages for the servers that filter
 * it; created and deleted indices are told to every connected server.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexCreatedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexDeletedWebsocketMessage;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.Client;
import org.opensearch.cluster.ClusterChangedEvent;
import org.opensearch.cluster.ClusterStateListener;
import org.opensearch.cluster.metadata.IndexMetadata;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.xcontent.XContentHelper;
import org.opensearch.core.index.shard.ShardId;
import org.opensearch.index.engine.Engine;
import org.opensearch.index.shard.IndexingOperationListener;

public class IndexChangesListener implements IndexingOperationListener, ClusterStateListener {

    private static final Logger LOGGER = LogManager.getLogger(IndexChangesListener.class);

    private final BpcHub hub;
    private final ClusterService clusterService;
    private final Client client;
    /**
     * Whether the incoming source equals the stored one, from preIndex to postIndex of the same
     * operation, which run on the same thread.
     */
    private final ThreadLocal<Boolean> identicalSources = new ThreadLocal<>();

    public IndexChangesListener(BpcHub hub, ClusterService clusterService, Client client) {
        this.hub = hub;
        this.clusterService = clusterService;
        this.client = client;
    }

    /**
     * The stored document is read only when a matching filter wants events for modified sources
     * only; a document that did not exist counts as modified.
     */
    @Override
    public Engine.Index preIndex(ShardId shardId, Engine.Index index) {
        identicalSources.remove();
        if (index.origin() == Engine.Operation.Origin.PRIMARY && hub.hasFilters()) {
            String indexName = shardId.getIndexName();
            Map<String, FilterDTO> filters = hub.getMatchingFilters(indexAndAliasNames(indexName));
            if (filters.values().stream().anyMatch(FilterDTO::isSendIndexEventsOnlyForModifiedSources)) {
                try {
                    Map<String, Object> storedSource = client.prepareGet(indexName, index.id()).get().getSourceAsMap();
                    identicalSources.set(Objects.equals(sourceAsMap(index), storedSource));
                } catch (Exception ex) {
                    LOGGER.error("Could not compare the new source of {}/{} with the stored one", indexName, index.id(), ex);
                }
            }
        }
        return index;
    }

    @Override
    public void postIndex(ShardId shardId, Engine.Index index, Engine.IndexResult result) {
        boolean identical = Boolean.TRUE.equals(identicalSources.get());
        identicalSources.remove();
        if (index.origin() == Engine.Operation.Origin.PRIMARY && result.getResultType() == Engine.Result.Type.SUCCESS && hub.hasFilters()) {
            String indexName = shardId.getIndexName();
            hub.sendIndexOperation(new IndexOperationDTO(indexName, aliasesOf(indexName), index.id(), "INDEX", result.getVersion(),
                    System.currentTimeMillis(), sourceAsMap(index)), identical);
        }
    }

    @Override
    public void postIndex(ShardId shardId, Engine.Index index, Exception ex) {
        identicalSources.remove();
    }

    @Override
    public void postDelete(ShardId shardId, Engine.Delete delete, Engine.DeleteResult result) {
        if (delete.origin() == Engine.Operation.Origin.PRIMARY && result.getResultType() == Engine.Result.Type.SUCCESS && hub.hasFilters()) {
            String indexName = shardId.getIndexName();
            hub.sendIndexOperation(new IndexOperationDTO(indexName, aliasesOf(indexName), delete.id(), "DELETE", result.getVersion(),
                    System.currentTimeMillis(), null), false);
        }
    }

    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        event.indicesCreated().forEach(indexName -> hub.sendToAllServers(new IndexCreatedWebsocketMessage(indexName)));
        event.indicesDeleted().forEach(index -> hub.sendToAllServers(new IndexDeletedWebsocketMessage(index.getName())));
    }

    private Set<String> aliasesOf(String indexName) {
        IndexMetadata indexMetadata = clusterService.state().metadata().index(indexName);
        return indexMetadata == null ? new LinkedHashSet<>() : new LinkedHashSet<>(indexMetadata.getAliases().keySet());
    }

    private Set<String> indexAndAliasNames(String indexName) {
        Set<String> result = aliasesOf(indexName);
        result.add(indexName);
        return result;
    }

    private static Map<String, Object> sourceAsMap(Engine.Index index) {
        return XContentHelper.convertToMap(index.source(), true, index.parsedDoc().getMediaType()).v2();
    }
}
