/*
 * Wraps a restart action DTO and a send time, and converts them to and from a websocket text frame
 * made of PREFIX plus a JSON object with the keys "action" and "sendedAt". getMessageToSend turns
 * the DTO into a map via JsonUtil, nests it under "action" and serialises it. On receipt,
 * canBeCreatedFromMessage selects the frame, createFromMessage strips the prefix and parses the
 * JSON, and the map constructor builds a new DTO from the nested map. Conversion failures are
 * raised as WebsocketMessageException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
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

public class ReplicationJobRestartWebsocketMessage implements WebsocketMessage {

    /**
     * Type marker on the wire. Its 33 characters are what createFromMessage removes before
     * parsing.
     */
    private static final String PREFIX = "RestartOfReplicationJobMessage:::";

    private final ReplicationJobRestartActionDTO restartAction;
    private final Instant sendedAtInUtc;

    /**
     * Stamps the current UTC time, for messages created locally to be sent.
     */
    public ReplicationJobRestartWebsocketMessage(ReplicationJobRestartActionDTO restartAction) {
        this(restartAction, TimestampUtil.nowInUtc());
    }

    public ReplicationJobRestartWebsocketMessage(ReplicationJobRestartActionDTO restartAction, Instant sendedAtInUtc) {
        this.restartAction = restartAction;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    /**
     * The DTO is built from the nested "action" map, and receives null if that key is absent. A
     * missing "sendedAt" becomes the time of parsing.
     */
    public ReplicationJobRestartWebsocketMessage(Map<String, Object> msgMap) {
        this(new ReplicationJobRestartActionDTO(MapUtil.getValueAsMap(msgMap, "action", null)), MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc()));
        // Must follow this(...), which Java requires first, so the DTO already exists when the
        // keys are checked.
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
     * The instant is passed as an Instant object, not a formatted string, so its JSON form depends
     * on JsonUtil's serializer and must be readable by MapUtil.getValueAsInstant. The IOException
     * from converting the DTO is wrapped by getMessageToSend.
     */
    private Map<String, Object> asMap() throws IOException {
        return MapUtil.mapOf(
                "action", JsonUtil.asMap(restartAction),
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
     * Call this after canBeCreatedFromMessage: 33 characters are removed without being compared to
     * PREFIX.
     */
    public static ReplicationJobRestartWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            var jsonMsgContent = websocketMessage.substring(PREFIX.length());

            var jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new ReplicationJobRestartWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            // Null input, text shorter than the prefix, invalid JSON and DTO or key-check failures
            // are all wrapped here with the raw text.
            throw new WebsocketMessageException("Failed to create the '" + ReplicationJobRestartWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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

    public ReplicationJobRestartActionDTO getRestartAction() {
        return restartAction;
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
        return "ReplicationJobRestartWebsocketMessage{" +
                "restartAction=" + restartAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
