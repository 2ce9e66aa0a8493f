/*
 * Holds the change filters keyed by "[index]" and starts with a built-in filter for
 * "bpc-configuration" that has the modified-sources flag set and no server UUIDs. Servers
 * subscribe and unsubscribe per index through add, remove and removeAll. A filter is dropped once
 * its last UUID leaves, but the entry under the built-in key is never removed that way. Filters
 * are written as an "entries" array into a transient cluster setting and rebuilt from that form by
 * createChangesFilters followed by processChangesFilters.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;

public class ChangesFilters {

    private static final Logger LOG = Loggers.getLogger(ChangesFilters.class, "es-bpc-plugin");

    /**
     * add checks for this instance by identity, while removal protects its key.
     */
    public static final ChangesFilter BPC_CONFIGURATION_FILTER = new ChangesFilter("bpc-configuration", true);

    /**
     * Becomes true on the first processChangesFilters call and is never reset.
     */
    private boolean initialized = false;
    private ClusterSettings clusterSettings;
    private Map<String, ChangesFilter> filters;

    public ChangesFilters(final ClusterSettings clusterSettings) {
        this.clusterSettings = clusterSettings;
        this.filters = new HashMap<>();
        this.filters.put(BPC_CONFIGURATION_FILTER.getKey(), BPC_CONFIGURATION_FILTER);
    }

    public boolean isInitialized() {
        LOG.debug("isInitialized");
        return initialized;
    }

    /**
     * Returns null when the map is null or "entries" is not a list, and list items that are not
     * maps are skipped. Since filters are equal by index, duplicate index entries collapse to the
     * first one read, because HashSet.add does not replace.
     */
    public Set<ChangesFilter> createChangesFilters(final Map<String, Object> changesFiltersMap) {
        LOG.debug("createChangesFilters changesFiltersMap="+changesFiltersMap);
        Set<ChangesFilter> result = null;
        if(changesFiltersMap != null) {
            final Object entries = changesFiltersMap.get("entries");
            if(entries instanceof List) {
                result = new HashSet<>();
                for (Object listEntry : (List)entries) {
                    if(listEntry instanceof Map) {
                        final ChangesFilter changesFilter = new ChangesFilter((Map)listEntry);
                        result.add(changesFilter);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resets the map to just the built-in filter and then adds the given filters, so a null set
     * leaves only the built-in one. A given filter for "bpc-configuration" replaces the built-in
     * instance under the same key.
     */
    public void processChangesFilters(final Set<ChangesFilter> filters) {
        LOG.debug("processChangesFilters filters="+filters);
        initialized = true;
        this.filters.clear();
        this.filters.put(BPC_CONFIGURATION_FILTER.getKey(), BPC_CONFIGURATION_FILTER);
        if(filters != null) {
            for(ChangesFilter filter : filters) {
                this.filters.put(filter.getKey(), filter);
            }
        }
    }

    /**
     * The values are copied before iterating. The result has the form
     * {"entries":[{"index":...,"sendIndexEventsOnlyForModifiedSources":...,"serverUUIDs":[...]},...]}.
     * Any failure is logged and not thrown.
     */
    public void writeFiltersSetting() {
        LOG.debug("writeFiltersSetting");
        try {
            final XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput());
            builder.startObject();
            builder.startArray("entries");
            for (ChangesFilter changesFilter : new ArrayList<>(filters.values())) {
                changesFilter.addToBuilder(builder);
            }
            builder.endArray();
            builder.endObject();
            clusterSettings.setTransientSetting("filters", Strings.toString(builder));
        } catch(Exception ex) {
            LOG.error("Failed to set the transient cluster setting 'filters'.", ex);
        }
    }

    /**
     * A null UUID returns every filter, including the built-in one; otherwise only filters listing
     * that UUID are returned, which leaves out the built-in filter because it has no UUIDs.
     */
    public List<ChangesFilter> getAll(final String serverUUID) {
        LOG.debug("getAll serverUUID="+serverUUID);
        if(serverUUID == null) {
            return new ArrayList<>(filters.values());
        } else {
            final List<ChangesFilter> result = new ArrayList<>();
            for (ChangesFilter filter : filters.values()) {
                if(filter.belongsToServerUUID(serverUUID)) {
                    result.add(filter);
                }
            }
            return result;
        }
    }

    /**
     * An exact index match wins. Otherwise the aliases are tried in the set's iteration order and
     * the first hit is returned, so when several aliases match, the chosen filter depends on that
     * order.
     */
    public ChangesFilter getFilter(final String index, final Set<String> aliases) {
        LOG.debug("getFilter index="+index+", aliases="+aliases);
        ChangesFilter result = filters.get(ChangesFilter.getKey(index));
        if (result == null && aliases != null) {
            for (String alias : aliases) {
                result = filters.get(ChangesFilter.getKey(alias));
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * An existing filter keeps its original flag; a later caller asking for a different flag only
     * gets its UUID added. Returns false for null arguments, the built-in filter, or a UUID that is
     * already subscribed.
     */
    public boolean add(final String serverUUID, final String index, final boolean sendIndexEventsOnlyForModifiedSources) {
        LOG.debug("add serverUUID="+serverUUID+", index="+index+", sendIndexEventsOnlyForModifiedSources="+sendIndexEventsOnlyForModifiedSources);
        boolean added = false;
        if(serverUUID != null && index != null) {
            final String changesFilterKey = ChangesFilter.getKey(index);
            final ChangesFilter existingFilter = filters.get(changesFilterKey);
            if (existingFilter == null) {
                final ChangesFilter changesFilter = new ChangesFilter(index, sendIndexEventsOnlyForModifiedSources);
                changesFilter.addServerUUID(serverUUID);
                filters.put(changesFilterKey, changesFilter);
                added = true;
            } else {
                if(existingFilter != BPC_CONFIGURATION_FILTER && existingFilter.addServerUUID(serverUUID)) {
                    added = true;
                }
            }
        }
        return added;
    }

    /**
     * Iterates over a copy of the keys because removeByFilterKey can delete entries. Since
     * removeByFilterKey returns true for any existing non-built-in filter, even one the UUID never
     * joined, the result is true whenever such a filter exists.
     */
    public boolean removeAll(final String serverUUID) {
        LOG.debug("removeAll serverUUID="+serverUUID);
        boolean removed = false;
        if(serverUUID != null) {
            final Set<String> existingKeys = new HashSet<>(filters.keySet());
            for (String existingKey : existingKeys) {
                if(removeByFilterKey(serverUUID, existingKey)) {
                    removed = true;
                }
            }
        }
        return removed;
    }

    public boolean remove(final String serverUUID, final String index) {
        LOG.debug("remove serverUUID="+serverUUID+", index="+index);
        boolean removed = false;
        // A null serverUUID still reaches removeByFilterKey, which then removes no UUID but can
        // drop a filter that already has no UUIDs.
        if(index != null) {
            removed = removeByFilterKey(serverUUID, ChangesFilter.getKey(index));
        }
        return removed;
    }

    private boolean removeByFilterKey(final String serverUUID, final String changesFilterKey) {
        LOG.debug("removeByFilterKey serverUUID="+serverUUID+", changesFilterKey="+changesFilterKey);
        // A null key or the built-in key is refused. Example: if "[orders]" has UUIDs {a, b},
        // removing a leaves {b}, and removing b afterwards deletes the key.
        if (!(changesFilterKey == null || changesFilterKey.equals(BPC_CONFIGURATION_FILTER.getKey()))) {
            final ChangesFilter existingFilter = filters.get(changesFilterKey);
            if (existingFilter != null) {
                existingFilter.removeServerUUID(serverUUID);
                if (!existingFilter.hasServerUUIDs()) {
                    filters.remove(changesFilterKey);
                }
                return true;
            }
        }
        return false;
    }

}
