/*
 * Hooks a change-notification plugin into an Elasticsearch node. It declares its node and dynamic
 * cluster settings, registers one Guice module and five lifecycle services, keeps the client and
 * cluster service handed to createComponents, and adds its REST handlers. For every index module
 * it attaches an operation listener. When Manager reports connections, that listener looks up a
 * ChangesFilter by index name or alias and passes an IndexOperation for each matching index or
 * delete to the NodeBroadcaster. The listeners dereference the client and clusterService fields,
 * so they rely on createComponents having run before any indexing reaches them.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import de.solnotor.bpc.elasticsearch.plugin.rest.action.config.RestGetConfigAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.filters.RestAddFilterAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.filters.RestGetFiltersAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.filters.RestRemoveFiltersAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.interplugin.RestBroadcastMessageReceivedAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.interplugin.RestChangesFilterAddAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.interplugin.RestChangesFilterRemoveAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.interplugin.RestChangesFilterRemoveAllAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.interplugin.RestConnectionAddedOrUpdatedAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.interplugin.RestConnectionRemovedAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.interplugin.RestIndexOperationAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.servers.RestGetConnectedMasterServerAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.servers.RestGetConnectedServersAction;
import de.solnotor.bpc.elasticsearch.plugin.rest.action.servers.RestSetMasterServerAction;
import de.solnotor.bpc.elasticsearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.LifecycleComponent;
import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.env.Environment;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.shard.IndexEventListener;
import org.elasticsearch.index.shard.IndexingOperationListener;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.indices.cluster.IndicesClusterStateService;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.ClusterPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.watcher.ResourceWatcherService;

public class BpcPlugin extends Plugin implements ActionPlugin, ClusterPlugin {

    private static final Logger LOG = Loggers.getLogger(BpcPlugin.class, "es-bpc-plugin");

    /**
     * The port, user name and password keys are node-scoped, so they are only read from the node
     * configuration; the port falls back to 9201 when it is not set.
     */
    public static final String SETTING_WEBSOCKET_PORT = "es-bpc-plugin.websocket.port";
    public static final Integer DEFAULT_WEBSOCKET_PORT = 9201;
    public static final String SETTING_BASICAUTH_USERNAME = "es-bpc-plugin.basicauth.username";
    public static final String SETTING_BASICAUTH_PASSWORD = "es-bpc-plugin.basicauth.password";

    /**
     * Both fields stay null until createComponents stores the instances that the indexing listener
     * later uses for GET requests and alias lookups.
     */
    private Client client = null;
    private ClusterService clusterService = null;

    public BpcPlugin(final Settings settings) {
        LOG.info("Starting the Example BPC Plugin");
    }

    /**
     * Every key the plugin reads must be declared here, or the node rejects it. The three
     * structured keys built by ClusterSettings.structuredSettingName are Dynamic, so they can be
     * changed while the cluster runs, for example as transient cluster settings.
     */
    public List<Setting<?>> getSettings() {
        return Arrays.asList(
                Setting.intSetting(BpcPlugin.SETTING_WEBSOCKET_PORT, DEFAULT_WEBSOCKET_PORT, Setting.Property.NodeScope),
                Setting.simpleString(BpcPlugin.SETTING_BASICAUTH_USERNAME, "", Setting.Property.NodeScope),
                Setting.simpleString(BpcPlugin.SETTING_BASICAUTH_PASSWORD, "", Setting.Property.NodeScope),
                Setting.simpleString(ClusterSettings.structuredSettingName("masterServer"), "", Setting.Property.Dynamic, Setting.Property.NodeScope),
                Setting.simpleString(ClusterSettings.structuredSettingName("connections"), "", Setting.Property.Dynamic, Setting.Property.NodeScope),
                Setting.simpleString(ClusterSettings.structuredSettingName("filters"), "", Setting.Property.Dynamic, Setting.Property.NodeScope)
        );
    }

    public Collection<Module> createGuiceModules() {
        LOG.debug("createGuiceModules");
        return Collections.singletonList(
                new BpcPluginModule()
        );
    }

    /**
     * Guice instantiates the classes returned here and ties their start and stop to the node
     * lifecycle, so these five can receive the bindings from BpcPluginModule.
     */
    public Collection<Class<? extends LifecycleComponent>> getGuiceServiceClasses() {
        LOG.debug("getGuiceServiceClasses");
        final Collection<Class<? extends LifecycleComponent>> services = new ArrayList<>();
        services.add(NodesInfo.class);
        services.add(NodeBroadcaster.class);
        services.add(ClusterSettings.class);
        services.add(Manager.class);
        services.add(ClusterSettingsObserver.class);
        return services;
    }

    @Override
    public Collection<Object> createComponents(
            final Client client,
            final ClusterService clusterService,
            final ThreadPool threadPool,
            final ResourceWatcherService resourceWatcherService,
            final ScriptService scriptService,
            final NamedXContentRegistry xContentRegistry,
            final Environment environment,
            final NodeEnvironment nodeEnvironment,
            final NamedWriteableRegistry namedWriteableRegistry) {
        LOG.debug("createComponents");
        // Only the references are kept; the returned components are whatever the base
        // implementation returns.
        this.client = client;
        this.clusterService = clusterService;
        return super.createComponents(client,clusterService,threadPool,resourceWatcherService,scriptService,xContentRegistry,environment,nodeEnvironment,namedWriteableRegistry);
    }

    // Returns true only when called from within applyClusterState, so the index event listener is registered once per index.
    private boolean uglyWorkaroundForMultipleOnIndexModuleCallsForTheSameIndex() {
        boolean result = false;
        // The check matches the method name alone, so a frame named applyClusterState in any class
        // on the current thread's stack makes it true.
        final StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        for(StackTraceElement stackTraceElement : stacktrace) {
            final String methodName = stackTraceElement.getMethodName();
            if(methodName.equals("applyClusterState")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The create/delete event listener is added only when the stack check passes, but the
     * operation listener below is added on every call for the module.
     */
    public void onIndexModule(final IndexModule indexModule) {
        LOG.debug("onIndexModule indexModule="+indexModule+" ("+indexModule.getIndex().getName()+")");
        if(uglyWorkaroundForMultipleOnIndexModuleCallsForTheSameIndex()) {
            // Both callbacks send nothing when Manager has no connections; the websocket text is
            // the event name, three colons and the index name, sent with a null second argument.
            indexModule.addIndexEventListener(new IndexEventListener() {
                public void afterIndexRemoved(Index index, IndexSettings indexSettings, IndicesClusterStateService.AllocatedIndices.IndexRemovalReason reason) {
                    final Manager manager = Manager.getInstance();
                    if(manager.getConnections().hasEntries()) {
                        manager.getConnections().sendWebsocketMessage("IndexDeleted:::"+index.getName(), null);
                    }
                }
                public void afterIndexCreated(IndexService indexService) {
                    final Manager manager = Manager.getInstance();
                    if(manager.getConnections().hasEntries()) {
                        manager.getConnections().sendWebsocketMessage("IndexCreated:::"+indexService.index().getName(), null);
                    }
                }
            });
        }
        // Each index module gets its own listener instance, so identicalSourcesMap is scoped to
        // that module's operations.
        indexModule.addIndexOperationListener(new IndexingOperationListener() {

            // Remembers per index operation whether the new source equals the stored one.
            private final Map<Engine.Index, Boolean> identicalSourcesMap = new ConcurrentHashMap<>();

            // Alias names come from the current cluster state metadata, and a new set is built on
            // every call.
            private Set<String> getAliasesOfIndex(final String indexName) {
                return new HashSet<>(Arrays.asList(clusterService.state().metaData().index(indexName).getAliases().keys().toArray(String.class)));
            }

            // Before the engine writes the document, this compares sources only when the matching
            // filter sets the modified-sources flag: it parses the incoming source, fetches the
            // stored document by index, type and id, compares the two, and records the result for
            // postIndex. The operation itself is always returned unchanged.
            public Engine.Index preIndex(ShardId shardId, Engine.Index index) {
                final Manager manager = Manager.getInstance();
                if(manager.getConnections().hasEntries()) {
                    final String indexName = shardId.getIndexName();
                    final Set<String> aliasesOfIndex = getAliasesOfIndex(indexName);
                    final ChangesFilter filter = manager.getChangesFilters().getFilter(indexName, aliasesOfIndex);
                    if (filter != null && filter.isSendIndexEventsOnlyForModifiedSources()) {
                        Map<String, Object> currentSource = null;
                        // A parse or fetch failure is only logged and leaves that side null, which
                        // then counts in the comparison below.
                        try {
                            currentSource = JsonUtil.asMap(index.source());
                        } catch (IOException ex) {
                            LOG.error("Failed to convert the Elasticsearch SOURCE as JSON. This should not be possible. Index: " + indexName + ", ID: " + index.id(), ex);
                        }
                        Map<String, Object> previousSource = null;
                        try {
                            // actionGet blocks the indexing thread until the GET completes.
                            final GetResponse getResponse = client.prepareGet(indexName, index.type(), index.id()).execute().actionGet();
                            if (getResponse != null) {
                                previousSource = getResponse.getSource();
                            }
                        } catch (Exception ex) {
                            LOG.error("Could not get the current document.", ex);
                        }

                        boolean identicalSources = false;

                        // Example: a first write whose GET yields no source gives currentSource
                        // set and previousSource null, so the sources differ and postIndex will
                        // send an event. Re-indexing an unchanged document gives two equal maps,
                        // and Map.equals compares keys and values, so no event is sent.
                        if (currentSource == null && previousSource == null) {
                            identicalSources = true;
                        } else if (currentSource != null && previousSource == null) {
                            identicalSources = false;
                        } else if (currentSource == null && previousSource != null) {
                            identicalSources = false;
                        } else {
                            identicalSources = currentSource.equals(previousSource);
                        }

                        // The entry is keyed by the Engine.Index object itself, and both postIndex
                        // variants remove it with that same object.
                        identicalSourcesMap.put(index, identicalSources);
                    }
                }
                return index;
            }

            // The entry is removed first, so it is dropped even when connections or the filter are
            // gone by now. The filter is looked up again here and may differ from the one preIndex
            // saw. With the modified-sources flag, an event is sent only if preIndex stored false;
            // a missing entry sends nothing. Without the flag, every successful index sends an
            // event.
            public void postIndex(ShardId shardId, Engine.Index index, Engine.IndexResult result) {
                final Boolean identicalSources = identicalSourcesMap.remove(index);
                final Manager manager = Manager.getInstance();
                if(manager.getConnections().hasEntries()) {
                    final String indexName = shardId.getIndexName();
                    final Set<String> aliasesOfIndex = getAliasesOfIndex(indexName);
                    final ChangesFilter filter = manager.getChangesFilters().getFilter(indexName, aliasesOfIndex);
                    if (filter != null) {
                        boolean sendChangesEvent = false;
                        if (filter.isSendIndexEventsOnlyForModifiedSources()) {
                            if (identicalSources != null) {
                                if (!identicalSources) {
                                    sendChangesEvent = true;
                                }
                            }
                        } else {
                            sendChangesEvent = true;
                        }
                        if (sendChangesEvent) {
                            final IndexOperation indexOperation = new IndexOperation(
                                    indexName,
                                    aliasesOfIndex,
                                    index.id(),
                                    IndexOperation.Operation.INDEX,
                                    index.version(),
                                    index.source());
                            // The broadcast carries the index, its aliases, the id, the version
                            // and the raw new source to every node.
                            manager.getNodeBroadcaster().sendIndexOperationToAllNodes(indexOperation);
                        }
                    }
                }
            }

            // On the failure path the stored comparison is only discarded, so entries for failed
            // operations do not stay in the map.
            public void postIndex(ShardId shardId, Engine.Index index, Exception ex) {
                identicalSourcesMap.remove(index);
            }

            // Deletes ignore the modified-sources flag: any matching filter produces a DELETE
            // operation with a null source.
            public void postDelete(ShardId shardId, Engine.Delete delete, Engine.DeleteResult result) {
                final Manager manager = Manager.getInstance();
                if(manager.getConnections().hasEntries()) {
                    final String indexName = shardId.getIndexName();
                    final Set<String> aliasesOfIndex = getAliasesOfIndex(indexName);
                    final ChangesFilter filter = manager.getChangesFilters().getFilter(indexName, aliasesOfIndex);

                    if (filter != null) {
                        final IndexOperation indexOperation = new IndexOperation(
                                indexName,
                                aliasesOfIndex,
                                delete.id(),
                                IndexOperation.Operation.DELETE,
                                delete.version(),
                                null);
                        manager.getNodeBroadcaster().sendIndexOperationToAllNodes(indexOperation);
                    }
                }
            }
        });
    }

    /**
     * Fourteen handlers are registered; only RestGetConfigAction also receives the node settings.
     */
    public List<RestHandler> getRestHandlers(
            final Settings settings,
            final RestController restController,
            final org.elasticsearch.common.settings.ClusterSettings clusterSettings,
            final IndexScopedSettings indexScopedSettings,
            final SettingsFilter settingsFilter,
            final IndexNameExpressionResolver indexNameExpressionResolver,
            final Supplier<DiscoveryNodes> nodesInCluster) {
        List<RestHandler> result = new ArrayList<>();
        result.add(new RestGetConfigAction(settings, restController));
        result.add(new RestGetFiltersAction(restController));
        result.add(new RestRemoveFiltersAction(restController));
        result.add(new RestAddFilterAction(restController));
        result.add(new RestGetConnectedServersAction(restController));
        result.add(new RestGetConnectedMasterServerAction(restController));
        result.add(new RestSetMasterServerAction(restController));
        result.add(new RestBroadcastMessageReceivedAction(restController));
        result.add(new RestIndexOperationAction(restController));
        result.add(new RestConnectionAddedOrUpdatedAction(restController));
        result.add(new RestConnectionRemovedAction(restController));
        result.add(new RestChangesFilterAddAction(restController));
        result.add(new RestChangesFilterRemoveAllAction(restController));
        result.add(new RestChangesFilterRemoveAction(restController));
        return result;
    }

}
