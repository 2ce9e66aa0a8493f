/*
 * Checked exception, carrying a message and cause, for failures building websocket message text.
 */
package de.solnotor.bpc.opensearch.plugin.websocket;

public class WebsocketMessageException extends Exception {
    public WebsocketMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
