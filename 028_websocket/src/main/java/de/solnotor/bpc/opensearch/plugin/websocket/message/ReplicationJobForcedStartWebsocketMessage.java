/*
 * Wraps a forced-start action DTO together with a send time, and converts both to and from a
 * websocket text frame made of PREFIX plus a JSON object with the keys "action" and "sendedAt".
 * When sending, getMessageToSend turns the DTO into a map via JsonUtil, nests it under "action"
 * and serialises the whole map. When receiving, canBeCreatedFromMessage selects the frame,
 * createFromMessage strips the prefix and parses the JSON, and the map constructor rebuilds the
 * DTO from the nested map. Errors in either direction become WebsocketMessageException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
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

public class ReplicationJobForcedStartWebsocketMessage implements WebsocketMessage {

    /**
     * Type marker on the wire. Its 37 characters are what createFromMessage removes before
     * parsing.
     */
    private static final String PREFIX = "ForcedStartOfReplicationJobMessage:::";

    private final ReplicationJobForcedStartActionDTO forcedStartAction;
    private final Instant sendedAtInUtc;

    /**
     * Stamps the current UTC time; used for messages created locally to be sent.
     */
    public ReplicationJobForcedStartWebsocketMessage(ReplicationJobForcedStartActionDTO forcedStartAction) {
        this(forcedStartAction, TimestampUtil.nowInUtc());
    }

    public ReplicationJobForcedStartWebsocketMessage(ReplicationJobForcedStartActionDTO forcedStartAction, Instant sendedAtInUtc) {
        this.forcedStartAction = forcedStartAction;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    /**
     * The nested "action" map goes to the DTO's own map constructor, which receives null when the
     * key is absent. A missing "sendedAt" defaults to the time of parsing.
     */
    public ReplicationJobForcedStartWebsocketMessage(Map<String, Object> msgMap) {
        this(new ReplicationJobForcedStartActionDTO(MapUtil.getValueAsMap(msgMap, "action", null)), MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc()));
        // Must follow this(...), which Java requires as the first statement, so the DTO is already
        // built when the key set is checked.
        checkForWellKnownKeys(msgMap);
    }

    /**
     * Must list the same two keys that asMap writes.
     */
    private void checkForWellKnownKeys(Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(msgMap, Set.of(
                "action",
                "sendedAt"
        ));
    }

    /**
     * The instant is put into the map as an Instant object, not as a preformatted string, so its
     * JSON form is whatever JsonUtil's serializer produces for Instant, and
     * MapUtil.getValueAsInstant must be able to read that form back. Converting the DTO can throw
     * IOException, which getMessageToSend wraps.
     */
    private Map<String, Object> asMap() throws IOException {
        return MapUtil.mapOf(
                "action", JsonUtil.asMap(forcedStartAction),
                "sendedAt", sendedAtInUtc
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
     * Call this only after canBeCreatedFromMessage: the first 37 characters are cut off without
     * being compared to PREFIX.
     */
    public static ReplicationJobForcedStartWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            var jsonMsgContent = websocketMessage.substring(PREFIX.length());

            var jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new ReplicationJobForcedStartWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            // Wraps null input, text shorter than the prefix, invalid JSON and failures from the
            // DTO or the key check, together with the raw text.
            throw new WebsocketMessageException("Failed to create the '" + ReplicationJobForcedStartWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
        }
    }

    /**
     * Produces the frame that createFromMessage of this class accepts.
     */
    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
        }
    }

    public ReplicationJobForcedStartActionDTO getForcedStartAction() {
        return forcedStartAction;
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

    @Override
    public String toString() {
        return "ReplicationJobForcedStartWebsocketMessage{" +
                "forcedStartAction=" + forcedStartAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
