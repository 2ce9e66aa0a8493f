/*
 * Contract for any message that produces its outgoing text, possibly failing with
 * WebsocketMessageException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket;

public interface WebsocketMessage {
    public String getMessageToSend() throws WebsocketMessageException;
}
