/*
 * Describes one document change: index and aliases, document id, operation name, version, UTC
 * millisecond timestamp and source. It converts to and from a flat map. getIndexAndAliasNames
 * gives every name under which the operation's index is known.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A document operation (INDEX, CREATE or DELETE) on a filtered index, sent by the plugin to the
 * servers that filter that index. The source is null for a delete.
 */
public class IndexOperationDTO extends OpenSearchPluginDTO {

    private final String index;
    /**
     * When built from a map this set keeps the alias order of the list and drops repeats.
     */
    private final Set<String> aliasesOfIndex;
    private final String id;
    private final String operation;
    private final long version;
    private final long timestampInUtcMillis;
    private final Map<String, Object> source;

    public IndexOperationDTO(String index, Set<String> aliasesOfIndex, String id, String operation, long version, long timestampInUtcMillis,
                             Map<String, Object> source) {
        this.index = index;
        this.aliasesOfIndex = aliasesOfIndex;
        this.id = id;
        this.operation = operation;
        this.version = version;
        this.timestampInUtcMillis = timestampInUtcMillis;
        this.source = source;
    }

    public IndexOperationDTO(Map<String, Object> map) {
        this(MapUtil.getValueAsString(map, "index", null),
                new LinkedHashSet<>(MapUtil.getValueAsStringList(map, "aliasesOfIndex", List.of())),
                MapUtil.getValueAsString(map, "id", null),
                MapUtil.getValueAsString(map, "operation", null),
                MapUtil.getValueAsLong(map, "version", -1L),
                MapUtil.getValueAsLong(map, "timestampInUtcMillis", -1L),
                MapUtil.getValueAsMap(map, "source", null));
    }

    /**
     * The index name and all its aliases, as a new set.
     */
    public Set<String> getIndexAndAliasNames() {
        // A HashSet, so iteration order is unspecified and a name that is both the index and an
        // alias appears once. Index "logs-1" with aliases {"logs", "logs-1"} yields {"logs",
        // "logs-1"}. A null index or alias set is skipped, so the result is empty when both are
        // null.
        Set<String> result = new HashSet<>();
        if (aliasesOfIndex != null) {
            result.addAll(aliasesOfIndex);
        }
        if (index != null) {
            result.add(index);
        }
        return result;
    }

    @Override
    public Map<String, Object> asMap() {
        // Aliases go out as a list in set order, which the map constructor turns back into the
        // same set. List.copyOf rejects a null alias with NullPointerException.
        return MapUtil.mapOf("index", index, "aliasesOfIndex", aliasesOfIndex == null ? null : List.copyOf(aliasesOfIndex), "id", id,
                "operation", operation, "version", version, "timestampInUtcMillis", timestampInUtcMillis, "source", source);
    }
}
