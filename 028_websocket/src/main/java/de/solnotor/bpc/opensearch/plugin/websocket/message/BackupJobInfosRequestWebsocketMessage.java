/*
 * Carries a backup job infos request, which holds only a communicationId and a send time, over a
 * websocket as a prefixed JSON frame. getMessageToSend maps both fields, writes them as JSON and
 * prepends PREFIX. createFromMessage strips the prefix, parses the JSON and passes the map to the
 * map constructor, once canBeCreatedFromMessage has matched the frame. Fields are final, and
 * failures on either path become WebsocketMessageException.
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

public class BackupJobInfosRequestWebsocketMessage implements WebsocketMessage {

    /**
     * Tags frames of this type. Its 24 characters are removed before the JSON body is parsed.
     */
    private static final String PREFIX = "BackupJobInfosRequest:::";

    private final String communicationId;
    private final Instant sendedAtInUtc;


    public BackupJobInfosRequestWebsocketMessage(final String communicationId) {
        // Stamps the current UTC time when no send time is given.
        this(communicationId, TimestampUtil.nowInUtc());
    }

    public BackupJobInfosRequestWebsocketMessage(final String communicationId, final Instant sendedAtInUtc) {
        this.communicationId = communicationId;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    public BackupJobInfosRequestWebsocketMessage(final Map<String, Object> msgMap) {
        // The delegating call must come first, so the fields are set before the key check. The
        // fallback timestamp is computed even when sendedAt is present, and a missing
        // communicationId becomes null.
        this(
                MapUtil.getValueAsString(msgMap, "communicationId", null),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );

        // Gives MapUtil the two keys this message uses, so it can judge any others in the map.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(final Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(
                msgMap,
                Set.of(
                        "communicationId",
                        "sendedAt"
                )
        );
    }

    /**
     * Unlike the action messages, sendedAt is written as an ISO instant string by TimestampUtil,
     * and that string is what getValueAsInstant reads back on receipt. With no DTO to convert,
     * this map step throws no IOException.
     */
    private Map<String, Object> asMap() {
        return MapUtil.mapOf(
                "communicationId", communicationId,
                "sendedAt", TimestampUtil.formatAsIsoInstantString(sendedAtInUtc)
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    /**
     * Checks the prefix only, so a match can still fail to parse.
     */
    public static boolean canBeCreatedFromMessage(final String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage)
                && websocketMessage.startsWith(PREFIX);
    }

    public static BackupJobInfosRequestWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            // Removes a fixed 24 characters unchecked, so callers match first with
            // canBeCreatedFromMessage. A null or short input throws here and is wrapped.
            final String jsonMsgContent = websocketMessage.substring(PREFIX.length());
            final Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new BackupJobInfosRequestWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '" + BackupJobInfosRequestWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage,
                    ex
            );
        }
    }

    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // Turns any JSON writing failure into the single checked exception type.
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
        return "BackupJobInfosRequestWebsocketMessage{" +
                "communicationId='" + communicationId + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
