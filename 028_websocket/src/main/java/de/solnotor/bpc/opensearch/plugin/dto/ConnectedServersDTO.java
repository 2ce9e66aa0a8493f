/*
 * Holds the list of connected servers and answers queries across it. It finds a server by UUID,
 * lists all UUIDs and checks whether a module runs in one version everywhere. Each query scans the
 * list in order.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The BPC servers connected to the plugin.
 */
public class ConnectedServersDTO extends OpenSearchPluginDTO implements Iterable<ConnectedServerDTO> {

    private final List<ConnectedServerDTO> connectedServers;

    public ConnectedServersDTO(List<ConnectedServerDTO> connectedServers) {
        // Copied, so later changes to the caller's list do not affect this one.
        this.connectedServers = new ArrayList<>(connectedServers);
    }

    public ConnectedServersDTO(Map<String, Object> map) {
        this(getValueAsDTOList(map, "connectedServers", ConnectedServerDTO::new));
    }

    /**
     * The connected server with that UUID, or null.
     */
    public ConnectedServerDTO getConnectedServerByUUID(String serverUUID) {
        // Returns the first match in list order. Objects.equals treats two nulls as equal, so a
        // null argument matches the first server that has no state report yet.
        return connectedServers.stream().filter(server -> Objects.equals(server.getServerUUID(), serverUUID)).findFirst().orElse(null);
    }

    public boolean isConnectedServerUUID(String serverUUID) {
        return getConnectedServerByUUID(serverUUID) != null;
    }

    public List<String> getUUIDs() {
        List<String> result = new ArrayList<>();
        // One entry per server in list order, with null for each server that has no state report.
        connectedServers.forEach(server -> result.add(server.getServerUUID()));
        return result;
    }

    /**
     * Whether every connected server has the module loaded in one and the same version; a server
     * without the module counts as a different version.
     */
    public boolean isSameModuleVersionUsedOnAllServers(String moduleId) {
        // Maps each server to its module version, or null if the module is absent, then counts
        // distinct values. Versions 1.2, 1.2 and absent give two values and false. All absent
        // gives one null value and true, and an empty list gives zero and true.
        return connectedServers.stream().map(server -> {
            LoadedModuleDTO loadedModule = server.getLoadedModules().getLoadedModule(moduleId);
            return loadedModule == null ? null : loadedModule.getVersion();
        }).distinct().count() <= 1;
    }

    public boolean isEmpty() {
        return connectedServers.isEmpty();
    }

    public int size() {
        return connectedServers.size();
    }

    @Override
    public Iterator<ConnectedServerDTO> iterator() {
        return connectedServers.iterator();
    }

    @Override
    public Map<String, Object> asMap() {
        return Map.of("connectedServers", asMaps(connectedServers));
    }
}
