/*
 * Holds one replication job's statistics: identifying strings plus five parts, each kept as the
 * JSON object it is written as. The Map constructor builds each part from its sub-object and the
 * joins from the "lookupJoins" array. asMap writes them back under the same keys. Typed getters
 * read the stored maps through MapUtil, so a missing key yields false, 0 or null, not an error.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime statistics of one replication job on one server (serverUUID is null for stats taken
 * locally), with its replication, shadow copy, tail sync, consistency check and lookup join
 * parts. Dates are preformatted text.
 */
public class ReplicationJobRuntimeStatsDTO extends OpenSearchPluginDTO {

    private final String serverUUID;
    private final String id;
    private final String name;
    private final Replication replication;
    private final ShadowCopy shadowCopy;
    private final TailSync tailSync;
    private final ConsistencyCheck consistencyCheck;
    private final LookupJoins lookupJoins;

    /**
     * Parts must be non-null here, because asMap calls asMap on each part and iterates the lookup
     * joins without checks.
     */
    public ReplicationJobRuntimeStatsDTO(String serverUUID, String id, String name, Replication replication, ShadowCopy shadowCopy,
                                         TailSync tailSync, ConsistencyCheck consistencyCheck, LookupJoins lookupJoins) {
        this.serverUUID = serverUUID;
        this.id = id;
        this.name = name;
        this.replication = replication;
        this.shadowCopy = shadowCopy;
        this.tailSync = tailSync;
        this.consistencyCheck = consistencyCheck;
        this.lookupJoins = lookupJoins;
    }

