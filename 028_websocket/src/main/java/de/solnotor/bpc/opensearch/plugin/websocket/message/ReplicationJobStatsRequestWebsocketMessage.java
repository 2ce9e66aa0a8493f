/*
 * Models a request that carries only a communication id and a send time, sent over a websocket as
 * a text prefix followed by a JSON object. getMessageToSend builds the map, serializes it and
 * prepends PREFIX. On receipt, canBeCreatedFromMessage picks out strings with this prefix, and
 * createFromMessage strips the prefix, parses the JSON and builds the instance through the map
 * constructor, which also checks the key set. The communication id is the value a matching
 * response repeats in its own communicationId key.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

public class ReplicationJobStatsRequestWebsocketMessage implements WebsocketMessage {
    /**
     * This prefix is 29 characters long. It first differs from "ReplicationJobStatsResponse:::" at
     * "Req" versus "Res", so each class's canBeCreatedFromMessage rejects the other's messages.
     */
    private static final String PREFIX = "ReplicationJobStatsRequest:::";

    private final String communicationId;
    private final Instant sendedAtInUtc;

    public ReplicationJobStatsRequestWebsocketMessage(String communicationId) {
        // Uses the current UTC time when the caller gives no send time.
        this(communicationId, TimestampUtil.nowInUtc());
    }

    public ReplicationJobStatsRequestWebsocketMessage(String communicationId, Instant sendedAtInUtc) {
        this.communicationId = communicationId;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    public ReplicationJobStatsRequestWebsocketMessage(Map<String, Object> msgMap) {
        // A missing communicationId becomes null, and a missing sendedAt becomes the current time.
        // The fallback time is computed even when the key is present.
        this(MapUtil.getValueAsString(msgMap, "communicationId", null),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc()));
        // The check runs after the delegating this(...) call, as Java requires, so the fields are
        // already set when it sees the map.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(msgMap, Set.of("communicationId", "sendedAt"));
    }

    private Map<String, Object> asMap() {
        return MapUtil.mapOf("communicationId", communicationId,
                "sendedAt", TimestampUtil.formatAsIsoInstantString(sendedAtInUtc));
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static ReplicationJobStatsRequestWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            // canBeCreatedFromMessage must be called first, because this cut does not verify the
            // prefix. For example, "ReplicationJobStatsRequest:::{\"communicationId\":\"c1\"}"
            // leaves {"communicationId":"c1"}, which gives communicationId c1 and a sendedAt of
            // now.
            String jsonMsgContent = websocketMessage.substring(PREFIX.length());
            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new ReplicationJobStatsRequestWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the '" + ReplicationJobStatsRequestWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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

    public String getCommunicationId() {
        return communicationId;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }

    @Override
    public String toString() {
        return "ReplicationJobStatsRequestWebsocketMessage{" +
                "communicationId='" + communicationId + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
