package de.solnotor.bpc.elasticsearch.plugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsRequest;
import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.inject.Provider;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * Manages the plugin transient cluster settings.
 */
public class ClusterSettings extends AbstractLifecycleComponent {

    private static final Logger LOG = Loggers.getLogger(ClusterSettings.class, "es-bpc-plugin");

    /**
     * Public and not final, so reassigning it changes the names produced and stripped below. It
     * also changes the group read in getTransientSettings and by ClusterSettingsObserver.
     */
    public static String TRANSIENT_SETTINGS_PREFIX = "es-bpc-plugin";

    /**
     * Set only in doStart, so getInstance returns null before the component has started.
     */
    private static ClusterSettings INSTANCE = null;

    private Settings settings;
    private Provider<Client> clientProvider;

    @Inject
    public ClusterSettings(Settings settings, Provider<Client> clientProvider){
        LOG.debug("ClusterSettings settings="+settings+", clientProvider="+clientProvider);
        this.settings = settings;
        this.clientProvider = clientProvider;
    }

    public static ClusterSettings getInstance(){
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

    /**
     * Return the name of the transient setting.
     * @param name The transient setting name without a prefix. For example, "masterServer".
     * @return The name of the transient setting.
     */
    public static String structuredSettingName(String name){
        // Example result: "es-bpc-plugin.masterServer"
        if(name.startsWith(TRANSIENT_SETTINGS_PREFIX+".")){
            return name;
        }else {
            return TRANSIENT_SETTINGS_PREFIX + "." + name;
        }
    }

    /**
     * Extract a setting name from a given setting name that may contain the transient setting prefix.
     * Example:
     * "es-bpc-plugin.masterServer" -> extract "masterServer"
     * @param structuredSettingName The setting name, with or without the prefix.
     * @return The extracted setting name that has no prefix.
     */
    public static String extractSettingName(String structuredSettingName){
        if(structuredSettingName.startsWith(TRANSIENT_SETTINGS_PREFIX+".")){
            // Strips the 14 characters of "es-bpc-plugin.": "es-bpc-plugin.masterServer" becomes
            // "masterServer". Only one prefix is removed.
            return structuredSettingName.substring((TRANSIENT_SETTINGS_PREFIX+".").length());
        }else {
            return structuredSettingName;
        }
    }

    /**
     * Set a transient cluster setting.
     * @param name The name of the setting. If the name does not start with the plugin transient setting name
     *             prefix, it is automatically added to the setting name.
     * @param value The value of the setting.
     * @throws Exception
     */
    public void setTransientSetting(String name, Object value) throws Exception {
        LOG.debug("setTransientSetting name="+name+", value="+value);
        String structuredSettingName = ClusterSettings.structuredSettingName(name);
        // Reads the node's own startup settings, not the cluster state, and defaults to false when
        // the key is absent.
        boolean xpackSecurityEnabled = settings.getAsBoolean("xpack.security.enabled", false);
        if(xpackSecurityEnabled){
            // With X-Pack security enabled, the setting is sent through the REST API of the local node.
            String path = "/_cluster/settings";
            Map<String, String> params = new HashMap<>();
            params.put("flat_settings", "true");
            // Create the request body:
            XContentBuilder builder = XContentFactory.jsonBuilder();
            builder.startObject()
                    .startObject("transient")
                    .field(structuredSettingName, value)
                    .endObject()
                    .endObject();
            // The value is written as a JSON field, so a String value is sent quoted.
            String jsonMsg = Strings.toString(builder);
            // Send the setting to the local Elasticsearch HTTP URL.
            Manager.getInstance().getNodeBroadcaster().httpPutJsonToLocalNode(path, params, jsonMsg);
        } else {
            Map<String, Object> s = new HashMap<>();
            s.put(structuredSettingName, value);
            ClusterUpdateSettingsRequest settingsUpdateRequest = new ClusterUpdateSettingsRequest();
            settingsUpdateRequest.transientSettings(s);
            // Blocks the calling thread until the master answers. Failures surface as
            // ExecutionException from get().
            ClusterUpdateSettingsResponse clusterUpdateSettingsResponse = this.clientProvider.get().admin().cluster().updateSettings(settingsUpdateRequest).get();
            if (clusterUpdateSettingsResponse.isAcknowledged()) {
                LOG.debug("Transient cluster setting '" + structuredSettingName + "' set to '" + value + "'");
            } else {
                // An unacknowledged update is only logged at debug level; no exception reaches the
                // caller.
                LOG.debug("Failed to set the transient setting '" + structuredSettingName + "' to '" + value + "'");
            }
        }
    }

    /**
     * Return a plugin transient setting value.
     * @param name The structured name or the plain name of the transient setting.
     * @return The value or null if there is no such setting.
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public Object getTransientSetting(String name) throws ExecutionException, InterruptedException {
        LOG.debug("getTransientSetting name="+name);
        // Keys in the returned map have no prefix, so the name is stripped first. Returns null if
        // the setting is absent.
        return getTransientSettings().get(extractSettingName(name));
    }

    /**
     * Return a map of all plugin transient settings.
     * @return Returns a map with all plugin transient settings.
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public Map<String, Object> getTransientSettings() throws ExecutionException, InterruptedException {
        LOG.debug("getTransientSettings");
        Map<String, Object> result = new HashMap<>();
        // Asks only for metadata; routing, nodes and customs are left out to keep the response
        // small.
        ClusterStateRequest clusterStateRequest = Requests.clusterStateRequest().metaData(true).customs(false).routingTable(false).nodes(false);
        ClusterStateResponse clusterStateResponse = this.clientProvider.get().admin().cluster().state(clusterStateRequest).get();
        Settings allTransientSettings = clusterStateResponse.getState().metaData().transientSettings();
        // getAsGroups groups keys by the part before the first dot. The names inside the group are
        // the unprefixed ones, such as "masterServer".
        Settings esBpcPluginSettings = allTransientSettings.getAsGroups().get(TRANSIENT_SETTINGS_PREFIX);
        // With no plugin settings the result is an empty map, never null.
        if(esBpcPluginSettings != null && !esBpcPluginSettings.isEmpty()) {
            for (String name : esBpcPluginSettings.names()) {
                result.put(name, esBpcPluginSettings.get(name));
            }
        }
        return result;
    }


}
