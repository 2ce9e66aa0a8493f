/*
 * Wraps a TailsyncManualStartActionDTO with its send time for transport as PREFIX plus a JSON
 * object holding the keys action and sendedAt. On sending, asMap turns the DTO into a nested map
 * through JsonUtil and adds the instant. On receiving, createFromMessage strips PREFIX and parses
 * the object, and the map constructor rebuilds the DTO from the nested action map. Serialization
 * and parsing failures both end as WebsocketMessageException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.TailsyncManualStartActionDTO;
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
 * Represents a single manual start of tailsync message.
 *
 */
public class TailsyncManualStartWebsocketMessage implements WebsocketMessage {

    private static final String PREFIX = "ManualStartOfTailsyncMessage:::";

    private final TailsyncManualStartActionDTO manualStartAction;
    private final Instant sendedAtInUtc;

    /**
     * Stamps the current UTC instant when the object is built.
     */
    public TailsyncManualStartWebsocketMessage(TailsyncManualStartActionDTO manualStartAction) {
        this(manualStartAction, TimestampUtil.nowInUtc());
    }

    public TailsyncManualStartWebsocketMessage(TailsyncManualStartActionDTO manualStartAction, Instant sendedAtInUtc) {
        this.manualStartAction = manualStartAction;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    /**
     * The DTO is constructed whether or not action is present, because the default handed to
     * getValueAsMap is null and that result goes straight into the DTO constructor. sendedAt
     * defaults to the parse time.
     */
    public TailsyncManualStartWebsocketMessage(Map<String, Object> msgMap) {
        this(
                new TailsyncManualStartActionDTO(MapUtil.getValueAsMap(msgMap, "action", null)),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );

        // Compared against the two keys written by asMap once all fields are assigned.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(msgMap, Set.of("action", "sendedAt"));
    }

    /**
     * Declares IOException because converting the DTO through JsonUtil.asMap can fail;
     * getMessageToSend wraps that as WebsocketMessageException.
     */
    private Map<String, Object> asMap() throws IOException {
        return MapUtil.mapOf(
                "action", JsonUtil.asMap(manualStartAction),
                "sendedAt", sendedAtInUtc
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static TailsyncManualStartWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {

            // Relies on a prior canBeCreatedFromMessage check, since the first PREFIX.length()
            // characters are removed unchecked. For example,
            // 'ManualStartOfTailsyncMessage:::{...}' leaves '{...}' for parsing.
            String jsonMsgContent = websocketMessage.substring(PREFIX.length());

            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new TailsyncManualStartWebsocketMessage(jsonMap);

        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the '" + TailsyncManualStartWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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

    public TailsyncManualStartActionDTO getManualStartAction() {
        return manualStartAction;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    /**
     * Computed on each call from the stored instant, which remains the value that is serialized.
     */
    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(this.sendedAtInUtc);
    }

    @Override
    public String toString() {
        return "TailsyncManualStartWebsocketMessage{" +
                "manualStartAction=" + manualStartAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
