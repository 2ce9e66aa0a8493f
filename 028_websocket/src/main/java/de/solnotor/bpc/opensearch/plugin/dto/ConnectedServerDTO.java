/*
 * Describes one connected server as a node name, its latest state report and its loaded modules.
 * UUID, address and HTTP port are not stored separately but read through the state report, so they
 * stay null until one exists. Both constructors end in the same one, which guarantees a non-null
 * module collection.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.List;
import java.util.Map;

/**
 * A BPC server connected to the plugin websocket: the OpenSearch node it is connected to, its
 * latest state (null until it sent one) and its loaded modules.
 */
public class ConnectedServerDTO extends OpenSearchPluginDTO {

    private final String nodeName;
    private final ServerStateInfoDTO serverStateInfo;
    private final LoadedModulesDTO loadedModules;

    public ConnectedServerDTO(String nodeName, ServerStateInfoDTO serverStateInfo, LoadedModulesDTO loadedModules) {
        this.nodeName = nodeName;
        this.serverStateInfo = serverStateInfo;
        // Substituting an empty collection lets callers such as ConnectedServersDTO call
        // getLoadedModules().getLoadedModule(...) without a null check.
        this.loadedModules = loadedModules == null ? new LoadedModulesDTO() : loadedModules;
    }

    public ConnectedServerDTO(Map<String, Object> map) {
        this(MapUtil.getValueAsString(map, "nodeName", null),
                getValueAsDTO(map, "serverStateInfo", ServerStateInfoDTO::new),
                new LoadedModulesDTO(getValueAsDTOList(map, "loadedModules", loadedModule -> loadedModule)));
    }

    public String getNodeName() {
        return nodeName;
    }

    public ServerStateInfoDTO getServerStateInfo() {
        return serverStateInfo;
    }

    public String getServerUUID() {
        // Returns null while there is no state report; address and HTTP port below follow the same
        // pattern.
        return serverStateInfo == null ? null : serverStateInfo.getServerUUID();
    }

    public String getServerAddress() {
        return serverStateInfo == null ? null : serverStateInfo.getServerAddress();
    }

    public String getServerHttpPort() {
        return serverStateInfo == null ? null : serverStateInfo.getServerHttpPort();
    }

    public LoadedModulesDTO getLoadedModules() {
        return loadedModules;
    }

    @Override
    public Map<String, Object> asMap() {
        List<Map<String, Object>> loadedModulesAsList = asMaps(loadedModules);
        return MapUtil.mapOf("nodeName", nodeName, "serverStateInfo", serverStateInfo == null ? null : serverStateInfo.asMap(),
                "loadedModules", loadedModulesAsList);
    }
}
