package de.solnotor.bpc.elasticsearch.plugin;

import de.solnotor.bpc.elasticsearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.LocalDateTime;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;

/**
 * A message that is exchanged between the nodes in the cluster.
 *
 */
public class ClusterMessage {

    /**
     * Loggers.getLogger with a second argument gives this logger the "es-bpc-plugin" prefix used
     * across the plugin.
     */
    private static final Logger LOG = Loggers.getLogger(ClusterMessage.class, "es-bpc-plugin");

    /*
    A string prefix that is used to identify a WebSocket message as a cluster message.
     */
    public static final String WEBSOCKET_MSG_PREFIX = "ClusterMessage:::";

    private String action;
    private String serverUUID; // The UUID of the server that is forwarding this message.
    private long sendedAtUtcMilli; // UTC milliseconds when the message was sent


    private ClusterMessage(){
    }

    public ClusterMessage(String action, String serverUUID){
        this.action = action;
        this.serverUUID = serverUUID;
        // The timestamp is taken when the object is built, not when it is actually sent. A message
        // held back keeps its creation time.
        this.sendedAtUtcMilli = TimestampUtil.getNowInUtcEpochMilli();
    }

    public String getAction(){
        return action;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public long getSendedAtUtcMilli() {
        return sendedAtUtcMilli;
    }

    /**
     * Return the sent time as LocalDateTime in the servers default system timezone.
     * @return The sent time as LocalDateTime.
     */
    public LocalDateTime getSendedAt(){
        // Converts using the server's default time zone, so nodes in different zones show
        // different local times for the same message.
        return TimestampUtil.asLocalDateTime(sendedAtUtcMilli);
    }

    /**
     * Return the cluster message as a JSON string.
     * @return The cluster message as a JSON string.
     */
    public String asJsonString(){
        try {
            XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput());
            builder.startObject()
                    .field("action", action)
                    .field("serverUUID", serverUUID)
                    .field("sendedAtUtcMilli", sendedAtUtcMilli);
            builder.endObject();
            // The JSON has exactly three keys: action, serverUUID and sendedAtUtcMilli.
            return Strings.toString(builder);
        } catch (IOException ex){
            LOG.error("Failed to create the cluster message JSON.", ex);
            // Callers get null instead of an exception when the JSON cannot be built, and must
            // check for it.
            return null;
        }
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("ClusterMessage{action='").append(action).append('\'')
                .append(", serverUUID='").append(serverUUID).append('\'')
                .append(", sendedAtUtcMilli=").append(sendedAtUtcMilli)
                .append(", sendedAt=").append(getSendedAt()).append('}');
        return sb.toString();
    }
}
