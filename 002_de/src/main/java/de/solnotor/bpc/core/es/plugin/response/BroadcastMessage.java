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
 *     "BroadcastMessage": {
 *         "sender": "Server-Uuid.",
 *         "type": "ModuleInstanceDeleted",
 *         "data": {}
 *     }
 * }
 * ```
 */
public class BroadcastMessage {
    /** Give the JSON Object a Type. */
    public static final String WEBSOCKET_MSG_PREFIX = "BroadcastMessage:::";
    /** Give the JSON Object a NAME. */
    public static final String EVENT_PROPERTY_NAME = "BroadcastMessage";


    /** It is a important information for the most messages to get some information from the linked Module-instance.*/
    public enum BroadcastType {
        /**
         * The type field holds a plain String, so nothing here forces it to be one of these names.
         */
        ModuleInstanceDeleted,
        ModuleInstanceUpdated,
        ModuleInstanceCreated,
        ModuleUpdated,
        ClientEvent
    }

    /** Information about the sender. */
    String sender;
    /** The time when the Message was send from the sender. */
    long sendedAtUtcMilli;
    /** The type of Broadcast.*/
    String type;
    /** A object with the informations.*/
    Object data;


    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public long getSendedAtUtcMilli() {
        return sendedAtUtcMilli;
    }

    public void setSendedAtUtcMilli(long sendedAtUtcMilli) {
        this.sendedAtUtcMilli = sendedAtUtcMilli;
    }

    @JsonIgnore
    public void setSendedAt(LocalDateTime sendedAt) {
        // The LocalDateTime is read as UTC wall time, with no zone conversion. For example,
        // 1970-01-01T00:00:01 becomes 1000. A null value throws here.
        this.sendedAtUtcMilli = sendedAt.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @JsonIgnore
    public LocalDateTime getSendedAt() {
        // This is the inverse of setSendedAt and is always rendered in UTC. A round trip keeps
        // only whole milliseconds.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(sendedAtUtcMilli), ZoneOffset.UTC);
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // An unset time is 0, so it prints as 1970-01-01T00:00.
        return "BroadcastMessage{"
                + "sender='" + sender + '\''
                + ", sendedAtUtcMilli=" + sendedAtUtcMilli + " (" + getSendedAt() + ")"
                + ", type='" + type + '\''
                + ", data='" + data + '\''
                + '}';
    }
}
