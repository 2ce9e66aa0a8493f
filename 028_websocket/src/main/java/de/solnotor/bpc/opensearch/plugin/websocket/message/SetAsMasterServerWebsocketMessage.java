/*
 * Models the instruction that names one server, by its UUID, as master, stamped with the time it
 * was sent. The outgoing text is PREFIX plus a JSON object with the keys serverUUID and sendedAt,
 * and asMap writes the timestamp as an ISO instant string. Incoming text goes through
 * createFromMessage, which parses that object into a map and hands it to the map constructor. For
 * this reason asMap and the map constructor must keep the same key names.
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
 * Represents a single set as master server message.
 *
 */
public class SetAsMasterServerWebsocketMessage implements WebsocketMessage {

    private static final String PREFIX = "SetAsMasterServer:::";

    private final String serverUUID;
    private final Instant sendedAtInUtc;

    /**
     * Stamps the message with the current UTC instant at construction, not at send time.
     */
    public SetAsMasterServerWebsocketMessage(String serverUUID) {
        this(serverUUID, TimestampUtil.nowInUtc());
    }

    public SetAsMasterServerWebsocketMessage(String serverUUID, Instant sendedAtInUtc) {
        this.serverUUID = serverUUID;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    /**
     * A missing serverUUID becomes null and a missing sendedAt becomes the time of parsing. The
     * now value is computed on every call, even when the key exists.
     */
    public SetAsMasterServerWebsocketMessage(Map<String, Object> msgMap) {
        this(
                MapUtil.getValueAsString(msgMap, "serverUUID", null),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );

        // Runs after the fields are set and gives MapUtil the two key names that asMap writes.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(msgMap, Set.of("serverUUID", "sendedAt"));
    }

    private Map<String, Object> asMap() {
        return MapUtil.mapOf(
                "serverUUID", serverUUID,
                "sendedAt", TimestampUtil.formatAsIsoInstantString(sendedAtInUtc)
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static SetAsMasterServerWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {

            // The caller must have matched PREFIX first, since its characters are cut off
            // unchecked. A null message fails here and is wrapped as WebsocketMessageException.
            String jsonMsgContent = websocketMessage.substring(PREFIX.length());

            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new SetAsMasterServerWebsocketMessage(jsonMap);

        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the '" + SetAsMasterServerWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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

    public String getServerUUID() {
        return serverUUID;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    /**
     * Derived on each call from the stored UTC instant; only the instant itself is sent.
     */
    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(this.sendedAtInUtc);
    }


    @Override
    public String toString() {
        return "SetAsMasterServerWebsocketMessage{" +
                "serverUUID='" + serverUUID + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
