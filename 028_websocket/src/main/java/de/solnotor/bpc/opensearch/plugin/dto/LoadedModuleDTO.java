/*
 * Holds one loaded module's id and version as an immutable value. It reads and writes the JSON
 * object under the keys "id" and "version", and equality comes from the base class comparing those
 * maps.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * A module loaded by a BPC server: module id and bundle version.
 */
public class LoadedModuleDTO extends OpenSearchPluginDTO {

    private final String id;
    private final String version;

    public LoadedModuleDTO(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public LoadedModuleDTO(Map<String, Object> map) {
        // An absent key leaves that field at the null fallback handed to MapUtil.
        this(MapUtil.getValueAsString(map, "id", null), MapUtil.getValueAsString(map, "version", null));
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public Map<String, Object> asMap() {
        return MapUtil.mapOf("id", id, "version", version);
    }
}
