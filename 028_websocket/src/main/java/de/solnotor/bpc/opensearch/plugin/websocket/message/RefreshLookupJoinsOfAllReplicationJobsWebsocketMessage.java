/*
 * Wraps a request to refresh lookup joins of all replication jobs, with its send instant, as
 * prefixed JSON websocket text. The action DTO is converted to a map and stored with the instant
 * under action and sendedAt. On receipt the prefix is stripped, the JSON parsed and the map
 * constructor rebuilds the DTO and instant. Because createFromMessage strips the prefix length
 * unchecked, callers run canBeCreatedFromMessage first.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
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

public class RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage implements WebsocketMessage {

  private static final String PREFIX = "RefreshLookupJoinsOfAllReplicationJobsMessage:::";

  private final ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction;

  private final Instant sendedAtInUtc;

  public RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
    // Uses the current UTC instant as the send time.
    this(refreshLookupJoinsAction, TimestampUtil.nowInUtc());
  }

  public RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction, Instant sendedAtInUtc) {
    this.refreshLookupJoinsAction = refreshLookupJoinsAction;
    this.sendedAtInUtc = sendedAtInUtc;
  }

  public RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(Map<String, Object> msgMap) {
    // The this(...) call must come first, so the DTO is created before the key check. A missing
    // sendedAt falls back to now, computed eagerly on every call; a missing action hands null to
    // the DTO constructor.
    this(new ReplicationJobsRefreshLookupJoinsActionDTO(MapUtil.getValueAsMap(msgMap, "action", null)), MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc()));
    // Compares the incoming keys with the two that asMap produces.
    checkForWellKnownKeys(msgMap);
  }

  private void checkForWellKnownKeys(Map<String, Object> msgMap) {
    MapUtil.checkForWellKnownKeys(msgMap, Set.of("action", "sendedAt"));
  }

  private Map<String, Object> asMap() throws IOException {
    // Nesting the DTO as a map keeps it a JSON object under action, which the map constructor
    // reads back.
    return MapUtil.mapOf("action", JsonUtil.asMap(refreshLookupJoinsAction), "sendedAt", sendedAtInUtc);
  }

  private String asJsonString() throws IOException {
    return JsonUtil.asJsonString(asMap());
  }

  public static boolean canBeCreatedFromMessage(String websocketMessage) {
    return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
  }

  public static RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
    try {
      // Skips 48 characters, the prefix length, without checking what they are.
      String jsonMsgContent = websocketMessage.substring(PREFIX.length());
      Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
      return new RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(jsonMap);
    } catch (Exception ex) {
      // Wraps every failure, including ones from the DTO or key check, with the raw message text.
      throw new WebsocketMessageException("Failed to create the '" + RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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

  public ReplicationJobsRefreshLookupJoinsActionDTO getRefreshLookupJoinsAction() {
    return refreshLookupJoinsAction;
  }

  public Instant getSendedAtInUtc() {
    return sendedAtInUtc;
  }

  public LocalDateTime getSendedAtInLocalDateTime() {
    // TimestampUtil performs the conversion; sendedAtInUtc stays as it is.
    return TimestampUtil.asLocalDateTime(sendedAtInUtc);
  }

  @Override
  public String toString() {
    return "RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage{" +
        "refreshLookupJoinsAction=" + refreshLookupJoinsAction +
        ", sendedAtInUtc=" + sendedAtInUtc +
        '}';
  }
}
