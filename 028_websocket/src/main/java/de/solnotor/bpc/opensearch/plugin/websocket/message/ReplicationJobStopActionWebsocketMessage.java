/*
 * Models a command carrying a job id, a server UUID, a transaction id and a send time, sent over a
 * websocket as "StopReplicationJobMessage:::" followed by a JSON object. The send path goes
 * through asMap, then JsonUtil, then the prefix in getMessageToSend. The receive path is
 * canBeCreatedFromMessage as a guard, then createFromMessage, which strips the prefix and parses
 * the JSON, then the map constructor, which reads the keys and checks the key set. Its keys are
 * the same as those of the start command, so only the prefix decides which class a message
 * becomes.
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

public class ReplicationJobStopActionWebsocketMessage implements WebsocketMessage {
    /**
     * This prefix is 28 characters long, so the JSON body is read from index 28.
     */
    private static final String PREFIX = "StopReplicationJobMessage:::";

    private final String jobId;
    private final String serverUUID;
    private final String transactionId;
    private final Instant sendedAtInUtc;

    public ReplicationJobStopActionWebsocketMessage(String jobId, String serverUUID, String transactionId) {
        // Stamps the message with the current UTC time when the caller gives no send time.
        this(jobId, serverUUID, transactionId, TimestampUtil.nowInUtc());
    }

    public ReplicationJobStopActionWebsocketMessage(String jobId, String serverUUID, String transactionId, Instant sendedAtInUtc) {
        this.jobId = jobId;
        this.serverUUID = serverUUID;
        this.transactionId = transactionId;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    public ReplicationJobStopActionWebsocketMessage(Map<String, Object> msgMap) {
        // Missing string keys become null, and a missing sendedAt becomes the current time.
        // nowInUtc runs as an argument whether or not sendedAt is present.
        this(MapUtil.getValueAsString(msgMap, "jobId", null),
                MapUtil.getValueAsString(msgMap, "serverUUID", null),
                MapUtil.getValueAsString(msgMap, "transactionId", null),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc()));
        // Runs after this(...), since Java forces the delegating call first, so the fields are set
        // before the key set is checked.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(msgMap, Set.of("jobId", "serverUUID", "transactionId", "sendedAt"));
    }

    private Map<String, Object> asMap() {
        // The keys match those read by the map constructor. sendedAt is given the Instant itself,
        // so its JSON form depends on how JsonUtil serializes an Instant.
        return MapUtil.mapOf("jobId", jobId,
                "serverUUID", serverUUID,
                "transactionId", transactionId,
                "sendedAt", sendedAtInUtc);
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static ReplicationJobStopActionWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            // The prefix is not re-checked here. For example,
            // "StopReplicationJobMessage:::{\"jobId\":\"j1\"}" leaves {"jobId":"j1"}, which gives
            // jobId j1, null serverUUID and transactionId, and a sendedAt of now.
            String jsonMsgContent = websocketMessage.substring(PREFIX.length());
            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new ReplicationJobStopActionWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the '" + ReplicationJobStopActionWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
        }
    }

    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // JSON failures, including the IOException declared by asJsonString, are wrapped so
            // that callers handle only WebsocketMessageException.
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
        }
    }

    public String getJobId() {
        return jobId;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }

    @Override
    public String toString() {
        return "ReplicationJobStopActionWebsocketMessage{" +
                "jobId='" + jobId + '\'' +
                ", serverUUID='" + serverUUID + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
