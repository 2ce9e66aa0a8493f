/*
 * Describes one subscription to change events for an index name or alias, together with the set of
 * server UUIDs that asked for it. It can be built directly or from a map in the shape addToBuilder
 * writes, with the keys index, sendIndexEventsOnlyForModifiedSources and serverUUIDs. Equality and
 * hashing use the index name only, so two filters for the same index with different flags or UUIDs
 * count as equal.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.common.xcontent.XContentBuilder;

public class ChangesFilter {

    private final String index;
    private final boolean sendIndexEventsOnlyForModifiedSources;
    private final Set<String> serverUUIDs;

    /**
     * This is the map key used by ChangesFilters; for example, index "orders" becomes "[orders]".
     */
    public static String getKey(final String index) {
        return "[" + index + "]";
    }

    public ChangesFilter(final String index, final boolean sendIndexEventsOnlyForModifiedSources) {
        this.index = index;
        this.sendIndexEventsOnlyForModifiedSources = sendIndexEventsOnlyForModifiedSources;
        this.serverUUIDs = new HashSet<>();
    }

    /**
     * The flag is unboxed from a Boolean, so the map must contain it; serverUUIDs is optional and
     * its list is copied into a new set.
     */
    public ChangesFilter(final Map<String, Object> map) {
        this.index = (String)map.get("index");
        this.sendIndexEventsOnlyForModifiedSources = (Boolean)map.get("sendIndexEventsOnlyForModifiedSources");
        this.serverUUIDs = map.containsKey("serverUUIDs") ? new HashSet<>((List<String>)map.get("serverUUIDs")) : new HashSet<>();
    }

    public String getKey() {
        return getKey(index);
    }

    public String getIndex() {
        return index;
    }

    public boolean isSendIndexEventsOnlyForModifiedSources() {
        return sendIndexEventsOnlyForModifiedSources;
    }

    /**
     * Returns true only when a non-null UUID was not yet present, and ChangesFilters.add uses this
     * as its own result.
     */
    public boolean addServerUUID(final String serverUUID) {
        boolean result = false;
        if (serverUUID != null && !serverUUIDs.contains(serverUUID)) {
            serverUUIDs.add(serverUUID);
            result = true;
        }
        return result;
    }

    public void removeServerUUID(final String serverUUID) {
        if (serverUUID != null) {
            serverUUIDs.remove(serverUUID);
        }
    }

    public boolean hasServerUUIDs() {
        return !serverUUIDs.isEmpty();
    }

    public boolean belongsToServerUUID(final String serverUUID) {
        return serverUUIDs.contains(serverUUID);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChangesFilter that = (ChangesFilter) o;

        return index.equals(that.index);
    }

    @Override
    public int hashCode() {
        return index.hashCode();
    }

    /**
     * Writes one JSON object in the same shape that the map constructor reads back.
     */
    public void addToBuilder(XContentBuilder builder) throws IOException {
        builder.startObject()
                .field("index", index)
                .field("sendIndexEventsOnlyForModifiedSources", sendIndexEventsOnlyForModifiedSources)
                .field("serverUUIDs", serverUUIDs);
        builder.endObject();
    }

    @Override
    public String toString() {
        return "ChangesFilter{" +
                "index='" + index + '\'' +
                ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources +
                ", serverUUIDs=" + serverUUIDs +
                '}';
    }

}
