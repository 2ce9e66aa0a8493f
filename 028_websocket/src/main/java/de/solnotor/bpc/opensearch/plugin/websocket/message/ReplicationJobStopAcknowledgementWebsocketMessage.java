/*
 * Models a message carrying a job id, a server UUID, a transaction id and a send time under the
 * prefix "ReplicationJobStoppedMessage:::", followed by a JSON object. getMessageToSend builds the
 * map with asMap, serializes it through JsonUtil and prepends the prefix. Incoming text is first
 * tested with canBeCreatedFromMessage. createFromMessage then strips the prefix, parses the JSON
 * and passes the map to the map constructor, which reads the four keys and checks the key set. It
 * shares its key names with the start and stop commands but is told apart on the wire only by its
 * prefix.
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

public class ReplicationJobStopAcknowledgementWebsocketMessage implements WebsocketMessage {
    /**
     * This prefix is 31 characters long. Its text does not match the class name, so raw traffic
     * shows "ReplicationJobStoppedMessage" for this type.
     */
    private static final String PREFIX = "ReplicationJobStoppedMessage:::";

    private final String jobId;
    private final String serverUUID;
    private final String transactionId;
    private final Instant sendedAtInUtc;

    public ReplicationJobStopAcknowledgementWebsocketMessage(String jobId, String serverUUID, String transactionId) {
        // Uses the current UTC time when no send time is given.
        this(jobId, serverUUID, transactionId, TimestampUtil.nowInUtc());
    }

    public ReplicationJobStopAcknowledgementWebsocketMessage(String jobId, String serverUUID, String transactionId, Instant sendedAtInUtc) {
        this.jobId = jobId;
        this.serverUUID = serverUUID;
        this.transactionId = transactionId;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    public ReplicationJobStopAcknowledgementWebsocketMessage(Map<String, Object> msgMap) {
        // jobId, serverUUID and transactionId fall back to null when absent, and sendedAt falls
        // back to the current time. That fallback time is computed on every call.
        this(MapUtil.getValueAsString(msgMap, "jobId", null),
                MapUtil.getValueAsString(msgMap, "serverUUID", null),
                MapUtil.getValueAsString(msgMap, "transactionId", null),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc()));
        // The check runs only after this(...) has assigned all fields, because Java requires the
        // delegating call first.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(msgMap, Set.of("jobId", "serverUUID", "transactionId", "sendedAt"));
    }

    private Map<String, Object> asMap() {
        return MapUtil.mapOf("jobId", jobId,
                "serverUUID", serverUUID,
                "transactionId", transactionId,
                "sendedAt", TimestampUtil.formatAsIsoInstantString(sendedAtInUtc));
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static ReplicationJobStopAcknowledgementWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            // The cut is fixed-length and unchecked, so canBeCreatedFromMessage must pass first.
            // For example,
            // "ReplicationJobStoppedMessage:::{\"jobId\":\"j1\",\"transactionId\":\"t1\"}" leaves
            // the JSON after index 31, which gives a null serverUUID and a sendedAt of now.
            String jsonMsgContent = websocketMessage.substring(PREFIX.length());
            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new ReplicationJobStopAcknowledgementWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the '" + ReplicationJobStopAcknowledgementWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
        }
    }

    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // A serialization failure is reported to the caller only through
            // WebsocketMessageException.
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
        return "ReplicationJobStopAcknowledgementWebsocketMessage{" +
                "jobId='" + jobId + '\'' +
                ", serverUUID='" + serverUUID + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
