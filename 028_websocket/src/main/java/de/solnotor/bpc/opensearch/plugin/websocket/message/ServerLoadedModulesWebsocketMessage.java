/*
 * Carries a LoadedModulesDTO across a websocket as a text frame made of PREFIX followed by the DTO
 * serialized to JSON. getMessageToSend builds that text. On the receiving side,
 * canBeCreatedFromMessage is checked first to choose this class. Then createFromMessage strips the
 * prefix, reads the JSON as a list of maps and wraps it in a new DTO. Failures in either direction
 * surface as WebsocketMessageException with the cause attached.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Represents a single loaded server modules message.
 *
 */
public class ServerLoadedModulesWebsocketMessage implements WebsocketMessage {

    /**
     * Marks frames of this type, so sender and receiver must use the same literal. Among the
     * message prefixes in this package, none starts with another, so a startsWith test picks at
     * most one class.
     */
    private static final String PREFIX = "ServerLoadedModules:::";

    private final LoadedModulesDTO serverLoadedModules;

    public ServerLoadedModulesWebsocketMessage(LoadedModulesDTO serverLoadedModules) {
        this.serverLoadedModules = serverLoadedModules;
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(serverLoadedModules);
    }

    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static ServerLoadedModulesWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {

            // Assumes the caller already matched the prefix, because the first PREFIX.length()
            // characters are dropped without being checked. A null message throws here and is
            // wrapped below.
            String loadedModulesJsonString = websocketMessage.substring(PREFIX.length());
            List<Map<String, Object>> loadedModulesAsList = JsonUtil.asListOfMaps(loadedModulesJsonString);

            LoadedModulesDTO serverLoadedModules = new LoadedModulesDTO(loadedModulesAsList);

            return new ServerLoadedModulesWebsocketMessage(serverLoadedModules);

        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the '" + ServerLoadedModulesWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
        }
    }

    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
        }
    }

    public LoadedModulesDTO getServerLoadedModules() {
        return serverLoadedModules;
    }

    @Override
    public String toString() {
        return "ServerLoadedModulesWebsocketMessage{" +
                "serverLoadedModules=" + serverLoadedModules +
                '}';
    }
}
