/*
 * Server-side WebSocket endpoint at /_bpc. Each connection registers itself with the Manager
 * singleton on open and unregisters on close, keyed by its session id. Incoming text is routed by
 * prefix: state-info and loaded-module messages go to Manager handlers, and broadcast messages go
 * to the NodeBroadcaster with a mode name and the sender's server UUID, looked up from the
 * connection registry. sendMessageAsync lets other code push text back to the client.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

@ServerEndpoint("/_bpc")
public class WebSocket {

  private static final Logger LOG = Loggers.getLogger(WebSocket.class, "es-bpc-plugin");
  /**
   * Set in onOpen and cleared in onClose; getId and sendMessageAsync depend on it.
   */
  private Session session;
  /**
   * Must be set through setNodeBroadcaster before any broadcast-type message arrives, because
   * every broadcast branch of onMessage calls it.
   */
  private NodeBroadcaster nodeBroadcaster;

  public void setNodeBroadcaster(NodeBroadcaster nodeBroadcaster) {
    LOG.debug("setNodeBroadcaster: " + nodeBroadcaster);
    this.nodeBroadcaster = nodeBroadcaster;
  }

  @OnOpen
  public void onOpen(Session session) {
    LOG.info("onOpen " + session.getId());
    this.session = session;

    Manager.getInstance().registerWebSocket(this);
  }

  @OnClose
  public void onClose(CloseReason reason) {
    LOG.info("onClose " + reason);

    // Unregisters before clearing the session, because getId reads the session and would return
    // null afterwards.
    Manager.getInstance().unregisterWebSocket(getId());

    this.session = null;
  }

  @OnError
  public void onError(Throwable t) {
    LOG.error("onError " + (session == null ? null : session.getId()), t);
  }

  @OnMessage
  public void onMessage(String message) {
    LOG.debug("onMessage " + message);

    // Null or whitespace-only messages are dropped, and all other messages are passed on
    // untrimmed.
    if (message != null && message.trim().length() > 0) {
      String websocketId = getId();
      if (message.startsWith("ServerStateInfo:::")) {

        // Strips the prefix and keeps the rest, e.g. "ServerStateInfo:::{...}" hands "{...}" to
        // the Manager.
        String extractedMsg = message.substring("ServerStateInfo:::".length());
        Manager.getInstance().serverStateInfoWebsocketMessageReceived(websocketId, extractedMsg);

      } else if (message.startsWith("ServerLoadedModules:::")) {

        String extractedMsg = message.substring("ServerLoadedModules:::".length());
        Manager.getInstance().serverLoadedModulesWebsocketMessageReceived(websocketId, extractedMsg);

      } else if (message.startsWith("[BROADCAST_TO_ALL]")) {
        String extractedMsg = message.substring("[BROADCAST_TO_ALL]".length());
        // Looks up which server this socket belongs to in the Manager's connections, so the
        // broadcast carries the sender's server UUID.
        String serverUUID = Manager.getInstance().getConnections().getServerUUIDForWebsocketId(websocketId);

        nodeBroadcaster.sendBroadcastMessageToAllNodes(websocketId, serverUUID, "broadcast_to_all", extractedMsg);

      } else if (message.startsWith("[BROADCAST_TO_ALL_EXCEPT_SENDER]")) {
        String extractedMsg = message.substring("[BROADCAST_TO_ALL_EXCEPT_SENDER]".length());
        String serverUUID = Manager.getInstance().getConnections().getServerUUIDForWebsocketId(websocketId);

        nodeBroadcaster.sendBroadcastMessageToAllNodes(websocketId, serverUUID, "broadcast_to_all_except_sender", extractedMsg);

      } else if (message.startsWith("[BROADCAST_TO]")) {
        String extractedMsg = message.substring("[BROADCAST_TO]".length());
        String serverUUID = Manager.getInstance().getConnections().getServerUUIDForWebsocketId(websocketId);

        nodeBroadcaster.sendBroadcastMessageToAllNodes(websocketId, serverUUID, "broadcast_to", extractedMsg);

      } else { // DEFAULT BEHAVIOUR: BROADCAST to all
        // Unprefixed text is broadcast to all with the whole message as payload, with nothing
        // stripped.
        String serverUUID = Manager.getInstance().getConnections().getServerUUIDForWebsocketId(websocketId);

        nodeBroadcaster.sendBroadcastMessageToAllNodes(websocketId, serverUUID, "broadcast_to_all", message);
      }
    }
  }

  public String getId() {
    return session == null ? null : session.getId();
  }

  /**
   * Queues the text without waiting for delivery; valid only while the session is open, since
   * onClose sets it to null.
   */
  public void sendMessageAsync(String message) {
    session.getAsyncRemote().sendText(message);
  }

}
