/*
 * Acknowledges a manual tailsync start by echoing a job id, a server UUID and a transaction id,
 * together with the moment it was sent. getMessageToSend writes PREFIX followed by asMap rendered
 * as JSON, with sendedAt formatted as an ISO instant string. createFromMessage reverses this: it
 * removes PREFIX, parses the JSON object into a map and passes it to the map constructor. The four
 * key names in asMap, the map constructor and checkForWellKnownKeys must stay the same, or fields
 * read back as their defaults.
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

/**
 * Represents a single tailsync manually started message.
 *
 */
public class TailsyncManualStartAcknowledgementWebsocketMessage implements WebsocketMessage {

    /**
     * The prefix text differs from the class name. What matters is that sender and receiver use
     * this same literal and that no other message prefix starts with it.
     */
    private static final String PREFIX = "TailsyncManuallyStartedMessage:::";

    private final String jobId;
    private final String serverUUID;
    private final String transactionId;
    private final Instant sendedAtInUtc;

    /**
     * Uses the current UTC instant, taken when the object is built, as the send time.
     */
    public TailsyncManualStartAcknowledgementWebsocketMessage(String jobId, String serverUUID, String transactionId) {
        this(jobId, serverUUID, transactionId, TimestampUtil.nowInUtc());
    }

    public TailsyncManualStartAcknowledgementWebsocketMessage(String jobId, String serverUUID, String transactionId, Instant sendedAtInUtc) {
        this.jobId = jobId;
        this.serverUUID = serverUUID;
        this.transactionId = transactionId;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    /**
     * Absent id keys become null and an absent sendedAt falls back to the parse time. For example,
     * {"jobId":"j1"} gives jobId j1, a null serverUUID and transactionId, and a sendedAt of now.
     */
    public TailsyncManualStartAcknowledgementWebsocketMessage(Map<String, Object> msgMap) {
        this(
                MapUtil.getValueAsString(msgMap, "jobId", null),
                MapUtil.getValueAsString(msgMap, "serverUUID", null),
                MapUtil.getValueAsString(msgMap, "transactionId", null),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );

        // Checked only after the constructor chain has filled every field, against the same four
        // keys that asMap emits.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(msgMap, Set.of("jobId", "serverUUID", "transactionId", "sendedAt"));
    }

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

    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static TailsyncManualStartAcknowledgementWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {

            // No prefix check happens here, so canBeCreatedFromMessage must pass first. A null
            // message fails on substring and is wrapped below.
            String jsonMsgContent = websocketMessage.substring(PREFIX.length());

            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new TailsyncManualStartAcknowledgementWebsocketMessage(jsonMap);

        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the '" + TailsyncManualStartAcknowledgementWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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
        return TimestampUtil.asLocalDateTime(this.sendedAtInUtc);
    }

    @Override
    public String toString() {
        return "TailsyncManualStartAcknowledgementWebsocketMessage{" +
                "jobId='" + jobId + '\'' +
                ", serverUUID='" + serverUUID + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
