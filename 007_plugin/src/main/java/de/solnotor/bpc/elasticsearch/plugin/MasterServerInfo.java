/*
 * Value object for the master BPC server setting: a server UUID plus the UTC epoch millis when it
 * was chosen, converted to JSON with asJsonString and read back through the map constructor.
 * Equality and hashing use only the UUID, so two choices of the same server at different times
 * compare equal.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import de.solnotor.bpc.elasticsearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;

public class MasterServerInfo {

    private static final Logger LOG = Loggers.getLogger(MasterServerInfo.class, "es-bpc-plugin");

    /**
     * Sentinel UUID meaning no BPC server is available; Manager treats it the same as a missing
     * setting.
     */
    public static final String NONE = "<<NONE>>";

    private String serverUUID;
    private long setAtUtcMilli;


    public MasterServerInfo(String serverUUID) {
        this.serverUUID = serverUUID;
        // The timestamp is taken at construction, so each new instance records when the choice was
        // made.
        this.setAtUtcMilli = TimestampUtil.getNowInUtcEpochMilli();
    }

    /**
     * A null map leaves serverUUID null and setAtUtcMilli 0. A missing setAtUtcMilli key throws
     * NullPointerException on unboxing, and a numeric value that is not a Long throws
     * ClassCastException.
     */
    public MasterServerInfo(Map<String, Object> map) {
        if(map != null) {
            this.serverUUID = (String) map.get("serverUUID");
            this.setAtUtcMilli = (Long) map.get("setAtUtcMilli");
        }
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public long getSetAtUtcMilli() {
        return setAtUtcMilli;
    }

    public LocalDateTime getSetAt() {
        return TimestampUtil.asLocalDateTime(setAtUtcMilli);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MasterServerInfo that = (MasterServerInfo) o;

        return Objects.equals(serverUUID, that.serverUUID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverUUID);
    }

    /**
     * Produces an object with the fields serverUUID and setAtUtcMilli, and returns null if
     * building fails.
     */
    public String asJsonString() {
        try {
            XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput());
            builder.startObject()
                .field("serverUUID", serverUUID)
                .field("setAtUtcMilli", setAtUtcMilli);

            builder.endObject();

            return Strings.toString(builder);
        } catch (IOException ex) {
            LOG.error("Failed to create the master server info JSON.", ex);
            return null;
        }
    }

    @Override
    public String toString() {
        return "MasterServerInfo{" +
                "serverUUID='" + serverUUID + '\'' +
                ", setAtUtcMilli=" + setAtUtcMilli +
                '}';
    }
}
