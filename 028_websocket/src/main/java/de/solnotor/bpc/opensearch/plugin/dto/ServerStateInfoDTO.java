/*
 * Carries a server's identity, address, port, version, BPC name and URL, plus flags for
 * maintenance mode, replication availability and master role, as an immutable value. The Map
 * constructor and asMap use the same ten keys, so a state written by one side reads back field for
 * field on the other. Equality from the base class compares those maps.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * State of a BPC server as it reports itself to the plugin; the plugin keeps the latest one per
 * connected server.
 */
public class ServerStateInfoDTO extends OpenSearchPluginDTO {

    private final String serverUUID;
    private final String serverHostname;
    private final String serverAddress;
    /**
     * The HTTP port stays text in both the field and the JSON object, never a number.
     */
    private final String serverHttpPort;
    private final String serverVersion;
    private final String bpcName;
    private final String bpcUrl;
    private final boolean maintenanceModeEnabled;
    private final boolean availableForReplication;
    private final boolean masterServer;

    /**
     * Stores the arguments as given, without checks.
     */
    public ServerStateInfoDTO(String serverUUID, String serverHostname, String serverAddress, String serverHttpPort, String serverVersion,
                              String bpcName, String bpcUrl, boolean maintenanceModeEnabled, boolean availableForReplication, boolean masterServer) {
        this.serverUUID = serverUUID;
        this.serverHostname = serverHostname;
        this.serverAddress = serverAddress;
        this.serverHttpPort = serverHttpPort;
        this.serverVersion = serverVersion;
        this.bpcName = bpcName;
        this.bpcUrl = bpcUrl;
        this.maintenanceModeEnabled = maintenanceModeEnabled;
        this.availableForReplication = availableForReplication;
        this.masterServer = masterServer;
    }

    public ServerStateInfoDTO(Map<String, Object> map) {
        // Every key is optional: a missing string falls back to null and a missing flag to false.
        // An incomplete report thus reads as not in maintenance, not available for replication and
        // not master.
        this(MapUtil.getValueAsString(map, "serverUUID", null),
                MapUtil.getValueAsString(map, "serverHostname", null),
                MapUtil.getValueAsString(map, "serverAddress", null),
                MapUtil.getValueAsString(map, "serverHttpPort", null),
                MapUtil.getValueAsString(map, "serverVersion", null),
                MapUtil.getValueAsString(map, "bpcName", null),
                MapUtil.getValueAsString(map, "bpcUrl", null),
                MapUtil.getValueAsBoolean(map, "maintenanceModeEnabled", false),
                MapUtil.getValueAsBoolean(map, "availableForReplication", false),
                MapUtil.getValueAsBoolean(map, "masterServer", false));
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getServerHttpPort() {
        return serverHttpPort;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getBpcName() {
        return bpcName;
    }

    public String getBpcUrl() {
        return bpcUrl;
    }

    public boolean isMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    public boolean isAvailableForReplication() {
        return availableForReplication;
    }

    public boolean isMasterServer() {
        return masterServer;
    }

    @Override
    public Map<String, Object> asMap() {
        // Keep these key names identical to those read in the Map constructor. Renaming one on
        // only one side makes the round trip drop that field to its fallback.
        return MapUtil.mapOf("serverUUID", serverUUID, "serverHostname", serverHostname, "serverAddress", serverAddress,
                "serverHttpPort", serverHttpPort, "serverVersion", serverVersion, "bpcName", bpcName, "bpcUrl", bpcUrl,
                "maintenanceModeEnabled", maintenanceModeEnabled, "availableForReplication", availableForReplication,
                "masterServer", masterServer);
    }
}
