/*
 * STAND-IN for the BPC OpenSearch plugin, whose server side is not in the project. It links the BPC
 * servers that use this OpenSearch node: REST routes under /_bpc (RestBpcAction) and the websocket
 * ws://<host>:<os-bpc-plugin.websocket.port>/ws/_bpc (BpcWebsocketServer, BpcHub), carrying the
 * messages of the bpc-opensearch-plugin-websocket library.
 */
package de.solnotor.bpc.opensearch.plugin;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.opensearch.client.Client;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.node.DiscoveryNodes;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.settings.ClusterSettings;
import org.opensearch.common.settings.IndexScopedSettings;
import org.opensearch.common.settings.Setting;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.settings.SettingsFilter;
import org.opensearch.core.common.io.stream.NamedWriteableRegistry;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.env.Environment;
import org.opensearch.env.NodeEnvironment;
import org.opensearch.index.IndexModule;
import org.opensearch.plugins.ActionPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.repositories.RepositoriesService;
import org.opensearch.rest.RestController;
import org.opensearch.rest.RestHandler;
import org.opensearch.script.ScriptService;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.watcher.ResourceWatcherService;

public class BpcPlugin extends Plugin implements ActionPlugin {

    /**
     * The websocket port, fixed at node start; /_bpc/config tells it to the BPC servers.
     */
    public static final Setting<Integer> WEBSOCKET_PORT = Setting.intSetting("os-bpc-plugin.websocket.port", 9201, 1, 65535, Setting.Property.NodeScope);

    private final BpcHub hub;
    private IndexChangesListener indexChangesListener;

    public BpcPlugin(Settings settings) {
        this.hub = new BpcHub(WEBSOCKET_PORT.get(settings));
    }

    @Override
    public List<Setting<?>> getSettings() {
        return List.of(WEBSOCKET_PORT);
    }

    /**
     * The hub is a lifecycle component: the node starts and stops its websocket server.
     */
    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry, Environment environment, NodeEnvironment nodeEnvironment,
                                               NamedWriteableRegistry namedWriteableRegistry, IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        hub.setNode(clusterService.getNodeName(), threadPool);
        indexChangesListener = new IndexChangesListener(hub, clusterService, client);
        clusterService.addListener(indexChangesListener);
        return List.of(hub);
    }

    @Override
    public void onIndexModule(IndexModule indexModule) {
        indexModule.addIndexOperationListener(indexChangesListener);
    }

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController, ClusterSettings clusterSettings,
                                             IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
                                             IndexNameExpressionResolver indexNameExpressionResolver, Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of(new RestBpcAction(hub));
    }
}
