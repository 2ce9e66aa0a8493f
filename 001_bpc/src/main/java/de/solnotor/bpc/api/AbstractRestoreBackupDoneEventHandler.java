/*
 * Wraps a restore-done event in a typed RestoreBackupDoneEvent that holds the snapshot name, the
 * aliases of the backup indices and a summary list, then passes it to
 * processRestoreBackupDoneEvent. The value object can also be built directly. asMap writes it back
 * under the same keys the event constructor reads, so it round-trips with the event properties.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.util.MapUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

public abstract class AbstractRestoreBackupDoneEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractRestoreBackupDoneEventHandler.class);

    @Override
    protected void processEvent(Event event) {
        LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());

        RestoreBackupDoneEvent restoreBackupDoneEvent = new RestoreBackupDoneEvent(event);

        processRestoreBackupDoneEvent(restoreBackupDoneEvent);
    }

    public abstract void processRestoreBackupDoneEvent(RestoreBackupDoneEvent event);

    public static class RestoreBackupDoneEvent implements EventHandlerEvent {

        private final String snapshotName;
        private final List<String> aliasesOfBackupIndices;
        private final List<Map<String, Object>> summary;

        public RestoreBackupDoneEvent(String snapshotName, List<String> aliasesOfBackupIndices, List<Map<String, Object>> summary) {
            this.snapshotName = snapshotName;
            this.aliasesOfBackupIndices = aliasesOfBackupIndices;
            this.summary = summary;
        }

        public RestoreBackupDoneEvent(Event event) {
            // These are unchecked casts. A property of the wrong outer type throws
            // ClassCastException here, which AbstractEventHandler catches. Wrong element types
            // only show up when elements are read, and missing properties simply become null.
            this((String) event.getProperty("snapshot"), (List<String>) event.getProperty("aliases"), (List<Map<String, Object>>) event.getProperty("summary"));
        }

        @Override
        public Map<String, Object> asMap() {
            return MapUtil.mapOf(
                    "snapshot", snapshotName,
                    "aliases", aliasesOfBackupIndices,
                    "summary", summary);
        }

        public String getSnapshotName() {
            return snapshotName;
        }

        public List<String> getAliasesOfBackupIndices() {
            return aliasesOfBackupIndices;
        }

        public boolean containsAlias(String aliasOfBackupIndex) {
            // Throws NullPointerException when the event carried no aliases list.
            return aliasesOfBackupIndices.contains(aliasOfBackupIndex);
        }

        /**
         * Returns true at the first alias the event also lists, and a null or empty set gives
         * false. For example, event aliases [a, b] and the set {c, b} give true on reaching b.
         */
        public boolean containsOneOfTheAliases(Set<String> aliases) {
            if (aliases != null) {
                for (String alias : aliases) {
                    if (aliasesOfBackupIndices.contains(alias)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public List<Map<String, Object>> getSummary() {
            return summary;
        }

    }

}