    public ReplicationJobRuntimeStatsDTO(Map<String, Object> map) {
        // A missing sub-object arrives as null, which Part turns into an empty map, so no part is
        // null even for sparse input. A missing "lookupJoins" array gives an empty LookupJoins via
        // getValueAsDTOList and the private list constructor.
        this(MapUtil.getValueAsString(map, "serverUUID", null),
                MapUtil.getValueAsString(map, "id", null),
                MapUtil.getValueAsString(map, "name", null),
                new Replication(MapUtil.getValueAsMap(map, "replication", null)),
                new ShadowCopy(MapUtil.getValueAsMap(map, "shadowCopy", null)),
                new TailSync(MapUtil.getValueAsMap(map, "tailSync", null)),
                new ConsistencyCheck(MapUtil.getValueAsMap(map, "consistencyCheck", null)),
                new LookupJoins(getValueAsDTOList(map, "lookupJoins", LookupJoin::new)));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Replication getReplication() {
        return replication;
    }

    public ConsistencyCheck getConsistencyCheck() {
        return consistencyCheck;
    }

    @Override
    public Map<String, Object> asMap() {
        // Each part contributes a fresh copy of its map, and the joins become a list of maps in
        // iteration order, the shape the Map constructor reads.
        return MapUtil.mapOf("serverUUID", serverUUID, "id", id, "name", name, "replication", replication.asMap(),
                "shadowCopy", shadowCopy.asMap(), "tailSync", tailSync.asMap(), "consistencyCheck", consistencyCheck.asMap(),
                "lookupJoins", asMaps(lookupJoins));
    }

    /**
     * A part of the statistics, kept as the JSON object it is written as.
     */
    private abstract static class Part extends OpenSearchPluginDTO {

        /**
         * Insertion-ordered map owned by this part; the constructor and asMap both copy, so no
         * outside caller holds a reference to it.
         */
        protected final Map<String, Object> values;

        protected Part(Map<String, Object> values) {
            // A null map becomes an empty one; otherwise the entries are copied in order, so later
            // changes to the given map do not show here.
            this.values = values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
        }

        @Override
        public Map<String, Object> asMap() {
            // A new copy on each call means changing the result leaves the part, and its equality,
            // untouched.
            return new LinkedHashMap<>(values);
        }
    }

    public static class Replication extends Part {

        public Replication(boolean enabled, boolean running, long replicationInterval, long runCount, long errorCount,
                           String currentErrorMessage, String lastDataRecordTimestamp, String lastUpdateTimestamp, String lastRunStart,
                           String lastRunEnd, String lastUpdateTimestampOnRestart, long replicatedRecords, String dataSourceName,
                           boolean dataSourceAvailable) {
            // Boxes the typed arguments into the map under fixed keys, the same keys the getters
            // below read; isEnabled reads "enabled" and getRunCount reads "runCount".
            super(MapUtil.mapOf("enabled", enabled, "running", running, "replicationInterval", replicationInterval, "runCount", runCount,
                    "errorCount", errorCount, "currentErrorMessage", currentErrorMessage, "lastDataRecordTimestamp", lastDataRecordTimestamp,
                    "lastUpdateTimestamp", lastUpdateTimestamp, "lastRunStart", lastRunStart, "lastRunEnd", lastRunEnd,
                    "lastUpdateTimestampOnRestart", lastUpdateTimestampOnRestart, "replicatedRecords", replicatedRecords,
                    "dataSourceName", dataSourceName, "dataSourceAvailable", dataSourceAvailable));
        }

        public Replication(Map<String, Object> map) {
            super(map);
        }

        public boolean isEnabled() {
            // Falls back to false when the key is absent, as for a part built from an empty
            // sub-object.
            return MapUtil.getValueAsBoolean(values, "enabled", false);
        }

        public long getRunCount() {
            // Falls back to 0 when "runCount" is absent; getErrorCount below follows the same
            // rule.
            return MapUtil.getValueAsLong(values, "runCount", 0L);
        }

        public long getErrorCount() {
            return MapUtil.getValueAsLong(values, "errorCount", 0L);
        }

        public String getCurrentErrorMessage() {
            // Null when no message is stored; the run start and end getters below also fall back
            // to null.
            return MapUtil.getValueAsString(values, "currentErrorMessage", null);
        }

        public String getLastRunStart() {
            return MapUtil.getValueAsString(values, "lastRunStart", null);
        }

        public String getLastRunEnd() {
            return MapUtil.getValueAsString(values, "lastRunEnd", null);
        }
    }

    public static class ShadowCopy extends Part {

        /**
         * ShadowCopy defines no getters, so its values are reached only through asMap.
         */
        public ShadowCopy(boolean enabled, boolean running, String cronPattern, long keepCopiesCount, String lastRunStart, String lastRunEnd) {
            super(MapUtil.mapOf("enabled", enabled, "running", running, "cronPattern", cronPattern, "keepCopiesCount", keepCopiesCount,
                    "lastRunStart", lastRunStart, "lastRunEnd", lastRunEnd));
        }

        public ShadowCopy(Map<String, Object> map) {
            super(map);
        }
    }

    public static class TailSync extends Part {

        /**
         * Stores thirteen values under their parameter names, which are the keys the tail sync
         * sub-object carries.
         */
        public TailSync(boolean enabled, boolean running, long runCount, long errorCount, String cronPattern, String relativeStartDate,
                        String relativeEndDate, String relativeDeleteOlderThanDate, String lastRunStart, String lastRunEnd, long newRecords,
                        long updatedRecords, long deletedRecords) {
            super(MapUtil.mapOf("enabled", enabled, "running", running, "runCount", runCount, "errorCount", errorCount,
                    "cronPattern", cronPattern, "relativeStartDate", relativeStartDate, "relativeEndDate", relativeEndDate,
                    "relativeDeleteOlderThanDate", relativeDeleteOlderThanDate, "lastRunStart", lastRunStart, "lastRunEnd", lastRunEnd,
                    "newRecords", newRecords, "updatedRecords", updatedRecords, "deletedRecords", deletedRecords));
        }

        public TailSync(Map<String, Object> map) {
            super(map);
        }
    }

    public static class ConsistencyCheck extends Part {

        public ConsistencyCheck(boolean enabled, boolean sourceAndTargetConsistent, long consistencyCheckFrequency, boolean running,
                                long runCount, long errorCount, String lastRunStart, String lastRunEnd, long lastRunSourceDocsCount,
                                long lastRunTargetDocsCount) {
            // Flags and counts go in under their parameter names. The two getters below read
            // "enabled" and "sourceAndTargetConsistent", each defaulting to false when absent.
            super(MapUtil.mapOf("enabled", enabled, "sourceAndTargetConsistent", sourceAndTargetConsistent,
                    "consistencyCheckFrequency", consistencyCheckFrequency, "running", running, "runCount", runCount,
                    "errorCount", errorCount, "lastRunStart", lastRunStart, "lastRunEnd", lastRunEnd,
                    "lastRunSourceDocsCount", lastRunSourceDocsCount, "lastRunTargetDocsCount", lastRunTargetDocsCount));
        }

        public ConsistencyCheck(Map<String, Object> map) {
            super(map);
        }

        public boolean isEnabled() {
            return MapUtil.getValueAsBoolean(values, "enabled", false);
        }

        public boolean isSourceAndTargetConsistent() {
            // Absent reads as false, so a check that never reported counts as inconsistent.
            return MapUtil.getValueAsBoolean(values, "sourceAndTargetConsistent", false);
        }
    }

    /**
     * A lookup join of the job: key field, separator of its values and target ("index/keyField").
     */
    public static class LookupJoin extends Part {

        public LookupJoin(String keyField, String keyFieldValuesSeparator, String target) {
            super(MapUtil.mapOf("keyField", keyField, "keyFieldValuesSeparator", keyFieldValuesSeparator, "target", target));
        }

        /**
         * Serves as the creator for each element of the "lookupJoins" array; a null element
         * becomes a join with no values.
         */
        public LookupJoin(Map<String, Object> map) {
            super(map);
        }
    }

    /**
     * A plain ordered list of joins, not a DTO itself; the enclosing asMap turns it into a list of
     * maps by iterating it.
     */
    public static class LookupJoins implements Iterable<LookupJoin> {

        private final List<LookupJoin> lookupJoins = new ArrayList<>();

        public LookupJoins() {
        }

        /**
         * Only the enclosing class can call this; it copies the parsed list into the field, and a
         * null list would throw.
         */
        private LookupJoins(List<LookupJoin> lookupJoins) {
            this.lookupJoins.addAll(lookupJoins);
        }

        public void add(LookupJoin lookupJoin) {
            lookupJoins.add(lookupJoin);
        }

        @Override
        public Iterator<LookupJoin> iterator() {
            // Hands out the live list's iterator, so a remove through it changes this collection.
            return lookupJoins.iterator();
        }
    }
}
