/*
 * Sends a text over a websocket exactly as given, with no prefix or JSON wrapping.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

public class PlainTextWebsocketMessage implements WebsocketMessage {


  private final String message;

  public PlainTextWebsocketMessage(String message) {
    this.message = message;
  }

  @Override
  public String getMessageToSend() throws WebsocketMessageException {
    // Returns the stored text unchanged, including null.
    return message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "PlainTextWebsocketMessage{" +
      "message='" + message + '\'' +
      '}';
  }
}
