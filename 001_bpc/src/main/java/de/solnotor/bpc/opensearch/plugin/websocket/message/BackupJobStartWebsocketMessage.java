/*
 * Carries a backup job start action, tagged with a communicationId, over a websocket as text.
 * getMessageToSend puts the id, the action and the send time into a map, writes it as JSON and
 * prepends PREFIX. On receipt, canBeCreatedFromMessage picks out frames of this type, and
 * createFromMessage strips the prefix, parses the JSON and passes the map to the map constructor.
 * The fields are final. Errors on either path are raised as WebsocketMessageException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;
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

public class BackupJobStartWebsocketMessage implements WebsocketMessage {

    /**
     * Tags frames of this type. Its 24 characters are removed before the rest is parsed as JSON.
     */
    private static final String PREFIX = "BackupJobStartMessage:::";

    /**
     * Written out unchanged and read back as a string. It is null when the received map has no
     * communicationId.
     */
    private final String communicationId;
    private final BackupJobStartActionDTO startAction;
    private final Instant sendedAtInUtc;


    public BackupJobStartWebsocketMessage(final String communicationId, final BackupJobStartActionDTO startAction) {
        // Stamps the message with the current UTC time when the caller gives no send time.
        this(communicationId, startAction, TimestampUtil.nowInUtc());
    }

    public BackupJobStartWebsocketMessage(final String communicationId, final BackupJobStartActionDTO startAction, final Instant sendedAtInUtc) {
        this.communicationId = communicationId;
        this.startAction = startAction;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    @SuppressWarnings("unchecked")
    public BackupJobStartWebsocketMessage(final Map<String, Object> msgMap) {
        // The delegating call must come first, so all three fields are set before the key check.
        // The fallback timestamp is computed even when sendedAt is present, and a missing action
        // map reaches the DTO constructor as null.
        this(
                MapUtil.getValueAsString(msgMap, "communicationId", null),
                new BackupJobStartActionDTO(MapUtil.getValueAsMap(msgMap, "action", null)),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );

        // Gives MapUtil the three keys this message uses, so it can judge any other keys in the
        // received map.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(final Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(
                msgMap,
                Set.of(
                        "communicationId",
                        "action",
                        "sendedAt"
                )
        );
    }

    /**
     * The action DTO is nested as a map. sendedAt goes in as an Instant, leaving its JSON form to
     * JsonUtil.
     */
    private Map<String, Object> asMap() throws IOException {
        return MapUtil.mapOf(
                "communicationId", communicationId,
                "action", JsonUtil.asMap(startAction),
                "sendedAt", sendedAtInUtc
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    /**
     * Checks the prefix only, so a matching frame can still fail in createFromMessage if its JSON
     * is bad.
     */
    public static boolean canBeCreatedFromMessage(final String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage)
                && websocketMessage.startsWith(PREFIX);
    }

    public static BackupJobStartWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            // Removes a fixed 24 characters without checking them, so callers test with
            // canBeCreatedFromMessage first. A null or too-short input throws here and is wrapped.
            final String jsonMsgContent = websocketMessage.substring(PREFIX.length());
            final Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new BackupJobStartWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '" + BackupJobStartWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage,
                    ex
            );
        }
    }

    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // Wraps every failure from map or JSON building into one checked exception type.
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
        }
    }

    public String getCommunicationId() {
        return communicationId;
    }

    public BackupJobStartActionDTO getStartAction() {
        return startAction;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }

    @Override
    public String toString() {
        return "BackupJobStartWebsocketMessage{" +
                "communicationId='" + communicationId + '\'' +
                ", startAction=" + startAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
