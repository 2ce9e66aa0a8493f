/*
 * Represents an acknowledgement of a job start that carries a job id, a server UUID and a
 * transaction id, sent over a websocket as PREFIX followed by a JSON object. getMessageToSend
 * serialises the map from asMap and prepends PREFIX. On receipt, canBeCreatedFromMessage tests the
 * prefix, createFromMessage strips it and parses the JSON, and the map constructor reads the four
 * keys, then checks the key set. All fields are final, and conversion failures in either direction
 * become WebsocketMessageException.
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

public class ReplicationJobStartAcknowledgementWebsocketMessage implements WebsocketMessage {

    /**
     * Type marker on the wire. Its 31 characters are what createFromMessage removes. None of the
     * five prefixes in this package begins with another, so at most one of these classes accepts a
     * given frame.
     */
    private static final String PREFIX = "ReplicationJobStartedMessage:::";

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
    public ReplicationJobStartAcknowledgementWebsocketMessage(String jobId, String serverUUID, String transactionId) {
        this(jobId, serverUUID, transactionId, TimestampUtil.nowInUtc());
    }

    public ReplicationJobStartAcknowledgementWebsocketMessage(String jobId, String serverUUID, String transactionId, Instant sendedAtInUtc) {
        this.jobId = jobId;
        this.serverUUID = serverUUID;
        this.transactionId = transactionId;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    /**
     * Missing id keys become null. A missing "sendedAt" falls back to the time of parsing, because
     * nowInUtc() is evaluated as the default before the lookup.
     */
    public ReplicationJobStartAcknowledgementWebsocketMessage(Map<String, Object> msgMap) {
        this(
                MapUtil.getValueAsString(msgMap, "jobId", null),
                MapUtil.getValueAsString(msgMap, "serverUUID", null),
                MapUtil.getValueAsString(msgMap, "transactionId", null),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );
        // Placed after this(...), which Java requires first, so the fields are assigned before the
        // keys are checked.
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
     * Key names must agree with the map constructor for a sent message to parse back unchanged.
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
     * The prefix is not re-checked; 31 characters are cut off regardless. For example,
     * "ReplicationJobStartedMessage:::{\"serverUUID\":\"s1\"}" leaves {"serverUUID":"s1"}, which
     * gives serverUUID "s1" and a null jobId and transactionId.
     */
    public static ReplicationJobStartAcknowledgementWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            var jsonMsgContent = websocketMessage.substring(PREFIX.length());

            var jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new ReplicationJobStartAcknowledgementWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            // Null input, text shorter than 31 characters, invalid JSON and a failed key check are
            // all wrapped here with the raw text.
            throw new WebsocketMessageException("Failed to create the '" + ReplicationJobStartAcknowledgementWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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
        return "ReplicationJobStartAcknowledgementWebsocketMessage{" +
                "jobId='" + jobId + '\'' +
                ", serverUUID='" + serverUUID + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
