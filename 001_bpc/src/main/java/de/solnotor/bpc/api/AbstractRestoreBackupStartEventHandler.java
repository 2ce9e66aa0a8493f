/*
 * Converts a restore-start event into a RestoreBackupStartEvent holding the snapshot name, the
 * aliases of the backup indices and the backup index names, then hands it to
 * processRestoreBackupStartEvent. asMap emits the keys "snapshot", "aliases" and "indices", which
 * are the same keys the event constructor reads. The result can therefore be sent as event
 * properties and parsed back again.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.util.MapUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

public abstract class AbstractRestoreBackupStartEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractRestoreBackupStartEventHandler.class);

    @Override
    protected void processEvent(Event event) {
        LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());

        RestoreBackupStartEvent restoreBackupStartEvent = new RestoreBackupStartEvent(event);

        processRestoreBackupStartEvent(restoreBackupStartEvent);
    }

    public abstract void processRestoreBackupStartEvent(RestoreBackupStartEvent event);

    public static class RestoreBackupStartEvent implements EventHandlerEvent {

        private final String snapshotName;
        private final List<String> aliasesOfBackupIndices;
        private final List<String> backupIndexNames;

        public RestoreBackupStartEvent(String snapshotName, List<String> aliasesOfBackupIndices, List<String> backupIndexNames) {
            this.snapshotName = snapshotName;
            this.aliasesOfBackupIndices = aliasesOfBackupIndices;
            this.backupIndexNames = backupIndexNames;
        }

        public RestoreBackupStartEvent(Event event) {
            // The casts are unchecked. A wrong outer type fails here with ClassCastException, a
            // wrong element type only fails later when elements are used, and an absent property
            // leaves its field null.
            this((String) event.getProperty("snapshot"), (List<String>) event.getProperty("aliases"), (List<String>) event.getProperty("indices"));
        }

        @Override
        public Map<String, Object> asMap() {
            return MapUtil.mapOf(
                    "snapshot", snapshotName,
                    "aliases", aliasesOfBackupIndices,
                    "indices", backupIndexNames);
        }

        public String getSnapshotName() {
            return snapshotName;
        }

        public List<String> getAliasesOfBackupIndices() {
            return aliasesOfBackupIndices;
        }

        public boolean containsAlias(String aliasOfBackupIndex) {
            // A null aliases list makes this throw NullPointerException.
            return aliasesOfBackupIndices.contains(aliasOfBackupIndex);
        }

        /**
         * Stops at the first shared alias. A null or empty argument returns false; for example,
         * aliases [x] with the set {y, x} gives true.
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

        public List<String> getBackupIndexNames() {
            return backupIndexNames;
        }

    }

}
