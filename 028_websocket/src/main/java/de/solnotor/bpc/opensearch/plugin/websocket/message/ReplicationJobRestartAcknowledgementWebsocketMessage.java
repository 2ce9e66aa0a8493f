/*
 * Represents an acknowledgement of a job restart that carries a job id, a server UUID and a
 * transaction id, encoded on the wire as PREFIX followed by a JSON object. getMessageToSend
 * serialises the map built by asMap and prepends PREFIX. On receipt, canBeCreatedFromMessage tests
 * the prefix, createFromMessage strips it and parses the JSON, and the map constructor reads the
 * four keys back, then checks the key set. All fields are final, and every conversion failure
 * surfaces as WebsocketMessageException.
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

public class ReplicationJobRestartAcknowledgementWebsocketMessage implements WebsocketMessage {

    /**
     * Type marker on the wire. Its 33 characters are removed by createFromMessage, and
     * canBeCreatedFromMessage matches against it.
     */
    private static final String PREFIX = "ReplicationJobRestartedMessage:::";

    private final String jobId;
    private final String serverUUID;
    private final String transactionId;
    /**
     * Written by asMap as an ISO instant string under "sendedAt".
     */
    private final Instant sendedAtInUtc;

    /**
     * Uses the current UTC time as the send time, for messages built locally.
     */
    public ReplicationJobRestartAcknowledgementWebsocketMessage(String jobId, String serverUUID, String transactionId) {
        this(jobId, serverUUID, transactionId, TimestampUtil.nowInUtc());
    }

    public ReplicationJobRestartAcknowledgementWebsocketMessage(String jobId, String serverUUID, String transactionId, Instant sendedAtInUtc) {
        this.jobId = jobId;
        this.serverUUID = serverUUID;
        this.transactionId = transactionId;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    /**
     * Missing id keys become null. A missing "sendedAt" yields the time of parsing, since
     * nowInUtc() is evaluated as the default on every call.
     */
    public ReplicationJobRestartAcknowledgementWebsocketMessage(Map<String, Object> msgMap) {
        this(
                MapUtil.getValueAsString(msgMap, "jobId", null),
                MapUtil.getValueAsString(msgMap, "serverUUID", null),
                MapUtil.getValueAsString(msgMap, "transactionId", null),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );
        // Can only come after this(...), which Java requires first, so the fields are set before
        // the keys are checked.
        checkForWellKnownKeys(msgMap);
    }

    /**
     * Must name the same four keys that asMap writes and the map constructor reads.
     */
    private void checkForWellKnownKeys(Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(msgMap, Set.of(
                "jobId",
                "serverUUID",
                "transactionId",
                "sendedAt"
        ));
    }

    /**
     * Key names here and in the map constructor must agree, or a round trip loses values.
     */
    private Map<String, Object> asMap() {
        return MapUtil.mapOf(
                "jobId", jobId,
                "serverUUID", serverUUID,
                "transactionId", transactionId,
                "sendedAt", TimestampUtil.formatAsIsoInstantString(sendedAtInUtc)
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    /**
     * The && short-circuits, so startsWith runs only when StringUtil.isNullOrEmpty reports false.
     */
    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    /**
     * The prefix is not re-checked; 33 characters are cut off regardless. For example,
     * "ReplicationJobRestartedMessage:::{\"transactionId\":\"t7\"}" leaves {"transactionId":"t7"},
     * which gives transactionId "t7" and a null jobId and serverUUID.
     */
    public static ReplicationJobRestartAcknowledgementWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            var jsonMsgContent = websocketMessage.substring(PREFIX.length());

            var jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new ReplicationJobRestartAcknowledgementWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            // Null input, text shorter than 33 characters, invalid JSON and a failed key check are
            // all wrapped here with the raw text.
            throw new WebsocketMessageException("Failed to create the '" + ReplicationJobRestartAcknowledgementWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
        }
    }

    /**
     * Output is PREFIX plus the JSON of asMap, the exact form createFromMessage reads. JSON errors
     * are wrapped.
     */
    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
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

    /**
     * Converts through TimestampUtil; the stored instant stays in UTC.
     */
    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }

    /**
     * Meant for logs only; the wire form comes from getMessageToSend.
     */
    @Override
    public String toString() {
        return "ReplicationJobRestartAcknowledgementWebsocketMessage{" +
                "jobId='" + jobId + '\'' +
                ", serverUUID='" + serverUUID + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
