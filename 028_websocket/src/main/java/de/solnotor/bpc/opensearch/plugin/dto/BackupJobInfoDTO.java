/*
 * Holds one backup job's settings and timing and converts them to and from a flat map. The map
 * constructor supplies a default for every absent key: a null identifier, false for the three
 * flags, an empty index set, and -1 for the interval, both timestamps and the next check delay.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one backup job of the master server. Timestamps are epoch milliseconds; -1 marks a
 * value that is not known.
 */
public class BackupJobInfoDTO extends OpenSearchPluginDTO {

    private final String backupJobIdentifier;
    private final boolean enabled;
    private final long intervalInSeconds;
    /**
     * When built from a map this set keeps insertion order. The constructor that takes a set
     * stores the caller's set as given.
     */
    private final Set<String> indicesToBackup;
    private final long timestampOfLastestBackup;
    private final long timestampOfNextBackup;
    private final boolean queued;
    private final boolean scheduled;
    private final long nextCheckStartsInSeconds;

    public BackupJobInfoDTO(String backupJobIdentifier, boolean enabled, long intervalInSeconds, Set<String> indicesToBackup,
                            long timestampOfLastestBackup, long timestampOfNextBackup, boolean queued, boolean scheduled,
                            long nextCheckStartsInSeconds) {
        this.backupJobIdentifier = backupJobIdentifier;
        this.enabled = enabled;
        this.intervalInSeconds = intervalInSeconds;
        this.indicesToBackup = indicesToBackup;
        this.timestampOfLastestBackup = timestampOfLastestBackup;
        this.timestampOfNextBackup = timestampOfNextBackup;
        this.queued = queued;
        this.scheduled = scheduled;
        this.nextCheckStartsInSeconds = nextCheckStartsInSeconds;
    }

    public BackupJobInfoDTO(Map<String, Object> map) {
        // Wrapping the list in a LinkedHashSet keeps first-seen order and drops repeats, so
        // ["a","b","a"] becomes {a, b}. A missing key yields an empty set rather than null.
        this(MapUtil.getValueAsString(map, "backupJobIdentifier", null),
                MapUtil.getValueAsBoolean(map, "enabled", false),
                MapUtil.getValueAsLong(map, "intervalInSeconds", -1L),
                new LinkedHashSet<>(MapUtil.getValueAsStringList(map, "indicesToBackup", List.of())),
                MapUtil.getValueAsLong(map, "timestampOfLastestBackup", -1L),
                MapUtil.getValueAsLong(map, "timestampOfNextBackup", -1L),
                MapUtil.getValueAsBoolean(map, "queued", false),
                MapUtil.getValueAsBoolean(map, "scheduled", false),
                MapUtil.getValueAsLong(map, "nextCheckStartsInSeconds", -1L));
    }

    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getIntervalInSeconds() {
        return intervalInSeconds;
    }

    public Set<String> getIndicesToBackup() {
        return indicesToBackup;
    }

    public long getTimestampOfLastestBackup() {
        return timestampOfLastestBackup;
    }

    public long getTimestampOfNextBackup() {
        return timestampOfNextBackup;
    }

    public boolean isQueued() {
        return queued;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public long getNextCheckStartsInSeconds() {
        return nextCheckStartsInSeconds;
    }

    @Override
    public Map<String, Object> asMap() {
        // The set goes out as a list in its iteration order, so {a, b} becomes ["a","b"] and the
        // map constructor rebuilds the same set. A null set is written as null, and List.copyOf
        // throws NullPointerException if the set holds a null element.
        return MapUtil.mapOf("backupJobIdentifier", backupJobIdentifier, "enabled", enabled, "intervalInSeconds", intervalInSeconds,
                "indicesToBackup", indicesToBackup == null ? null : List.copyOf(indicesToBackup),
                "timestampOfLastestBackup", timestampOfLastestBackup, "timestampOfNextBackup", timestampOfNextBackup,
                "queued", queued, "scheduled", scheduled, "nextCheckStartsInSeconds", nextCheckStartsInSeconds);
    }
}
