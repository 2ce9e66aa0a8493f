package de.solnotor.bpc.core.es.plugin.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a action performed on an elastic search index.
 *
 * It can be used to get a information about a elastic search index operation (create, delete, ...).
 */
public class IndexOperation {
    /** Give the JSON Object a Type. */
    public static final String WEBSOCKET_MSG_PREFIX = "IndexOperation:::";
    /** Give the JSON Object a NAME. */
    public static final String EVENT_PROPERTY_NAME = "IndexOperation";


    /**
     * These are the operations an IndexOperation can report.
     */
    public enum Operation {
        INDEX, CREATE, DELETE;
    }

    /** The index on which the operation was performed. */
    String index;
    /** The aliases of the index on which the operation was performed. */
    Set<String> aliasesOfIndex;
    /** The type of the index on which the operation was performed. */
    String type;
    /** The document id of the index on which the operation was performed. */
    String id;
    /** The operation performed on the index at the given document id. */
    Operation operation;
    /** The version of the document id after the operation. */
    long version;
    /** The time when the operation was performed in milliseconds. */
    long timestampInUtcMillis;
    /** The source (content) of the index document. */
    Map<String, Object> source;

    public String getIndex() {
        return this.index;
    }

    public Set<String> getAliasesOfIndex() {
        return aliasesOfIndex;
    }

    /** Returns the index name together with all its aliases. */
    public Set<String> getIndexAndAliasNames() {
        // A new set is built on every call, so changing it leaves this object untouched. A null
        // index or null aliases are skipped, and an index that is also listed as an alias appears
        // once. For example, index "a" with aliases {"a","b"} gives {"a","b"}.
        Set<String> result = new HashSet<>();
        if (aliasesOfIndex != null) {
            result.addAll(aliasesOfIndex);
        }
        if (index != null) {
            result.add(index);
        }
        return result;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Operation getOperation() {
        return operation;
    }

    public long getVersion() {
        return version;
    }

    public long getTimestampInUtcMillis() {
        return timestampInUtcMillis;
    }

    @JsonIgnore
    public LocalDateTime getTimestamp() {
        // The stored milliseconds are read as UTC. For example, 86400000 gives 1970-01-02T00:00.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(this.timestampInUtcMillis), ZoneOffset.UTC);
    }

    public Map<String, Object> getSource() {
        return source;
    }

    @Override
    public String toString() {
        // An unset timestamp prints as 1970-01-01T00:00.
        return "IndexOperation{"
                + "index='" + index + '\''
                + ", aliasesOfIndex=" + aliasesOfIndex
                + ", type='" + type + '\''
                + ", id='" + id + '\''
                + ", operation=" + operation
                + ", version=" + version
                + ", timestampInUtcMillis=" + timestampInUtcMillis + " (" + getTimestamp() + ")"
                + ", source='" + source + '\''
                + '}';
    }
}
