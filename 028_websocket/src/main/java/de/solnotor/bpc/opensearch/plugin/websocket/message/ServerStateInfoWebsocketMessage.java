/*
 * Sends and receives a ServerStateInfoDTO over the websocket as PREFIX followed by the DTO as
 * JSON. Senders call getMessageToSend. Receivers test canBeCreatedFromMessage and then call
 * createFromMessage, which parses the JSON object into a map and builds a fresh DTO from it. Any
 * parse or serialization failure is rethrown as WebsocketMessageException carrying the cause.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.util.Map;

/**
 * Represents a single server state info message.
 *
 */
public class ServerStateInfoWebsocketMessage implements WebsocketMessage {

    private static final String PREFIX = "ServerStateInfo:::";

    private final ServerStateInfoDTO serverStateInfo;

    public ServerStateInfoWebsocketMessage(ServerStateInfoDTO serverStateInfo) {
        this.serverStateInfo = serverStateInfo;
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(serverStateInfo);
    }

    /**
     * A null or empty string yields false before startsWith is reached, so this is the
     * null-tolerant check to run ahead of createFromMessage.
     */
    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static ServerStateInfoWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {

            String serverStateInfoJsonString = websocketMessage.substring(PREFIX.length());
            // The payload must be a single JSON object here, unlike the loaded-modules message
            // whose body is read as a list of maps. For example, 'ServerStateInfo:::{...}' leaves
            // '{...}' for this call.
            Map<String, Object> serverStateInfoMap = JsonUtil.asMap(serverStateInfoJsonString);

            ServerStateInfoDTO serverStateInfo = new ServerStateInfoDTO(serverStateInfoMap);

            return new ServerStateInfoWebsocketMessage(serverStateInfo);

        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the '" + ServerStateInfoWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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

    public ServerStateInfoDTO getServerStateInfo() {
        return serverStateInfo;
    }

    @Override
    public String toString() {
        return "ServerStateInfoWebsocketMessage{" +
                "serverStateInfo=" + serverStateInfo +
                '}';
    }
}
