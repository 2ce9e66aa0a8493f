/*
 * Sends an index operation DTO over a websocket as the prefix followed by the DTO's JSON, and
 * rebuilds it on receipt. Unlike the timestamped messages, the DTO itself is serialized and no
 * send time is added. The DTO is read back through its map constructor, so its JSON form and that
 * constructor must agree on keys. canBeCreatedFromMessage decides whether createFromMessage
 * applies.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.util.Map;

public class IndexOperationWebsocketMessage implements WebsocketMessage {

  private static final String PREFIX = "IndexOperation:::";

  private final IndexOperationDTO indexOperation;

  public IndexOperationWebsocketMessage(IndexOperationDTO indexOperation) {
    this.indexOperation = indexOperation;
  }

  public static boolean canBeCreatedFromMessage(String websocketMessage) {
    return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
  }

  public static IndexOperationWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
    try {
      // Cuts off the first 17 characters, the prefix length, without checking them.
      String indexOperationJson = websocketMessage.substring(PREFIX.length());
      Map<String, Object> indexOperationAsMap = JsonUtil.asMap(indexOperationJson);
      // The DTO is rebuilt from the parsed map; any failure here or in parsing is wrapped below
      // together with the raw text.
      IndexOperationDTO indexOperation = new IndexOperationDTO(indexOperationAsMap);
      return new IndexOperationWebsocketMessage(indexOperation);
    } catch (Exception ex) {
      throw new WebsocketMessageException("Failed to create the '" + IndexOperationWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
    }
  }

  @Override
  public String getMessageToSend() throws WebsocketMessageException {
    try {
      // Serializes the DTO directly; errors such as an unserializable DTO become a
      // WebsocketMessageException.
      return PREFIX + JsonUtil.asJsonString(indexOperation);
    } catch (Exception ex) {
      throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
    }
  }

  public IndexOperationDTO getIndexOperation() {
    return indexOperation;
  }

  @Override
  public String toString() {
    return "IndexOperationWebsocketMessage{" +
      "indexOperation=" + indexOperation +
      '}';
  }
}
