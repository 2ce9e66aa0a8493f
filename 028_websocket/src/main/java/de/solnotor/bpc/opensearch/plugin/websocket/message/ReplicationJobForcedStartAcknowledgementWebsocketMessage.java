/*
 * Represents an acknowledgement that carries a job id, a server UUID and a transaction id, and
 * converts it to and from a websocket text frame made of PREFIX followed by a JSON object. When
 * sending, getMessageToSend builds a map with asMap, serialises it with JsonUtil and puts PREFIX
 * in front. When receiving, a caller first tests the text with canBeCreatedFromMessage;
 * createFromMessage then strips the prefix, parses the JSON into a map and hands it to the map
 * constructor. All fields are final, so an instance does not change after construction. Failures
 * in either direction are raised as WebsocketMessageException.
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

public class ReplicationJobForcedStartAcknowledgementWebsocketMessage implements WebsocketMessage {

    /**
     * Type marker on the wire. Changing it changes which frames canBeCreatedFromMessage accepts
     * and how many characters createFromMessage removes, which is 37 here.
     */
    private static final String PREFIX = "ReplicationJobForcedStartedMessage:::";

    private final String jobId;
    private final String serverUUID;
    private final String transactionId;
    /**
     * Stored as a UTC instant and written by asMap as an ISO instant string under "sendedAt".
     */
    private final Instant sendedAtInUtc;

    /**
     * Stamps the message with the current UTC time, for messages created locally to be sent.
     */
    public ReplicationJobForcedStartAcknowledgementWebsocketMessage(String jobId, String serverUUID, String transactionId) {
        this(jobId, serverUUID, transactionId, TimestampUtil.nowInUtc());
    }

    public ReplicationJobForcedStartAcknowledgementWebsocketMessage(String jobId, String serverUUID, String transactionId, Instant sendedAtInUtc) {
        this.jobId = jobId;
        this.serverUUID = serverUUID;
        this.transactionId = transactionId;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    /**
     * Rebuilds a received message from parsed JSON. A missing id key becomes null. A missing
     * "sendedAt" falls back to the time of parsing, because nowInUtc() is evaluated as the default
     * argument before every lookup.
     */
    public ReplicationJobForcedStartAcknowledgementWebsocketMessage(Map<String, Object> msgMap) {
        this(
                MapUtil.getValueAsString(msgMap, "jobId", null),
                MapUtil.getValueAsString(msgMap, "serverUUID", null),
                MapUtil.getValueAsString(msgMap, "transactionId", null),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );
        // Runs after this(...) because Java requires the delegating call to come first, so the
        // fields are already assigned when the key set is checked.
        checkForWellKnownKeys(msgMap);
    }

    /**
     * Lists exactly the four keys that asMap writes. A key added to asMap must be added here too,
     * or the two lists drift apart.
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
     * Key names must match those read by the map constructor, so that a sent message parses back
     * to the same values.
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
     * Used to decide which message class handles incoming text. The && short-circuits, so
     * startsWith runs only when StringUtil.isNullOrEmpty reports false.
     */
    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    /**
     * Does not re-check the prefix; it only cuts off PREFIX.length() characters, so call it after
     * canBeCreatedFromMessage. For example,
     * "ReplicationJobForcedStartedMessage:::{\"jobId\":\"j1\"}" leaves {"jobId":"j1"}, which gives
     * jobId "j1" and a null serverUUID and transactionId.
     */
    public static ReplicationJobForcedStartAcknowledgementWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            var jsonMsgContent = websocketMessage.substring(PREFIX.length());

            var jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new ReplicationJobForcedStartAcknowledgementWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            // Null text, text shorter than the prefix, invalid JSON and a failed key check all end
            // up here, wrapped together with the raw text.
            throw new WebsocketMessageException("Failed to create the '" + ReplicationJobForcedStartAcknowledgementWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
        }
    }

    /**
     * Output is PREFIX plus the JSON of asMap, which is exactly the form createFromMessage reads
     * back. Serialisation errors are wrapped.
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
     * Converts a copy through TimestampUtil; the stored value stays in UTC.
     */
    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }

    /**
     * Meant for logs, not the wire format; Instant prints itself in ISO-8601 UTC form.
     */
    @Override
    public String toString() {
        return "ReplicationJobForcedStartAcknowledgementWebsocketMessage{" +
                "jobId='" + jobId + '\'' +
                ", serverUUID='" + serverUUID + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
