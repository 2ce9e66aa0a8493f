package de.solnotor.bpc.elasticsearch.plugin;

import org.elasticsearch.common.inject.AbstractModule;

/**
 * Binds the plugin's lifecycle services as singletons, so that the Manager injected into the
 * ClusterSettingsObserver is the one the node starts (its constructor binds the websocket port).
 */
public class BpcPluginModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(NodesInfo.class).asEagerSingleton();
        bind(NodeBroadcaster.class).asEagerSingleton();
        bind(ClusterSettings.class).asEagerSingleton();
        bind(Manager.class).asEagerSingleton();
        bind(ClusterSettingsObserver.class).asEagerSingleton();
    }
}
