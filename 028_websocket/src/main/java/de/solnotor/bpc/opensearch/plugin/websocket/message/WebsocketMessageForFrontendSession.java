/*
 * Addresses a ready-made JSON string to one frontend session by framing it as PREFIX, the session
 * id, ':::' and the JSON. createFromMessage splits that text at the first ':::' after PREFIX, and
 * getMessageToSend rebuilds the same layout. The two therefore round-trip for any session id that
 * contains no ':::'.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

/**
 * To send a message only to a specific frontend session.
 *
 */
public class WebsocketMessageForFrontendSession implements WebsocketMessage {

    public static final String PREFIX = "WebsocketMessageForFrontendSession:::";

    private final String sessionId;
    private final String jsonMsg;

    public WebsocketMessageForFrontendSession(String sessionId, String jsonMsg) {
        this.sessionId = sessionId;
        this.jsonMsg = jsonMsg;
    }

    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static WebsocketMessageForFrontendSession createFromMessage(String websocketMessage) {
        String msgWithoutPrefix = websocketMessage.substring(PREFIX.length());

        // Cuts at the first ':::' after the prefix. For example,
        // 'WebsocketMessageForFrontendSession:::s1:::{"a":1}' gives s1 and {"a":1}. With no ':::',
        // indexOf returns -1, substring throws StringIndexOutOfBoundsException, and nothing here
        // wraps it.
        String sessionId = msgWithoutPrefix.substring(0, msgWithoutPrefix.indexOf(":::"));

        String jsonMsg = msgWithoutPrefix.substring((sessionId + ":::").length());

        return new WebsocketMessageForFrontendSession(sessionId, jsonMsg);
    }

    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        return PREFIX + sessionId + ":::" + jsonMsg;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMessage() {
        return jsonMsg;
    }

    @Override
    public String toString() {
        return "WebsocketMessageForFrontendSession{" +
                "sessionId='" + sessionId + '\'' +
                ", jsonMsg='" + jsonMsg + '\'' +
                '}';
    }
}
