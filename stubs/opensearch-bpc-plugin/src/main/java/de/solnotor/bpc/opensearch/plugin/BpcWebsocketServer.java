/*
 * STAND-IN for the BPC OpenSearch plugin, whose server side is not in the project: the websocket
 * endpoint ws://<host>:<os-bpc-plugin.websocket.port>/ws/_bpc that the BPC servers connect to. It
 * hands every connection, message and close to the BpcHub.
 */
package de.solnotor.bpc.opensearch.plugin;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public class BpcWebsocketServer extends WebSocketServer {

    private static final Logger LOGGER = LogManager.getLogger(BpcWebsocketServer.class);

    public static final String PATH = "/ws/_bpc";

    private final BpcHub hub;

    public BpcWebsocketServer(int port, BpcHub hub) {
        super(new InetSocketAddress(port));
        this.hub = hub;
        setReuseAddr(true);
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        if (!PATH.equals(request.getResourceDescriptor())) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "No websocket at " + request.getResourceDescriptor() + ", use " + PATH);
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onStart() {
        LOGGER.info("BPC websocket listening on port {} at {}", getPort(), PATH);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        LOGGER.info("BPC server connected from {}", conn.getRemoteSocketAddress());
        hub.connected(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        LOGGER.info("BPC server connection from {} closed: {} {}", conn.getRemoteSocketAddress(), code, reason);
        hub.disconnected(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            hub.received(conn, message);
        } catch (RuntimeException ex) {
            // e.g. a message that the websocket library's factory can't read
            LOGGER.error("Failed to handle the websocket message {}", message, ex);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // Without a connection the server itself failed, e.g. its port could not be bound.
        LOGGER.error(conn == null ? "The BPC websocket server failed on port " + getPort() : "Error on the BPC server connection " + conn.getRemoteSocketAddress(), ex);
    }
}
