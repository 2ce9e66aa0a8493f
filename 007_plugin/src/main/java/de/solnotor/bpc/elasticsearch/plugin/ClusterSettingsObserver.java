/*
 * Watches Elasticsearch cluster state changes and passes the plugin's transient settings and
 * removed nodes on to the Manager. The constructor starts a background thread that keeps trying,
 * every 250 ms, to register a listener with the ClusterService. Each event sends removed nodes to
 * a delayed unregister step and sends changed metadata to three handlers. These handle the
 * masterServer, connections and filters settings, each stored as a JSON string under the
 * ClusterSettings prefix. Each handler keeps the last map it accepted, so a value equal to it is
 * skipped. getInstance returns null until doStart has run.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import de.solnotor.bpc.elasticsearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.inject.Provider;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;

/**
 * Listens to Elasticsearch cluster changes in case a transient setting has changed.
 *
 * Is notified by the ClusterService about any changes of the cluster.
 *
 * Example notification data:
 *
 * {
 *   "persistent" : { },
 *   "transient" : {
 *     "es-bpc-plugin" : {
 *       "masterServer" : """{
 *   "baseUrl": "http://203.0.113.10:3000",
 *   "restToken": "<REST_TOKEN>"
 * }""",
 *       "filters" : """{
 *   "servers" : [ "f51e311f-deb7-4f7a-87c7-d6db69594d10" ],
 *   "restId" : 6666,
 *   "indexes" : ["test", "bpcmsg"],
 *   "indexAliases" : ["test-alias"],
 *   "ignoreOtherServers" : false
 * }""",
 *       "connections" : """{
 *   "f51e311f-deb7-4f7a-87c7-d6db69594d10" : {
 *     "websocketAddress": "ws://203.0.113.10:4242/",
 *     "restAddress": "http://203.0.113.10:5252/"
 *   }
 * }"""
 *     }
 *   }
 * }
 *
 */
public class ClusterSettingsObserver extends AbstractLifecycleComponent {

    private static final Logger LOG = Loggers.getLogger(ClusterSettingsObserver.class, "es-bpc-plugin");

    /**
     * Set only in doStart, so it is null for any caller that runs before the component is started.
     */
    private static ClusterSettingsObserver INSTANCE;

    /**
     * Receives the parsed settings and the names of removed nodes; it is also asked whether
     * connections and filters are already set up.
     */
    private final Manager manager;

    // For loop prevention to avoid processing duplicated cluster data.

    private Map<String, Object> previousMasterServerMap;
    private Map<String, Object> previousConnectionsMap;
    /**
     * All three maps stay null until a first value is accepted. They are read and written only
     * from the listener callback.
     */
    private Map<String, Object> previousChangesFiltersMap;

    @Inject
    public ClusterSettingsObserver(Provider<ClusterService> clusterServiceProvider, Manager manager){
        LOG.debug("ClusterSettingsObserver clusterServiceProvider="+clusterServiceProvider+", manager="+manager);
        this.manager = manager;
        // The thread lets the constructor return without waiting for the ClusterService provider.
        // The loop ends only once both get and addListener complete without throwing.
        Thread thread = new Thread("AddClusterServiceListenerWorkaroundThread") {
            @Override
            public void run() {
                ClusterService clusterService = null;
                while (clusterService == null) {
                    // Adding the listener can throw an exception, so it is retried until it succeeds.
                    try {
                        LOG.info("Adding cluster state listener to the ClusterService");
                        // clusterService is assigned before addListener runs. If addListener
                        // throws, the catch resets it to null, so the loop tries again and does
                        // not exit with a service that has no listener.
                        clusterService = clusterServiceProvider.get();
                        clusterService.addListener(new ClusterStateListener() {
                            @Override
                            public void clusterChanged(ClusterChangedEvent clusterChangedEvent) {
                                // Handle removed nodes:
                                if (clusterChangedEvent.nodesRemoved()) {
                                    DiscoveryNodes.Delta nodesDelta = clusterChangedEvent.nodesDelta();
                                    // Only nodes in the removed part of the delta are handled;
                                    // nodes that joined in the same event are ignored here.
                                    processRemovedNodesFromCluster(nodesDelta.removedNodes());
                                }

                                // Handle setting changes:
                                if (clusterChangedEvent.metaDataChanged()) {
                                    // Both checks are independent, so one event can trigger both
                                    // node removal and settings processing.
                                    processChangedClusterMetaData(clusterChangedEvent.state().getMetaData());
                                }
                            }
                        });
                        LOG.info("Cluster state listener added to ClusterService");
                    }catch(Throwable e){
                        // Resetting to null keeps the while loop running. An interrupt during the
                        // sleep is swallowed, so the thread keeps retrying until registration
                        // succeeds.
                        clusterService = null;
                        try {
                            LOG.warn("Failed to add my cluster state listener to the ClusterService ... trying it again ...");
                            Thread.sleep(250);
                        } catch (InterruptedException e1){
                        }
                    }
                }
            }
        };
        thread.start();
    }

