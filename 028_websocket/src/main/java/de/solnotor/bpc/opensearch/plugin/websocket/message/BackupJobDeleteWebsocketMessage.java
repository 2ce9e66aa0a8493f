/*
 * Carries a backup job delete action over a websocket as a prefixed JSON text frame.
 * getMessageToSend maps the action and send time, writes them as JSON and prepends PREFIX.
 * createFromMessage reverses this: it strips the prefix, parses the JSON and passes the map to the
 * map constructor. Callers should match frames with canBeCreatedFromMessage first. Fields are
 * final, and failures on either path are raised as WebsocketMessageException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobDeleteActionDTO;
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

public class BackupJobDeleteWebsocketMessage implements WebsocketMessage {

    /**
     * Tags frames of this type. Its 25 characters are dropped before the rest is parsed as JSON.
     */
    private static final String PREFIX = "BackupJobDeleteMessage:::";

    private final BackupJobDeleteActionDTO deleteAction;
    private final Instant sendedAtInUtc;


    public BackupJobDeleteWebsocketMessage(final BackupJobDeleteActionDTO deleteAction) {
        // Stamps the message with the current UTC time when no send time is given.
        this(deleteAction, TimestampUtil.nowInUtc());
    }

    public BackupJobDeleteWebsocketMessage(final BackupJobDeleteActionDTO deleteAction, final Instant sendedAtInUtc) {
        this.deleteAction = deleteAction;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    @SuppressWarnings("unchecked")
    public BackupJobDeleteWebsocketMessage(final Map<String, Object> msgMap) {
        // The delegating call must come first, so the fields are set before the key check. The
        // fallback timestamp is computed even when sendedAt is present, and a missing action map
        // reaches the DTO constructor as null.
        this(
                new BackupJobDeleteActionDTO(MapUtil.getValueAsMap(msgMap, "action", null)),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );

        // Gives MapUtil the two known keys, action and sendedAt, so it can judge any others in the
        // map.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(final Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(
                msgMap,
                Set.of(
                        "action",
                        "sendedAt"
                )
        );
    }

    /**
     * The action DTO is nested as a map. sendedAt goes in as an Instant, so JsonUtil decides how
     * it is written.
     */
    private Map<String, Object> asMap() throws IOException {
        return MapUtil.mapOf(
                "action", JsonUtil.asMap(deleteAction),
                "sendedAt", sendedAtInUtc
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    /**
     * Checks the prefix only, so a match does not guarantee the JSON body parses.
     */
    public static boolean canBeCreatedFromMessage(final String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage)
                && websocketMessage.startsWith(PREFIX);
    }

    public static BackupJobDeleteWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            // Cuts a fixed 25 characters without checking them, so test with
            // canBeCreatedFromMessage first. A null or short input throws here and is wrapped
            // below.
            final String jsonMsgContent = websocketMessage.substring(PREFIX.length());
            final Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new BackupJobDeleteWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '" + BackupJobDeleteWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage,
                    ex
            );
        }
    }

    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // Wraps any map or JSON failure into one checked exception type for callers.
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
        }
    }

    public BackupJobDeleteActionDTO getDeleteAction() {
        return deleteAction;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }

    @Override
    public String toString() {
        return "BackupJobDeleteWebsocketMessage{" +
                "deleteAction=" + deleteAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
