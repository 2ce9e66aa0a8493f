/*
 * Carries a backup job schedule action over a websocket as text, in both directions. To send,
 * getMessageToSend turns the action and its send time into a map, writes that map as JSON and puts
 * PREFIX in front. To receive, a caller tests a frame with canBeCreatedFromMessage, then
 * createFromMessage strips the prefix, parses the JSON into a map and passes it to the map
 * constructor. The fields are final. Failures in createFromMessage and getMessageToSend are raised
 * as WebsocketMessageException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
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

public class BackupJobScheduleWebsocketMessage implements WebsocketMessage {

    /**
     * Tags frames of this type. Its 27 characters are cut off on receipt, and everything after
     * them is read as the JSON body.
     */
    private static final String PREFIX = "BackupJobScheduleMessage:::";

    private final BackupJobScheduleActionDTO scheduleAction;
    private final Instant sendedAtInUtc;


    public BackupJobScheduleWebsocketMessage(final BackupJobScheduleActionDTO scheduleAction) {
        // Stamps the message with the current UTC time when the caller gives no send time.
        this(scheduleAction, TimestampUtil.nowInUtc());
    }

    public BackupJobScheduleWebsocketMessage(final BackupJobScheduleActionDTO scheduleAction, final Instant sendedAtInUtc) {
        this.scheduleAction = scheduleAction;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    @SuppressWarnings("unchecked")
    public BackupJobScheduleWebsocketMessage(final Map<String, Object> msgMap) {
        // The delegating call has to come first, so the fields are already set when the key check
        // runs. The fallback timestamp is computed on every call, even when the map holds
        // sendedAt. A missing action map reaches the DTO constructor as null.
        this(
                new BackupJobScheduleActionDTO(MapUtil.getValueAsMap(msgMap, "action", null)),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );

        // Gives MapUtil the two keys this message uses, action and sendedAt, so it can judge any
        // other keys the map carries.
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
     * The action DTO becomes a nested map. sendedAt goes in as the Instant itself, so its JSON
     * form is left to JsonUtil.
     */
    private Map<String, Object> asMap() throws IOException {
        return MapUtil.mapOf(
                "action", JsonUtil.asMap(scheduleAction),
                "sendedAt", sendedAtInUtc
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    /**
     * Checks the prefix only and never inspects the JSON after it, so a true result does not
     * promise that createFromMessage will succeed.
     */
    public static boolean canBeCreatedFromMessage(final String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage)
                && websocketMessage.startsWith(PREFIX);
    }

    public static BackupJobScheduleWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            // Removes a fixed 27 characters without checking what they are, so callers should test
            // with canBeCreatedFromMessage first. A null or too-short input throws here and is
            // wrapped below.
            final String jsonMsgContent = websocketMessage.substring(PREFIX.length());
            final Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new BackupJobScheduleWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '" + BackupJobScheduleWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage,
                    ex
            );
        }
    }

    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // Any failure while building the map or the JSON is wrapped, so callers deal with one
            // checked exception type.
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
        }
    }

    public BackupJobScheduleActionDTO getScheduleAction() {
        return scheduleAction;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }

    @Override
    public String toString() {
        return "BackupJobScheduleWebsocketMessage{" +
                ", scheduleAction=" + scheduleAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