    public static ClusterSettingsObserver getInstance(){
        return INSTANCE;
    }

    @Override
    protected void doStart() {
        INSTANCE = this;
    }

    @Override
    protected void doStop() {
    }

    @Override
    protected void doClose() throws IOException {
    }

    private void processRemovedNodesFromCluster(List<DiscoveryNode> removedNodes) {
        LOG.debug("processRemovedNodesFromCluster removedNodes=" + removedNodes);
        // Only node names are passed on, so the Manager matches removed nodes by name. Duplicate
        // names collapse into one entry.
        Set<String> namesOfRemovedNodes = new HashSet<>();
        for (DiscoveryNode removedNode : removedNodes) {
            namesOfRemovedNodes.add(removedNode.getName());
        }

        // A thread that waits a little bit before unregistering the removed nodes.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 1000 ms wait runs on its own thread, so the cluster listener callback is
                    // not blocked. An interrupt only cuts the wait short; the unregister call
                    // still happens.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                manager.unregisterRemovedElasticsearchNodes(namesOfRemovedNodes);
            }
        });
        t.start();
    }

    private void processChangedClusterMetaData(MetaData metaData) {
        LOG.debug("processChangedClusterMetaData metaData="+metaData);
        // Check if there are the expected values in the transient settings:
        Settings allTransientSettings = metaData.transientSettings();
        // getAsGroups splits keys at the first dot, so a flat key such as
        // "es-bpc-plugin.masterServer" ends up in the "es-bpc-plugin" group under "masterServer".
        Settings esBpcPluginSettings = allTransientSettings.getAsGroups().get(ClusterSettings.TRANSIENT_SETTINGS_PREFIX);
        // When the plugin settings are absent, the stored previous maps are left unchanged. If the
        // same value is set again later, it is therefore still treated as no update.
        if(esBpcPluginSettings == null || esBpcPluginSettings.isEmpty()){
            LOG.debug("Nothing to do, the transient bpc plugin settings do not exist at the moment");
            return;
        }
        LOG.debug("Processing updated plugin settings: "+esBpcPluginSettings);

        // masterServer setting
        Object masterServerObject = esBpcPluginSettings.get("masterServer");
        // The three settings are handled in this order and independently. Invalid JSON in one only
        // logs an error and does not stop the others.
        processMasterServerSetting(masterServerObject);

        // connections setting
        Object connectionsObject = esBpcPluginSettings.get("connections");
        processConnectionsSetting(connectionsObject);

        // filters setting
        Object changesFiltersObject = esBpcPluginSettings.get("filters");
        processFiltersSetting(changesFiltersObject);
    }

    private void processMasterServerSetting(Object masterServerObject) {
        LOG.debug("processMasterServerSetting masterServerObject="+masterServerObject);
        if(masterServerObject == null){
            return;
        }
        if(!(masterServerObject instanceof String)){
            LOG.error("The 'masterServer' setting data type is not the expected String.");
            return;
        }
        try {
            // A JSON parse failure raises IOException, which is caught below. A null result means
            // there is no value.
            Map<String, Object> masterServerMap = JsonUtil.asMap( (String)masterServerObject );
            if(masterServerMap == null){
                LOG.debug("No 'masterServer' setting value set at the moment");
                return;
            }
            // The comparison uses Map.equals on the parsed content. For example, the same JSON
            // sent again with different whitespace or key order parses to an equal map and is
            // skipped.
            if(previousMasterServerMap != null && previousMasterServerMap.equals(masterServerMap)){
                LOG.debug("No 'masterServer' setting update detected");
                return;
            }
            // We handle only masterServer transient settings changes from here, not a removal of the setting.
            MasterServerInfo masterServerInfo = new MasterServerInfo(masterServerMap);

            // And process it:
            manager.processMasterServerInfoSetting(masterServerInfo);

            // A copy is stored only after processMasterServerInfoSetting returns. A value that
            // made processing throw is therefore not recorded and will be tried again on the next
            // event.
            previousMasterServerMap = new HashMap<>( masterServerMap );
        }catch(IOException ex){
            LOG.error("The 'masterServer' setting value is no valid JSON: "+masterServerObject, ex);
        }
    }

    private void processConnectionsSetting(Object connectionsObject) {
        LOG.debug("processConnectionsSetting connectionsObject="+connectionsObject);
        if(connectionsObject == null){
            return;
        }
        if(!(connectionsObject instanceof String)){
            LOG.error("The 'connections' setting data type is not the expected String.");
            return;
        }
        try {
            Map<String, Object> connectionsMap = JsonUtil.asMap( (String)connectionsObject );
            if(connectionsMap == null){
                LOG.debug("No 'connections' setting value set at the moment");
                return;
            }
            if(previousConnectionsMap != null && previousConnectionsMap.equals(connectionsMap)){
                LOG.debug("No 'connections' setting update detected");
                return;
            }
            // When createBpcConnections returns null, nothing is recorded, so the same value is
            // parsed and tried again on every later metadata change.
            Set<BpcConnection> connections = manager.getConnections().createBpcConnections(connectionsMap);
            if(connections != null) {
                // Only applied if there are no connections yet.
                if (!manager.getConnections().hasEntries()) {
                    manager.getConnections().processBpcConnectionsSetting(connections);
                }
                previousConnectionsMap = new HashMap<>(connectionsMap);
            }

        }catch(IOException ex){
            LOG.error("The 'connections' setting value is no valid JSON: "+connectionsObject, ex);
        }
    }

    private void processFiltersSetting(Object changesFiltersObject) {
        LOG.debug("processFiltersSetting changesFiltersObject="+changesFiltersObject);
        if(changesFiltersObject == null){
            return;
        }
        if(!(changesFiltersObject instanceof String)){
            LOG.error("The 'filters' setting data type is not the expected String.");
            return;
        }
        try{
            Map<String, Object> changesFiltersMap = JsonUtil.asMap((String)changesFiltersObject);
            if(changesFiltersMap == null){
                LOG.debug("No 'filters' setting value set at the moment");
                return;
            }
            if(previousChangesFiltersMap != null && previousChangesFiltersMap.equals(changesFiltersMap)){
                LOG.debug("No 'filters' setting update detected");
                return;
            }
            // The same pattern as connections: a null result records nothing, and a non-null
            // result is recorded even when it is not applied.
            Set<ChangesFilter> changesFilters = manager.getChangesFilters().createChangesFilters(changesFiltersMap);
            // Set the new configuration to the manager, only if the changes filters are not initialized yet.
            if(changesFilters != null) {
                // After the filters are initialized, later values from this setting only update
                // the stored map; they never reach processChangesFilters.
                if(!manager.getChangesFilters().isInitialized()) {
                    manager.getChangesFilters().processChangesFilters(changesFilters);
                }
                previousChangesFiltersMap = new HashMap<>( changesFiltersMap );
            }

        }catch(IOException ex){
            LOG.error("The 'filters' setting value is no valid JSON: "+changesFiltersObject, ex);
        }
    }
}
