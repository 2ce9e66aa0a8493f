/*
 * Wraps the plugin's websocket settings, read from the nested "websocket" entry of a map and
 * written back the same way. The nested Websocket class holds only the port.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * The plugin configuration a BPC server needs, e.g. {"websocket":{"port":9201}}.
 */
public class ConfigDTO extends OpenSearchPluginDTO {

    private final Websocket websocket;

    public ConfigDTO(Websocket websocket) {
        this.websocket = websocket;
    }

    public ConfigDTO(Map<String, Object> map) {
        this(OpenSearchPluginDTO.<Websocket>getValueAsDTO(map, "websocket", Websocket::new));
    }

    /**
     * Null when the plugin sent no websocket entry.
     */
    public Websocket getWebsocket() {
        return websocket;
    }

    @Override
    public Map<String, Object> asMap() {
        // A null websocket is written as a null entry, not as an empty map.
        return MapUtil.mapOf("websocket", websocket == null ? null : websocket.asMap());
    }

    /**
     * The websocket server of the plugin, reached at ws://host:port/ws/_bpc.
     */
    public static class Websocket extends OpenSearchPluginDTO {

        private final Integer port;

        public Websocket(Integer port) {
            this.port = port;
        }

        public Websocket(Map<String, Object> map) {
            // Any Number is narrowed with intValue, so 9201L gives 9201 and 9201.7 gives 9201. A
            // string such as "9201" or a missing key gives null. The map itself must be non-null,
            // since get is called on it directly.
            this(map.get("port") instanceof Number ? ((Number) map.get("port")).intValue() : null);
        }

        public Integer getPort() {
            return port;
        }

        @Override
        public Map<String, Object> asMap() {
            return MapUtil.mapOf("port", port);
        }
    }
}
