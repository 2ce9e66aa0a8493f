/*
 * Announces a deleted index by sending its name after a fixed prefix, with no JSON;
 * createFromMessage takes everything after the prefix as the name.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

public class IndexDeletedWebsocketMessage implements WebsocketMessage {

  private static final String PREFIX = "IndexDeleted:::";

  private final String indexName;

  public IndexDeletedWebsocketMessage(String indexName) {
    this.indexName = indexName;
  }

  public static boolean canBeCreatedFromMessage(String websocketMessage) {
    return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
  }

  public static IndexDeletedWebsocketMessage createFromMessage(String websocketMessage) {
    // Drops the first 15 characters unchecked, so "IndexDeleted:::logs" yields logs and
    // "IndexDeleted:::" yields an empty name. Exceptions from substring propagate as they are.
    String indexName = websocketMessage.substring(PREFIX.length());
    return new IndexDeletedWebsocketMessage(indexName);
  }

  @Override
  public String getMessageToSend() throws WebsocketMessageException {
    // String concatenation turns a null name into the text null after the prefix.
    return PREFIX + indexName;
  }

  public String getIndexName() {
    return indexName;
  }

  @Override
  public String toString() {
    return "IndexDeletedWebsocketMessage{" +
      "indexName='" + indexName + '\'' +
      '}';
  }
}
