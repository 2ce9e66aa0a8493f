/*
 * Carries a generic broadcast (sender, send time as UTC epoch milliseconds, a type tag and a
 * free-form data map) across a websocket as text. getMessageToSend writes the fixed prefix
 * followed by a JSON object of the four fields. createFromMessage strips the prefix, parses the
 * JSON into a map and hands it to the map constructor. Callers test raw text with
 * canBeCreatedFromMessage first, because createFromMessage never looks at the prefix.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BroadcastWebsocketMessage implements WebsocketMessage {

  /**
   * Tags a text as a broadcast; it is 19 characters long, and createFromMessage drops exactly that
   * many from the front.
   */
  private static final String PREFIX = "BroadcastMessage:::";

  private final String sender;
  private final long sendedAtUtcMilli;
  private final String type;
  private final Map<String, Object> data;

  public BroadcastWebsocketMessage(String sender, long sendedAtUtcMilli, String type, Map<String, Object> data) {
    this.sender = sender;
    this.sendedAtUtcMilli = sendedAtUtcMilli;
    this.type = type;
    this.data = data;
  }

  public BroadcastWebsocketMessage(String sender, LocalDateTime sendedAt, String type, Map<String, Object> data) {
    this.sender = sender;
    // Reads the local date-time as UTC wall-clock time, so 1970-01-01T00:00:01 becomes 1000
    // whatever the server time zone is.
    this.sendedAtUtcMilli = sendedAt.toInstant(ZoneOffset.UTC).toEpochMilli();
    this.type = type;
    this.data = data;
  }

  public BroadcastWebsocketMessage(Map<String, Object> dataMap) {
    // Runs before any field is read, against the same four keys that asMap writes.
    checkForWellKnownKeys(dataMap);
    this.sender = MapUtil.getValueAsString(dataMap, "sender", null);
    // An absent send time gets the default 0L given here, while absent sender, type and data get
    // null.
    this.sendedAtUtcMilli = MapUtil.getValueAsLong(dataMap, "sendedAtUtcMilli", 0L);
    this.type = MapUtil.getValueAsString(dataMap, "type", null);
    this.data = MapUtil.getValueAsMap(dataMap, "data", null);
  }

  private void checkForWellKnownKeys(Map<String, Object> dataMap) {
    MapUtil.checkForWellKnownKeys(dataMap, Set.of("sender", "sendedAtUtcMilli", "type", "data"));
  }

  private Map<String, Object> asMap() {
    return MapUtil.mapOf("sender", sender, "sendedAtUtcMilli", sendedAtUtcMilli, "type", type, "data", data);
  }

  private String asJsonString() throws IOException {
    return JsonUtil.asJsonString(asMap());
  }

  public static boolean canBeCreatedFromMessage(String websocketMessage) {
    return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
  }

  public static BroadcastWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
    try {
      // Cuts off the first 19 characters without checking them, so this relies on
      // canBeCreatedFromMessage having returned true.
      String jsonMsgContent = websocketMessage.substring(PREFIX.length());
      Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
      return new BroadcastWebsocketMessage(jsonMap);
    } catch (Exception ex) {
      // Any failure, whether from parsing, from the key check or from the map constructor, is
      // rethrown with the raw message text and the cause attached.
      throw new WebsocketMessageException("Failed to create the '" + BroadcastWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
    }
  }

  @Override
  public String getMessageToSend() throws WebsocketMessageException {
    try {
      // Prefix plus the JSON of asMap, whose four keys are the ones the map constructor reads
      // back.
      return PREFIX + asJsonString();
    } catch (Exception ex) {
      throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
    }
  }

  public String getSender() {
    return sender;
  }

  public long getSendedAtUtcMilli() {
    return sendedAtUtcMilli;
  }

  public String getType() {
    return type;
  }

  public boolean isType(String type) {
    // Uses Objects.equals, so a message with a null type matches isType(null).
    return Objects.equals(this.type, type);
  }

  public Map<String, Object> getData() {
    return data;
  }

  @Override
  public String toString() {
    return "BroadcastWebsocketMessage{" +
      "sender='" + sender + '\'' +
      ", sendedAtUtcMilli=" + sendedAtUtcMilli +
      ", type='" + type + '\'' +
      ", data=" + data +
      '}';
  }
}
