/*
 * Models the reply to a stats request. It pairs the request's communication id with a DTO of
 * replication jobs and their runtime stats, plus a send time, and travels as a text prefix
 * followed by JSON. On sending, asMap converts the DTO into a nested map through JsonUtil, so the
 * stats appear as a JSON object under replicationJobStats. On receiving, createFromMessage strips
 * the prefix, parses the JSON, and the map constructor rebuilds the DTO from that nested map
 * before the key set is checked. A caller tests the raw string with canBeCreatedFromMessage before
 * decoding it.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;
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

public class ReplicationJobStatsResponseWebsocketMessage implements WebsocketMessage {
    /**
     * This prefix is 30 characters long, so the JSON body starts at index 30.
     */
    private static final String PREFIX = "ReplicationJobStatsResponse:::";

    private final String communicationId;
    /**
     * Holds the payload. On the wire it becomes a nested JSON object rather than a string.
     */
    private final ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobStats;
    private final Instant sendedAtInUtc;

    public ReplicationJobStatsResponseWebsocketMessage(String communicationId, ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobStats) {
        // Uses the current UTC time as the send time.
        this(communicationId, replicationJobStats, TimestampUtil.nowInUtc());
    }

    public ReplicationJobStatsResponseWebsocketMessage(String communicationId, ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobStats, Instant sendedAtInUtc) {
        this.communicationId = communicationId;
        this.replicationJobStats = replicationJobStats;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    public ReplicationJobStatsResponseWebsocketMessage(Map<String, Object> msgMap) {
        this(MapUtil.getValueAsString(msgMap, "communicationId", null),
                new ReplicationJobsWithRuntimeStatsFromServerDTO(MapUtil.getValueAsMap(msgMap, "replicationJobStats", null)),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc()));
        // The key check runs after this(...), so the DTO has already been built when it runs.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(msgMap, Set.of("communicationId", "replicationJobStats", "sendedAt"));
    }

    /**
     * Unlike the request message, this asMap declares IOException, because turning the DTO into a
     * map through JsonUtil.asMap can fail. getMessageToSend wraps that failure.
     */
    private Map<String, Object> asMap() throws IOException {
        return MapUtil.mapOf("communicationId", communicationId,
                "replicationJobStats", JsonUtil.asMap(replicationJobStats),
                "sendedAt", TimestampUtil.formatAsIsoInstantString(sendedAtInUtc));
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static ReplicationJobStatsResponseWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            // The cut does not check the prefix. For example,
            // "ReplicationJobStatsResponse:::{\"communicationId\":\"c1\",\"replicationJobStats\":{}}"
            // leaves the JSON after index 30, and the DTO is built from the empty nested map.
            String jsonMsgContent = websocketMessage.substring(PREFIX.length());
            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new ReplicationJobStatsResponseWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the '" + ReplicationJobStatsResponseWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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

    public ReplicationJobsWithRuntimeStatsFromServerDTO getReplicationJobStats() {
        return replicationJobStats;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }

    @Override
    public String toString() {
        return "ReplicationJobStatsResponseWebsocketMessage{" +
                "communicationId='" + communicationId + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                ", replicationJobStats=" + replicationJobStats +
                '}';
    }
}
