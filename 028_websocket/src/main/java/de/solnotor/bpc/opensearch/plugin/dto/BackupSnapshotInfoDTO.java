/*
 * Describes a backup run in one of two shapes. One is a snapshot with name, start time, state and
 * indices; the other is an error map built by createForExceptionAsResponseMap, with every other
 * field null or false. Both shapes go out through asMap and come back through the map constructor.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.opensearch.snapshots.SnapshotState;

/**
 * The snapshot a backup job created, or, when creating it failed, the error response of that
 * exception (then only getException() is set).
 */
public class BackupSnapshotInfoDTO extends OpenSearchPluginDTO {

    private final String snapshotName;
    private final Instant startTime;
    private final SnapshotState state;
    private final List<String> indices;
    private final boolean bpcConfigurationIndex;
    private final Map<String, Object> exception;

    public BackupSnapshotInfoDTO(String snapshotName, Instant startTime, SnapshotState state, List<String> indices, boolean bpcConfigurationIndex) {
        this(snapshotName, startTime, state, indices, bpcConfigurationIndex, null);
    }

    /**
     * The only place the fields are set. The public constructor passes a null exception, and the
     * factory passes nulls and false for the snapshot fields.
     */
    private BackupSnapshotInfoDTO(String snapshotName, Instant startTime, SnapshotState state, List<String> indices, boolean bpcConfigurationIndex,
                                  Map<String, Object> exception) {
        this.snapshotName = snapshotName;
        this.startTime = startTime;
        this.state = state;
        this.indices = indices;
        this.bpcConfigurationIndex = bpcConfigurationIndex;
        this.exception = exception;
    }

    public BackupSnapshotInfoDTO(Map<String, Object> map) {
        this(MapUtil.getValueAsString(map, "snapshotName", null),
                MapUtil.getValueAsInstant(map, "startTime", null),
                map == null || map.get("state") == null ? null : SnapshotState.valueOf(String.valueOf(map.get("state"))),
                MapUtil.getValueAsStringList(map, "indices", null),
                MapUtil.getValueAsBoolean(map, "bpcConfigurationIndex", false),
                MapUtil.getValueAsMap(map, "exception", null));
    }

    public static BackupSnapshotInfoDTO createForExceptionAsResponseMap(Map<String, Object> exceptionAsResponseMap) {
        return new BackupSnapshotInfoDTO(null, null, null, null, false, exceptionAsResponseMap);
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public SnapshotState getState() {
        return state;
    }

    public List<String> getIndices() {
        return indices;
    }

    public boolean isBpcConfigurationIndex() {
        return bpcConfigurationIndex;
    }

    public Map<String, Object> getException() {
        return exception;
    }

    @Override
    public Map<String, Object> asMap() {
        // startTime is written as an ISO instant string and state as its enum name, so the map
        // holds only plain values.
        return MapUtil.mapOf("snapshotName", snapshotName, "startTime", TimestampUtil.formatAsIsoInstantString(startTime),
                "state", state == null ? null : state.name(), "indices", indices, "bpcConfigurationIndex", bpcConfigurationIndex,
                "exception", exception);
    }
}
