package de.solnotor.bpc.core.es.plugin.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Object to Inform the other Servers from the Cluster.
 * A Json Object of the Message will be send via WebSocket.
 *
 * You can send a Message like this for example:
 *
 * ```
 * {
 *     "ClusterMessage": {
 *         "action": "connected",
 *         "serverUUID": "Server-Uuid.",
 *         "sendedAtUtcMilli": "654123456"
 *     }
 * }
 * ```
 */
public class ClusterMessage {
    /** Give the JSON Object a Type. */
    public static final String WEBSOCKET_MSG_PREFIX = "ClusterMessage:::";
    /** Give the JSON Object a NAME. */
    public static final String EVENT_PROPERTY_NAME = "ClusterMessage";

    /**
     * The action describe what is triggered.
     */
    String action;
    /** Information about the Server you are currently using. */
    String serverUUID;
    /** The time when the Message was send from the sender. */
    long sendedAtUtcMilli;


    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public void setServerUUID(String serverUUID) {
        this.serverUUID = serverUUID;
    }

    public long getSendedAtUtcMilli() {
        return sendedAtUtcMilli;
    }

    public void setSendedAtUtcMilli(long sendedAtUtcMilli) {
        this.sendedAtUtcMilli = sendedAtUtcMilli;
    }

    @JsonIgnore
    public void setSendedAt(LocalDateTime sendedAt) {
        // The LocalDateTime is taken as UTC wall time without zone conversion. For example,
        // 1970-01-01T00:00:02 gives 2000. A null value throws here.
        this.sendedAtUtcMilli = sendedAt.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @JsonIgnore
    public LocalDateTime getSendedAt() {
        // This reverses setSendedAt in UTC. Precision below one millisecond does not survive the
        // round trip.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(sendedAtUtcMilli), ZoneOffset.UTC);
    }

    @Override
    public String toString() {
        // An unset time prints as 1970-01-01T00:00, because the field defaults to 0.
        return "ClusterMessage{"
                + "action='" + action + '\''
                + ", serverUUID='" + serverUUID + '\''
                + ", sendedAtUtcMilli=" + sendedAtUtcMilli + " (" + getSendedAt() + ")"
                + '}';
    }
}
