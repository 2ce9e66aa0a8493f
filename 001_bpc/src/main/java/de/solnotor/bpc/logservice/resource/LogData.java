/*
 * Holds an ordered list of log entries for Jackson JSON binding. Each entry carries a
 * partial-update flag, an optional parent map and an optional list of child maps. The list is
 * created once and handed out directly, so getEntries, iterator, isEmpty and serialization all
 * work on the same live list.
 */
package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(
        ignoreUnknown = false
)
public class LogData implements Iterable<LogData.Entry> {
    /**
     * Never reassigned, and getEntries returns this same list rather than a copy, so adding to the
     * result of getEntries changes what isEmpty, iterator and toString see.
     */
    private final List<Entry> entries = new ArrayList<>();

    public LogData() {
    }

    /**
     * Excluded from JSON so the emptiness check is not written as an extra property next to
     * entries.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @JsonProperty("entries")
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    @NotNull
    public Iterator<Entry> iterator() {
        return entries.iterator();
    }

    @Override
    public String toString() {
        return "LogData{" +
                ", entries=" + entries +
                '}';
    }

    /**
     * A null parent or null children are left out of the JSON output. The accessors repeat the
     * property names, so reading and writing use the same keys.
     */
    public record Entry(
            @JsonProperty(value = "partialUpdate") boolean partialUpdate,
            @JsonProperty(value = "parent") @JsonInclude(JsonInclude.Include.NON_NULL) Map<String, Object> parent,
            @JsonProperty(value = "children") @JsonInclude(JsonInclude.Include.NON_NULL) List<Map<String, Object>> children
    ) {
        @JsonIgnore
        public boolean hasParent() {
            return parent != null;
        }

        @JsonIgnore
        public boolean hasChildren() {
            return children != null;
        }

        @JsonProperty(value = "partialUpdate")
        @Override
        public boolean partialUpdate() {
            return partialUpdate;
        }

        @JsonProperty(value = "parent")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Override
        public Map<String, Object> parent() {
            return parent;
        }

        @JsonProperty(value = "children")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Override
        public List<Map<String, Object>> children() {
            return children;
        }
    }
}
